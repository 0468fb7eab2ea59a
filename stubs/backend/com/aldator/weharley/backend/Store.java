/*
 * Keeps users, posts and comments, notifications, chat rooms, messages, devices, uploaded files
 * and follow pairs in insertion-ordered maps and lists, and turns them into Jackson ObjectNode and
 * ArrayNode trees. Callers must take each new id from nextId before putting an entity into its
 * map, because the maps are keyed by that id; saveFile and systemMessage also draw from the same
 * counter. The rendering methods compute derived values on each call instead of storing them: post
 * counts comments and lovers, profile counts follow pairs, and group scans messages for the room's
 * latest one. feed groups a user's posts and comments under their top-level post and sorts them by
 * the highest id seen, since a larger id means newer activity. delete removes comments recursively
 * and strips the post id from every user's loved set and from notifications.
 */
package com.aldator.weharley.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The in-memory state of the replacement server (see BackendServer), and the JSON shapes the
 * app's domain classes parse. One id counter serves every entity, so ids only grow.
 */
class Store {

    static final ObjectMapper JSON = new ObjectMapper();
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final String ANONYMOUS = "Anônimo";

    static class User {
        int id;
        String name = "", email, password, facebook, photo, biography;
        boolean isAdmin, isAmbassador;
        ObjectNode info;
        final LinkedHashSet<Integer> loved = new LinkedHashSet<>();
    }

    /** A post (postId 0) or a comment on post postId. */
    static class Post {
        int id, userId, postId;
        String content, postType = "text", photo;
        boolean anonymous;
        List<String> tags = new ArrayList<>(), topics = new ArrayList<>();
        Instant createdAt = Instant.now();
        final LinkedHashSet<Integer> lovers = new LinkedHashSet<>();
    }

    static class Notification {
        int id, to, authorId, postId, subjectId;
        String type;
        boolean anonymous, isNew = true;
        Instant createdAt = Instant.now();
    }

    static class Room {
        int id, ownerId, lastActivity;
        String name;
        boolean closed;
        List<String> groupType = new ArrayList<>();
        final LinkedHashMap<Integer, String> members = new LinkedHashMap<>();
        final Set<Integer> admins = new HashSet<>();
        Instant createdAt = Instant.now();
    }

    static class Message {
        int id, roomId, userId;
        String type, content, photo;
        Instant createdAt = Instant.now();
    }

    static class Device {
        String id, token;
        int userId;
        JsonNode body;
    }

    int lastId;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> facebookNames = new HashMap<>();
    final Map<String, Set<String>> facebookFriends = new HashMap<>();
    /** {follower, followee}, oldest first. */
    final List<int[]> follows = new ArrayList<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Notification> notifications = new LinkedHashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<Integer, Room> rooms = new LinkedHashMap<>();
    final Map<Integer, Message> messages = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<JsonNode> feedback = new ArrayList<>();

    int nextId() {
        return ++lastId;
    }

    /** Stores a Base64 file (line breaks allowed) and gives its URL, or null when there is none. */
    String saveFile(String base64) {
        if (base64 == null || base64.trim().isEmpty()) return null;
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        String name = nextId() + ".jpg";
        files.put(name, bytes);
        return BackendServer.BASE_URL + "files/" + name;
    }

    boolean follows(User a, User b) {
        if (a == null) return false;
        for (int[] f : follows) if (f[0] == a.id && f[1] == b.id) return true;
        return false;
    }

    int unread(User me) {
        int n = 0;
        for (Notification x : notifications.values()) if (x.to == me.id && x.isNew) n++;
        return n;
    }

    void notify(int to, String type, User author, boolean anonymous, int postId, int subjectId) {
        if (to == author.id || !users.containsKey(to)) return;
        Notification n = new Notification();
        n.id = nextId();
        n.to = to;
        n.type = type;
        n.authorId = author.id;
        n.anonymous = anonymous;
        n.postId = postId;
        n.subjectId = subjectId;
        notifications.put(n.id, n);
    }

    List<Post> comments(int postId) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) if (p.postId == postId) list.add(p);
        return list;
    }

    /** Deletes a post or comment with its comments, loves and notifications. */
    void delete(Post p) {
        for (Post c : comments(p.id)) delete(c);
        posts.remove(p.id);
        for (User u : users.values()) u.loved.remove(p.id);
        notifications.values().removeIf(n -> n.postId == p.id || n.subjectId == p.id);
    }

    Set<String> facebookFriendsOf(String facebook) {
        return facebook == null ? Collections.emptySet() : facebookFriends.getOrDefault(facebook, Collections.emptySet());
    }

    List<User> appFriends(String facebook) {
        List<User> list = new ArrayList<>();
        Set<String> friends = facebookFriendsOf(facebook);
        for (User u : users.values()) if (u.facebook != null && friends.contains(u.facebook)) list.add(u);
        return list;
    }

    // ---- JSON shapes ----

    static ObjectNode object() {
        return JSON.createObjectNode();
    }

    static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(limit, 0)));
    }

    /** The login/register "data" object. */
    ObjectNode account(User u) {
        ObjectNode o = object().put("id", u.id).put("name", u.name);
        if (u.photo != null) o.put("photo", u.photo);
        o.put("hasFriends", !appFriends(u.facebook).isEmpty()).put("firstLogin", u.info == null);
        if (u.info != null) o.setAll(u.info);
        return o;
    }

    /** A user row, read as Friend, Users or PendingUsers. */
    ObjectNode user(User u, User me) {
        ObjectNode o = object().put("id", String.valueOf(u.id)).put("name", u.name);
        if (u.photo != null) o.put("photo", u.photo);
        o.put("isAdmin", u.isAdmin).put("isAmbassador", u.isAmbassador).put("isMyProfile", me != null && me.id == u.id);
        o.putObject("userdata").put("following", follows(me, u));
        return o;
    }

    ObjectNode profile(User u, User me) {
        ObjectNode o = user(u, me);
        if (u.biography != null) o.put("biography", u.biography);
        int followers = 0, following = 0;
        for (int[] f : follows) {
            if (f[1] == u.id) followers++;
            if (f[0] == u.id) following++;
        }
        return o.put("followersCount", followers).put("followingCount", following).put("lovesCount", u.loved.size());
    }

    /** A post or comment as Post parses it; an anonymous author stays hidden from everyone else. */
    ObjectNode post(Post p, User me) {
        User author = users.get(p.userId);
        boolean mine = me != null && me.id == p.userId;
        ObjectNode o = object().put("id", String.valueOf(p.id));
        if (!p.anonymous || mine) {
            o.put("userId", String.valueOf(p.userId)).put("userName", author.name);
            if (author.photo != null) o.put("userPhoto", author.photo);
            o.put("isAdmin", author.isAdmin).put("isAmbassador", author.isAmbassador);
        } else {
            o.put("userName", ANONYMOUS);
        }
        if (p.content != null) o.put("content", p.content);
        List<Post> comments = comments(p.id);
        boolean commented = false;
        for (Post c : comments) commented |= mine(c, me);
        o.put("isAnonymous", p.anonymous).put("createdAt", DATE.format(p.createdAt))
                .put("lovesCount", p.lovers.size()).put("loves", p.lovers.size())
                .put("commentsCount", comments.size()).put("postType", p.postType)
                .put("type", p.postId == 0 ? "post" : "comment");
        ArrayNode topics = o.putArray("topics");
        p.topics.forEach(topics::add);
        o.putObject("userdata").put("isAuthor", mine).put("loved", me != null && p.lovers.contains(me.id)).put("commented", commented);
        if (p.photo != null) {
            ObjectNode photo = o.putObject("photo");
            for (String size : new String[]{"high", "medium", "low"})
                photo.putObject(size).put("url", p.photo).put("type", "image/jpeg");
        }
        return o;
    }

    static boolean mine(Post p, User me) {
        return me != null && p.userId == me.id;
    }

    ArrayNode posts(List<Post> list, User me) {
        ArrayNode a = JSON.createArrayNode();
        for (Post p : list) a.add(post(p, me));
        return a;
    }

    /**
     * The profile feed of u, newest activity first: each post u wrote, and each post u commented,
     * typed "commented" with u's comments nested. commentsCount is the number of nested comments,
     * as the profile list removes that many rows after a deleted post.
     */
    List<ObjectNode> feed(User u, User me) {
        boolean own = me != null && me.id == u.id;
        Map<Integer, Integer> activity = new HashMap<>();
        for (Post p : posts.values())
            if (p.userId == u.id && (!p.anonymous || own)) activity.merge(p.postId == 0 ? p.id : p.postId, p.id, Math::max);
        List<Integer> tops = new ArrayList<>(activity.keySet());
        tops.sort((a, b) -> activity.get(b) - activity.get(a));
        List<ObjectNode> feed = new ArrayList<>();
        for (int top : tops) {
            List<Post> own_comments = new ArrayList<>();
            for (Post c : comments(top)) if (c.userId == u.id && (!c.anonymous || own)) own_comments.add(c);
            ObjectNode e = post(posts.get(top), me);
            if (!own_comments.isEmpty()) {
                e.put("type", "commented");
                e.set("comments", posts(own_comments, me));
            }
            feed.add(e.put("commentsCount", own_comments.size()));
        }
        return feed;
    }

    ObjectNode notification(Notification n) {
        User author = users.get(n.authorId);
        ObjectNode o = object().put("id", String.valueOf(n.id)).put("isNew", n.isNew).put("actionType", n.type)
                .put("createdAt", DATE.format(n.createdAt));
        ObjectNode a = o.putObject("author");
        if (n.anonymous) {
            a.put("name", ANONYMOUS);
        } else {
            a.put("id", String.valueOf(author.id)).put("name", author.name).put("isAdmin", author.isAdmin).put("isAmbassador", author.isAmbassador);
            if (author.photo != null) a.put("photo", author.photo);
        }
        ObjectNode c = o.putObject("context");
        if (n.postId == 0) {
            c.put("userId", String.valueOf(author.id)).put("name", author.name);
            if (author.biography != null) c.put("biography", author.biography);
        } else {
            Post subject = posts.get(n.subjectId);
            c.put("postId", String.valueOf(n.postId)).put("content", subject.content == null ? "" : subject.content);
        }
        return o;
    }

    String status(Room g, User me) {
        return me == null ? "none" : g.members.getOrDefault(me.id, "none");
    }

    ObjectNode group(Room g, User me) {
        ObjectNode o = object().put("id", String.valueOf(g.id)).put("name", g.name).put("status", status(g, me));
        if (users.containsKey(g.ownerId)) o.put("ownerName", users.get(g.ownerId).name);
        Message last = null;
        for (Message m : messages.values()) if (m.roomId == g.id) last = m;
        o.put("lastMessage", last == null || last.content == null ? "" : last.content);
        o.put("lastMessageAuthor", last == null || !users.containsKey(last.userId) ? "" : users.get(last.userId).name);
        if (last != null) o.put("lastMessageTime", DATE.format(last.createdAt));
        if (!g.groupType.isEmpty()) {
            ArrayNode t = o.putArray("groupType");
            g.groupType.forEach(t::add);
        }
        boolean admin = me != null && g.admins.contains(me.id);
        return o.put("totalParticipants", Collections.frequency(g.members.values(), "participant"))
                .put("isClosed", g.closed).put("isAdmin", admin).put("hasPending", admin && g.members.containsValue("pending"));
    }

    /** The users of group g with the given status, as Users rows. */
    ArrayNode members(Room g, String status, User me) {
        ArrayNode a = JSON.createArrayNode();
        g.members.forEach((id, s) -> {
            if (s.equals(status))
                a.add(user(users.get(id), me).put("status", s).put("isAdminGroup", g.admins.contains(id)));
        });
        return a;
    }

    ObjectNode message(Message m) {
        ObjectNode o = object().put("id", m.id).put("type", m.type).put("userId", m.userId).put("createdAt", DATE.format(m.createdAt));
        if (m.content != null) o.put("content", m.content);
        if (m.photo != null) o.put("photo", m.photo);
        User u = users.get(m.userId);
        if (u != null) {
            o.put("userName", u.name).put("isAdmin", u.isAdmin).put("isAmbassador", u.isAmbassador);
            if (u.photo != null) o.put("userPhoto", u.photo);
        }
        return o;
    }

    /** Adds a system message ("notification" type, user id 0) to the chat of g. */
    void systemMessage(Room g, String text) {
        Message m = new Message();
        m.id = nextId();
        m.roomId = g.id;
        m.type = "notification";
        m.content = text;
        messages.put(m.id, m);
        g.lastActivity = m.id;
    }
}
