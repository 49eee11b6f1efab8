package com.dorvino.neptu.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's web backend (the account, device and release service that HttpService
 * reaches under https://api.example/service/v1): a plain sign-in stand-in on com.sun.net.httpserver,
 * bound to 127.0.0.1 on a port chosen at start. start() points the app at it by setting the
 * system property "neptu.backend".
 *
 * It keeps its own state: the captchas it issues (captcha(mobile) reads one back; a captcha it
 * issued signs that mobile in, once), users and their tokens, third-party accounts joined to a
 * mobile, registered and bound devices with their password token and secret e-mail, the mails it
 * would send (the new password after a reset), device logs, feedback, articles, and the app and
 * firmware releases that a run publishes with release(), served from /files/. Answers are
 * {"code":200,"message":"OK","result":...}. Errors travel as the HTTP status that the screens
 * handle: 403 no valid token, or a device that is not registered or has another password; 438 an
 * e-mail, mobile or device that another holds; 451 a wrong captcha or third-party sign-in; 455 a
 * third-party account with no mobile yet. A version check with no newer release answers 200 with
 * {"code":404,"message":"没有最新版本。"}.
 */
public class BackendStandIn {
    private static final String BASE = "/service/v1/";

    static class User {
        String id, mobile, firstName, avatarUrl;
        final List<String> thirdParty = new ArrayList<>();
        final List<String> devices = new ArrayList<>();
    }

    static class Device {
        String password, email, manufacturer, connect;
        User owner;
    }

    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> captchas = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Map<String, Object>> releases = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    public final Map<String, String> mails = new HashMap<>();
    public final List<Map<String, Object>> logs = new ArrayList<>();
    public final List<String> feedback = new ArrayList<>();
    public final List<Map<String, Object>> articles = new ArrayList<>();

    private BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static BackendStandIn start() throws IOException {
        BackendStandIn backend = new BackendStandIn();
        backend.server.start();
        System.setProperty("neptu.backend", backend.address());
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The last captcha issued for the mobile, as the SMS would bring it.
     */
    public synchronized String captcha(String mobile) {
        return captchas.get(mobile);
    }

    /**
     * Publishes a release: kind "Version" for the app, "Firmware" for the device.
     */
    public synchronized void release(String kind, int code, String version, String changeLog, byte[] file) throws Exception {
        String name = kind + "-" + code;
        files.put(name, file);
        releases.put(kind, map("code", code, "version", version, "changeLog", changeLog, "forceUpdate", false,
                "url", address() + "/files/" + name, "md5", hex(MessageDigest.getInstance("MD5").digest(file))));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object body;
        try {
            if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                body = files.get(path.substring(7));
            } else if (path.startsWith(BASE)) {
                body = answer(path.substring(BASE.length()), params(exchange), exchange.getRequestHeaders().getFirst("Authorization"));
            } else {
                throw new Failure(404, "no such path");
            }
        } catch (Failure f) {
            status = f.status;
            body = map("code", f.status, "message", f.getMessage());
        } catch (Exception e) {
            status = 500;
            body = map("code", 500, "message", String.valueOf(e));
        }
        byte[] bytes = body instanceof byte[] ? (byte[]) body : json.writeValueAsBytes(body);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String op, Map<String, String> p, String authorization) throws Exception {
        switch (op) {
            case "Public/Version":
            case "Public/Firmware":
                Map<String, Object> release = releases.get(op.substring(7));
                if (release == null || (int) release.get("code") <= Integer.parseInt(p.get("code"))) {
                    return map("code", 404, "message", "没有最新版本。");
                }
                return ok(release);
            case "User/Captcha":
                captchas.put(p.get("mobile"), String.format("%06d", random.nextInt(1000000)));
                return ok(p.get("mobile"));
            case "User/Login":
                checkCaptcha(p);
                return ok(signIn(userWithMobile(p.get("mobile"), true)));
            case "User/ThirdLogin":
                return ok(signIn(thirdPartyUser(p, null)));
            case "User/ThirdLoginPlus":
                checkCaptcha(p);
                return ok(signIn(thirdPartyUser(p, userWithMobile(p.get("mobile"), true))));
        }
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        User user = tokens.get(token);
        if (user == null) {
            throw new Failure(403, "not signed in");
        }
        String uuid = p.get("uuid");
        Device device = devices.get(uuid);
        switch (op) {
            case "User/BindMobile":
                checkCaptcha(p);
                User holder = userWithMobile(p.get("mobile"), false);
                if (holder != null && holder != user) {
                    throw new Failure(438, "mobile in use");
                }
                user.mobile = p.get("mobile");
                return ok(user.mobile);
            case "User/Info":
                return ok(userJson(user, token));
            case "User/Profile":
                user.firstName = p.get("firstName");
                user.avatarUrl = p.get("avatarUrl");
                return ok(userJson(user, token));
            case "User/Logout":
                tokens.remove(token);
                return ok("");
            case "User/Feedback":
                feedback.add(p.get("content"));
                return ok("");
            case "User/Articles":
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> article : articles) {
                    if (String.valueOf(article.get("type")).equals(p.get("type"))) {
                        list.add(map("title", article.get("title"), "url", article.get("url"), "body", article.get("body")));
                    }
                }
                return ok(list);
            case "Device/Register":
                if (device == null) {
                    devices.put(uuid, device = new Device());
                }
                device.password = p.get("password");
                device.manufacturer = p.get("manufacturer");
                device.connect = p.get("connect");
                return ok(map("email", device.email == null ? "" : device.email));
            case "Device/Bind":
                if (device == null) {
                    devices.put(uuid, device = new Device());
                }
                if (device.owner != null && device.owner != user) {
                    throw new Failure(438, "bound to another account");
                }
                device.owner = user;
                if (!user.devices.contains(uuid)) {
                    user.devices.add(uuid);
                }
                return ok(map("uuid", uuid));
            case "Device/BindInfo":
                boolean bound = device != null && device.owner != null;
                return ok(map("bound", bound ? 1 : 0, "username", bound ? device.owner.mobile : ""));
            case "Device/Delete":
                if (device != null && device.owner == user) {
                    device.owner = null;
                    user.devices.remove(uuid);
                }
                return ok("");
            case "Device/Email":
                registered(device, p.get("password"));
                for (Device other : devices.values()) {
                    if (other != device && p.get("email").equals(other.email)) {
                        throw new Failure(438, "e-mail in use");
                    }
                }
                device.email = p.get("email");
                return ok(device.email);
            case "Device/Password":
                registered(device, device == null ? null : device.password);
                if (device.email == null) {
                    throw new Failure(403, "no secret e-mail");
                }
                String password = String.format("%06d", random.nextInt(1000000));
                byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes());
                device.password = Base64.getEncoder().encodeToString(digest);
                mails.put(device.email, password);
                return ok(map("password", hex(digest)));
            case "Device/Init":
                registered(device, p.get("password"));
                device.email = null;
                return ok("");
            case "Device/Log":
                Map<String, Object> log = map("uuid", uuid, "logContent", p.get("content"),
                        "createdAt", System.currentTimeMillis() / 1000, "logId", logs.size() + 1,
                        "logType", Integer.parseInt(p.get("type")));
                logs.add(0, log);
                return ok(log);
            case "Device/Logs":
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> entry : logs) {
                    if (entry.get("uuid").equals(uuid) && String.valueOf(entry.get("logType")).equals(p.get("type"))) {
                        found.add(entry);
                    }
                }
                int page = Integer.parseInt(p.get("page")), size = Integer.parseInt(p.get("size"));
                int from = Math.min(page * size, found.size());
                return ok(map("page", page, "list", found.subList(from, Math.min(from + size, found.size()))));
        }
        throw new Failure(404, "no such path");
    }

    private void checkCaptcha(Map<String, String> p) {
        String issued = captchas.get(p.get("mobile"));
        if (issued == null || !issued.equals(p.get("captcha"))) {
            throw new Failure(451, "wrong captcha");
        }
        captchas.remove(p.get("mobile"));
    }

    private void registered(Device device, String password) {
        if (device == null || device.password == null || !device.password.equals(password)) {
            throw new Failure(403, "device not registered");
        }
    }

    private User userWithMobile(String mobile, boolean create) {
        for (User user : users) {
            if (mobile.equals(user.mobile)) {
                return user;
            }
        }
        if (!create) {
            return null;
        }
        User user = new User();
        user.id = String.valueOf(users.size() + 1);
        user.mobile = mobile;
        users.add(user);
        return user;
    }

    /**
     * The user that the QQ or WeChat account is joined to; joinTo joins it first.
     */
    private User thirdPartyUser(Map<String, String> p, User joinTo) {
        if (p.get("openId") == null || p.get("token") == null) {
            throw new Failure(451, "third-party sign-in failed");
        }
        String account = p.get("appId") + "/" + p.get("openId");
        if (joinTo != null) {
            joinTo.thirdParty.add(account);
            if (joinTo.firstName == null) {
                joinTo.firstName = p.get("nickname");
            }
        }
        for (User user : users) {
            if (user.thirdParty.contains(account)) {
                return user;
            }
        }
        throw new Failure(455, "no mobile for this account");
    }

    private Map<String, Object> signIn(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, user);
        return userJson(user, token);
    }

    private Map<String, Object> userJson(User user, String token) {
        List<Map<String, Object>> owned = new ArrayList<>();
        for (String uuid : user.devices) {
            owned.add(map("uuid", uuid));
        }
        return map("oauth", map("accessToken", token), "account", map("id", user.id, "mobile", user.mobile),
                "profile", map("firstName", user.firstName, "avatarBaseUrl", user.avatarUrl),
                "lastLoggedAt", String.valueOf(System.currentTimeMillis() / 1000), "devices", owned);
    }

    private static Map<String, Object> ok(Object result) {
        return map("code", 200, "message", "OK", "result", result);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /**
     * The query's parameters, and a form body's.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
