/*
 * Group chat summary that can be built from JSON, sent back as a small JSON body, and passed
 * between Android components as a Parcelable. The JSON constructor checks each key with has() and
 * falls back to null, false or -1. It converts groupType through fromJsonString and
 * lastMessageTime through stringToDate. writeToParcel and the Parcel constructor form a pair that
 * must handle the same fields in the same order. That includes the marker byte before groupType
 * and the -1 sentinel for a null time.
 */
package com.aldator.weharley.common.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldator.weharley.common.domain.json.JsonHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Parcelable {
    /**
     * Lets the platform rebuild Group instances from a Parcel, either by delegating to the
     * protected Parcel constructor or by allocating an empty array.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    String id;
    String name;
    String ownerName;
    String lastMessage;
    String lastMessageAuthor;
    List<String> groupType;
    String status;
    Date lastMessageTime;
    int totalParticipants;
    /**
     * The JSON constructor never sets this field, so it stays 0 unless it is set explicitly or
     * restored from a Parcel.
     */
    int notificationCount = 0;
    boolean isClosed;
    boolean isAdmin;
    boolean hasPending;

    public Group() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field on one
     * side but not the other misaligns every later read.
     */
    protected Group(Parcel in) {
        id = in.readString();
        name = in.readString();
        status = in.readString();
        ownerName = in.readString();
        lastMessage = in.readString();
        lastMessageAuthor = in.readString();
        // A 0x01 marker means a list follows, and 0x00 restores null, so null stays distinct from
        // an empty list.
        if (in.readByte() == 0x01) {
            groupType = new ArrayList<String>();
            in.readList(groupType, String.class.getClassLoader());
        } else {
            groupType = null;
        }
        long tmpLastMessageTime = in.readLong();
        // -1 is the value writeToParcel writes for a null date.
        lastMessageTime = tmpLastMessageTime != -1 ? new Date(tmpLastMessageTime) : null;
        totalParticipants = in.readInt();
        notificationCount = in.readInt();
        isClosed = in.readByte() != 0x00;
        isAdmin = in.readByte() != 0x00;
        hasPending = in.readByte() != 0x00;
    }

    public Group(JSONObject object) {
        try {
            // Missing keys give null, false, or -1 for totalParticipants. A key that is present
            // with the wrong type throws, and the catch leaves every later field at its default.
            this.setId(object.has("id") ? object.getString("id") : null);
            this.setName(object.has("name") ? object.getString("name") : null);
            this.setStatus(object.has("status") ? object.getString("status") : null);
            this.setOwnerName(object.has("ownerName") ? object.getString("ownerName") : null);
            this.setLastMessage(object.has("lastMessage") ? object.getString("lastMessage") : null);
            this.setLastMessageAuthor(object.has("lastMessageAuthor") ? object.getString("lastMessageAuthor") : null);
            this.setGroupType(object.has("groupType") ? fromJsonString(object.getJSONArray("groupType")) : null);
            // A malformed time string is logged inside stringToDate and becomes null instead of
            // aborting the rest of the constructor.
            this.setLastMessageTime(object.has("lastMessageTime") ? stringToDate(object.getString("lastMessageTime")) : null);
            this.setTotalParticipants(object.has("totalParticipants") ? object.getInt("totalParticipants") : -1);
            this.setIsClosed(object.has("isClosed") ? (object.getBoolean("isClosed")) : false);
            this.setIsAdmin(object.has("isAdmin") ? (object.getBoolean("isAdmin")) : false);
            this.setHasPending(object.has("hasPending") ? (object.getBoolean("hasPending")) : false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JsonNode toJson() {
        // Only name and isClosed are sent.
        JsonHelper j = new JsonHelper()
                .addString("name", this.getName())
                .addBoolean("isClosed", this.getIsClosed());

        return j.getJSON();
    }

    // Make an array of Group objects from an array of jsons
    public static ArrayList<Group> fromJson(JSONArray jsonObjects) {
        ArrayList<Group> groups = new ArrayList<Group>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                groups.add(new Group(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return groups;
    }
    /**
     * Turns any JSON array into strings via toString(), so numbers and nested objects come out as
     * their text; for example, [3, "a"] gives "3" and "a". A null array returns an empty list.
     */
    public static ArrayList<String> fromJsonString(JSONArray jsonArray) {
        ArrayList<String> listdata = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    listdata.add(jsonArray.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return listdata;
    }
    public static Group singleObjectFromJson(JSONObject jsonObject) {
        return new Group(jsonObject);
    }
    public String getId() {
        return id;
    }

    public Group setId(String id) {
        this.id = id;
        return this;
    }
    public String getName() {
        return name;
    }

    public Group setName(String name) {
        this.name = name;
        return this;
    }
    public String getOwnerName() {
        return ownerName;
    }

    public Group setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }
    public String getLastMessage() {
        return lastMessage;
    }

    public Group setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
        return this;
    }
    public String getLastMessageAuthor() {
        return lastMessageAuthor;
    }

    public Group setLastMessageAuthor(String lastMessageAuthor) {
        this.lastMessageAuthor = lastMessageAuthor;
        return this;
    }
    public List<String> getGroupType() {
        return groupType;
    }

    public Group setGroupType(List<String> groupType) {
        this.groupType = groupType;
        return this;
    }
    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public Group setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
        return this;
    }
    public int getTotalParticipants() {
        return totalParticipants;
    }

    public Group setTotalParticipants(int totalParticipants) {
        this.totalParticipants = totalParticipants;
        return this;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public Group setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
        return this;
    }
    public boolean getIsClosed() {
        return isClosed;
    }

    public Group setIsClosed(boolean isClosed) {
        this.isClosed = isClosed;
        return this;
    }
    public boolean getIsAdmin() {
        return isAdmin;
    }

    public Group setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
        return this;
    }
    public boolean getHasPending() {
        return hasPending;
    }

    public Group setHasPending(boolean hasPending) {
        this.hasPending = hasPending;
        return this;
    }
    public String getStatus() {
        return status;
    }

    public Group setStatus(String status) {
        this.status = status;
        return this;
    }

    private Date stringToDate(String date) {

        // The pattern has no millisecond or zone part. DateFormat.parse(String) ignores trailing
        // text, so a value with ".500Z" after the seconds still parses, truncated to the whole
        // second.
        SimpleDateFormat dateFormatGMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Reading the text as GMT makes the result independent of the device time zone.
        dateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date createdAt = null;
        try {
            createdAt = dateFormatGMT.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return createdAt;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(status);
        dest.writeString(ownerName);
        dest.writeString(lastMessage);
        dest.writeString(lastMessageAuthor);
        if (groupType == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList writes each String element; the reader passes String's class loader to
            // readList to rebuild them.
            dest.writeList(groupType);
        }
        dest.writeLong(lastMessageTime != null ? lastMessageTime.getTime() : -1L);
        dest.writeInt(totalParticipants);
        dest.writeInt(notificationCount);
        dest.writeByte((byte) (isClosed ? 0x01 : 0x00));
        dest.writeByte((byte) (isAdmin ? 0x01 : 0x00));
        dest.writeByte((byte) (hasPending ? 0x01 : 0x00));
    }
}
