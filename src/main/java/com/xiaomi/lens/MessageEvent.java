/*
 * Defines the event posted to report whether a newer app version is available.
 */
package com.xiaomi.lens;

public interface MessageEvent {

    //是否有新版本的通知事件
    class UpdateEvent {
        boolean hasNew = false;
        public UpdateEvent(boolean hasNew){
            this.hasNew = hasNew;
        }

        public boolean isHasNew(){
            return hasNew;
        }
    }
}
