/*
 * Chat message that is built from JSON, turned into a send body with its attachment in Base64, and
 * passed between Android components as a Parcelable. The JSON constructor checks every key with
 * has(). Missing ids default to -1, strings to null and flags to false, and createdAt is parsed
 * through stringToDate. writeToParcel and the Parcel constructor must keep the same field order.
 * The attachment bytes are not written to the parcel, so they are lost in a parcel round trip,
 * while bitmap is kept.
 */
package com.aldator.weharley.common.domain;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldator.weharley.common.domain.json.JsonHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {
    public Message() {
    }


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

    int messageId;
    String content;
    String messageType;
    String photo;
    Date createdAt;
    int userId;
    String userName;
    String userPhoto;
    boolean isAdmin;
    private byte[] file;
    boolean isAmbassador;
    /**
     * Set only through setBitmap; neither JSON path touches it, but it is carried through the
     * Parcel.
     */
    Bitmap bitmap;

    // Make a Message object from a json
    public Message(JSONObject object){
        try {
            // id and userId default to -1 when absent. A key that is present with the wrong type
            // throws, and the catch leaves all later fields at their defaults.
            this.setMessageId(object.has("id") ? object.getInt("id") : -1);
            this.setContent(object.has("content") ? object.getString("content") : null);
            this.setMessageType(object.has("type") ? object.getString("type") : null);
            this.setPhoto(object.has("photo") ? object.getString("photo") : null);
            // Uses the same whole-second GMT format as Group; a malformed value becomes null
            // instead of throwing.
            this.setCreatedAt(object.has("createdAt") ? stringToDate(object.getString("createdAt")) : null);
            this.setUserId(object.has("userId") ? object.getInt("userId") : -1);
            this.setUserName(object.has("userName") ? object.getString("userName") : null);
            this.setUserPhoto(object.has("userPhoto") ? object.getString("userPhoto") : null);
            this.setIsAdmin(object.has("isAdmin") ? object.getBoolean("isAdmin") : false);
            this.setIsAmbassador(object.has("isAmbassador") ? object.getBoolean("isAmbassador") : false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    // Make an array of Message objects from an array of jsons
    public static ArrayList<Message> fromJson(JSONArray jsonObjects) {
        ArrayList<Message> messages = new ArrayList<Message>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                // Only getJSONObject can throw here, because the constructor catches its own
                // errors. Non-object elements are logged and dropped.
                messages.add(new Message(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return messages;
    }
    public JsonNode toJson() {
        // The body carries content, messageType, and the attachment as Base64 text from getFile;
        // the attachment is null when no bytes were set.
        JsonHelper j = new JsonHelper()
                .addString("content", this.getContent())
                .addString("messageType", this.getMessageType())
                .addString("file", this.getFile());

        return j.getJSON();
    }
    public int getMessageId() {
        return messageId;
    }

    public Message setMessageId(int messageId) {
        this.messageId = messageId;
        return this;
    }
    public String getContent() {
        return content;
    }

    public Message setContent(String content) {
        this.content = content;
        return this;
    }
    public String getMessageType() {
        return messageType;
    }

    public Message setMessageType(String messageType) {
        this.messageType = messageType;
        return this;
    }
    public Bitmap getBitmap() {
        return bitmap;
    }

    public Message setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }
    public String getPhoto() {
        return photo;
    }

    public Message setPhoto(String photo) {
        this.photo = photo;
        return this;
    }
    public Date getCreatedAt() {
        return createdAt;
    }

    public Message setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        return this;
    }
    public int getUserId() {
        return userId;
    }

    public Message setUserId(int userId) {
        this.userId = userId;
        return this;
    }
    public String getUserName() {
        return userName;
    }

    public Message setUserName(String userName) {
        this.userName = userName;
        return this;
    }
    public String getFile() {
        // Base64.DEFAULT inserts line breaks and ends with a newline; for example, three bytes
        // become four characters followed by a newline.
        return file != null ? Base64.encodeToString(file, Base64.DEFAULT) : null;
    }

    public Message setFile(byte[] file) {
        this.file = file;
        return this;
    }
    public String getUserPhoto() {
        return userPhoto;
    }

    public Message setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
        return this;
    }
    public boolean getIsAdmin() {
        return isAdmin;
    }

    public Message setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
        return this;
    }
    public boolean getIsAmbassador() {
        return isAmbassador;
    }

    public Message setIsAmbassador(boolean isAmbassador) {
        this.isAmbassador = isAmbassador;
        return this;
    }

    private Date stringToDate(String date) {

        SimpleDateFormat dateFormatGMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date createdAt = null;
        try {
            createdAt = dateFormatGMT.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return createdAt;
    }

    /**
     * Must mirror writeToParcel field for field; a mismatch shifts every later read.
     */
    protected Message(Parcel in) {
        messageId = in.readInt();
        content = in.readString();
        messageType = in.readString();
        photo = in.readString();
        long tmpCreatedAt = in.readLong();
        // -1 is the value writeToParcel writes for a null createdAt.
        createdAt = tmpCreatedAt != -1 ? new Date(tmpCreatedAt) : null;
        userId = in.readInt();
        userName = in.readString();
        userPhoto = in.readString();
        // readValue with Bitmap's class loader matches the writeValue call on the writing side and
        // gives back null when no bitmap was written.
        bitmap = (Bitmap) in.readValue(Bitmap.class.getClassLoader());
        isAdmin = in.readByte() != 0x00;
        isAmbassador = in.readByte() != 0x00;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageId);
        dest.writeString(content);
        dest.writeString(messageType);
        dest.writeString(photo);
        dest.writeLong(createdAt != null ? createdAt.getTime() : -1L);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeString(userPhoto);
        dest.writeValue(bitmap);
        dest.writeByte((byte) (isAdmin ? 0x01 : 0x00));
        dest.writeByte((byte) (isAmbassador ? 0x01 : 0x00));
    }
}
