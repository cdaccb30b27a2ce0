/*
 * A saved recording's fields, kept by ObjectBox and sent between screens as Gson JSON. Only id and
 * name can change after construction.
 */
package com.lanralix.android.voicechanger.entity;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A saved recording: stored by ObjectBox and passed to PlayActivity as JSON.
 */
@Entity
public class VoiceEntity {

    /**
     * ObjectBox id: 0 marks an entity that has not been put yet, and put assigns one.
     */
    @Id
    private long id;
    /**
     * Voice picker position. RecordTest expects the voice chosen before the take, and type 1 is
     * labelled Girl.
     */
    private int type;
    private String name;
    private String originPath;
    private String wavPath;
    /**
     * Length in milliseconds, which RecordTest compares with the MP3's frame-counted duration.
     */
    private long audioTime;
    /**
     * Formatted size text, such as a KB figure, stored as a string rather than recomputed.
     */
    private String fileSize;
    /**
     * The file whose length HistoryTest shows as the size and whose bytes PlayTest expects to be
     * shared.
     */
    private String changeVoicePath;
    private long createdAt;

    /**
     * No-argument constructor for the store and for JSON decoding.
     */
    public VoiceEntity() {
    }

    public VoiceEntity(long id, int type, String name, String originPath, String wavPath, long audioTime,
                       String fileSize, String changeVoicePath, long createdAt) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.originPath = originPath;
        this.wavPath = wavPath;
        this.audioTime = audioTime;
        this.fileSize = fileSize;
        this.changeVoicePath = changeVoicePath;
        this.createdAt = createdAt;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginPath() {
        return originPath;
    }

    public String getWavPath() {
        return wavPath;
    }

    public long getAudioTime() {
        return audioTime;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getChangeVoicePath() {
        return changeVoicePath;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
