/*
 * Checks how the domain classes read org.json input and write Jackson trees, and how the region
 * map is built from app resources. It runs under Robolectric because some parsing takes the
 * application as a context.
 */
package com.aldator.weharley.common;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.Countries;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.Message;
import com.aldator.weharley.common.domain.Notification;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.domain.Profile;
import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The domain classes' JSON in and out, and the region list, that every job rests on. */
@RunWith(RobolectricTestRunner.class)
public class DomainTest {

    @Test
    public void commentedPostIsFollowedByItsCommentsAndDatesKeepMillis() throws Exception {
        JSONObject comment = new JSONObject().put("id", "2").put("content", "oi").put("type", "comment")
                .put("createdAt", "2020-01-02T03:04:05.678Z");
        JSONObject post = new JSONObject().put("id", "1").put("content", "#moto").put("type", "commented")
                .put("lovesCount", 3).put("createdAt", "2020-01-02T03:04:05.678Z")
                .put("userdata", new JSONObject().put("loved", true))
                .put("comments", new JSONArray().put(comment));
        // The one commented post in the array comes back as two entries, the post first and then
        // its comment. That is why size is 2 and index 1 has id 2.
        List<Post> posts = Post.fromJson(new JSONArray().put(post), RuntimeEnvironment.getApplication());

        assertEquals(2, posts.size());
        assertEquals("2", posts.get(1).getId());
        assertEquals(3, posts.get(0).getLoves());
        assertTrue(posts.get(0).getIsLiked());
        // The parsed date keeps its .678 fraction, so the millisecond value must end in 678, not
        // 000.
        assertEquals(1577934245678L, posts.get(0).getCreatedAt().getTime());
        // a date without milliseconds and Z is not the server's format
        assertNull(new Post(new JSONObject().put("createdAt", "2020-01-02T03:04:05"), RuntimeEnvironment.getApplication()).getCreatedAt());
    }

    @Test
    public void postBodyCarriesTextTagsAndBase64File() {
        Post post = new Post().setContent("vrum").setTags(Arrays.asList("moto")).setFile(new byte[]{1, 2, 3});
        JsonNode json = post.toJson();
        assertEquals("vrum", json.get("content").asText());
        assertEquals("moto", json.get("tags").get(0).asText());
        // AQID is the Base64 form of the bytes 1, 2, 3. trim tolerates a trailing line break from
        // the encoder.
        assertEquals("AQID", json.get("file").asText().trim());
        // isAnonymous is sent as false when it was never set.
        assertFalse(json.get("isAnonymous").asBoolean());
    }

    @Test
    public void entriesWithoutTheirKindAreStillListed() throws Exception {
        // The first entry has no type at all, and both entries must still be returned.
        JSONArray posts = new JSONArray().put(new JSONObject().put("id", "1")).put(new JSONObject().put("id", "2").put("type", "commented"));
        assertEquals(2, Post.fromJson(posts, RuntimeEnvironment.getApplication()).size());
        Notification notification = Notification.fromJson(new JSONArray().put(new JSONObject().put("id", "3"))).get(0);
        // A notification without a type gives an empty action text and no post or profile id.
        assertEquals("", notification.getAction(RuntimeEnvironment.getApplication()));
        assertNull(notification.getIdPostOrProfile());
    }

    @Test
    public void bodiesWithoutFileBytesSendNoFile() {
        // Each body must contain a file key holding JSON null. If the key were absent, get would
        // return null and isNull would throw.
        assertTrue(new Post().setContent("vrum").setPostType("text").toJson().get("file").isNull());
        assertTrue(new Message().setContent("oi").setMessageType("text").toJson().get("file").isNull());
        assertTrue(new Profile().setUserName("Ana").setBiography("moto").editToJson().get("file").isNull());
    }

    @Test
    public void groupAndMessageReadTheServersFields() throws Exception {
        Group group = new Group(new JSONObject().put("id", "7").put("name", "Estrada").put("isClosed", true)
                .put("lastMessageTime", "2020-01-02T03:04:05.678Z"));
        assertTrue(group.getIsClosed());
        // Unlike Post, the group's time keeps only whole seconds: the expected value ends in 000,
        // so the .678 is dropped.
        assertEquals(1577934245000L, group.getLastMessageTime().getTime());
        Message message = new Message(new JSONObject().put("id", 5).put("userId", 9).put("content", "oi"));
        // userId arrives as a JSON number and is read as an int.
        assertEquals(9, message.getUserId());
    }

    @Test
    public void regionsComeFromTheCountriesArrayWithTheirFlags() {
        HashMap<String, Countries> regions = new Countries().Initialize(RuntimeEnvironment.getApplication());
        Countries brasil = regions.get("Brasil");
        // The Brasil region must carry the backend base URL resource and the flag_br drawable.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.backend_base_url), brasil.getUrl());
        assertEquals(R.drawable.flag_br, brasil.getFlag());
    }
}
