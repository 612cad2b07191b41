// Stand-in, written for this project, for the three servers the app talks to and that can't be
// had here: the app's own API (/api/...), the VK API (/method/...) and the crash-report server
// (/acra); it also serves images (/img/...) and video link pages (/video/...). Its data is loaded
// from a JSON file into memory and changed by the calls (likes, comments, reposts, wall posts,
// uploaded photos). Each request is printed on one line and kept in `requests`. See README.md.
package com.melvirix.vkgames.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class StubServer implements HttpHandler {
    private static final Pattern PART_NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");
    private static final Pattern PART_CHARSET = Pattern.compile("charset=([\\w-]+)");
    /**
     * VK has far more API methods than these eleven; any method not listed gets error 3, as VK
     * answers for an unknown method.
     */
    private static final List<String> VK_METHODS = Arrays.asList("auth.login", "users.get", "video.get", "photos.uploadWall",
            "wall.post", "wall.get", "wall.getComments", "wall.addComment", "likes.isLiked", "likes.add", "likes.delete");

    private final HttpServer server;
    private final String base;
    private final Map<String, Object> data;
    /** Images by name under /img/: drawn on first request, or uploaded. */
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    /** Uploaded photos by id: owner_id and src. */
    private final Map<Long, Map<String, Object>> uploads = new HashMap<Long, Map<String, Object>>();
    private long sequence = 100000;

    @SuppressWarnings("unchecked")
    /** Every request received, one line each, as printed. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(int port, File dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this);
        server.start();
    }

    public static StubServer start(int port, File dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: the data file, and the port (default 18089). Runs until the process is ended. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer <data.json> [port]");
            System.exit(2);
        }
        StubServer stub = start(args.length > 1 ? Integer.parseInt(args[1]) : 18089, new File(args[0]));
        System.out.println("Stand-in server on " + stub.base + " with " + args[0]);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = parseForm(query);
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            String token = cookieToken(exchange);
            if (token != null)
                line.append(" [cookie token=").append(token).append("]");
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> fields = readBody(exchange, files);
                for (Map.Entry<String, String> field : fields.entrySet())
                    line.append(' ').append(field.getKey()).append('=').append(field.getValue().replace("\r", "").replace("\n", "\\n"));
                for (Map.Entry<String, byte[]> file : files.entrySet())
                    line.append(' ').append(file.getKey()).append("=<file, ").append(file.getValue().length).append(" bytes>");
                params.putAll(fields);
            }
            System.out.println(line);
            requests.add(line.toString());
            if (path.startsWith("/api/"))
                sendJson(exchange, api(exchange, path.substring(5), params, token));
            else if (path.startsWith("/method/"))
                sendJson(exchange, vk(path.substring(8), params, files));
            else if (path.equals("/acra"))
                send(exchange, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/img/"))
                image(exchange, path.substring(5));
            else if (path.startsWith("/video/"))
                videoPage(exchange, path.substring(7), params.containsKey("player"));
            else if (path.startsWith("/public") && str(params, "z").startsWith("video"))
                // The page address AttachModel writes out: /public<group>?z=video<owner>_<id>
                videoPage(exchange, str(params, "z").substring(5), false);
            else
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- the app's own API ----

    private Object api(HttpExchange exchange, String method, Map<String, String> p, String token) {
        Long uid = token != null && token.startsWith("own-") ? userId(token.substring(4)) : null;
        if (method.equals("wall.get")) {
            List<Object> items = new ArrayList<Object>();
            for (Object post : page(list(data, "posts"), p))
                items.add(ownPost(obj(post), uid));
            return map("response", items);
        } else if (method.equals("ad.get")) {
            List<Object> items = new ArrayList<Object>();
            for (Object post : list(ads(), str(p, "feed")))
                items.add(ownPost(obj(post), uid));
            return items;
        } else if (method.equals("auth/getByVK")) {
            Long user = userId(str(p, "uid"));
            if (user == null || !str(p, "token").equals("vk-" + user))
                return map("reason", "invalid VK token");
            exchange.getResponseHeaders().add("Set-Cookie", "token=own-" + user + "; Path=/");
            Map<String, Object> u = user(user);
            return map("id", String.valueOf(user), "name", u.get("first_name") + " " + u.get("last_name"), "avatar", abs(str(u, "photo")));
        } else if (method.equals("stat/pack")) {
            return map("response", 1);
        } else if (method.equals("wall.getComments") || method.equals("vkwall.getComments")) {
            Map<String, Object> post = method.equals("wall.getComments") ? ownPost(num(p, "post_id"))
                    : wallPost(-num(p, "group_id"), num(p, "post_id"));
            if (post == null)
                return map("reason", "post not found");
            List<Object> comments = new ArrayList<Object>(list(post, "comments"));
            Collections.reverse(comments);
            List<Object> items = new ArrayList<Object>();
            for (Object comment : page(comments, p)) {
                Map<String, Object> c = obj(comment);
                Map<String, Object> u = user(num(c, "from"));
                items.add(map("cid", String.valueOf(c.get("id")), "from_id", c.get("from"), "date", c.get("date"), "text", c.get("text"),
                        "owner", map("name", u == null ? "" : u.get("first_name") + " " + u.get("last_name"), "avatar", u == null ? "" : abs(str(u, "photo")))));
            }
            return map("response", items);
        } else if (method.equals("vkwall.getCommentCount")) {
            Map<String, Object> counts = new LinkedHashMap<String, Object>();
            for (String id : str(p, "posts").split(";")) {
                Map<String, Object> post = wallPost(-num(p, "group_id"), number(id));
                if (post != null)
                    counts.put(id, list(post, "comments").size());
            }
            return counts;
        } else if (method.equals("like") || method.equals("repost") || method.equals("wall.addComment") || method.equals("vkwall.addComment")) {
            if (uid == null)
                return map("reason", "not signed in: no valid token cookie");
            Map<String, Object> post = method.equals("vkwall.addComment") ? wallPost(-num(p, "group_id"), num(p, "post_id")) : ownPost(num(p, "post_id"));
            if (post == null)
                return map("reason", "post not found");
            if (method.equals("like"))
                return map("likes", toggle(post, "likedBy", uid, null));
            if (method.equals("repost"))
                return map("reposts", toggle(post, "repostedBy", uid, true));
            if (str(p, "text").trim().isEmpty())
                return map("reason", "comment text is empty");
            if (Boolean.FALSE.equals(post.get("canComment")))
                return map("reason", "comments are closed");
            return map("response", map("cid", addComment(post, uid, str(p, "text"))));
        }
        return map("reason", "unknown method " + method);
    }

    private Map<String, Object> ownPost(Map<String, Object> post, Long uid) {
        List<Object> attachments = new ArrayList<Object>();
        for (Object attachment : list(post, "attachments"))
            attachments.add(attachment(obj(attachment), true));
        return map("id", post.get("id"), "date", post.get("date"), "text", post.get("text"), "attachments", attachments,
                "comments", map("count", list(post, "comments").size(), "canComment", !Boolean.FALSE.equals(post.get("canComment"))),
                "likes", map("count", count(post, "likes", "likedBy"), "isLiked", has(post, "likedBy", uid)),
                "reposts", map("count", count(post, "reposts", "repostedBy"), "isReposted", has(post, "repostedBy", uid)));
    }

    /** An own feed post or an ad, by id. */
    private Map<String, Object> ownPost(long id) {
        List<Object> posts = new ArrayList<Object>(list(data, "posts"));
        for (String feed : ads().keySet())
            posts.addAll(list(ads(), feed));
        return find(posts, id);
    }

    // ---- the VK API ----

    private Object vk(String method, Map<String, String> p, Map<String, byte[]> files) {
        boolean old = !p.containsKey("v");
        String accessToken = str(p, "access_token");
        // VK tokens are opaque, but here any access_token written as vk-<id> is taken as that user
        // when the id is in the data.
        Long uid = accessToken.startsWith("vk-") ? userId(accessToken.substring(3)) : null;
        if (!VK_METHODS.contains(method))
            return error(3, "Unknown method passed");
        // auth.login is not a VK API method, because VK signs users in through OAuth. Here it
        // checks nothing and always hands out the token of the user named by signedIn in the data.
        if (method.equals("auth.login"))
            return map("access_token", "vk-" + num(data, "signedIn"), "user_id", String.valueOf(num(data, "signedIn")));
        if (method.equals("users.get")) {
            List<Object> items = new ArrayList<Object>();
            // VK's users.get answers for the signed-in user when no ids are given. Here an empty
            // id list splits into one blank entry, which is skipped, so the answer is an empty
            // list.
            for (String id : str(p, "uids").isEmpty() ? str(p, "user_ids").split(",") : str(p, "uids").split(",")) {
                Map<String, Object> u = id.trim().isEmpty() ? null : user(number(id));
                if (u != null)
                    items.add(map(old ? "uid" : "id", u.get("id"), "first_name", u.get("first_name"), "last_name", u.get("last_name"), "photo_100", abs(str(u, "photo"))));
            }
            return response(old, items.size(), items);
        }
        if (method.equals("video.get")) {
            List<Object> items = new ArrayList<Object>();
            for (String id : str(p, "videos").split(",")) {
                Map<String, Object> video = video(id);
                if (video != null)
                    items.add(map(old ? "vid" : "id", video.get("id"), "owner_id", video.get("owner_id"), "title", video.get("title"),
                            old ? "image_big" : "photo_320", abs(str(video, "image")), "player", base + "/video/" + id.trim() + "?player=1"));
            }
            return response(old, items.size(), items);
        }
        if (uid == null && !method.equals("wall.get") && !method.equals("wall.getComments"))
            return error(5, "User authorization failed: no valid access_token passed.");
        // VK uploads a wall photo in three steps: photos.getWallUploadServer, a POST to the
        // returned upload address, then photos.saveWallPhoto. Here one call takes the file and
        // answers with the saved photo at once.
        if (method.equals("photos.uploadWall")) {
            // VK's upload address reads the file from the field named photo. Here, when there is
            // no such part, the first file part of any name is taken.
            byte[] photo = files.containsKey("photo") ? files.get("photo") : files.isEmpty() ? null : files.values().iterator().next();
            if (photo == null)
                return error(100, "One of the parameters specified was missing or invalid: photo is missing");
            long id = ++sequence;
            images.put("upload" + id, photo);
            long owner = num(p, "group_id") > 0 ? -num(p, "group_id") : uid;
            uploads.put(id, map("owner_id", owner, "src", "/img/upload" + id));
            return map("response", Collections.singletonList(map("id", id, "owner_id", owner, "photo_604", base + "/img/upload" + id)));
        }
        if (method.equals("wall.post")) {
            long owner = p.containsKey("owner_id") ? num(p, "owner_id") : uid;
            // VK lets a user post on a group's or another user's wall where that wall allows it.
            // Here any owner other than the caller gets error 214.
            if (owner != uid)
                return error(214, "Access to adding post denied");
            List<Object> attachments = new ArrayList<Object>();
            for (String a : str(p, "attachments").split(",")) {
                Matcher photo = Pattern.compile("photo(-?\\d+)_(\\d+)").matcher(a.trim());
                if (photo.matches() && uploads.containsKey(Long.valueOf(photo.group(2))))
                    attachments.add(map("type", "photo", "id", Long.valueOf(photo.group(2)), "owner_id", Long.valueOf(photo.group(1)),
                            "src", uploads.get(Long.valueOf(photo.group(2))).get("src")));
                else if (a.trim().startsWith("http"))
                    attachments.add(map("type", "link", "url", a.trim(), "title", a.trim()));
            }
            // Ids come from one counter shared by posts, comments and photos on all walls, while
            // VK numbers posts per wall.
            long id = ++sequence;
            wall(owner).add(0, map("id", id, "from_id", uid, "date", System.currentTimeMillis() / 1000, "text", str(p, "message"),
                    "attachments", attachments, "likes", 0L, "reposts", 0L));
            return map("response", map("post_id", id));
        }
        long owner = num(p, "owner_id");
        List<Object> wall = wall(owner);
        if (wall == null)
            return error(100, "One of the parameters specified was missing or invalid: owner_id is not a known wall");
        if (method.equals("wall.get")) {
            List<Object> items = new ArrayList<Object>();
            for (Object post : page(wall, p))
                items.add(vkPost(obj(post), owner, uid, old));
            return response(old, wall.size(), items);
        }
        Map<String, Object> post = find(wall, num(p, p.containsKey("item_id") ? "item_id" : "post_id"));
        if (post == null)
            return error(100, "One of the parameters specified was missing or invalid: post not found");
        boolean closed = isHybrid(owner) || Boolean.FALSE.equals(post.get("canComment"));
        if (method.equals("wall.getComments")) {
            List<Object> comments = new ArrayList<Object>(closed ? new ArrayList<Object>() : list(post, "comments"));
            if ("desc".equals(str(p, "sort")))
                Collections.reverse(comments);
            List<Object> items = new ArrayList<Object>();
            for (Object comment : page(comments, p)) {
                Map<String, Object> c = obj(comment);
                items.add(map(old ? "cid" : "id", c.get("id"), "from_id", c.get("from"), "date", c.get("date"), "text", c.get("text")));
            }
            return response(old, comments.size(), items);
        }
        if (method.equals("wall.addComment")) {
            if (closed)
                return error(213, "Access to adding comment denied");
            if (str(p, "text").trim().isEmpty())
                return error(100, "One of the parameters specified was missing or invalid: text is empty");
            return map("response", map("comment_id", addComment(post, uid, str(p, "text"))));
        }
        // copied is always 0 here, while VK reports whether the user has reposted the item.
        if (method.equals("likes.isLiked"))
            return map("response", map("liked", has(post, "likedBy", uid) ? 1 : 0, "copied", 0));
        // VK's likes methods need a type such as post, comment or photo. Here the type is ignored,
        // and item_id or post_id always names a post on the owner's wall.
        if (method.equals("likes.add"))
            return map("response", map("likes", toggle(post, "likedBy", uid, true)));
        return map("response", map("likes", toggle(post, "likedBy", uid, false)));
    }

    private Map<String, Object> vkPost(Map<String, Object> post, long owner, Long uid, boolean old) {
        Map<String, Object> result = map("id", post.get("id"), "from_id", post.containsKey("from_id") ? post.get("from_id") : owner,
                "owner_id", owner, "date", post.get("date"), "post_type", "post", "text", post.get("text"));
        if (Boolean.TRUE.equals(post.get("pinned")))
            result.put("is_pinned", 1);
        List<Object> attachments = new ArrayList<Object>();
        for (Object attachment : list(post, "attachments"))
            attachments.add(attachment(obj(attachment), old));
        result.put("attachments", attachments);
        boolean closed = isHybrid(owner) || Boolean.FALSE.equals(post.get("canComment"));
        result.put("comments", map("count", closed ? 0 : list(post, "comments").size(), "can_post", closed ? 0 : 1));
        Map<String, Object> likes = map("count", count(post, "likes", "likedBy"), "can_like", 1);
        if (uid != null)
            likes.put("user_likes", has(post, "likedBy", uid) ? 1 : 0);
        result.put("likes", likes);
        result.put("reposts", map("count", count(post, "reposts", "repostedBy")));
        return result;
    }

    /** The data's attachment in the old shape (own API and VK without v: src_big, vid) or VK's 5.x shape. */
    private Map<String, Object> attachment(Map<String, Object> a, boolean old) {
        String type = str(a, "type");
        Map<String, Object> body;
        if (type.equals("photo"))
            body = map(old ? "pid" : "id", a.get("id"), "owner_id", a.get("owner_id"), old ? "src_big" : "photo_604", abs(str(a, "src")));
        else if (type.equals("video"))
            body = map(old ? "vid" : "id", a.get("id"), "owner_id", a.get("owner_id"), "title", a.get("title"), old ? "image_big" : "photo_320", abs(str(a, "image")));
        else
            body = map("url", abs(str(a, "url")), "title", a.get("title"), "image_big", abs(str(a, "image")));
        return map("type", type, type, body);
    }

    private static Map<String, Object> response(boolean old, int count, List<Object> items) {
        if (!old)
            return map("response", map("count", count, "items", items));
        List<Object> list = new ArrayList<Object>();
        list.add(count);
        list.addAll(items);
        return map("response", list);
    }

    /**
     * VK's error object also carries request_params, the parameters that were sent; it is left out
     * here.
     */
    private static Map<String, Object> error(int code, String message) {
        return map("error", map("error_code", code, "error_msg", message));
    }

    // ---- images and video pages ----

    private void image(HttpExchange exchange, String name) throws IOException {
        byte[] bytes = images.get(name);
        if (bytes == null) {
            BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
            g.fillRect(0, 0, 320, 200);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            bytes = png.toByteArray();
            images.put(name, bytes);
        }
        send(exchange, 200, bytes.length > 0 && bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg", bytes);
    }

    /** A VK video page; for a YouTube video it holds the away.php redirect that GetVideo looks for. */
    private void videoPage(HttpExchange exchange, String id, boolean player) throws IOException {
        Map<String, Object> video = video(id);
        if (video == null) {
            send(exchange, 404, "text/html; charset=utf-8", "<html><body>no such video</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String youtube = str(video, "youtube");
        String html = "<html><head><title>" + video.get("title") + "</title></head>\n<body>\n<h1>" + video.get("title") + "</h1>\n"
                + (youtube.isEmpty() || player ? "<div class=\"player\">VK player: video" + id + "</div>\n"
                : "<a href=\"/away.php?to=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3D" + youtube + "\" target=\"_blank\">YouTube</a>\n")
                + "</body></html>\n";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A video attachment of any wall, by "owner_id" + "_" + "id". */
    private Map<String, Object> video(String ownerAndId) {
        List<Object> walls = new ArrayList<Object>();
        for (Object group : list(data, "groups"))
            walls.addAll(list(obj(group), "posts"));
        for (Object user : list(data, "users"))
            walls.addAll(list(obj(user), "wall"));
        for (Object post : walls)
            for (Object attachment : list(obj(post), "attachments")) {
                Map<String, Object> a = obj(attachment);
                if (str(a, "type").equals("video") && ownerAndId.trim().equals(a.get("owner_id") + "_" + a.get("id")))
                    return a;
            }
        return null;
    }

    // ---- data ----

    /** A group's wall for a negative owner id, a user's for a positive one, or null. */
    private List<Object> wall(long owner) {
        for (Object group : list(data, "groups"))
            if (num(obj(group), "id") == -owner)
                return list(obj(group), "posts");
        Map<String, Object> user = user(owner);
        return user == null ? null : list(user, "wall");
    }

    private Map<String, Object> wallPost(long owner, long id) {
        List<Object> wall = wall(owner);
        return wall == null ? null : find(wall, id);
    }

    private boolean isHybrid(long owner) {
        for (Object group : list(data, "groups"))
            if (num(obj(group), "id") == -owner)
                return Boolean.TRUE.equals(obj(group).get("hybrid"));
        return false;
    }

    /** Ads by feed id ("1" is the own feed). */
    private Map<String, Object> ads() {
        if (!(data.get("ads") instanceof Map))
            data.put("ads", map());
        return obj(data.get("ads"));
    }

    private Map<String, Object> user(long id) {
        return find(list(data, "users"), id);
    }

    private Long userId(String id) {
        Long uid = number(id);
        return uid != 0 && user(uid) != null ? uid : null;
    }

    private long addComment(Map<String, Object> post, long uid, String text) {
        long id = ++sequence;
        list(post, "comments").add(map("id", id, "from", uid, "date", System.currentTimeMillis() / 1000, "text", text));
        return id;
    }

    /** Adds (true), removes (false) or flips (null) the user in the post's list; answers the new count. */
    private static long toggle(Map<String, Object> post, String key, long uid, Boolean add) {
        List<Object> users = list(post, key);
        boolean present = has(post, key, uid);
        if (present && !Boolean.TRUE.equals(add))
            users.remove(Long.valueOf(uid));
        else if (!present && !Boolean.FALSE.equals(add))
            users.add(uid);
        return count(post, key.equals("likedBy") ? "likes" : "reposts", key);
    }

    private static long count(Map<String, Object> post, String base, String users) {
        return num(post, base) + list(post, users).size();
    }

    private static boolean has(Map<String, Object> post, String key, Long uid) {
        return uid != null && list(post, key).contains(uid);
    }

    private static Map<String, Object> find(List<Object> items, long id) {
        for (Object item : items)
            if (num(obj(item), "id") == id)
                return obj(item);
        return null;
    }

    private static List<Object> page(List<Object> items, Map<String, String> p) {
        int offset = (int) Math.min(Math.max(num(p, "offset"), 0), items.size());
        // VK caps count at 100 and defaults it to 10 for wall.getComments. Here there is no cap,
        // and the default is 20 for every paged call.
        int count = p.containsKey("count") ? (int) Math.max(num(p, "count"), 0) : 20;
        return items.subList(offset, Math.min(items.size(), offset + count));
    }

    private String abs(String url) {
        return url.startsWith("/") ? base + url : url;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object value) {
        return (Map<String, Object>) value;
    }

    /** The list under key, created empty when missing. */
    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> map, String key) {
        if (!(map.get(key) instanceof List))
            map.put(key, new ArrayList<Object>());
        return (List<Object>) map.get(key);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            if (keysAndValues[i + 1] != null)
                map.put((String) keysAndValues[i], keysAndValues[i + 1] instanceof Integer ? Long.valueOf((Integer) keysAndValues[i + 1]) : keysAndValues[i + 1]);
        return map;
    }

    private static String str(Map<String, ?> map, String key) {
        return map.get(key) == null ? "" : String.valueOf(map.get(key));
    }

    private static long num(Map<String, ?> map, String key) {
        return number(str(map, key));
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- HTTP ----

    private static String cookieToken(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher matcher = Pattern.compile("(?:^|;)\\s*token=([^;]*)").matcher(cookie == null ? "" : cookie);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** Text fields of a multipart or url-encoded POST body; file parts go to files. */
    private static Map<String, String> readBody(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream input = exchange.getRequestBody();
        byte[] chunk = new byte[8192];
        for (int n; (n = input.read(chunk)) != -1; )
            buffer.write(chunk, 0, n);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/") || !boundary.find())
            return parseForm(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // ISO-8859-1 keeps one char per byte, so file parts come back unchanged.
        for (String part : new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int headEnd = part.indexOf("\r\n\r\n");
            String head = headEnd < 0 ? "" : part.substring(0, headEnd);
            Matcher name = PART_NAME.matcher(head);
            if (!name.find())
                continue;
            String value = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            Matcher charset = PART_CHARSET.matcher(head);
            if (head.contains("filename="))
                files.put(name.group(1), bytes);
            else
                fields.put(name.group(1), new String(bytes, charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Text answers are gzipped when the request accepts gzip (the app's Utils.gzipInputStream reads both). */
    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip") && !type.startsWith("image/")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(body);
            gzip.close();
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }
}
