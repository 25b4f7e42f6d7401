/*
 * Gson target for the config JSON: milenstext holds a camera object with title and describe, and a
 * card object with a title.
 */
package com.xiaomi.lens.model;

public class ClientTextBean {
    public MilensTextInfo milenstext;

    public class MilensTextInfo{
        public CameraTextInfo camera;
        public CardTextInfo card;
    }

    public class CameraTextInfo{
        public String title;
        public String describe;
    }

    public class CardTextInfo{
        String title;
    }
}
