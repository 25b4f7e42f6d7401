/*
 * Makes a Message for an image path and content, stamped with the current wall-clock time in
 * milliseconds.
 */
package com.xiaomi.lens.model;

public class MessageBuilder {

    public static Message build(String imgPath,String  content) {
        Message message = new Message();
        message.time = System.currentTimeMillis();
        message.imgPath = imgPath;
        message.content = content;
        return message;
    }

}
