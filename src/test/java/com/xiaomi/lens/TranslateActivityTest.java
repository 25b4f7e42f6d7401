package com.xiaomi.lens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.lens.model.MiLensModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TranslateActivityTest {

    private ActivityController<TranslateActivity> controller;

    @Before
    public void setUp() {
        MiLensModel.instance().updateTranslateLang("zh-chs", "en");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** T2: the model's picture goes to the server as a translate request and its lines come back translated over it. */
    @Test
    public void translatesModelPictureAndShowsTranslatedLines() {
        Activity activity = show(picture(320, 240, 2));
        ViewGroup result = activity.findViewById(R.id.result);
        assertEquals(2, result.getChildCount());
        assertEquals("[en] black 300x12 line 1", ((TextView) result.getChildAt(0)).getText().toString());
        assertEquals("[en] black 300x12 line 2", ((TextView) result.getChildAt(1)).getText().toString());
    }

    /** A reply without a translation (the server can't read a picture this small) shows the error state. */
    @Test
    public void failedReplyShowsErrorState() {
        Activity activity = show(picture(8, 8, 0));
        TextView tip = activity.findViewById(R.id.progressTip);
        assertEquals(activity.getString(R.string.server_error), tip.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.result)).getChildCount());
    }

    // Makes the picture the model's current one, starts the screen by its show method and waits for the reply.
    private Activity show(Bitmap picture) {
        MiLensModel.instance().setProcessImage(picture);
        Application app = RuntimeEnvironment.getApplication();
        TranslateActivity.show(app);
        controller = Robolectric.buildActivity(TranslateActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity activity = controller.get();
        View loading = activity.findViewById(R.id.loading);
        View bar = activity.findViewById(R.id.progressBar);
        for (int i = 0; i < 40 && loading.getVisibility() == View.VISIBLE && bar.getVisibility() == View.VISIBLE; i++) {
            Host.settle();
        }
        assertTrue("no reply", loading.getVisibility() != View.VISIBLE || bar.getVisibility() != View.VISIBLE);
        return activity;
    }

    // A white page with `lines` black 300x12 bands, one every 30 px from y 20.
    private static Bitmap picture(int width, int height, int lines) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int k = 0; k < lines; k++) {
            for (int y = 20 + 30 * k; y < 32 + 30 * k; y++) {
                for (int x = 10; x < 310; x++) {
                    bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        return bitmap;
    }
}
