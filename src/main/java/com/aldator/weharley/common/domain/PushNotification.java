/*
 * Holds the fields of an incoming push notification, read from a JSON object whose keys start with
 * capitals, such as Id, Type and ChatRoomId. The constructor reads each key only if it is present,
 * using null for strings and false for flags. A value that cannot be converted stops the reading
 * at that key and leaves the later fields at their defaults. A Photo object is created with each
 * instance, so the photo accessors can delegate to it. Setters return the instance for chaining.
 */
package com.aldator.weharley.common.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification {
    private String id;
    private String type;
    private String chatRoomId;
    private String chatRoomName;
    private String userId;
    private String message;
    /**
     * Created with the object and never reassigned, so getUrlPhoto, getTypePhoto and the photo
     * setters always have an instance to delegate to.
     */
    private com.aldator.weharley.common.extras.Photo photo = new com.aldator.weharley.common.extras.Photo();
    private String title;
    private boolean isAuthor;
    private boolean isAnonymous;

    public PushNotification(JSONObject jsonObject){
        try {
            String Id = jsonObject.has("Id") ? jsonObject.getString("Id") : null;
            setId(Id);
            String Type = jsonObject.has("Type") ? jsonObject.getString("Type") : null;
            setType(Type);
            String ChatRoomId = jsonObject.has("ChatRoomId") ? jsonObject.getString("ChatRoomId") : null;
            setChatRoomId(ChatRoomId);
            String ChatRoomName = jsonObject.has("ChatRoomName") ? jsonObject.getString("ChatRoomName") : null;
            setChatRoomName(ChatRoomName);
            String UserId = jsonObject.has("UserId") ? jsonObject.getString("UserId") : null;
            setUserId(UserId);
            // Flags fall back to false when the key is absent, so a payload without IsAnonymous
            // reads as not anonymous.
            boolean IsAnonymous = jsonObject.has("IsAnonymous") ? jsonObject.getBoolean("IsAnonymous")  : false;
            setIsAnonymous(IsAnonymous);
            boolean IsAuthor = jsonObject.has("IsAuthor") ? jsonObject.getBoolean("IsAuthor") : false;
            setIsAuthor(IsAuthor);
            String PhotoType = jsonObject.has("Type") ? jsonObject.getString("Type") : null;
            setType(PhotoType);
        } catch (JSONException e){ e.printStackTrace();  }
    }
    /**
     * Named factory form of the JSON constructor.
     */
    public static PushNotification fromJson(JSONObject jsonObject){
        return new PushNotification(jsonObject);
    }
    public boolean getIsAuthor(){
        return this.isAuthor;
    }
    public PushNotification setIsAuthor(boolean isAuthor){
        this.isAuthor = isAuthor;
        return this;
    }
    public boolean getIsAnonymous(){
        return this.isAnonymous;
    }
    public PushNotification setIsAnonymous(boolean isAnonymous){
        this.isAnonymous = isAnonymous;
        return this;
    }
    public String getId(){
        return this.id;
    }
    public PushNotification setId(String id){
        this.id = id;
        return this;
    }
    public String getChatRoomId(){
        return this.chatRoomId;
    }
    public PushNotification setChatRoomId(String chatRoomId){
        this.chatRoomId = chatRoomId;
        return this;
    }
    public String getChatRoomName(){
        return this.chatRoomName;
    }
    public PushNotification setChatRoomName(String chatRoomName){
        this.chatRoomName = chatRoomName;
        return this;
    }
    public String getUserId(){
        return this.userId;
    }
    public PushNotification setUserId(String userId){
        this.userId = userId;
        return this;
    }
    public String getType(){
        return this.type;
    }
    public PushNotification setType(String type){
        this.type = type;
        return this;
    }
    /**
     * Reads through to the Photo instance; its URL and type are set through setPhotoUrl and
     * setPhotoType.
     */
    public String getUrlPhoto(){
        return this.photo.getUrl();
    }
    public PushNotification setPhotoUrl(String url){
        this.photo.setUrl(url);
        return this;
    }
    public String getTypePhoto(){
        return this.photo.getType();
    }
    public PushNotification setPhotoType(String type){
        this.photo.setType(type);
        return this;
    }
}
