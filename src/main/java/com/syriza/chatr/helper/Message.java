/*
 * Holds one chat row's data as plain fields with getters and setters, and flattens them into a
 * Parcel so lists of messages survive activity recreation. The Parcel constructor reads the fields
 * in exactly the order writeToParcel writes them: text, body, time, type, sender, status,
 * thumbnail, size, caption, uploadState.
 */
package com.syriza.chatr.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chat row. Sender -1 is own, 1 is the partner, anything else a centre or ad row. Kept across
 * recreation as a Parcelable.
 */
public class Message implements Parcelable {

    private String text;
    private String body;
    private long time;
    private int type;
    private int sender;
    /**
     * Starts at 2: for an incoming image that shows the download button.
     */
    private int status = 2;
    private String thumbnail;
    private long size;
    private String caption;
    /**
     * 3 means the upload failed and the row offers a retry.
     */
    private int uploadState;

    public Message() {
    }

    /**
     * Sender defaults to 0, which is neither own (-1) nor partner (1), so rows built this way are
     * centre or ad rows.
     */
    public Message(String text, long time, int type) {
        this(text, time, type, 0);
    }

    public Message(String text, long time, int type, int sender) {
        this.text = text;
        this.time = time;
        this.type = type;
        this.sender = sender;
    }

    /**
     * Must match writeToParcel field for field. Adding, removing or reordering a field on one side
     * only shifts every later read and fills fields with wrong values.
     */
    protected Message(Parcel in) {
        text = in.readString();
        body = in.readString();
        time = in.readLong();
        type = in.readInt();
        sender = in.readInt();
        // status is overwritten here, so the starting value of 2 applies only to messages built by
        // the constructors.
        status = in.readInt();
        thumbnail = in.readString();
        size = in.readLong();
        caption = in.readString();
        uploadState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(body);
        dest.writeLong(time);
        dest.writeInt(type);
        dest.writeInt(sender);
        dest.writeInt(status);
        dest.writeString(thumbnail);
        dest.writeLong(size);
        dest.writeString(caption);
        dest.writeInt(uploadState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name when it rebuilds messages from a Parcel, for example from a
     * list saved in a Bundle.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSender() {
        return sender;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * caption has no setter; it gets a value only when a message is rebuilt from a Parcel.
     */
    public String getCaption() {
        return caption;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }
}
