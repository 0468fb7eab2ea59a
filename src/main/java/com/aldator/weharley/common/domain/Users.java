/*
 * Represents one user entry read from a JSON array, and can be passed between Android components
 * as a Parcelable. fromJson turns an array into a list by building one Users per element with the
 * JSON constructor, which reads each key only when it is present. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order: four strings, then four flags stored
 * as bytes.
 */
package com.aldator.weharley.common.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Users implements Parcelable {

    /**
     * The fields are public as well as having chained setters, so other code can read or change
     * them directly.
     */
    public String id;
    public String name;
    public String status;
    public String urlPicProfile;
    public boolean isMyProfile;
    public boolean isAdminGroup;
    public boolean isAdmin;
    public boolean isAmbassador;

    public Users(JSONObject jsonObject) {
        try {
            String idUser = jsonObject.has("id") ? jsonObject.getString("id") : null;
            setId(idUser);
            String username = jsonObject.has("name") ? jsonObject.getString("name") : null;
            setName(username);
            // The JSON key photo fills urlPicProfile.
            String photo = jsonObject.has("photo") ? jsonObject.getString("photo") : null;
            setUrlPicProfile(photo);
            String status = jsonObject.has("status") ? jsonObject.getString("status") : null;
            setStatus(status);
            boolean isMyProfile = jsonObject.has("isMyProfile") ? jsonObject.getBoolean("isMyProfile") : false;
            setIsMyProfile(isMyProfile);
            boolean isAdminGroup = jsonObject.has("isAdminGroup") ? jsonObject.getBoolean("isAdminGroup") : false;
            setIsAdminGroup(isAdminGroup);
            boolean isAdmin = jsonObject.has("isAdmin") ? jsonObject.getBoolean("isAdmin") : false;
            setIsAdmin(isAdmin);
            boolean isAmbassador = jsonObject.has("isAmbassador") ? jsonObject.getBoolean("isAmbassador") : false;
            setIsAmbassador(isAmbassador);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * An element that cannot be read as an object is skipped with a printed trace, so the list can
     * be shorter than the array. An empty array gives an empty list.
     */
    public static ArrayList<Users> fromJson(JSONArray jsonObjects) {
        ArrayList<Users> friends = new ArrayList<Users>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                // A conversion failure inside the Users constructor is caught there, so that user
                // is still added, holding only the fields read before the failure.
                friends.add(new Users(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return friends;
    }

    public String getId(){ return this.id; }
    public Users setId(String id){
        this.id = id;
        return this;
    }
    public String getName(){ return this.name; }
    public Users setName(String name){
        this.name = name;
        return this;
    }
    public String getStatus(){ return this.status; }
    public Users setStatus(String status){
        this.status = status;
        return this;
    }
    public String getUrlPicProfile(){ return this.urlPicProfile; }
    public Users setUrlPicProfile(String urlPicProfile){
        this.urlPicProfile = urlPicProfile;
        return this;
    }
    public boolean getIsMyProfile(){ return this.isMyProfile; }
    public Users setIsMyProfile(boolean isMyProfile){
       this.isMyProfile = isMyProfile;
       return this;
    }
    public boolean getIsAdminGroup(){ return this.isAdminGroup; }
    public Users setIsAdminGroup(boolean isAdminGroup){
        this.isAdminGroup = isAdminGroup;
        return this;
    }
    public boolean getIsAdmin(){ return this.isAdmin; }
    public Users setIsAdmin(boolean isAdmin){
        this.isAdmin = isAdmin;
        return this;
    }
    public boolean getIsAmbassador(){ return this.isAmbassador; }
    public Users setIsAmbassador(boolean isAmbassador){
        this.isAmbassador = isAmbassador;
        return this;
    }
    /**
     * Android uses CREATOR to rebuild Users from a Parcel and to make arrays of them; Parcelable
     * needs this field to be public and static.
     */
    public static final Parcelable.Creator<Users> CREATOR = new Parcelable.Creator<Users>() {
        @Override
        public Users createFromParcel(Parcel in) {
            return new Users(in);
        }

        @Override
        public Users[] newArray(int size) {
            return new Users[size];
        }
    };
    /**
     * Reads in exactly the order that writeToParcel writes: id, name, urlPicProfile, status, then
     * the four flags. Reordering either side alone shifts the values into the wrong fields. Any
     * nonzero byte reads as true.
     */
    protected Users(Parcel in) {
        id = in.readString();
        name = in.readString();
        urlPicProfile = in.readString();
        status = in.readString();
        isMyProfile = in.readByte() != 0;
        isAdminGroup = in.readByte() != 0;
        isAdmin = in.readByte() != 0;
        isAmbassador = in.readByte() != 0;
    }
    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(urlPicProfile);
        dest.writeString(status);
        dest.writeByte((byte) (isMyProfile ? 1 : 0));
        dest.writeByte((byte) (isAdminGroup ? 1 : 0));
        dest.writeByte((byte) (isAdmin ? 1 : 0));
        dest.writeByte((byte) (isAmbassador ? 1 : 0));
    }
}
