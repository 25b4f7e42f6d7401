package com.baidu.graph.sdk.opensource.jsbridge;

public final class R {

    public static final class string {

        public static final int app_name = 2131165280;
    }
}
