/*
 * One stored recognition record for greenDAO. The id, image path, name, response JSON and
 * timestamp are persisted. The type and the two line fields are transient and exist only in
 * memory. The full constructor takes all five persisted fields, and the empty one is for records
 * filled in through setters.
 */
package com.xiaomi.lens.history;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

/**
 * One saved recognition: its label, the photo path, the whole response as JSON and the save time.
 * Stored by greenDAO in the RECORD_BEAN table (see records.gen.RecordBeanDao).
 */
@Entity
public class RecordBean {
    /**
     * A Long rather than a long, so a new record can have a null id, which greenDAO fills on
     * insert because of autoincrement.
     */
    @Id(autoincrement = true)
    private Long id;
    String imgPath;
    private String name;
    private String recordJson;
    private long timeStamp;

    /**
     * The transient fields have no setters and are not stored, so they stay 0 or null unless this
     * class sets them.
     */
    @Transient
    private int type;
    @Transient
    private String lineFirst;
    @Transient
    private String lineSeond;

    public RecordBean(Long id, String imgPath, String name, String recordJson, long timeStamp) {
        this.id = id;
        this.imgPath = imgPath;
        this.name = name;
        this.recordJson = recordJson;
        this.timeStamp = timeStamp;
    }

    public RecordBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRecordJson() {
        return recordJson;
    }

    public void setRecordJson(String recordJson) {
        this.recordJson = recordJson;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getType() {
        return type;
    }

    public String getLineFirst() {
        return lineFirst;
    }

    public String getLineSeond() {
        return lineSeond;
    }
}
