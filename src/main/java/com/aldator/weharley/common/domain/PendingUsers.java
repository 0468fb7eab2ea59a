/*
 * Holds one user entry with its group id and name, status, photo URL and four role flags, parsed
 * from a JSON object. The constructor sets every value through the setters, and fromJson turns an
 * array into a list. The fields are public and each setter returns the same instance, so values
 * can be read directly or set in a chain.
 */
package com.aldator.weharley.common.domain;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingUsers {

    public String id;
    public String name;
    public String status;
    /**
     * Filled from the JSON key photo.
     */
    public String urlPicProfile;

    public String groupId;
    public String groupName;

    public boolean isMyProfile;
    public boolean isAdminGroup;
    public boolean isAdmin;
    public boolean isAmbassador;


    /**
     * Missing string keys become null and missing flags false. A JSONException, such as a flag
     * holding a non-boolean value, is printed and stops parsing, so the fields after it keep their
     * defaults. For example, a bad isAdminGroup leaves isAdmin and isAmbassador false even when
     * the JSON sets them.
     */
    public PendingUsers(JSONObject jsonObject) {
        try {
            this.setId(jsonObject.has("id") ? jsonObject.getString("id") : null);
            this.setName(jsonObject.has("name") ? jsonObject.getString("name") : null);
            this.setUrlPicProfile(jsonObject.has("photo") ? jsonObject.getString("photo") : null);
            this.setStatus(jsonObject.has("status") ? jsonObject.getString("status") : null);
            this.setGroupId(jsonObject.has("groupId") ? jsonObject.getString("groupId") : null);
            this.setGroupName(jsonObject.has("groupName") ? jsonObject.getString("groupName") : null);

            this.setIsMyProfile(jsonObject.has("isMyProfile") && jsonObject.getBoolean("isMyProfile"));
            this.setIsAdminGroup(jsonObject.has("isAdminGroup") && jsonObject.getBoolean("isAdminGroup"));
            this.setIsAdmin(jsonObject.has("isAdmin") && jsonObject.getBoolean("isAdmin"));
            this.setIsAmbassador(jsonObject.has("isAmbassador") && jsonObject.getBoolean("isAmbassador"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An element that is not a JSON object is printed and skipped, so the list can be shorter than
     * the array. An empty array gives an empty list.
     */
    public static ArrayList<PendingUsers> fromJson(JSONArray jsonObjects) {
        ArrayList<PendingUsers> users = new ArrayList<PendingUsers>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                users.add(new PendingUsers(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return users;
    }

    public String getId() {
        return id;
    }

    /**
     * Each setter returns this so calls can be chained.
     */
    public PendingUsers setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public PendingUsers setName(String name) {
        this.name = name;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public PendingUsers setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getUrlPicProfile() {
        return urlPicProfile;
    }

    public PendingUsers setUrlPicProfile(String urlPicProfile) {
        this.urlPicProfile = urlPicProfile;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public PendingUsers setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public String getGroupName() {
        return groupName;
    }

    public PendingUsers setGroupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    public boolean getIsMyProfile() {
        return isMyProfile;
    }

    public PendingUsers setIsMyProfile(boolean isMyProfile) {
        this.isMyProfile = isMyProfile;
        return this;
    }

    public boolean getIsAdminGroup() {
        return isAdminGroup;
    }

    public PendingUsers setIsAdminGroup(boolean isAdminGroup) {
        this.isAdminGroup = isAdminGroup;
        return this;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public PendingUsers setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
        return this;
    }

    public boolean getIsAmbassador() {
        return isAmbassador;
    }

    public PendingUsers setIsAmbassador(boolean isAmbassador) {
        this.isAmbassador = isAmbassador;
        return this;
    }

}
