/*
 * One stored record in the ORMLite table "records", keyed by imgPath, holding a time and the text
 * content.
 */
package com.xiaomi.lens.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "records")
public class Message {

    @DatabaseField(id = true)
    public String imgPath;
    @DatabaseField
    public long time;
    @DatabaseField
    public String  content;

    @Override
    public String toString() {
        // Starts with Object's default class name and hash, then the three fields.
        return super.toString() + "{" +
                "time:" + time + "," +
                "imgPath:" + imgPath + "," +
                "content:"+ content +
                "}";
    }

}
