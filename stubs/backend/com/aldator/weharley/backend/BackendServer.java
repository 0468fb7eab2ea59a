/*
 * Stand-in for the app's own REST server, which cannot be had here: a small working replacement
 * on http://127.0.0.1:8089/ (JDK HttpServer, in-memory store), serving every call the app's tasks
 * make, computed from the stored state. Start it in-process with start()/stop()/reset(), or alone
 * with main().
 *
 * Facebook cannot be asked, so the token sent in header "facebook-token" is taken as that
 * person's Facebook identity. What Facebook would tell (the person's name and friends) is held
 * per identity and told to the server by setFacebookUser(identity, name, friend identities...),
 * as a test does; friendship is mutual. The friends listed by GET user/friends are the app users
 * linked to a Facebook identity that is a friend of the caller's identity (the facebook-token
 * header when sent, else the identity the caller logged in with). A user logging in with Facebook
 * for the first time gives each such friend a "new-friend" notification.
 *
 * Users are app admins or ambassadors only through setRoles (the real server's operators set it).
 * A group's admin is the user who created it.
 */
package com.aldator.weharley.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.aldator.weharley.backend.Store.page;

public class BackendServer {

    static final int PORT = 8089;
    static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    private static final Object LOCK = new Object();
    private static final List<Route> ROUTES = new ArrayList<>();
    private static HttpServer server;
    private static ExecutorService executor;
    private static Store store = new Store();

    public static synchronized void start() {
        if (server != null) return;
        // A test sandbox loads this class anew: the copy of another sandbox gives the port up first.
        Object other = System.getProperties().get(BackendServer.class.getName());
        if (other instanceof Runnable) ((Runnable) other).run();
        System.getProperties().put(BackendServer.class.getName(), (Runnable) BackendServer::stop);
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public static synchronized void reset() {
        synchronized (LOCK) {
            store = new Store();
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Backend stand-in on " + BASE_URL);
    }

    /** What Facebook would tell about the person behind a token: the name and the friends' tokens. */
    public static void setFacebookUser(String facebookToken, String name, String... friendTokens) {
        synchronized (LOCK) {
            store.facebookNames.put(facebookToken, name);
            for (String friend : friendTokens) {
                store.facebookFriends.computeIfAbsent(facebookToken, k -> new java.util.HashSet<>()).add(friend);
                store.facebookFriends.computeIfAbsent(friend, k -> new java.util.HashSet<>()).add(facebookToken);
            }
        }
    }

    public static void setRoles(int userId, boolean isAdmin, boolean isAmbassador) {
        synchronized (LOCK) {
            store.users.get(userId).isAdmin = isAdmin;
            store.users.get(userId).isAmbassador = isAmbassador;
        }
    }

    // ---- HTTP plumbing ----

    static class Fail extends RuntimeException {
        final int status;
        final ObjectNode body;

        Fail(int status) {
            this(status, Store.object().put("error", status));
        }

        Fail(int status, ObjectNode body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    static class Req {
        String[] args;
        Map<String, String> query = new HashMap<>();
        JsonNode body;
        HttpExchange exchange;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        Store.User me() {
            Store.User u = meOrNull();
            if (u == null) throw new Fail(401);
            return u;
        }

        Store.User meOrNull() {
            String h = header("Authorization");
            if (h == null) return null;
            String[] words = h.trim().split(" ");
            Integer id = store.tokens.get(words[words.length - 1]);
            return id == null ? null : store.users.get(id);
        }

        int id(int i) {
            try {
                return Integer.parseInt(args[i]);
            } catch (NumberFormatException e) {
                throw new Fail(404);
            }
        }

        int num(String key, int def) {
            try {
                return Integer.parseInt(query.get(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String s(String key) {
            JsonNode n = body.get(key);
            return n == null || n.isNull() ? null : n.asText();
        }

        boolean b(String key) {
            return body.path(key).asBoolean(false);
        }

        List<String> list(String key) {
            List<String> l = new ArrayList<>();
            body.path(key).forEach(n -> l.add(n.asText()));
            return l;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Function<Req, Object> handler;

        Route(String method, String path, Function<Req, Object> handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replace("{}", "([^/]+)"), Pattern.CASE_INSENSITIVE);
            this.handler = handler;
        }
    }

    private static void on(String method, String path, Function<Req, Object> handler) {
        ROUTES.add(new Route(method, path, handler));
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Req r = new Req();
            r.exchange = ex;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                r.query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            byte[] bytes = ex.getRequestBody().readAllBytes();
            JsonNode body = bytes.length == 0 ? null : Store.JSON.readTree(bytes);
            r.body = body != null && body.isObject() ? body : Store.object();
            result = null;
            for (Route route : ROUTES) {
                Matcher m = route.pattern.matcher(path);
                if (!route.method.equals(ex.getRequestMethod()) || !m.matches()) continue;
                r.args = new String[m.groupCount() + 1];
                for (int i = 1; i <= m.groupCount(); i++) r.args[i] = m.group(i);
                synchronized (LOCK) {
                    result = route.handler.apply(r);
                }
                break;
            }
            if (result == null) throw new Fail(404);
        } catch (Fail f) {
            status = f.status;
            result = f.body;
        } catch (IOException | IllegalArgumentException e) {
            status = 400;
            result = Store.object().put("error", String.valueOf(e));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            result = Store.object().put("error", String.valueOf(e));
        }
        byte[] out;
        if (result instanceof byte[]) {
            out = (byte[]) result;
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        } else {
            out = Store.JSON.writeValueAsBytes(result);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- helpers over the store ----

    private static Store.User userById(Req r, int i) {
        Store.User u = store.users.get(r.id(i));
        if (u == null) throw new Fail(404);
        return u;
    }

    private static Store.Post postById(Req r, int i, boolean comment) {
        Store.Post p = store.posts.get(r.id(i));
        if (p == null || (p.postId != 0) != comment) throw new Fail(404);
        return p;
    }

    private static Store.Room roomById(Req r, int i) {
        Store.Room g = store.rooms.get(r.id(i));
        if (g == null) throw new Fail(404);
        return g;
    }

    private static ObjectNode session(Store.User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        store.tokens.put(token, u.id);
        ObjectNode o = Store.object().put("token", token);
        o.set("data", store.account(u));
        return o;
    }

    private static ObjectNode data(Object value) {
        ObjectNode o = Store.object();
        o.set("data", value instanceof List ? Store.JSON.valueToTree(value) : (JsonNode) value);
        return o;
    }

    /** {"data": value, "notifications": unread count} */
    private static ObjectNode withUnread(Object value, Store.User me) {
        return data(value).put("notifications", me == null ? 0 : store.unread(me));
    }

    private static List<ObjectNode> rows(List<Store.User> users, Store.User me) {
        List<ObjectNode> l = new ArrayList<>();
        for (Store.User u : users) l.add(store.user(u, me));
        return l;
    }

    private static List<Store.Post> topPosts() {
        List<Store.Post> l = new ArrayList<>();
        for (Store.Post p : store.posts.values()) if (p.postId == 0) l.add(p);
        return l;
    }

    /** Timeline topic filter: "photo"/"text" by kind, "all" or none for every post, else a topic or tag. */
    private static boolean topic(Store.Post p, String topic) {
        if (topic == null || topic.isEmpty() || topic.equalsIgnoreCase("all")) return true;
        if (topic.equalsIgnoreCase("photo") || topic.equalsIgnoreCase("text")) return p.postType.equalsIgnoreCase(topic);
        String t = topic.replace("#", "");
        for (String s : p.topics) if (s.equalsIgnoreCase(t)) return true;
        for (String s : p.tags) if (s.equalsIgnoreCase(t)) return true;
        return false;
    }

    private static List<String> tags(Req r, String content) {
        List<String> tags = new ArrayList<>();
        for (String t : r.list("tags")) tags.add(t.replace("#", "").toLowerCase(Locale.ROOT));
        Matcher m = Pattern.compile("#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS).matcher(content == null ? "" : content);
        while (m.find()) if (!tags.contains(m.group(1).toLowerCase(Locale.ROOT))) tags.add(m.group(1).toLowerCase(Locale.ROOT));
        return tags;
    }

    private static ObjectNode love(Req r, boolean comment, boolean love) {
        Store.User me = r.me();
        Store.Post p = postById(r, 1, comment);
        if (love && p.lovers.add(me.id)) {
            if (!comment) me.loved.add(p.id);
            store.notify(p.userId, comment ? "love-comment" : "love-post", me, false, comment ? p.postId : p.id, p.id);
        } else if (!love) {
            p.lovers.remove(me.id);
            me.loved.remove(p.id);
        }
        return data(store.post(p, me));
    }

    private static void setComment(Req r, Store.Post c) {
        String content = r.s("content");
        if (content == null || content.trim().isEmpty()) throw new Fail(400);
        c.content = content;
        c.anonymous = r.b("isAnonymous");
    }

    private static boolean groupNameTaken(String name, int exceptId) {
        for (Store.Room g : store.rooms.values()) if (g.id != exceptId && g.name.equalsIgnoreCase(name.trim())) return true;
        return false;
    }

    private static Store.Room suggestion(String name, String... type) {
        for (Store.Room g : store.rooms.values()) if (g.ownerId == 0 && g.name.equals(name)) return g;
        Store.Room g = new Store.Room();
        g.id = store.nextId();
        g.name = name;
        g.groupType = Arrays.asList(type);
        g.lastActivity = g.id;
        store.rooms.put(g.id, g);
        return g;
    }

    private static void enter(Store.Room g, Store.User u) {
        g.members.put(u.id, "participant");
        store.systemMessage(g, u.name + " entrou no grupo");
    }

    /** An answer to an invitation (target is the caller) or to a join request (caller is admin). */
    private static ObjectNode reply(Req r, Store.Room g, Store.User target) {
        Store.User me = r.me();
        String wanted = target.id == me.id ? "invited" : "pending";
        if (target.id != me.id && !g.admins.contains(me.id)) throw new Fail(403);
        if (!wanted.equals(g.members.get(target.id))) throw new Fail(400);
        if (Boolean.parseBoolean(r.query.get("accepted"))) enter(g, target);
        else g.members.remove(target.id);
        return data(store.group(g, me));
    }

    private static void leave(Store.Room g, Store.User u) {
        if ("participant".equals(g.members.remove(u.id))) store.systemMessage(g, u.name + " saiu do grupo");
    }

    static {
        // ---- accounts ----
        on("POST", "login", r -> {
            String facebook = r.header("facebook-token");
            if (facebook == null || facebook.trim().isEmpty()) throw new Fail(400);
            // Any non-blank token is taken as an identity with no call to Facebook; the same token
            // always returns the same user, with a new session token each time.
            for (Store.User u : store.users.values()) if (facebook.equals(u.facebook)) return session(u);
            Store.User u = new Store.User();
            u.id = store.nextId();
            u.facebook = facebook;
            u.name = store.facebookNames.getOrDefault(facebook, "");
            store.users.put(u.id, u);
            for (Store.User friend : store.appFriends(facebook)) store.notify(friend.id, "new-friend", u, false, 0, 0);
            return session(u);
        });
        on("POST", "account/register", r -> {
            String name = r.s("name"), email = r.s("email"), password = r.s("password");
            if (name == null || name.trim().isEmpty() || email == null || email.trim().isEmpty()
                    || password == null || password.isEmpty() || !password.equals(r.s("confirmPassword")))
                throw new Fail(400);
            for (Store.User u : store.users.values()) if (email.trim().equalsIgnoreCase(u.email)) throw new Fail(409);
            Store.User u = new Store.User();
            u.id = store.nextId();
            u.name = name.trim();
            u.email = email.trim();
            u.password = password;
            store.users.put(u.id, u);
            return session(u);
        });
        on("POST", "account/login", r -> {
            String email = r.s("email");
            for (Store.User u : store.users.values())
                if (email != null && email.trim().equalsIgnoreCase(u.email)) {
                    if (!u.password.equals(r.s("password"))) throw new Fail(400);
                    return session(u);
                }
            throw new Fail(404);
        });
        on("GET", "logged", r -> data(store.account(r.me())));

        // ---- users ----
        on("GET", "user/addinfo", r -> {
            Store.User me = r.me();
            if (me.info == null) throw new Fail(404);
            return data(me.info);
        });
        Function<Req, Object> addInfo = r -> {
            Store.User me = r.me();
            ObjectNode info = Store.object();
            for (String key : new String[]{"motherPhase", "placeId", "city", "state", "country", "formattedPlace"})
                if (r.s(key) != null) info.put(key, r.s(key));
            info.put("dateOfBirth", r.body.path("dateOfBirth").asInt(0));
            me.info = info;
            return data(info);
        };
        on("POST", "user/addinfo", addInfo);
        on("PUT", "user/addinfo", addInfo);
        on("PUT", "user", r -> {
            Store.User me = r.me();
            String name = r.s("name");
            if (name == null || name.trim().isEmpty()) throw new Fail(400);
            me.name = name.trim();
            me.biography = r.s("biography");
            String photo = store.saveFile(r.s("file"));
            if (photo != null) me.photo = photo;
            ObjectNode o = Store.object().put("token", r.header("Authorization").trim().replaceAll(".* ", ""));
            o.putObject("data").put("id", String.valueOf(me.id)).put("name", me.name).put("photo", me.photo == null ? "" : me.photo);
            return o;
        });
        on("GET", "user/friends", r -> {
            Store.User me = r.me();
            String facebook = r.header("facebook-token") != null ? r.header("facebook-token") : me.facebook;
            List<Store.User> friends = store.appFriends(facebook);
            friends.remove(me);
            return data(rows(friends, me));
        });
        on("GET", "user/notifications", r -> {
            Store.User me = r.me();
            List<ObjectNode> l = new ArrayList<>();
            for (Store.Notification n : store.notifications.values()) if (n.to == me.id) l.add(0, store.notification(n));
            return data(page(l, r.num("offset", 0), r.num("limit", 10)));
        });
        on("GET", "user/{}/profile", r -> {
            Store.User me = r.me(), u = userById(r, 1);
            ObjectNode d = Store.object();
            d.set("profile", store.profile(u, me));
            d.set("posts", Store.JSON.valueToTree(page(store.feed(u, me), 0, 10)));
            return withUnread(d, me);
        });
        on("GET", "user/{}/profile/posts", r -> {
            Store.User me = r.me(), u = userById(r, 1);
            return withUnread(page(store.feed(u, me), r.num("offset", 0), r.num("limit", 10)), me);
        });
        on("POST", "user/{}/profile/update", r -> {
            Store.User me = r.me(), u = userById(r, 1);
            List<String> ids = r.list("ids");
            ArrayNode posts = Store.JSON.createArrayNode();
            for (ObjectNode e : store.feed(u, me)) {
                if (ids.contains(e.get("id").asText())) posts.add(e);
                else e.path("comments").forEach(c -> {
                    if (ids.contains(c.get("id").asText())) posts.add(c);
                });
            }
            ObjectNode d = Store.object();
            d.set("profile", store.profile(u, me));
            d.set("posts", posts);
            return withUnread(d, me);
        });
        on("PUT", "user/{}/follow", r -> {
            Store.User me = r.me(), u = userById(r, 1);
            if (u == me) throw new Fail(400);
            if (!store.follows(me, u)) {
                store.follows.add(new int[]{me.id, u.id});
                store.notify(u.id, "follow", me, false, 0, 0);
            }
            return data(store.profile(u, me));
        });
        on("PUT", "user/{}/unfollow", r -> {
            Store.User me = r.me(), u = userById(r, 1);
            store.follows.removeIf(f -> f[0] == me.id && f[1] == u.id);
            return data(store.profile(u, me));
        });
        on("GET", "user/{}/followers", r -> {
            Store.User me = r.me(), u = userById(r, 1);
            List<Store.User> l = new ArrayList<>();
            for (int[] f : store.follows) if (f[1] == u.id) l.add(0, store.users.get(f[0]));
            return data(rows(page(l, r.num("offset", 0), r.num("limit", 20)), me));
        });
        on("GET", "user/{}/follows", r -> {
            Store.User me = r.me(), u = userById(r, 1);
            List<Store.User> l = new ArrayList<>();
            for (int[] f : store.follows) if (f[0] == u.id) l.add(0, store.users.get(f[1]));
            return data(rows(page(l, r.num("offset", 0), r.num("limit", 20)), me));
        });
        on("GET", "user/{}/loves", r -> {
            Store.User me = r.me(), u = userById(r, 1);
            List<Store.Post> l = new ArrayList<>();
            for (int id : u.loved) l.add(0, store.posts.get(id));
            return data(store.posts(page(l, r.num("offset", 0), r.num("limit", 10)), me));
        });

        // ---- notifications and devices ----
        on("GET", "notification/{}/read", r -> {
            Store.User me = r.me();
            Store.Notification n = store.notifications.get(r.id(1));
            if (n == null || n.to != me.id) throw new Fail(404);
            n.isNew = false;
            return withUnread(store.notification(n), me);
        });
        on("POST", "notification/register", r -> {
            Store.User me = r.me();
            String held = r.header("registration-id");
            Store.Device d = held == null ? null : store.devices.get(held);
            // A registration held by the device but made for another user or push token is stale.
            if (d != null && (d.userId != me.id || !d.token.equals(r.s("token"))))
                throw new Fail(410, Store.object().put("registrationId", d.id));
            if (d == null) {
                d = new Store.Device();
                d.id = String.valueOf(store.nextId());
                d.userId = me.id;
                d.token = r.s("token");
                store.devices.put(d.id, d);
            }
            d.body = r.body;
            return Store.object().put("registrationId", d.id);
        });
        on("DELETE", "notification/register/{}", r -> {
            r.me();
            if (store.devices.remove(r.args[1]) == null) throw new Fail(404);
            return Store.object();
        });

        // ---- posts ----
        on("GET", "post/timeline/paginationById", r -> {
            Store.User me = r.me();
            int last = r.num("lastPostId", Integer.MAX_VALUE);
            List<Store.Post> l = new ArrayList<>();
            for (Store.Post p : topPosts()) if (p.id < last && topic(p, r.query.get("topic"))) l.add(0, p);
            return withUnread(store.posts(page(l, 0, 10), me), me);
        });
        Function<Req, Object> updateTimeline = r -> {
            Store.User me = r.me();
            List<String> ids = r.list("ids");
            List<Store.Post> l = new ArrayList<>();
            for (Store.Post p : store.posts.values()) if (ids.contains(String.valueOf(p.id))) l.add(p);
            return withUnread(store.posts(l, me), me);
        };
        on("POST", "post/timeline/update", updateTimeline);
        on("POST", "post/update", updateTimeline);
        on("GET", "post/loves/{}", r -> {
            Store.User me = r.me();
            Store.Post p = postById(r, 1, false);
            List<Store.User> l = new ArrayList<>();
            for (int id : p.lovers) l.add(0, store.users.get(id));
            return data(rows(page(l, r.num("offset", 0), r.num("limit", 10)), me));
        });
        on("GET", "post/{}/after", r -> {
            Store.User me = r.me();
            int first;
            try {
                first = Integer.parseInt(r.args[1]);
            } catch (NumberFormatException e) {
                first = 0;
            }
            List<Store.Post> l = new ArrayList<>();
            for (Store.Post p : topPosts()) if (p.id > first && topic(p, r.query.get("topic"))) l.add(p);
            return withUnread(store.posts(l, me), me);
        });
        on("GET", "post/{}/exists", r -> {
            r.me();
            Store.Post p = store.posts.get(r.id(1));
            return data(Store.object().put("exists", p != null && p.postId == 0));
        });
        on("GET", "post/{}", r -> {
            Store.User me = r.me();
            Store.Post p = postById(r, 1, false);
            ObjectNode d = Store.object();
            d.set("post", store.post(p, me));
            if (Boolean.parseBoolean(r.query.get("comments"))) d.set("comments", store.posts(page(store.comments(p.id), 0, 10), me));
            return data(d);
        });
        on("POST", "post", r -> {
            Store.User me = r.me();
            Store.Post p = new Store.Post();
            p.content = r.s("content");
            p.photo = store.saveFile(r.s("file"));
            if ((p.content == null || p.content.trim().isEmpty()) && p.photo == null) throw new Fail(400);
            p.id = store.nextId();
            p.userId = me.id;
            p.anonymous = r.b("isAnonymous");
            p.postType = p.photo != null ? "photo" : "text";
            p.tags = tags(r, p.content);
            p.topics = r.list("topics");
            store.posts.put(p.id, p);
            if (!p.anonymous)
                for (int[] f : store.follows) if (f[1] == me.id) store.notify(f[0], "new-post-follower", me, false, p.id, p.id);
            return data(store.post(p, me));
        });
        on("PUT", "post/{}", r -> {
            Store.User me = r.me();
            Store.Post p = postById(r, 1, false);
            if (p.userId != me.id) throw new Fail(403);
            String content = r.s("content");
            if ((content == null || content.trim().isEmpty()) && p.photo == null) throw new Fail(400);
            p.content = content;
            p.anonymous = r.b("isAnonymous");
            p.tags = tags(r, content);
            return data(store.post(p, me));
        });
        on("DELETE", "post/{}", r -> {
            Store.User me = r.me();
            Store.Post p = postById(r, 1, false);
            if (p.userId != me.id) throw new Fail(403);
            store.delete(p);
            return Store.object();
        });
        on("PUT", "post/{}/love", r -> love(r, false, true));
        on("PUT", "post/{}/unlove", r -> love(r, false, false));

        // ---- comments ----
        on("GET", "comment/{}/after/{}", r -> {
            Store.User me = r.me();
            Store.Post p = postById(r, 1, false);
            int last;
            try {
                last = Integer.parseInt(r.args[2]);
            } catch (NumberFormatException e) {
                last = 0;
            }
            List<Store.Post> l = new ArrayList<>();
            for (Store.Post c : store.comments(p.id)) if (c.id > last) l.add(c);
            return data(store.posts(l, me));
        });
        on("GET", "comment/{}", r -> {
            Store.User me = r.me();
            Store.Post p = postById(r, 1, false);
            return data(store.posts(page(store.comments(p.id), r.num("offset", 0), r.num("limit", 10)), me));
        });
        Function<Req, Object> createComment = r -> {
            Store.User me = r.me();
            Store.Post p = postById(r, 1, false);
            Store.Post c = new Store.Post();
            setComment(r, c);
            List<Integer> commenters = new ArrayList<>();
            for (Store.Post other : store.comments(p.id))
                if (other.userId != me.id && other.userId != p.userId && !commenters.contains(other.userId)) commenters.add(other.userId);
            c.id = store.nextId();
            c.userId = me.id;
            c.postId = p.id;
            store.posts.put(c.id, c);
            store.notify(p.userId, "comment", me, c.anonymous, p.id, c.id);
            for (int id : commenters) store.notify(id, "post-comment", me, c.anonymous, p.id, c.id);
            return data(store.post(c, me));
        };
        on("POST", "comment/{}", createComment);
        on("POST", "post/{}/comment", createComment);
        on("PUT", "comment/{}", r -> {
            Store.User me = r.me();
            Store.Post c = postById(r, 1, true);
            if (c.userId != me.id) throw new Fail(403);
            setComment(r, c);
            return data(store.post(c, me));
        });
        on("DELETE", "comment/{}", r -> {
            Store.User me = r.me();
            Store.Post c = postById(r, 1, true);
            if (c.userId != me.id && store.posts.get(c.postId).userId != me.id) throw new Fail(403);
            store.delete(c);
            return Store.object();
        });
        on("PUT", "comment/{}/love", r -> love(r, true, true));
        on("PUT", "comment/{}/unlove", r -> love(r, true, false));

        // ---- search ----
        on("GET", "search/user", r -> {
            Store.User me = r.me();
            String q = r.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            List<ObjectNode> l = new ArrayList<>();
            for (Store.User u : store.users.values())
                if (u != me && u.name.toLowerCase(Locale.ROOT).contains(q)) l.add(store.user(u, me).put("status", "none"));
            return data(page(l, r.num("offset", 0), r.num("limit", 10)));
        });
        on("GET", "search/chatroom/{}/user", r -> {
            Store.User me = r.me();
            Store.Room g = roomById(r, 1);
            String q = r.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            List<ObjectNode> l = new ArrayList<>();
            for (Store.User u : store.users.values())
                if (u != me && u.name.toLowerCase(Locale.ROOT).contains(q))
                    l.add(store.user(u, me).put("status", g.members.getOrDefault(u.id, "none")).put("isAdminGroup", g.admins.contains(u.id)));
            return data(page(l, r.num("offset", 0), r.num("limit", 10)));
        });
        on("GET", "search/{}", r -> {
            Store.User me = r.me();
            String kind = r.args[1].toLowerCase(Locale.ROOT);
            String q = r.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            if (!kind.equals("post") && !kind.equals("tag")) throw new Fail(404);
            List<Store.Post> l = new ArrayList<>();
            for (Store.Post p : topPosts()) {
                boolean hit = kind.equals("post") ? p.content != null && p.content.toLowerCase(Locale.ROOT).contains(q)
                        : p.tags.contains(q.replace("#", ""));
                if (hit) l.add(0, p);
            }
            return data(store.posts(page(l, r.num("offset", 0), r.num("limit", 10)), me));
        });

        // ---- groups ----
        on("GET", "chatroom", r -> {
            Store.User me = r.me();
            boolean all = Boolean.parseBoolean(r.query.get("all"));
            List<Store.Room> l = new ArrayList<>(store.rooms.values());
            if (!all) {
                l.removeIf(g -> !"participant".equals(g.members.get(me.id)) && !"invited".equals(g.members.get(me.id)));
                l.sort((a, b) -> b.lastActivity - a.lastActivity);
            }
            List<ObjectNode> rows = new ArrayList<>();
            for (Store.Room g : l) rows.add(store.group(g, me));
            return data(rows);
        });
        on("GET", "chatroom/match", r -> {
            Store.User me = r.me();
            List<ObjectNode> rows = new ArrayList<>();
            String phase = me.info == null ? "" : me.info.path("motherPhase").asText("");
            String city = me.info == null ? "" : me.info.path("city").asText("");
            if (!phase.isEmpty() && !city.isEmpty()) rows.add(store.group(suggestion(phase + " - " + city, "MotherPhase", city), me));
            if (!city.isEmpty()) rows.add(store.group(suggestion(city, city), me));
            if (!phase.isEmpty()) rows.add(store.group(suggestion(phase, "MotherPhase"), me));
            return data(rows);
        });
        on("GET", "chatroom/checkname", r -> {
            r.me();
            String name = r.query.getOrDefault("name", "");
            if (name.trim().isEmpty() || groupNameTaken(name, r.num("groupId", 0))) throw new Fail(400);
            return Store.object();
        });
        on("GET", "ChatRoom/AllPendingUser", r -> {
            Store.User me = r.me();
            ArrayNode rows = Store.JSON.createArrayNode();
            for (Store.Room g : store.rooms.values())
                if (g.admins.contains(me.id))
                    for (JsonNode row : store.members(g, "pending", me))
                        rows.add(((ObjectNode) row).put("groupId", String.valueOf(g.id)).put("groupName", g.name));
            return data(rows);
        });
        on("POST", "chatroom", r -> {
            Store.User me = r.me();
            String name = r.s("name");
            if (name == null || name.trim().isEmpty() || groupNameTaken(name, 0)) throw new Fail(400);
            Store.Room g = new Store.Room();
            g.id = store.nextId();
            g.lastActivity = g.id;
            g.name = name.trim();
            g.closed = r.b("isClosed");
            g.ownerId = me.id;
            g.members.put(me.id, "participant");
            g.admins.add(me.id);
            for (String id : r.list("participants")) {
                try {
                    if (store.users.containsKey(Integer.parseInt(id))) g.members.putIfAbsent(Integer.parseInt(id), "invited");
                } catch (NumberFormatException ignored) {
                }
            }
            store.rooms.put(g.id, g);
            return data(store.group(g, me));
        });
        on("GET", "chatroom/{}", r -> {
            Store.User me = r.me();
            Store.Room g = roomById(r, 1);
            if (!"participant".equals(g.members.get(me.id))) throw new Fail(403);
            ObjectNode d = store.group(g, me);
            d.set("participants", store.members(g, "participant", me));
            if (g.admins.contains(me.id)) {
                d.set("pendingAdmin", store.members(g, "pending", me));
                d.set("pendingUser", store.members(g, "invited", me));
            }
            return data(d);
        });
        on("PUT", "chatroom/{}", r -> {
            Store.User me = r.me();
            Store.Room g = roomById(r, 1);
            if (!g.admins.contains(me.id)) throw new Fail(403);
            String name = r.s("name");
            if (name == null || name.trim().isEmpty() || groupNameTaken(name, g.id)) throw new Fail(400);
            g.name = name.trim();
            g.closed = r.b("isClosed");
            return data(store.group(g, me));
        });
        on("DELETE", "chatroom/{}", r -> {
            Store.User me = r.me();
            Store.Room g = roomById(r, 1);
            if (!g.admins.contains(me.id)) throw new Fail(403);
            store.rooms.remove(g.id);
            store.messages.values().removeIf(m -> m.roomId == g.id);
            return Store.object();
        });
        on("DELETE", "chatroom/{}/leave", r -> {
            Store.User me = r.me();
            Store.Room g = roomById(r, 1);
            if (!g.members.containsKey(me.id)) throw new Fail(400);
            if (g.admins.contains(me.id)) throw new Fail(403);
            leave(g, me);
            return Store.object();
        });
        on("PUT", "chatroom/{}/participant/{}", r -> {
            Store.User me = r.me();
            Store.Room g = roomById(r, 1);
            Store.User u = userById(r, 2);
            String status = g.members.get(u.id);
            if (u == me) {
                if (status == null) {
                    if (g.closed) g.members.put(me.id, "pending");
                    else enter(g, me);
                } else if (status.equals("invited")) enter(g, me);
            } else {
                if (!"participant".equals(g.members.get(me.id)) || (g.closed && !g.admins.contains(me.id))) throw new Fail(403);
                if (status == null) g.members.put(u.id, "invited");
                else if (status.equals("pending")) enter(g, u);
            }
            return data(store.group(g, me));
        });
        on("PUT", "chatroom/{}/userReply/{}", r -> reply(r, roomById(r, 1), userById(r, 2)));
        on("PUT", "chatroom/{}/Invite", r -> reply(r, roomById(r, 1), r.me()));
        on("DELETE", "chatroom/{}/User/{}", r -> {
            Store.User me = r.me();
            Store.Room g = roomById(r, 1);
            Store.User u = userById(r, 2);
            if (!g.admins.contains(me.id)) throw new Fail(403);
            if (!g.members.containsKey(u.id) || g.admins.contains(u.id)) throw new Fail(400);
            leave(g, u);
            return Store.object();
        });
        on("GET", "chatroom/{}/message", r -> {
            Store.User me = r.me();
            Store.Room g = roomById(r, 1);
            if (!"participant".equals(g.members.get(me.id))) throw new Fail(403);
            int last = r.num("lastMessageId", Integer.MAX_VALUE);
            ArrayNode list = Store.JSON.createArrayNode();
            List<Store.Message> all = new ArrayList<>(store.messages.values());
            for (int i = all.size() - 1; i >= 0 && list.size() < 10; i--)
                if (all.get(i).roomId == g.id && all.get(i).id < last) list.add(store.message(all.get(i)));
            ObjectNode d = store.group(g, me);
            d.set("messages", list);
            return data(d);
        });
        on("POST", "chatroom/{}/message", r -> {
            Store.User me = r.me();
            Store.Room g = roomById(r, 1);
            if (!"participant".equals(g.members.get(me.id))) throw new Fail(403);
            Store.Message m = new Store.Message();
            m.type = "photo".equals(r.s("messageType")) ? "photo" : "text";
            m.content = r.s("content");
            m.photo = store.saveFile(r.s("file"));
            if (m.type.equals("photo") ? m.photo == null : m.content == null || m.content.trim().isEmpty()) throw new Fail(400);
            m.id = store.nextId();
            m.roomId = g.id;
            m.userId = me.id;
            store.messages.put(m.id, m);
            g.lastActivity = m.id;
            return data(store.message(m));
        });

        // ---- feedback and files ----
        Function<Req, Object> feedback = r -> {
            r.me();
            store.feedback.add(r.body);
            return Store.object();
        };
        on("POST", "feedback", feedback);
        on("POST", "user/feedback", feedback);
        on("GET", "files/{}", r -> {
            byte[] file = store.files.get(r.args[1]);
            if (file == null) throw new Fail(404);
            return file;
        });
    }
}
