package com.xiaomi.lens.manager;

import android.app.Activity;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.R;
import com.xiaomi.lens.dialog.CtaDialog;
import com.xiaomi.lens.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's answer to the privacy (CTA) terms. Accepting is saved under
 * Constants.KEY_CTA_ACCEPTED, so the terms are asked once; rejecting closes the screen that asked.
 */
public class LensCTAManager {

    private static LensCTAManager sInstance;

    private final List<CTAListener> mListeners = new ArrayList<>();
    private CtaDialog mCtaDialog;
    private Activity mOwner;

    public static synchronized LensCTAManager getInstance() {
        if (sInstance == null) {
            sInstance = new LensCTAManager();
        }
        return sInstance;
    }

    public boolean isAccepted() {
        return (boolean) SPUtil.getInstant().getFromSp(Constants.KEY_CTA_ACCEPTED, false);
    }

    public void addListener(CTAListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(CTAListener listener) {
        mListeners.remove(listener);
    }

    /**
     * A new full-screen dialog for activity; its answer goes to every registered listener.
     */
    public CtaDialog getCtaDialog(final Activity activity) {
        final CtaDialog dialog = new CtaDialog(activity, R.style.TranNaviFullDialog);
        dialog.setCtaListener(new CTAListener() {
            @Override
            public void onAccept() {
                SPUtil.getInstant().saveToSp(Constants.KEY_CTA_ACCEPTED, true);
                // Listeners may remove themselves while being called.
                for (CTAListener listener : new ArrayList<>(mListeners)) {
                    listener.onAccept();
                }
            }

            @Override
            public void onReject() {
                for (CTAListener listener : new ArrayList<>(mListeners)) {
                    listener.onReject();
                }
                dialog.dismiss();
                activity.finish();
            }
        });
        mCtaDialog = dialog;
        mOwner = activity;
        return dialog;
    }

    /**
     * Drops the dialog and listeners of a destroyed activity, which would otherwise be kept alive
     * by them.
     */
    public static void release(Activity activity) {
        LensCTAManager manager = getInstance();
        if (manager.mOwner == activity) {
            if (manager.mCtaDialog != null && manager.mCtaDialog.isShowing()) {
                manager.mCtaDialog.dismiss();
            }
            manager.mCtaDialog = null;
            manager.mOwner = null;
            manager.mListeners.clear();
        }
    }

    public interface CTAListener {
        void onAccept();

        void onReject();
    }
}
