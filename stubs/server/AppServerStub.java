package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in, not app code: the app's own sign-in and billing server (premium/APIService, base URL
 * https://api.notes-server.example/) is not part of this project. This small HTTP server answers
 * every endpoint of APIService with the same JSON shapes (DataResponse, InAppPrice, UserInfo,
 * SMSInfo, Settings, AlipayDataResponse, WxpayDataResponse), computed from the request:
 * sendSmsVerifyCode issues a 6-digit code for the phone and prints it on the console,
 * checkSmsVerifyCode checks it, livenoteUserInfo and getLiveNotePremiumState answer for the phone or
 * user ID they are given and always unpaid (premium: false), the two order endpoints answer an order
 * string, livenotePrice and settings answer what the server was started with.
 *
 * By hand: java -cp gson.jar:classes server.AppServerStub [--port=N] [--price=P] [--target-price=T]
 *   [--force-pay] [--activity-url=URL]
 * then start the app's JVM with -Dlivenote.server.url=http://127.0.0.1:N/ .
 * In tests: new AppServerStub(68).start(0) binds a free loopback port; baseUrl() gives the URL and
 * stop() ends it.
 */
public final class AppServerStub {
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject price = new JsonObject();
    private final JsonObject settings = new JsonObject();
    /** Phone number to the SMS code issued for it and not yet checked. */
    private final Map<String, String> issuedCodes = new ConcurrentHashMap<>();
    /** Phone number to the user ID it got once its code was checked. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** Endpoint name to the parameters of its last request. */
    private final Map<String, Map<String, String>> lastRequests = new ConcurrentHashMap<>();
    private HttpServer server;

    public AppServerStub(double price) {
        this(price, null, false, null);
    }

    public AppServerStub(double price, Double targetPrice, boolean forcePay, String activityUrl) {
        this.price.addProperty("price", price);
        this.price.addProperty("targetPrice", targetPrice);
        settings.addProperty("forcePay", forcePay);
        settings.addProperty("activityUrl", activityUrl);
    }

    /** Starts on 127.0.0.1 at port (0: a free port) and returns the port it listens on. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        int bound = server.getAddress().getPort();
        log("listening on " + baseUrl());
        return bound;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The base URL to give the app (-Dlivenote.server.url). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The SMS code issued for phone and not yet checked, or null: what the user reads on the SMS. */
    public String issuedCode(String phone) {
        return issuedCodes.get(phone);
    }

    /** The parameters of the last request to endpoint (e.g. "getLiveNoteOrderInfo"), or null. */
    public Map<String, String> lastRequest(String endpoint) {
        return lastRequests.get(endpoint);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().replaceFirst("^.*/", "");
        Map<String, String> params = readParams(exchange);
        lastRequests.put(endpoint, params);
        log(exchange.getRequestMethod() + " " + endpoint + " " + params);
        JsonObject answer;
        switch (endpoint) {
            case "livenoteUserInfo": answer = userInfo(params); break;
            case "getLiveNotePremiumState": answer = premiumState(params); break;
            case "sendSmsVerifyCode": answer = sendSmsVerifyCode(params); break;
            case "checkSmsVerifyCode": answer = checkSmsVerifyCode(params); break;
            case "getLiveNoteOrderInfo": answer = alipayOrder(params); break;
            case "getLiveNoteWxpayOrderInfo": answer = wxpayOrder(params); break;
            case "livenotePrice": answer = dataResponse(0, "ok", price); break;
            case "settings": answer = dataResponse(0, "ok", settings); break;
            default:
                send(exchange, 404, "{\"status\":404,\"message\":\"no such endpoint\",\"data\":null}");
                return;
        }
        send(exchange, 200, gson.toJson(answer));
    }

    private JsonObject userInfo(Map<String, String> params) {
        String userID = identify(params);
        if (userID == null) {
            return dataResponse(1, "手机号未验证", null);
        }
        return dataResponse(0, "ok", unpaidUser(userID));
    }

    private JsonObject premiumState(Map<String, String> params) {
        String userID = identify(params);
        if (userID == null) {
            return dataResponse(1, "未找到用户", null);
        }
        // Every user of the stand-in is unpaid.
        return dataResponse(0, "未找到付费记录", unpaidUser(userID));
    }

    private JsonObject sendSmsVerifyCode(Map<String, String> params) {
        String phone = params.get("phoneNumber");
        if (phone == null || !PHONE.matcher(phone).matches()) {
            return dataResponse(1, "手机号码不合规", null);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        issuedCodes.put(phone, code);
        log("SMS code for " + phone + ": " + code);
        JsonObject smsInfo = new JsonObject();
        smsInfo.addProperty("uuid", UUID.randomUUID().toString());
        return dataResponse(0, "验证码已发送", smsInfo);
    }

    private JsonObject checkSmsVerifyCode(Map<String, String> params) {
        String phone = params.get("phoneNumber");
        String issued = phone == null ? null : issuedCodes.get(phone);
        if (issued == null) {
            return dataResponse(1, "请先获取验证码", null);
        }
        if (!issued.equals(params.get("verifyCode"))) {
            return dataResponse(1, "验证码错误", null);
        }
        issuedCodes.remove(phone);
        String userID = users.computeIfAbsent(phone, p -> UUID.randomUUID().toString());
        JsonObject smsInfo = new JsonObject();
        smsInfo.addProperty("uuid", userID);
        return dataResponse(0, "验证成功", smsInfo);
    }

    private JsonObject alipayOrder(Map<String, String> params) {
        String userID = identify(params);
        if (userID == null) {
            return orderResponse(1, null, "缺少用户信息");
        }
        JsonObject bizContent = new JsonObject();
        bizContent.addProperty("out_trade_no", orderNumber());
        bizContent.addProperty("total_amount", price.get("price").getAsString());
        bizContent.addProperty("subject", "LiveNote Premium");
        bizContent.addProperty("passback_params", userID);
        String order = "app_id=stand-in&method=alipay.trade.app.pay&charset=utf-8&version=1.0"
                + "&sign_type=RSA2&timestamp=" + System.currentTimeMillis() / 1000
                + "&biz_content=" + URLEncoder.encode(gson.toJson(bizContent), StandardCharsets.UTF_8)
                + "&sign=stand-in";
        return orderResponse(0, order, "ok");
    }

    private JsonObject wxpayOrder(Map<String, String> params) {
        String userID = identify(params);
        if (userID == null) {
            return orderResponse(1, null, "缺少用户信息");
        }
        JsonObject order = new JsonObject();
        order.addProperty("appid", "stand-in");
        order.addProperty("partnerid", "stand-in");
        order.addProperty("prepayid", "wx" + orderNumber());
        order.addProperty("package", "Sign=WXPay");
        order.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
        order.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        order.addProperty("sign", "stand-in");
        return orderResponse(0, gson.toJson(order), "ok");
    }

    /**
     * The user ID of the request: the userID it gives, or the one its verified phone got; null when
     * it gives neither.
     */
    private String identify(Map<String, String> params) {
        String userID = params.get("userID");
        if (userID != null && !userID.isEmpty()) {
            return userID;
        }
        String phone = params.get("phone");
        return phone == null ? null : users.get(phone);
    }

    private String orderNumber() {
        return System.currentTimeMillis() + String.format("%04d", random.nextInt(10_000));
    }

    private static JsonObject unpaidUser(String userID) {
        JsonObject user = new JsonObject();
        user.addProperty("uuid", userID);
        user.addProperty("premium", false);
        return user;
    }

    private static JsonObject dataResponse(int status, String message, JsonObject data) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.addProperty("message", message);
        response.add("data", data);
        return response;
    }

    private static JsonObject orderResponse(int code, String data, String msg) {
        JsonObject response = new JsonObject();
        response.addProperty("code", code);
        response.addProperty("data", data);
        response.addProperty("msg", msg);
        return response;
    }

    /** The string map a POST sends as its JSON body; none for a GET or an empty body. */
    private Map<String, String> readParams(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        if (body.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> params = gson.fromJson(body, new TypeToken<Map<String, String>>() { }.getType());
        return params == null ? Collections.emptyMap() : new HashMap<>(params);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println("[app-server stand-in] " + line);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        double price = 68;
        Double targetPrice = null;
        boolean forcePay = false;
        String activityUrl = null;
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("--port=")) port = Integer.parseInt(value);
            else if (arg.startsWith("--price=")) price = Double.parseDouble(value);
            else if (arg.startsWith("--target-price=")) targetPrice = Double.parseDouble(value);
            else if (arg.equals("--force-pay")) forcePay = true;
            else if (arg.startsWith("--activity-url=")) activityUrl = value;
            else throw new IllegalArgumentException("unknown argument: " + arg);
        }
        new AppServerStub(price, targetPrice, forcePay, activityUrl).start(port);
    }
}
