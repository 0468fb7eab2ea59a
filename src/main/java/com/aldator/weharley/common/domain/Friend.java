/*
 * Maps a user JSON object onto a Friend with public fields, and fromJson does the same for every
 * object in an array. Missing keys fall back to null or false instead of failing.
 */
package com.aldator.weharley.common.domain;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friend {
    public String id;
    public String name;
    public String urlPicProfile;
    public boolean isFollow;
    public boolean isAdmin;
    public boolean isAmbassador;

    // Make a Friend object from a json
    public Friend(JSONObject object){
        try {
            // has() checks only that the key is present. A key that is present but has the wrong
            // type still throws, and the catch then leaves all remaining fields at their defaults.
            this.id = object.has("id") ? object.getString("id") : null;
            this.name = object.has("name") ? object.getString("name") : null;
            this.urlPicProfile = object.has("photo") ? object.getString("photo") : null;
            this.isAdmin = object.has("isAdmin") ? (object.getBoolean("isAdmin")) : false;
            this.isAmbassador = object.has("isAmbassador") ? (object.getBoolean("isAmbassador")) : false;
            // isFollow comes from userdata.following and stays false when either the object or the
            // key is missing.
            if (object.has("userdata"))
                this.isFollow = object.getJSONObject("userdata").has("following") ? (object.getJSONObject("userdata").getBoolean("following")) : false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static ArrayList<Friend> fromJson(JSONArray jsonObjects) {
        ArrayList<Friend> friends = new ArrayList<Friend>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                // Non-object elements are logged and skipped, so the list can be shorter than the
                // array.
                friends.add(new Friend(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return friends;
    }
}
