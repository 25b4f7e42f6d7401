/*
 * Robolectric checks of the app start from the first-run state that Host.freshStart sets up. The
 * manifest's application must be a MiuiApplication that has brought up EyesApplication, its
 * background handler and the MiLensModel singleton. The launcher intent must open MLMainActivity
 * with the first-start guide visible.
 */
package com.xiaomi.lens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.xiaomi.lens.model.MiLensModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void firstStart() {
        Host.freshStart();
    }

    @Test
    public void applicationFromManifestHandsItsLifecycleToEyesApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MiuiApplication);
        assertNotNull(EyesApplication.getInstance());
        assertNotNull(EyesApplication.bgHandler);
        assertNotNull(MiLensModel.instance());
    }

    @Test
    public void launcherOpensMainScreenWithFirstStartGuide() throws Exception {
        // Host.launch resolves the activity from the manifest's launcher entry instead of naming a
        // class, so the instanceof check tests that entry.
        Activity activity = Host.launch().get();
        assertTrue(activity instanceof MLMainActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_view).getVisibility());
    }
}
