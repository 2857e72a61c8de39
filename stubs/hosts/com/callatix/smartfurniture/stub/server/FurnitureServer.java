/*
 * Stand-in for the app's server (http://server.example:10008; tests map server.example to 127.0.0.1).
 * A small JDK HttpServer on 127.0.0.1:10008 answering every path ServerApi calls from furniture-server.json
 * beside this file, each answer computed from the request (signatures, token, user session, cookie, card
 * session; the product encrypted for the user) with the app's own util classes. It also makes /media/*.png
 * (a solid PNG, one colour per path) and the update download (bytes that are not an APK). Own code.
 */
package com.callatix.smartfurniture.stub.server;

import com.callatix.smartfurniture.util.CodecUtil;
import com.callatix.smartfurniture.util.CryptoUtil;
import com.callatix.smartfurniture.util.HexUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FurnitureServer {
    public static final int PORT = 10008;
    /** System property holding the running server's closer: a Robolectric sandbox with its own copy of this class replaces it */
    private static final String RUNNING = FurnitureServer.class.getName();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static FurnitureServer running;

    private final HttpServer http;
    private final Runnable closer;
    private final SecureRandom random = new SecureRandom();
    private Data data;
    /** token from /authorize -> id of the user who logged in with it (0 before login) */
    private final Map<String, Integer> tokens = new HashMap<>();
    /** userSessionId from /login -> session */
    private final Map<String, Session> sessions = new HashMap<>();

    /** Starts the server once (again if another class loader's copy took the port over). */
    public static synchronized FurnitureServer start() throws IOException {
        if (running == null || System.getProperties().get(RUNNING) != running.closer) {
            Object other = System.getProperties().get(RUNNING);
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            running = new FurnitureServer();
            System.getProperties().put(RUNNING, running.closer);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            System.getProperties().remove(RUNNING, running.closer);
            running.http.stop(0);
            running = null;
        }
    }

    /** Test hook: the latest app version /checkversion compares against. */
    public static void setLatestVersion(String version) throws IOException {
        FurnitureServer server = start();
        synchronized (server) {
            server.data.latestVersion = version;
        }
    }

    private FurnitureServer() throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                FurnitureServer.class.getResourceAsStream("furniture-server.json"), UTF_8)) {
            data = GSON.fromJson(in, Data.class);
        }
        data.users.forEach(u -> u.password = CodecUtil.encode(u.password));  // kept as the app stores it
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        http.createContext("/", this::handle);
        http.start();
        closer = () -> http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json;charset=utf-8";
        byte[] body;
        if (path.startsWith("/media/") && path.endsWith(".png")) {
            type = "image/png";
            body = png(path);
        } else if (path.equals(URI.create(data.downLoadUrl).getPath())) {
            type = "application/octet-stream";
            body = ("SmartFurniture " + data.latestVersion + " stand-in download, not an APK\n").repeat(256).getBytes(UTF_8);
        } else {
            Map<String, String> params = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            Map<String, Object> answer;
            synchronized (this) {
                answer = answer(ex.getRequestMethod() + " " + path, params);
            }
            body = answer == null ? null : GSON.toJson(answer).getBytes(UTF_8);
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** {"code":1,"error":"","data":...}, {"code":0,"error":"..."} when refused, null for an unknown route */
    private Map<String, Object> answer(String route, Map<String, String> p) {
        try {
            Object result;
            switch (route) {
                case "POST /checkversion": result = checkVersion(p); break;
                case "POST /authorize": result = authorize(p); break;
                case "POST /login": result = login(p); break;
                case "POST /loginOff": result = loginOff(p); break;
                case "PUT /user/saveAccount": result = saveAccount(p); break;
                case "POST /product/info": result = productInfo(p); break;
                case "PUT /card/auth": result = cardAuth(p); break;
                case "PUT /tag/baseAuth": result = tagBaseAuth(p); break;
                case "PUT /tag/lincense2Auth": result = tagLicense2Auth(p); break;
                case "PUT /tag/dataAuth": result = tagDataAuth(p); break;
                default: return null;
            }
            return map("code", 1, "error", "", "data", result);
        } catch (Refusal e) {
            return map("code", 0, "error", e.getMessage());
        } catch (IllegalArgumentException e) {  // not Base64, not a version number
            return map("code", 0, "error", "参数格式错误");
        }
    }

    private Object checkVersion(Map<String, String> p) {
        check("1".equals(param(p, "type")), "不支持的客户端类型");
        if (compareVersions(param(p, "version"), data.latestVersion) >= 0) {
            return map("flag", 0);
        }
        return map("flag", 1, "downLoadUrl", data.downLoadUrl);
    }

    private Object authorize(Map<String, String> p) {
        String key = param(p, "key");
        check(key.equals(data.appKey), "应用不存在");
        String uid = p.getOrDefault("uid", "");  // the device id: empty where the device has no ANDROID_ID
        check(CodecUtil.digest(key + uid + data.appSecret).equals(param(p, "sign")), "签名错误");
        String token = hex(16);
        tokens.put(token, 0);
        return map("token", token);
    }

    private Object login(Map<String, String> p) {
        String token = param(p, "token"), name = param(p, "userName"), password = param(p, "password");
        check(tokens.containsKey(token), "令牌无效，请重新登录");
        check(CodecUtil.digest(token + name + password + data.appSecret).equals(param(p, "sign")), "签名错误");
        User u = data.users.stream().filter(x -> x.account.equals(name)).findFirst().orElse(null);
        check(u != null, "用户不存在");
        check(CodecUtil.encode(HexUtil.toHexString(u.password)).equals(password), "密码错误");

        String tempKey = hex(8), sessionId = hex(16);
        Session s = new Session();
        s.user = u;
        s.cookieSecret = hex(8);
        s.derived = CodecUtil.encode(HexUtil.toHexString(u.password + tempKey));  // SessionManager.derivePassword
        sessions.values().removeIf(x -> x.user == u);
        sessions.put(sessionId, s);
        tokens.put(token, u.userId);
        return map("user", map("userId", u.userId, "userName", u.userName, "localName", u.localName,
                        "userSessionId", sessionId, "cookie", toBase64(CryptoUtil.encrypt(u.password, s.cookieSecret)),
                        "tempKey", toBase64(CryptoUtil.encrypt(u.password, tempKey))),
                "device", map("userId", u.userId, "mac", u.mac));
    }

    private Object loginOff(Map<String, String> p) {
        User u = tokenUser(p);
        sessions.values().removeIf(x -> x.user == u);
        tokens.remove(p.get("token"));
        return null;
    }

    private Object saveAccount(Map<String, String> p) {
        User u = tokenUser(p);
        String account = param(p, "account");
        check(data.users.stream().noneMatch(x -> x != u && x.account.equals(account)), "账号已存在");
        u.account = account;
        u.userName = account;
        u.password = param(p, "password");
        return map("userId", u.userId, "userName", u.userName);
    }

    private Object productInfo(Map<String, String> p) {
        Session s = cardSession(p);
        JsonObject product = data.products.get(param(p, "uid"));
        check(product != null, "产品不存在");
        return map("product", toBase64(CryptoUtil.encrypt(s.derived, GSON.toJson(product))));
    }

    private Object cardAuth(Map<String, String> p) {
        Session s = session(p);
        String license = CryptoUtil.decrypt(s.derived, fromBase64(param(p, "license")), -1);
        check(license != null && license.equals(data.readers.get(s.user.mac)), "读卡器认证失败");
        s.cardSession = hex(6);  // short: its ciphertext is one AES block
        s.tag = null;
        byte[] tempKey = CryptoUtil.encrypt(CodecUtil.deriveKey(HexUtil.toBytes(s.user.mac)), s.cardSession.getBytes(UTF_8));
        return map("response", map("tempKey", toBase64(tempKey), "sessionId", toBase64(bytes(8))));
    }

    private Object tagBaseAuth(Map<String, String> p) {
        Session s = cardSession(p);
        String base = text(p, "license");
        s.tag = data.tags.stream().filter(t -> t.base.equals(base)).findFirst().orElse(null);
        check(s.tag != null, "标签未授权");
        return map("baseAuthKey", tagKey(s, s.tag.base));
    }

    private Object tagLicense2Auth(Map<String, String> p) {
        Session s = cardSession(p);
        check(s.tag != null && s.tag.license2.equals(text(p, "cardRandom")), "标签授权认证失败");
        return map("baseAuthKey", tagKey(s, s.tag.license2));
    }

    private Object tagDataAuth(Map<String, String> p) {
        Session s = cardSession(p);
        check(s.tag != null && s.tag.info.equals(text(p, "license2")), "标签数据认证失败");
        return map("bind", data.products.containsKey(s.tag.uid) ? "1" : "0", "uid", s.tag.uid);
    }

    /** the user signed in with the "token" param, who must be the "userId" param */
    private User tokenUser(Map<String, String> p) {
        Integer id = tokens.get(param(p, "token"));
        check(id != null, "令牌无效，请重新登录");
        check(String.valueOf(id).equals(param(p, "userId")), "用户不存在");
        return data.users.stream().filter(x -> x.userId == id).findFirst().get();
    }

    /** the login session named by "token", whose "cookie" must decrypt to its secret */
    private Session session(Map<String, String> p) {
        Session s = sessions.get(param(p, "token"));
        check(s != null, "登录已失效，请重新登录");
        check(s.cookieSecret.equals(CryptoUtil.decrypt(s.derived, fromBase64(param(p, "cookie")), -1)), "cookie校验失败");
        return s;
    }

    private Session cardSession(Map<String, String> p) {
        Session s = session(p);
        check(s.cardSession != null && s.cardSession.equals(param(p, "cardsession")), "读卡器会话无效，请重新匹配");
        return s;
    }

    private static String tagKey(Session s, String tagData) {
        return CodecUtil.encode(s.cardSession + tagData).substring(0, 12);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xffffff;
        for (int i = 0; i < 32 * 32; i++) {
            image.setRGB(i % 32, i / 32, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return p;
    }

    private static String param(Map<String, String> p, String name) {
        String value = p.get(name);
        check(value != null && !value.isEmpty(), "缺少参数" + name);
        return value;
    }

    /** a Base64 param (the app's android Base64.DEFAULT breaks lines) as UTF-8 text */
    private static String text(Map<String, String> p, String name) {
        return new String(fromBase64(param(p, name)), UTF_8);
    }

    private static byte[] fromBase64(String text) { return Base64.getMimeDecoder().decode(text); }

    private static String toBase64(byte[] data) { return Base64.getEncoder().encodeToString(data); }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String hex(int n) { return HexUtil.toHexString(bytes(n)); }

    private static void check(boolean ok, String error) {
        if (!ok) {
            throw new Refusal(error);
        }
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static class Refusal extends RuntimeException {
        Refusal(String error) { super(error); }
    }

    private static class Data {
        String appKey, appSecret, latestVersion, downLoadUrl;
        List<User> users;
        Map<String, String> readers;  // mac -> reader license
        List<Tag> tags;
        Map<String, JsonObject> products;
    }

    private static class User {
        int userId;
        String account, password, userName, localName, mac;
    }

    private static class Tag {
        String base, license2, info, uid;
    }

    private static class Session {
        User user;
        String derived, cookieSecret, cardSession;
        Tag tag;  // the tag /tag/baseAuth found, checked by the next steps
    }
}
