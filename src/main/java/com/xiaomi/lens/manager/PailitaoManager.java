package com.xiaomi.lens.manager;

import com.alibaba.imagesearch.Pailitao;
import com.alibaba.imagesearch.PailitaoSettings;
import com.alibaba.mtl.log.utils.Logger;
import com.xiaomi.lens.EyesApplication;

public class PailitaoManager {

    private static volatile PailitaoManager pailitaoManager;

    /**
     * The image-search SDK is initialised inside the lock, so it runs only once, on the first
     * call. The instance is published only after that.
     */
    public static PailitaoManager getInstance() {
        if (pailitaoManager == null) {
            synchronized (PailitaoManager.class) {
                if (pailitaoManager == null) {
                    Logger.setDebug(false);
                    initPailitao();

                    pailitaoManager = new PailitaoManager();
                }
            }
        }
        return pailitaoManager;
    }

    /**
     * 拍立淘初始化
     */
    private static void initPailitao() {
        // Sets up the image-search SDK with logging turned off and the application object as its
        // context.
        PailitaoSettings pailitaoSettings = new PailitaoSettings();
        pailitaoSettings.openType = 1;
        pailitaoSettings.vendorId = "YOUR_VENDOR_ID";
        pailitaoSettings.brand = "Example Lens";
        pailitaoSettings.logEnabled = false;
        Pailitao.initialize(EyesApplication.getInstance().getApplication(), pailitaoSettings);
    }
}
