package com.alibaba.imagesearch.jsbridge;

import android.content.Context;

/**
 * Base class for native handlers that can be invoked from JavaScript.
 */
public abstract class JSBridge {
    /**
     * Null until initialize is called, so subclasses should not read it earlier.
     */
    protected Context mContext;

    /**
     * The same bridge instance keeps only the most recent context.
     */
    public void initialize(Context context) {
        mContext = context;
    }

    /**
     * Runs a bridge call.
     *
     * @param action   the method name, see {@link JSBridgeProtocol#methodName}
     * @param params   the parameter string passed from JS
     * @param callback used to report the result back to the page
     * @return whether the call was handled
     */
    public abstract boolean execute(String action, String params, JSBridgeCallback callback);
}
