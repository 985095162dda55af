// Stand-in for the app's backend servers, which can't be had here: a small working server on 127.0.0.1 with its
// state in memory. HTTP (the JDK's server) on the ports the app's addresses name, reached through the app's own
// host names by the hosts file beside it (-Djdk.net.hosts.file=stubs/hosts); the voice notifications' WebSocket
// (Java-WebSocket) on 7001. An SMS gateway can't be had: each code it issues is printed and readable by codeFor().
// WeChat billing is not rebuilt: an order is recorded with its amount and answered with pay parameters, never paid.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class BackendServer {
    public static final String FILE_HOST = "http://img.host.example";
    private static final String PAY_KEY = UUID.randomUUID().toString();
    private static BackendServer instance;

    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> usersByPhone = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> usersByToken = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> orders = new ArrayList<>();
    private volatile Map<String, Object> release;
    private final Random random = new Random();
    private final AtomicInteger nextUserId = new AtomicInteger(10000);

    public static synchronized BackendServer start() throws Exception {
        if (instance == null) {
            BackendServer server = new BackendServer();
            for (int port : new int[]{80, 28100, 28107, 28108}) {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                http.createContext("/", server::handle);
                http.start();
            }
            WebSocketServer socketServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", 7001)) {
                public void onOpen(WebSocket conn, ClientHandshake handshake) {
                    String path = handshake.getResourceDescriptor();
                    server.sockets.put(path.substring(path.lastIndexOf('/') + 1), conn);
                }

                public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                    server.sockets.values().remove(conn);
                }

                public void onMessage(WebSocket conn, String message) {
                }

                public void onError(WebSocket conn, Exception ex) {
                }

                public void onStart() {
                }
            };
            socketServer.setReuseAddr(true);
            socketServer.start();
            ByteArrayOutputStream splash = new ByteArrayOutputStream();
            BufferedImage image = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(new Color(0xF9A825));
            graphics.fillRect(0, 0, 90, 160);
            ImageIO.write(image, "png", splash);
            server.files.put("splash.png", splash.toByteArray());
            instance = server;
        }
        return instance;
    }

    /** the SMS code last issued for the phone */
    public String codeFor(String phone) {
        return codes.get(phone);
    }

    public boolean isConnected(String userId) {
        return sockets.containsKey(userId);
    }

    /** drops the user's notification link, as a server restart would */
    public void disconnect(String userId) {
        sockets.get(userId).close();
    }

    /** a new release of the app: what /sys/appVersion/latest answers from then on */
    public void publishRelease(String version, boolean force, String lastForceVersion, String content, byte[] apk) {
        files.put("app-" + version + ".apk", apk);
        Map<String, Object> bean = new HashMap<>();
        bean.put("title", "发现新版本");
        bean.put("version", version);
        bean.put("content", content);
        bean.put("forceUpdate", force);
        bean.put("lastForceVersion", lastForceVersion);
        bean.put("downloadUrl", FILE_HOST + "/files/app-" + version + ".apk");
        release = bean;
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] file = files.get(path.substring(7));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> params = new HashMap<>();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            if (contentType.contains("json")) {
                JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                json.forEach((key, value) -> params.put(key, String.valueOf(value)));
            } else if (contentType.contains("form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            String token = exchange.getRequestHeaders().getFirst("token");
            Map<String, Object> user = usersByToken.get(token != null ? token : String.valueOf(params.get("token")));
            reply(exchange, answer(path, params, user, contentType, body));
        } catch (Exception e) {
            reply(exchange, result(500, "服务器错误: " + e, null));
        }
    }

    private Map<String, Object> answer(String path, Map<String, String> params, Map<String, Object> user,
                                       String contentType, byte[] body) throws Exception {
        switch (path) {
            case "/sys/sysSetting/detail":
                return ok(Map.of("appLaunchUrl", FILE_HOST + "/files/splash.png"));
            case "/sys/sms/sendCode": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(params.get("phone"), code);
                System.out.println("[SMS] to " + params.get("phone") + ": " + code);
                return ok(null);
            }
            case "/auth/app/login": {
                String phone = params.get("username");
                if (!checkCode(phone, params.get("msgCode"))) {
                    return result(400, "验证码错误", null);
                }
                Map<String, Object> newUser = usersByPhone.computeIfAbsent(phone, p -> newUser(p));
                String newToken = UUID.randomUUID().toString();
                newUser.put("token", newToken);
                usersByToken.put(newToken, newUser);
                return ok(userInfo(newUser));
            }
            case "/api/upload/uploadFile": {
                String name = UUID.randomUUID() + ".jpg";
                files.put(name, multipartFile(contentType, body));
                return ok(Map.of("url", FILE_HOST + "/files/" + name));
            }
            case "/sys/appVersion/latest":
                return ok(release);
        }
        if (user == null) {
            return result(401, "请先登录", null);
        }
        switch (path) {
            case "/sys/user/info":
                return ok(userInfo(user));
            case "/sys/user/update":
                copyNotEmpty(params, user, "avatar", "nickname");
                return ok(null);
            case "/sys/user/cancel":
                if (!user.get("phone").equals(params.get("phone")) || !checkCode(params.get("phone"), params.get("code"))) {
                    return result(400, "验证码错误", null);
                }
                usersByPhone.remove(params.get("phone"));
                usersByToken.values().removeIf(u -> u == user);
                return ok(null);
            case "/assets/business/getAssetsBusiness":
                return ok(Map.of("name", user.get("name"), "contactName", user.get("contactName"),
                        "contactMobile", user.get("contactMobile"), "fullArea", user.get("fullArea")));
            case "/assets/business/updateShop":
                copyNotEmpty(params, user, "name", "contactName", "contactMobile");
                return ok(null);
            case "/bothPay/getQrCodeInfo":
                return ok(Map.of("name", user.get("name"),
                        "bothPayUrl", "http://pay.example:28107/bothPay/pay?merchant=" + user.get("userId")));
        }
        if (path.startsWith("/api/pay/placeOrder/")) {
            String[] parts = path.split("/");
            int fen = Integer.parseInt(parts[4]);
            Map<String, Object> order = Map.of("id", params.get("id"), "fen", fen,
                    "desc", URLDecoder.decode(parts[5], "UTF-8"), "userId", user.get("userId"));
            synchronized (orders) {
                orders.add(order);
            }
            WebSocket socket = sockets.get(String.valueOf(user.get("userId")));
            if (socket != null) {
                socket.send(String.format("您有一笔新订单，金额%d.%02d元", fen / 100, fen % 100));
            }
            Map<String, Object> pay = new HashMap<>();
            pay.put("appid", "wx0000000000000000");
            pay.put("partnerid", "1900000109");
            pay.put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
            pay.put("noncestr", Long.toHexString(random.nextLong()));
            pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            // The sign follows WeChat's app-pay rule but uses a key drawn afresh at each start, so
            // WeChat's own check of it fails.
            String signed = "appid=" + pay.get("appid") + "&noncestr=" + pay.get("noncestr") + "&package=Sign=WXPay"
                    + "&partnerid=" + pay.get("partnerid") + "&prepayid=" + pay.get("prepayid")
                    + "&timestamp=" + pay.get("timestamp") + "&key=" + PAY_KEY;
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02X", b));
            }
            pay.put("sign", sign.toString());
            return ok(pay);
        }
        return result(404, "无此接口: " + path, null);
    }

    private Map<String, Object> newUser(String phone) {
        Map<String, Object> user = new ConcurrentHashMap<>();
        user.put("userId", String.valueOf(nextUserId.getAndIncrement()));
        user.put("phone", phone);
        user.put("avatar", "");
        user.put("nickname", "");
        user.put("name", "商家" + phone.substring(phone.length() - 4));
        user.put("contactName", "");
        user.put("contactMobile", phone);
        user.put("fullArea", "");
        return user;
    }

    private static Map<String, Object> userInfo(Map<String, Object> user) {
        return Map.of("userId", user.get("userId"), "token", user.get("token"), "phone", user.get("phone"),
                "avatar", user.get("avatar"));
    }

    private boolean checkCode(String phone, String code) {
        return phone != null && code != null && codes.remove(phone, code);
    }

    private static void copyNotEmpty(Map<String, String> params, Map<String, Object> user, String... keys) {
        for (String key : keys) {
            if (params.get(key) != null && !params.get(key).isEmpty()) {
                user.put(key, params.get(key));
            }
        }
    }

    private static void parseQuery(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** the bytes of the part named "file" in a multipart/form-data body */
    private static byte[] multipartFile(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"file\"")) {
                return part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return new byte[0];
    }

    private static Map<String, Object> ok(Object data) {
        return result(200, "操作成功", data);
    }

    private static Map<String, Object> result(int code, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    private static void reply(HttpExchange exchange, Map<String, Object> result) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
