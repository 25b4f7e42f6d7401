// Stand-in for the host system's privacy-terms (CTA) manager (miui.cta.CTAManager). The host keeps
// no such record, so this reads the answer the app itself stores when the user accepts the terms
// in its own dialog (LensCTAManager): the boolean Constants.KEY_CTA_ACCEPTED in the
// SPUtil.CONFIG preferences file, read through SPUtil as LensCTAManager reads it. Both therefore
// agree.
package miui.cta;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.utils.SPUtil;

import miui.external.Application;

public class CTAManager {

    private static CTAManager sInstance;

    public static synchronized CTAManager getInstance() {
        if (sInstance == null) {
            sInstance = new CTAManager();
        }
        return sInstance;
    }

    public boolean isAccepted() {
        Application application = Application.getInstance();
        if (application == null) {
            return false;
        }
        return (boolean) SPUtil.getInstant().getFromSp(Constants.KEY_CTA_ACCEPTED, false);
    }
}
