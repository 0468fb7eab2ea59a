/*
 * Holds one comment as a data object with chained setters, filled either field by field or from a
 * JSON object and turned back into a small JSON body for sending. The JSON constructor reads each
 * key in turn and converts the creation timestamp through stringToDate. fromJson applies that
 * constructor to every object in an array. toJson writes out only content, isAnonymous and
 * postType, so the other fields flow in one direction only, from JSON into the object.
 */
package com.aldator.weharley.common.domain;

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

public class Comment {
        private String userID;
        private String content;
        private Date createdAt;
        private String privacy;
        private List<String> tags;
        private boolean isAnonymous;
        private boolean pinned;
        private String postType;
        private boolean hasChild;
        private boolean isComment;
        private int loves;
        /**
         * Child comments; neither JSON path reads or writes this array, so it is filled only
         * through setComments.
         */
        private Comment[] comments;
        private String id;
        private boolean isAuthor;
        private String type;
        private int commentsCount;
        private String userName;
        private String userPhoto;
        private boolean isLoved;
        /**
         * Raw attachment bytes; it has a setter but no getter, and toJson does not include it.
         */
        private byte[] file;

            private Date stringToDate(String date) {

                // Expects a millisecond timestamp ending in the letter Z, shaped like
                // yyyy-MM-ddTHH:mm:ss.SSSZ. The quoted Z is matched as plain text, not as an
                // offset.
                SimpleDateFormat dateFormatGMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // Because the Z carries no zone, this line is what makes the text read as UTC;
                // without it the value would shift by the device's local offset.
                dateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date createAt = null;
                try {
                    createAt = dateFormatGMT.parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return createAt;

            }

    public Comment() {
    }
    // Make a Comment object from a json
    public Comment(JSONObject object){
        // Every key in this block is required: the first missing or mistyped key throws, the catch
        // logs it, and all later keys are skipped. For example, without a userdata object,
        // isAuthor and the loved flag stay false and id and userID stay null. A badly formatted
        // createdAt does not stop the block; it only yields null.
        try {
            this.setUserName(object.getString("userName"));
            this.setUserPhoto(object.getString("userPhoto"));
            this.setContent(object.getString("content"));
            this.setIsAnonymous(object.getBoolean("isAnonymous"));
            this.setCreatedAt(this.stringToDate(object.getString("createdAt")));
            this.setIsAuthor(object.getJSONObject("userdata").getBoolean("isAuthor"));
            // The nested "loved" flag is stored through setIsLiked into the isLoved field.
            this.setIsLiked(object.getJSONObject("userdata").getBoolean("loved"));
            this.setId(object.getString("id"));
            this.setUserID(object.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // loves and commentsCount are optional. Each has its own try, so a missing or non-numeric
        // value leaves that count at 0 and does not affect the other fields.
        try {
            this.setLoves(object.getInt("loves"));
        } catch (JSONException e) {

        }

        try {
            this.setCommentsCount(object.getInt("commentsCount"));
        } catch (JSONException e) {

        }
    }

    // Make an array of Comment objects from an array of jsons
        public static ArrayList<Comment> fromJson(JSONArray jsonObjects) {
            ArrayList<Comment> comments = new ArrayList<Comment>();
            for (int i = 0; i < jsonObjects.length(); i++) {
                // Only getJSONObject can throw here, because the constructor catches its own
                // errors. Non-object elements are logged and dropped, so the result can be shorter
                // than the input array.
                try {
                    comments.add(new Comment(jsonObjects.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return comments;
        }
    public JsonNode toJson() {
        // The outgoing body carries only these three keys; id, tags, file, the counters and the
        // flags other than isAnonymous are never sent.
        JsonHelper j = new JsonHelper()
                .addString("content", this.getContent())
                .addBoolean("isAnonymous", this.getIsAnonymous())
                .addString("postType", this.getPostType());
       return j.getJSON();
    }

            public String getContent() {
                return content;
            }

            /**
             * Setters return this so that a Comment can be assembled in one chained expression.
             */
            public Comment setContent(String content) {
                this.content = content;
                return this;
            }

            public String getUserID() {
                return userID;
            }

            public Comment setUserID(String userID) {
                this.userID = userID;
                return this;
            }

            public Date getCreatedAt() {
                return createdAt;
            }

            public Comment setCreatedAt(Date createdAt) {
                this.createdAt = createdAt;
                return this;
            }

            public String getPrivacy() {
                return privacy;
            }

            public Comment setPrivacy(String privacy) {
                this.privacy = privacy;
                return this;
            }

            public boolean getIsAnonymous() {
                return isAnonymous;
            }

            public Comment setIsAnonymous(boolean isAnonymous) {
                this.isAnonymous = isAnonymous;
                return this;
            }

            public boolean getPinned() {
                return pinned;
            }

            public Comment setPinned(boolean pinned) {
                this.pinned = pinned;
                return this;
            }

            public String getPostType() {
                return postType;
            }

            public Comment setPostType(String postType) {
                this.postType = postType;
                return this;
            }

            public boolean getHasChild() {
                return hasChild;
            }

            public Comment setHasChild(boolean hasChild) {
                this.hasChild = hasChild;
                return this;
            }

            public boolean getIsComment() {
                return isComment;
            }

            public Comment setIsComment(boolean isComment) {
                this.isComment = isComment;
                return this;
            }

            public int getLoves() {
                return loves;
            }

            public Comment setLoves(int loves) {
                this.loves = loves;
                return this;
            }

            public Comment[] getComments() {
                return comments;
            }

            public Comment setComments(Comment[] comments) {
                this.comments = comments;
                return this;
            }

            public String getId() {
                return id;
            }

            public Comment setId(String id) {
                this.id = id;
                return this;
            }

            public boolean getIsAuthor() {
                return isAuthor;
            }

            public Comment setIsAuthor(boolean isAuthor) {
                this.isAuthor = isAuthor;
                return this;
            }

            public String getType() {
                return type;
            }

            public Comment setType(String type) {
                this.type = type;
                return this;
            }

            public int getCommentsCount() {
                return commentsCount;
            }

            public Comment setCommentsCount(int commentsCount) {
                this.commentsCount = commentsCount;
                return this;
            }

            public String getUserName() {
                return userName;
            }

            public Comment setUserName(String userName) {
                this.userName = userName;
                return this;
            }

            public String getUserPhoto() {
                return userPhoto;
            }

            public Comment setUserPhoto(String userPhoto) {
                this.userPhoto = userPhoto;
                return this;
            }

            /**
             * Named for "liked" but reads the isLoved field, which the JSON constructor fills from
             * userdata.loved.
             */
            public boolean getIsLiked() {
                return isLoved;
            }

            public Comment setIsLiked(boolean isLoved) {
                this.isLoved = isLoved;
                return this;
            }

            public List<String> getTags() {
                return tags;
            }

            public Comment setTags(List<String> tags) {
                this.tags = tags;
                return this;
            }

            public Comment setFile(byte[] file) {
                this.file = file;
                return this;
            }
}
