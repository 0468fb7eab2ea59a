/*
 * Represents a post or comment in three forms: as read from server JSON, as sent back when
 * creating or editing, and as passed between Android components in a Parcel. The JSON constructor
 * fills scalar fields, nested comments through a recursive fromJson, topics, the viewer flags
 * under userdata, and one photo size chosen from the current connection. toJson and
 * editedPostToJson build request bodies with JsonHelper. writeToParcel and the Parcel constructor
 * must write and read the same fields in the same order.
 */
package com.aldator.weharley.common.domain;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldator.weharley.common.domain.json.JsonHelper;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.Photo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Parcelable {

    /**
     * Required by Parcelable; it rebuilds each Post through the protected Parcel constructor.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
    private String id;
    private String userID;
    private String userName;
    private String userPhoto;
    private String content;
    private Date createdAt;
    private String privacy;
    private boolean isAnonymous;
    private boolean pinned;
    private String postType;
    private boolean hasChild;
    private boolean isComment;
    private boolean isCommented;
    /**
     * Filled from the JSON key lovesCount.
     */
    private int loves;
    private List<Post> comments;
    private Photo photo;
    private List<String> topics;
    private boolean isAuthor;
    private boolean isAdmin;
    private boolean isAmbassador;
    /**
     * Defaults to an empty string, so the equals check in fromJson does not throw when the key is
     * missing.
     */
    private String type;
    private int commentsCount;
    /**
     * Read and written through getIsLiked and setIsLiked, and filled from userdata.loved.
     */
    private boolean isLoved;
    private List<String> tags;
    /**
     * Raw bytes kept as they are; only getFile turns them into Base64 text, which toJson sends.
     */
    private byte[] file;
    private int notifications;

    public Post() {

    }

    /**
     * Each has check gives a default for a missing key: null for strings, false for flags and 0
     * for counts. A JSONException anywhere, such as a missing photo size, is printed and leaves
     * every later field at its default; in that case notifications stays 0.
     */
    public Post(JSONObject jsonObject, Context context) {
        try {
            this.setId(jsonObject.has("id") ? jsonObject.getString("id") : null);
            this.setUserID(jsonObject.has("userId") ? jsonObject.getString("userId") : null);
            this.setUserName(jsonObject.has("userName") ? jsonObject.getString("userName") : null);
            this.setUserPhoto(jsonObject.has("userPhoto") ? jsonObject.getString("userPhoto") : null);
            this.setContent(jsonObject.has("content") ? jsonObject.getString("content") : null);
            this.setIsAnonymous(jsonObject.has("isAnonymous") && jsonObject.getBoolean("isAnonymous"));
            this.setIsAdmin(jsonObject.has("isAdmin") && jsonObject.getBoolean("isAdmin"));
            this.setIsAmbassador(jsonObject.has("isAmbassador") && jsonObject.getBoolean("isAmbassador"));
            // stringToDate returns null for a malformed timestamp, so createdAt can be null even
            // when the key exists.
            this.setCreatedAt(jsonObject.has("createdAt") ? stringToDate(jsonObject.getString("createdAt")) : null);
            this.setLoves(jsonObject.has("lovesCount") ? jsonObject.getInt("lovesCount") : 0);
            this.setCommentsCount(jsonObject.has("commentsCount") ? jsonObject.getInt("commentsCount") : 0);
            this.setPostType(jsonObject.has("postType") ? jsonObject.getString("postType") : null);
            this.setType(jsonObject.has("type") ? jsonObject.getString("type") : "");
            // Comments go through the same fromJson, so a comment whose own type is commented also
            // has its nested comments flattened into this list.
            this.setComments(jsonObject.has("comments") ? Post.fromJson(jsonObject.getJSONArray("comments"), context) : null);

            // topics stays null when the key is missing, is set to null for a JSON null, and a
            // non-array value throws.
            if (jsonObject.has("topics")) {
                if (!jsonObject.isNull("topics")) this.setTopics(Post.fromJsonString(jsonObject.getJSONArray("topics")));
                else this.setTopics(null);
            }

            // Only the flags present under userdata are set; absent ones stay false.
            if (jsonObject.has("userdata")) {
                if (jsonObject.getJSONObject("userdata").has("isAuthor"))
                    this.setIsAuthor(jsonObject.getJSONObject("userdata").getBoolean("isAuthor"));
                if (jsonObject.getJSONObject("userdata").has("loved"))
                    this.setIsLiked(jsonObject.getJSONObject("userdata").getBoolean("loved"));
                if (jsonObject.getJSONObject("userdata").has("commented"))
                    this.setIsCommented(jsonObject.getJSONObject("userdata").getBoolean("commented"));
            }

            // Pick the photo quality according to the connection type and speed
            if (jsonObject.has("photo")) {
                // photo is created before a size is chosen, so hasPhoto is true even if reading a
                // size below throws.
                this.photo = new Photo();
                // Wi-Fi and fast gives high, Wi-Fi and slow gives medium, another connection and
                // fast gives medium, and another connection and slow gives low. The chosen size
                // object must hold both url and type, or parsing throws here.
                if (ConnectivityHelper.isConnectedWifi(context)) {
                    if (ConnectivityHelper.isConnectedFast(context)) {
                        this.setPhotoUrl(jsonObject.getJSONObject("photo").getJSONObject("high").getString("url"));
                        this.setPhotoType(jsonObject.getJSONObject("photo").getJSONObject("high").getString("type"));
                    } else {
                        this.setPhotoUrl(jsonObject.getJSONObject("photo").getJSONObject("medium").getString("url"));
                        this.setPhotoType(jsonObject.getJSONObject("photo").getJSONObject("medium").getString("type"));
                    }
                } else {
                    if (ConnectivityHelper.isConnectedFast(context)) {
                        this.setPhotoUrl(jsonObject.getJSONObject("photo").getJSONObject("medium").getString("url"));
                        this.setPhotoType(jsonObject.getJSONObject("photo").getJSONObject("medium").getString("type"));
                    } else {
                        this.setPhotoUrl(jsonObject.getJSONObject("photo").getJSONObject("low").getString("url"));
                        this.setPhotoType(jsonObject.getJSONObject("photo").getJSONObject("low").getString("type"));
                    }
                }
            }

            this.setNotifications(jsonObject.has("notifications") ? jsonObject.getInt("notifications") : 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each post is added, and when its type is commented and it has comments, those comments
     * follow it in the same flat list. For example, one commented post with two comments yields
     * three entries: the post, then its two comments in order. Elements that are not objects are
     * printed and skipped.
     */
    public static ArrayList<Post> fromJson(JSONArray jsonObjects, Context context) {
        ArrayList<Post> posts = new ArrayList<Post>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                Post post = new Post(jsonObjects.getJSONObject(i), context);
                posts.add(post);
                if (post.getType().equals("commented") && post.comments != null) {
                    for (Post profileComment : post.comments) {
                        posts.add(profileComment);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return posts;
    }

    /**
     * Converts each element with toString, so numbers become their text form. A null array gives
     * an empty list.
     */
    public static ArrayList<String> fromJsonString(JSONArray jsonArray) {
        ArrayList<String> listdata = new ArrayList<String>();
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

    /**
     * Parses timestamps with milliseconds and a literal Z suffix. The zone is set to GMT because
     * the quoted Z is only text and would otherwise be read in the device zone. A new
     * SimpleDateFormat per call means no instance is shared across threads, which that class does
     * not support. A parse failure gives null.
     */
    private Date stringToDate(String string) {
        SimpleDateFormat dateFormatGMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date createAt = null;
        try {
            createAt = dateFormatGMT.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return createAt;
    }

    /**
     * Builds the body for a new post: content, anonymity, tags, topics, postType, and the file as
     * Base64 text from getFile, which is null when no bytes were set.
     */
    public JsonNode toJson() {
        JsonHelper jsonHelper = new JsonHelper();
        jsonHelper.addString("content", this.getContent())
                .addBoolean("isAnonymous", this.getIsAnonymous())
                .addStringList("tags", this.getTags())
                .addStringList("topics", this.getTopics())
                .addString("postType", this.getPostType())
                .addString("file", this.getFile());
        return jsonHelper.getJSON();
    }

    /**
     * Carries only the fields an edit sends, which are content, anonymity and tags; topics,
     * postType and file are left out.
     */
    public JsonNode editedPostToJson() {
        JsonHelper jsonHelper = new JsonHelper();
        jsonHelper.addString("content", this.getContent())
                .addBoolean("isAnonymous", this.getIsAnonymous())
                .addStringList("tags", this.getTags());
        return jsonHelper.getJSON();
    }

    public String getContent() {
        return content;
    }

    public Post setContent(String content) {
        this.content = content;
        return this;
    }

    public String getUserID() {
        return userID;
    }

    public Post setUserID(String userID) {
        this.userID = userID;
        return this;
    }

    public int getNotifications() {
        return notifications;
    }

    public Post setNotifications(int numberNotifications) {
        this.notifications = numberNotifications;
        return this;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Post setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    @SuppressWarnings("unused")
    public String getPrivacy() {
        return privacy;
    }

    public Post setPrivacy(String privacy) {
        this.privacy = privacy;
        return this;
    }

    public boolean getIsAnonymous() {
        return isAnonymous;
    }

    public Post setIsAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
        return this;
    }

    public boolean getPinned() {
        return pinned;
    }

    public Post setPinned(boolean pinned) {
        this.pinned = pinned;
        return this;
    }

    public String getPostType() {
        return postType;
    }

    public Post setPostType(String postType) {
        this.postType = postType;
        return this;
    }

    public boolean getHasChild() {
        return hasChild;
    }

    public Post setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
        return this;
    }

    public boolean getIsComment() {
        return isComment;
    }

    public Post setIsComment(boolean isComment) {
        this.isComment = isComment;
        return this;
    }

    public boolean getIsCommented() {
        return isCommented;
    }

    public Post setIsCommented(boolean isCommented) {
        this.isCommented = isCommented;
        return this;
    }

    public int getLoves() {
        return loves;
    }

    public Post setLoves(int loves) {
        this.loves = loves;
        return this;
    }

    public List<Post> getComments() {
        return comments;
    }

    public Post setComments(List<Post> comments) {
        this.comments = comments;
        return this;
    }

    public List<String> getTopics() {
        return topics;
    }

    public Post setTopics(List<String> topics) {
        this.topics = topics;
        return this;
    }

    public String getId() {
        return id;
    }

    public Post setId(String id) {
        this.id = id;
        return this;
    }

    public boolean getIsAuthor() {
        return isAuthor;
    }

    public Post setIsAuthor(boolean isAuthor) {
        this.isAuthor = isAuthor;
        return this;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public Post setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
        return this;
    }

    public boolean getIsAmbassador() {
        return isAmbassador;
    }

    public Post setIsAmbassador(boolean isAmbassador) {
        this.isAmbassador = isAmbassador;
        return this;
    }

    public String getType() {
        return type;
    }

    public Post setType(String type) {
        this.type = type;
        return this;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public Post setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public Post setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public Post setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
        return this;
    }

    /**
     * Maps to the isLoved field, which is filled from userdata.loved.
     */
    public boolean getIsLiked() {
        return isLoved;
    }

    public Post setIsLiked(boolean isLiked) {
        this.isLoved = isLiked;
        return this;
    }

    public List<String> getTags() {
        return tags;
    }

    public Post setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    /**
     * Encodes on every call; with no bytes set it returns null.
     */
    @SuppressWarnings("unused")
    public String getFile() {
        // Base64.DEFAULT inserts line breaks into long output.
        return file != null ? Base64.encodeToString(file, Base64.DEFAULT) : null;
    }

    public Post setFile(byte[] file) {
        this.file = file;
        return this;
    }

    /**
     * photo is null when the JSON had no photo key, so check hasPhoto before calling this or
     * getTypePhoto.
     */
    public String getUrlPhoto() {
        return photo.getUrl();
    }

    public Post setPhotoUrl(String urlPhoto) {
        this.photo.setUrl(urlPhoto);
        return this;
    }

    @SuppressWarnings("unused")
    public String getTypePhoto() {
        return photo.getType();
    }

    public Post setPhotoType(String typePhoto) {
        this.photo.setType(typePhoto);
        return this;
    }

    /**
     * True once the constructor saw a photo key, even if choosing a size failed afterwards.
     */
    public boolean hasPhoto() {
        return photo != null;
    }

    // PARCELABLE
    protected Post(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other shifts every later value. photo, topics and file are not in the parcel, so
        // they come back null.
        id = in.readString();
        userID = in.readString();
        userName = in.readString();
        userPhoto = in.readString();
        content = in.readString();
        long tmpCreatedAt = in.readLong();
        // -1 is the value writeToParcel writes for a null date.
        createdAt = tmpCreatedAt != -1 ? new Date(tmpCreatedAt) : null;
        privacy = in.readString();
        isAnonymous = in.readByte() != 0;
        isAdmin = in.readByte() != 0;
        isAmbassador = in.readByte() != 0;
        pinned = in.readByte() != 0;
        postType = in.readString();
        hasChild = in.readByte() != 0;
        isComment = in.readByte() != 0;
        loves = in.readInt();
        // A leading byte of 1 means a list follows and 0 means the list was null, which keeps null
        // distinct from an empty list.
        if (in.readByte() == 1) {
            comments = new ArrayList<Post>();
            // Uses Post's class loader so each element can be rebuilt as a Post.
            in.readList(comments, Post.class.getClassLoader());
        } else {
            comments = null;
        }
        isAuthor = in.readByte() != 0;
        type = in.readString();
        commentsCount = in.readInt();
        isLoved = in.readByte() != 0;
        if (in.readByte() == 1) {
            tags = new ArrayList<String>();
            in.readList(tags, String.class.getClassLoader());
        } else {
            tags = null;
        }
        notifications = in.readInt();
        isCommented = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this is 0.
        return 0;
    }

    /**
     * Writes each boolean as one byte, 1 or 0, and the date as epoch milliseconds. The order here
     * defines the format the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userID);
        dest.writeString(userName);
        dest.writeString(userPhoto);
        dest.writeString(content);
        dest.writeLong(createdAt != null ? createdAt.getTime() : -1L);
        dest.writeString(privacy);
        dest.writeByte((byte) (isAnonymous ? 1 : 0));
        dest.writeByte((byte) (isAdmin ? 1 : 0));
        dest.writeByte((byte) (isAmbassador ? 1 : 0));
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeString(postType);
        dest.writeByte((byte) (hasChild ? 1 : 0));
        dest.writeByte((byte) (isComment ? 1 : 0));
        dest.writeInt(loves);
        // A presence byte goes before each list and matches the check in the Parcel constructor.
        if (comments == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(comments);
        }
        dest.writeByte((byte) (isAuthor ? 1 : 0));
        dest.writeString(type);
        dest.writeInt(commentsCount);
        dest.writeByte((byte) (isLoved ? 1 : 0));
        if (tags == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(tags);
        }
        dest.writeInt(notifications);
        // isCommented is last both here and in the reader; a new field has to go at the same
        // position on both sides.
        dest.writeByte((byte) (isCommented ? 1 : 0));
    }
}
