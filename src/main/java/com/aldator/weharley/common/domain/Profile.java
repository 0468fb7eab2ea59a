/*
 * Builds a user profile from a server JSON reply and turns profile edits back into a request body.
 * The JSON constructor reads the profile fields from data.profile, the post list from data.posts
 * and the notifications count from the top level. Each absent key gets null, false or 0.
 * editToJson sends only the name, the biography and the Base64 form of the bytes set through
 * setFile. Setters return the same instance, so calls can be chained.
 */
package com.aldator.weharley.common.domain;

import android.content.Context;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldator.weharley.common.domain.json.JsonHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
    private String id;
    private String name;
    private String photo;
    private String biography;
    private int followersCount;
    private int followingCount;
    private int lovesCount;
    private boolean isAmbassador;
    private boolean isAdmin;
    private boolean isMyProfile;
    private boolean following;
    private int notifications;
    /**
     * Raw bytes to upload; they are read only by getFile, which encodes them for editToJson.
     */
    private byte[] file;
    /**
     * Stays null unless the reply carries data.posts.
     */
    private List<Post> posts;

    public Profile(){
        return;
    }
    /**
     * The Context is not read for the profile fields; it is only handed on to Post.fromJson.
     */
    public Profile(JSONObject jsonObject, Context context){
        try {
            // Each key is checked with has() before it is read, so a missing key leaves its
            // default instead of throwing. A value that cannot be converted still throws, and the
            // catch below then stops parsing, so every field after that point keeps its Java
            // default.
            if (jsonObject.has("data")) {
                if(jsonObject.getJSONObject("data").has("profile")) {
                    JSONObject myProfile = jsonObject.getJSONObject("data").getJSONObject("profile");
                    String name = myProfile.has("name") ? myProfile.getString("name") : null;
                    setUserName(name);
                    String photo = myProfile.has("photo") ? myProfile.getString("photo") : null;
                    setPhoto(photo);
                    boolean isAdmin = myProfile.has("isAdmin") ? myProfile.getBoolean("isAdmin") : false;
                    setIsAdmin(isAdmin);
                    boolean isAmbassador = myProfile.has("isAmbassador") ? myProfile.getBoolean("isAmbassador") : false;
                    setIsAmbassador(isAmbassador);
                    String biography = myProfile.has("biography") ? myProfile.getString("biography") : null;
                    setBiography(biography);
                    int followersCount = myProfile.has("followersCount") ? myProfile.getInt("followersCount") : 0;
                    setFollowersCount(followersCount);
                    int followingCount = myProfile.has("followingCount") ? myProfile.getInt("followingCount") : 0;
                    setFollowingCount(followingCount);
                    int lovesCount = myProfile.has("lovesCount") ? myProfile.getInt("lovesCount") : 0;
                    setLovesCount(lovesCount);
                    boolean isMyProfile = myProfile.has("isMyProfile") ? myProfile.getBoolean("isMyProfile") : false;
                    setIsMyProfile(isMyProfile);
                    String id = myProfile.has("id") ? myProfile.getString("id") : null;
                    setID(id);
                    // following starts as false and becomes true only when
                    // data.profile.userdata.following exists and is true. For example,
                    // {"userdata":{}} still gives false.
                    boolean following = false;
                    if (myProfile.has("userdata"))
                        following = myProfile.getJSONObject("userdata").has("following") ? myProfile.getJSONObject("userdata").getBoolean("following") ? true : false : false;
                    setFollowing(following);
                }
                // Posts are parsed even when data.profile is absent, so a reply with only
                // data.posts gives a profile with null fields and a filled post list.
                if (jsonObject.getJSONObject("data").has("posts"))
                    posts = Post.fromJson(jsonObject.getJSONObject("data").getJSONArray("posts"), context);

            }

            // notifications sits at the top level of the reply, beside data rather than inside it,
            // and is read even when data is missing.
            this.notifications = jsonObject.has("notifications") ?  jsonObject.getInt("notifications") : 0;
       } catch (JSONException e) { e.printStackTrace(); }
    }
    /**
     * Builds the edit request from three getters in this order. getFile does the Base64 step, so
     * the byte array is encoded again on each call.
     */
    public JsonNode editToJson() {
        JsonHelper jsonHelper = new JsonHelper();

        jsonHelper
                .addString("name", getUserName())
                .addString("biography", getBiography())
                .addString("file", getFile());

        return jsonHelper.getJSON();
    }
    /**
     * Base64.DEFAULT adds line breaks to long output; changing the flag changes what the server
     * receives.
     */
    public String getFile(){
        // A null array gives null rather than an empty string.
        return this.file != null ? Base64.encodeToString(this.file, Base64.DEFAULT) : null;
    }
    public Profile setFile(byte[] file){
        this.file = file;
        return  this;
    }
    /**
     * Named factory that forwards to the JSON constructor, Context included.
     */
    public static Profile fromJson(JSONObject jsonObject, Context context){
        return new Profile(jsonObject, context);
    }
    public String getID(){
        return this.id;
    }
    public Profile setID(String id){
        this.id = id;
        return this;
    }
    public boolean getIsAdmin(){
        return this.isAdmin;
    }
    public Profile setIsAdmin(boolean isAdmin){
        this.isAdmin = isAdmin;
        return this;
    }
    public boolean getIsAmbassador(){
        return this.isAmbassador;
    }
    public Profile setIsAmbassador(boolean isAmbassador){
        this.isAmbassador = isAmbassador;
        return this;
    }
    public String getUserName(){
        return this.name;
    }
    public Profile setUserName(String name){
        this.name = name;
        return this;
    }
    public String getBiography(){
        return this.biography;
    }
    public Profile setBiography(String biography){
        this.biography = biography;
        return this;
    }
    public String getPhoto(){
        return this.photo;
    }
    public Profile setPhoto(String photo){
        this.photo = photo;
        return this;
    }
    public int getNotifications(){
        return this.notifications;
    }
    public Profile setNotifications(int notifications){
        this.notifications = notifications;
        return this;
    }
    public int getFollowersCount(){
        return this.followersCount;
    }
    public Profile setFollowersCount(int followersCount){
        this.followersCount = followersCount;
        return this;
    }
    public int getFollowingCount(){
        return this.followingCount;
    }
    public Profile setFollowingCount(int followingCount){
        this.followingCount = followingCount;
        return this;
    }
    public int getLovesCount(){
        return this.lovesCount;
    }
    public Profile setLovesCount(int lovesCount){
        this.lovesCount = lovesCount;
        return this;
    }
    public boolean getIsMyProfile(){
        return this.isMyProfile;
    }
    public Profile setIsMyProfile(boolean isMyProfile){
        this.isMyProfile = isMyProfile;
        return this;
    }
    public boolean getFollowing(){
        return this.following;
    }
    public Profile setFollowing(boolean following){
        this.following = following;
        return this;
    }
    /**
     * Returns null when the reply had no data.posts.
     */
    public List<Post> getPosts(){
        return this.posts;
    }
}
