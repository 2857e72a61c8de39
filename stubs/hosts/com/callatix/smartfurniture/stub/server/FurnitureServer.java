/*
 * Stand-in for the app's server (http://server.example:10008, 127.0.0.1 in tests): a JDK HttpServer answering
 * every path ServerApi calls from furniture-server.json, computed from the request (signatures, token, session,
 * cookie, card session; the product encrypted for the user) with the app's own util classes. It also makes the
 * /media PNGs and the update download (not an APK). Own code.
 */
package com.callatix.smartfurniture.stub.server;

import com.callatix.smartfurniture.util.*;
import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.module.ModuleDescriptor.Version;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FurnitureServer {
    // the running HttpServer, so a copy of this class in another Robolectric sandbox can take the port over
    private static final String RUNNING = FurnitureServer.class.getName();
    private static FurnitureServer running;

    private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 10008), 0);
    private final Data data;
    private final Map<String, User> tokens = new HashMap<>();  // /authorize token -> user (null before login)
    private final Map<String, Session> sessions = new HashMap<>();  // userSessionId -> session

    public static synchronized FurnitureServer start() throws IOException {
        if (running == null || System.getProperties().get(RUNNING) != running.http) {
            stop();
            running = new FurnitureServer();
            System.getProperties().put(RUNNING, running.http);
        }
        return running;
    }

    public static synchronized void stop() {
        HttpServer http = (HttpServer) System.getProperties().remove(RUNNING);
        if (http != null) http.stop(0);
        running = null;
    }

    /** Test hook: the latest app version /checkversion compares against. */
    public static void setLatestVersion(String version) throws IOException {
        start().data.latestVersion = version;
    }

    /** Test hook: where /checkversion sends the update; a /download/ file other than SmartFurniture.apk answers 404. */
    public static void setDownLoadUrl(String url) throws IOException {
        start().data.downLoadUrl = url;
    }

    private FurnitureServer() throws IOException {
        data = new Gson().fromJson(new InputStreamReader(getClass().getResourceAsStream("furniture-server.json"), UTF_8),
                Data.class);
        data.users.forEach(u -> u.password = CodecUtil.encode(u.password));  // kept as the app stores it
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = path.startsWith("/media/") ? png(path) : path.startsWith("/download/")
                ? ("not an APK " + data.latestVersion + "\n").repeat(1000).getBytes(UTF_8)
                : new Gson().toJson(answer(path, new String(ex.getRequestBody().readAllBytes(), UTF_8))).getBytes(UTF_8);
        ex.sendResponseHeaders(path.startsWith("/download/") && !path.endsWith("/SmartFurniture.apk") ? 404 : 200,
                body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** {"code":1,"error":"","data":...}, or code 0 and the error when refused */
    private Map<String, Object> answer(String path, String form) {
        try {
            Map<String, String> p = new HashMap<>();
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
            }
            return map("code", 1, "error", "", "data", route(path, p));
        } catch (RuntimeException e) {
            return map("code", 0, "error", e.getMessage());
        }
    }

    private Object route(String path, Map<String, String> p) {
        switch (path) {
            case "/checkversion":
                return Version.parse(p.get("version")).compareTo(Version.parse(data.latestVersion)) >= 0
                        ? map("flag", 0) : map("flag", 1, "downLoadUrl", data.downLoadUrl);
            case "/authorize":
                check(CodecUtil.digest(p.get("key") + p.get("uid") + data.appSecret).equals(p.get("sign")), "签名错误");
                String token = hex(16);
                tokens.put(token, null);
                return map("token", token);
            case "/login": return login(p);
            case "/loginOff":
                User u = tokenUser(p);
                sessions.values().removeIf(x -> x.user == u);
                tokens.remove(p.get("token"));
                return null;
            case "/user/saveAccount":
                User me = tokenUser(p);
                String account = p.get("account");
                check(data.users.stream().noneMatch(x -> x != me && x.account.equals(account)), "账号已存在");
                me.account = me.userName = account;
                me.password = p.get("password");
                return null;
            case "/product/info":
                JsonObject product = data.products.get(p.get("uid"));
                String key = session(p, true).derived;
                check(product != null, "产品不存在");
                return map("product", toBase64(CryptoUtil.encrypt(key, new Gson().toJson(product))));
            case "/card/auth":
                Session s = session(p, false);
                check(data.readers.get(s.user.mac).equals(CryptoUtil.decrypt(s.derived, unBase64(p.get("license")), -1)),
                        "读卡器认证失败");
                s.cardSession = hex(6);  // short: its ciphertext is one AES block
                byte[] tempKey = CryptoUtil.encrypt(CodecUtil.deriveKey(HexUtil.toBytes(s.user.mac)),
                        s.cardSession.getBytes(UTF_8));
                return map("response", map("tempKey", toBase64(tempKey), "sessionId", toBase64(bytes(8))));
        }
        // a tag is checked in three steps, each against one of its blocks [base, license2, info, uid]
        int step = List.of("/tag/baseAuth", "/tag/lincense2Auth", "/tag/dataAuth").indexOf(path);
        Session s = session(p, true);
        String given = new String(unBase64(p.get(new String[] {"license", "cardRandom", "license2"}[step])), UTF_8);
        if (step == 0) {
            s.tag = data.tags.stream().filter(t -> t.get(0).equals(given)).findFirst().orElse(null);
        }
        check(s.tag != null && s.tag.get(step).equals(given), "标签认证失败");
        String uid = s.tag.get(3);
        return step < 2 ? map("baseAuthKey", CodecUtil.encode(s.cardSession + given).substring(0, 12))
                : map("bind", data.products.containsKey(uid) ? "1" : "0", "uid", uid);
    }

    private Object login(Map<String, String> p) {
        String token = p.get("token"), name = p.get("userName"), password = p.get("password");
        check(tokens.containsKey(token) && CodecUtil.digest(token + name + password + data.appSecret).equals(p.get("sign")),
                "签名错误");
        User u = data.users.stream().filter(x -> x.account.equals(name)).findFirst().orElse(null);
        check(u != null && CodecUtil.encode(HexUtil.toHexString(u.password)).equals(password), "账号或密码错误");
        String tempKey = hex(8), sessionId = hex(16);
        Session s = new Session();
        s.user = u;
        s.cookieSecret = hex(8);
        s.derived = CodecUtil.encode(HexUtil.toHexString(u.password + tempKey));  // SessionManager.derivePassword
        sessions.values().removeIf(x -> x.user == u);
        sessions.put(sessionId, s);
        tokens.put(token, u);
        return map("user", map("userId", u.userId, "userName", u.userName, "localName", u.localName,
                        "userSessionId", sessionId, "cookie", toBase64(CryptoUtil.encrypt(u.password, s.cookieSecret)),
                        "tempKey", toBase64(CryptoUtil.encrypt(u.password, tempKey))),
                "device", map("userId", u.userId, "mac", u.mac));
    }

    /** the user signed in with "token", who must be "userId" */
    private User tokenUser(Map<String, String> p) {
        User u = tokens.get(p.get("token"));
        check(u != null && String.valueOf(u.userId).equals(p.get("userId")), "令牌无效");
        return u;
    }

    /** the session of "token", whose "cookie" must decrypt to its secret (and "cardsession" match) */
    private Session session(Map<String, String> p, boolean card) {
        Session s = sessions.get(p.get("token"));
        check(s != null && s.cookieSecret.equals(CryptoUtil.decrypt(s.derived, unBase64(p.get("cookie")), -1)),
                "登录已失效");
        check(!card || s.cardSession != null && s.cardSession.equals(p.get("cardsession")), "读卡器会话无效");
        return s;
    }

    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 32 * 32; i++) image.setRGB(i % 32, i / 32, path.hashCode() & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String toBase64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    /** MIME: android's Base64.DEFAULT breaks lines */
    private static byte[] unBase64(String s) { return Base64.getMimeDecoder().decode(s); }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random().nextBytes(b);
        return b;
    }

    private static String hex(int n) { return HexUtil.toHexString(bytes(n)); }

    private static void check(boolean ok, String error) {
        if (!ok) throw new IllegalStateException(error);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static class Data {
        String appSecret;
        volatile String latestVersion, downLoadUrl;
        List<User> users;
        Map<String, String> readers;  // mac -> reader license
        List<List<String>> tags;
        Map<String, JsonObject> products;
    }

    private static class User {
        int userId;
        String account, password, userName, localName, mac;
    }

    private static class Session {
        User user;
        String derived, cookieSecret, cardSession;
        List<String> tag;  // the tag /tag/baseAuth found, checked by the next steps
    }
}
