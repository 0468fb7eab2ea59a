/*
 * Wraps the boolean found at data.exists in a server JSON reply. The JSON constructor and fromJson
 * read it, and setPostExists can set it directly. If data or exists is missing or unreadable, the
 * stack trace is printed and the value stays false.
 */
package com.aldator.weharley.common.domain;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class PostExists {
    boolean postExists;

    public PostExists(){
        return;
    }

    public PostExists(JSONObject jsonObject, Context context){
        try {
            setPostExists(jsonObject.getJSONObject("data").getBoolean("exists"));
        } catch (JSONException e ){ e.printStackTrace(); }
    }

    public static PostExists fromJson(JSONObject jsonObject, Context context){
        return new PostExists(jsonObject, context);
    }

    public boolean getPostExists(){
        return this.postExists;
    }
    public PostExists setPostExists(boolean postExists){
        this.postExists = postExists;
        return this;
    }
}
