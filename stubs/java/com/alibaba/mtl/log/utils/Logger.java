// Stand-in for the shopping SDK's log switch (com.alibaba.mtl.log.utils.Logger): keeps the flag.
package com.alibaba.mtl.log.utils;

public class Logger {

    static boolean sDebug;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }
}
