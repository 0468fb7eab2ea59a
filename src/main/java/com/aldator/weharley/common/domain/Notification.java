/*
 * Builds a notification record from one server JSON object and turns it into display text. The
 * constructor reads the id, the new flag and the action type, and fills an Author from the nested
 * author object. It then creates a user context for follow and new-friend, or a post context for
 * the five post-related actions, and leaves the other one null. fromJson maps an array element by
 * element. getIdPostOrProfile, getContent and getAction branch on the same action type strings, so
 * a new type has to be added to each of them and to the constructor.
 */
package com.aldator.weharley.common.domain;

import android.content.Context;

import com.aldator.weharley.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    String id;
    boolean isNew;
    /**
     * Defaults to an empty string when the key is missing, so the equals calls and the switch in
     * getAction do not throw. An empty or unknown type matches no branch anywhere.
     */
    String actionType;
    String actionUser;
    String notifyUser;
    Date createAt;
    /**
     * The constructor creates at most one of contextPost and contextUser, chosen by actionType;
     * the other stays null.
     */
    ContextPost contextPost;
    ContextUser contextUser;
    Author author;

    /**
     * A JSONException is caught and printed, and every field after the failing step keeps its
     * default. For example, isNew holding a non-boolean value makes getBoolean throw, so the
     * object comes back with author and context unset.
     */
    public Notification(JSONObject jsonObject) {
        try {
            this.id = jsonObject.has("id") ? jsonObject.getString("id") : null;
            // has followed by getBoolean makes a missing flag read as false, while a present but
            // non-boolean value throws and ends parsing.
            this.isNew = jsonObject.has("isNew") && jsonObject.getBoolean("isNew");
            this.actionType = jsonObject.has("actionType") ? jsonObject.getString("actionType") : "";

            // author is created even without an author key, so getAuthorPhoto and getAction can
            // call its getters; its fields are then null or false.
            this.author = new Author();
            // optJSONObject returns null both when the key is absent and when its value is not an
            // object, so the getJSONObject calls below only run on a real object.
            if (jsonObject.optJSONObject("author") != null) {
                this.author.setId(jsonObject.getJSONObject("author").has("id") ? jsonObject.getJSONObject("author").getString("id") : null);
                this.author.setName(jsonObject.getJSONObject("author").has("name") ? jsonObject.getJSONObject("author").getString("name") : null);
                this.author.setPhoto(jsonObject.getJSONObject("author").has("photo") ? jsonObject.getJSONObject("author").getString("photo") : null);
                this.author.setIsAdmin(jsonObject.getJSONObject("author").has("isAdmin") && jsonObject.getJSONObject("author").getBoolean("isAdmin"));
                this.author.setIsAmbassador(jsonObject.getJSONObject("author").has("isAmbassador") && jsonObject.getJSONObject("author").getBoolean("isAmbassador"));
            }

            // The context object is created for these types even when the JSON has no context key,
            // so getIdPostOrProfile then returns a null id instead of throwing.
            if (actionType.equals("follow") || actionType.equals("new-friend")) {
                this.contextUser = new ContextUser();
                // has is also true for a JSON null value; getJSONObject then throws and the
                // context fields stay null.
                if (jsonObject.has("context")) {
                    this.contextUser.setUserId(jsonObject.getJSONObject("context").has("userId") ? jsonObject.getJSONObject("context").getString("userId") : null);
                    this.contextUser.setName(jsonObject.getJSONObject("context").has("name") ? jsonObject.getJSONObject("context").getString("name") : null);
                    this.contextUser.setBiography(jsonObject.getJSONObject("context").has("biography") ? jsonObject.getJSONObject("context").getString("biography") : null);
                }
            } else if (actionType.equals("comment") || actionType.equals("love-post") || actionType.equals("love-comment") || actionType.equals("post-comment") || actionType.equals("new-post-follower")) {
                // Same pattern as the user branch: created unconditionally for the five post
                // actions, filled only if a context object is present.
                this.contextPost = new ContextPost();
                if (jsonObject.has("context")) {
                    this.contextPost.setPostId(jsonObject.getJSONObject("context").has("postId") ? jsonObject.getJSONObject("context").getString("postId") : null);
                    this.contextPost.setContent(jsonObject.getJSONObject("context").has("content") ? jsonObject.getJSONObject("context").getString("content") : null);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An element that is not a JSON object makes getJSONObject throw; it is printed and skipped,
     * so the list can be shorter than the array. For example, an object, a number and an object
     * give two notifications.
     */
    public static ArrayList<Notification> fromJson(JSONArray jsonObjects) {
        ArrayList<Notification> notifications = new ArrayList<Notification>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                notifications.add(new Notification(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return notifications;
    }

    /**
     * Returns the profile id for follow and new-friend and the post id for the five post actions;
     * any other type gives null. The context read here is the one the constructor created for the
     * same type, so it is not null.
     */
    public String getIdPostOrProfile(){
        if (actionType.equals("follow") || actionType.equals("new-friend")) return contextUser.getUserId();
        else if (actionType.equals("comment") || actionType.equals("love-post") || actionType.equals("love-comment")
                || actionType.equals("post-comment") || actionType.equals("new-post-follower")) return contextPost.getPostId();
        else return null;
    }

    public String getId() {
        return id;
    }

    public Notification setId(String id) {
        this.id = id;
        return this;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public Notification setIsNew(boolean isNew) {
        this.isNew = isNew;
        return this;
    }

    public String getActionType() {
        return actionType;
    }

    public Notification setActionType(String actionType) {
        this.actionType = actionType;
        return this;
    }

    public String getActionUser() {
        return actionUser;
    }

    public Notification setActionUser(String actionUser) {
        this.actionUser = actionUser;
        return this;
    }

    public String getNotifyUser() {
        return notifyUser;
    }

    public Notification setNotifyUser(String notifyUser) {
        this.notifyUser = notifyUser;
        return this;
    }

    public ContextUser getContextUser() {
        return contextUser;
    }

    public Author getAuthor() {
        return author;
    }

    /**
     * Delegates to author, which the constructor always creates.
     */
    public String getAuthorPhoto() {
        return author.getPhoto();
    }

    /**
     * Puts the author name before the localized phrase with one space between, except
     * new-post-follower, which places the name between a start phrase and an end phrase. For
     * example, follow with author name N gives N, a space, then the notification_isfollowing text.
     * A type outside the switch gives an empty string.
     */
    public String getAction(Context context) {
        StringBuilder res = new StringBuilder();
        switch (actionType) {
            case "follow":
                res.append(author.getName()).append(" " + context.getString(R.string.notification_isfollowing));
                break;
            case "comment":
                res.append(author.getName()).append(" " + context.getString(R.string.notification_commented));
                break;
            case "love-post":
                res.append(author.getName()).append(" " + context.getString(R.string.notification_liked));
                break;
            case "new-friend":
                res.append(author.getName()).append(" " + context.getString(R.string.notification_new_friend));
                break;
            case "love-comment":
                res.append(author.getName()).append(" " + context.getString(R.string.notification_liked_comment));
                break;
            case "post-comment":
                res.append(author.getName()).append(" " + context.getString(R.string.notification_post_comment));
                break;
            case "new-post-follower":
                res.append(context.getString(R.string.notification_new_post_follow_start) + " " + author.getName()).append(" " + context.getString(R.string.notification_new_post_follow_end));
                break;
        }
        return res.toString();
    }


    /**
     * Gives the post context text for the five post actions and an empty string for any other
     * type. A post action whose context had no content key gives null.
     */
    public String getContent() {
        if (actionType.equals("comment") || actionType.equals("love-post") || actionType.equals("love-comment")
                || actionType.equals("post-comment") || actionType.equals("new-post-follower")) return contextPost.getContent();
        else return "";
    }

    /**
     * User details read from the context object for follow and new-friend. It is an inner,
     * non-static class, so each instance belongs to a Notification.
     */
    public class ContextUser {
        String userId;
        String name;
        String biography;

        public String getUserId() {
            return userId;
        }

        public ContextUser setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public String getBiography() {
            return biography;
        }

        public ContextUser setBiography(String biography) {
            this.biography = biography;
            return this;
        }

        public String getName() {
            return name;
        }

        public ContextUser setName(String name) {
            this.name = name;
            return this;
        }

    }

    /**
     * Post id and text from the context object. It is private, so outside code reaches its values
     * only through getIdPostOrProfile and getContent.
     */
    private class ContextPost {
        String postId;
        String content;

        public String getPostId() {
            return postId;
        }

        public ContextPost setPostId(String postId) {
            this.postId = postId;
            return this;
        }

        public String getContent() {
            return content;
        }

        public ContextPost setContent(String content) {
            this.content = content;
            return this;
        }
    }

    /**
     * Filled from the author object in the constructor. All of its fields stay null or false when
     * that object is missing.
     */
    public class Author {

        String id;
        String photo;
        String name;
        boolean isAdmin;
        boolean isAmbassador;

        public String getId() {
            return id;
        }

        public Author setId(String id) {
            this.id = id;
            return this;
        }

        public String getPhoto() {
            return photo;
        }

        public Author setPhoto(String photo) {
            this.photo = photo;
            return this;
        }

        public String getName() {
            return name;
        }

        public Author setName(String name) {
            this.name = name;
            return this;
        }


        public boolean getIsAdmin() {
            return isAdmin;
        }

        public Author setIsAdmin(boolean isAdmin) {
            this.isAdmin = isAdmin;
            return this;
        }

        public boolean getIsAmbassador() {
            return isAmbassador;
        }

        public Author setIsAmbassador(boolean isAmbassador) {
            this.isAmbassador = isAmbassador;
            return this;
        }

    }

}
