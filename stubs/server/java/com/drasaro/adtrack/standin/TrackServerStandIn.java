/*
 * Stand-in for BFTrack's track server and arrange server, which can't be had here: one small HTTP
 * server on 127.0.0.1, written from BFTrackManager's side of the protocol. The tests and the
 * example start it and point the SDK at it with resetTrackUrl(trackUrl()) and
 * resetArrangeUrl(arrangeUrl()). It is given its apps when it starts and keeps its devices in
 * memory.
 *
 * Track endpoint /onMessage (form appid, message): the message is AES/ECB/PKCS5 with the app key's
 * first 16 bytes, in Base64, and so is the answer {method: {code, msg, ...}}. It serves login (the
 * device is registered under its oaid or imei and gets the app's adTrackInfo), track (only the
 * app's eventCode, from a registered device, is counted) and delDevice (the device is forgotten).
 * Arrange endpoints /login and /adTrack (form value, Base64 JSON): the request's sign is checked
 * with the arrange key; /adTrack records an ad view for the device; each answer's data is signed.
 */
package com.drasaro.adtrack.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TrackServerStandIn {

    private static class App {
        final String appKey;
        final JSONObject conversion;
        /** Registered devices, each with how many of its events were counted. */
        final Map<String, Integer> devices = new HashMap<>();

        App(String appKey, JSONObject conversion) {
            this.appKey = appKey;
            this.conversion = conversion;
        }
    }

    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, String> arrangeKeys = new HashMap<>();
    /** How many ad views /adTrack recorded, by arrange appid and device. */
    private final Map<String, Integer> adViews = new HashMap<>();
    private HttpServer server;

    public TrackServerStandIn addApp(String appId, String appKey, String convert, String aid, String accountId, String eventCode) {
        JSONObject conversion = new JSONObject(Map.of("convert", convert, "aid", aid, "accountId", accountId, "eventCode", eventCode));
        apps.put(appId, new App(appKey, conversion));
        return this;
    }

    public TrackServerStandIn addArrangeApp(String appId, String key) {
        arrangeKeys.put(appId, key);
        return this;
    }

    public TrackServerStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/onMessage", exchange -> handle(exchange, this::track));
        server.createContext("/login", exchange -> handle(exchange, form -> arrange("/login", form)));
        server.createContext("/adTrack", exchange -> handle(exchange, form -> arrange("/adTrack", form)));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String trackUrl() {
        return arrangeUrl() + "/onMessage";
    }

    public String arrangeUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many events of the device were counted, or -1 when the device is not registered. */
    public synchronized int trackedEvents(String appId, String deviceId) {
        Integer count = apps.get(appId).devices.get(deviceId);
        return count == null ? -1 : count;
    }

    private interface Handler {
        Object[] answer(Map<String, String> form) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        int code;
        String text;
        try {
            Object[] answer;
            synchronized (this) {
                answer = handler.answer(readForm(exchange.getRequestBody()));
            }
            code = (Integer) answer[0];
            text = (String) answer[1];
        } catch (Exception e) {
            code = 500;
            text = "server error: " + e;
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object[] track(Map<String, String> form) throws Exception {
        App app = apps.get(form.get("appid"));
        if (app == null) {
            return new Object[]{403, "unknown appid: " + form.get("appid")};
        }
        JSONObject request;
        try {
            request = new JSONObject(aes(Cipher.DECRYPT_MODE, form.get("message"), app.appKey));
        } catch (Exception e) {
            return new Object[]{200, "the message does not decrypt with this appid's key"};
        }
        String method = request.optString("method");
        String device = deviceId(request.optJSONObject("commData"));
        JSONObject answer = new JSONObject();
        if ("login".equals(method)) {
            if (device.isEmpty()) {
                answer.put("code", 400).put("msg", "no device id");
            } else {
                app.devices.putIfAbsent(device, 0);
                JSONObject info = new JSONObject(app.conversion.toString());
                // 1: waiting for the conversion, 2: converted.
                info.put("status", app.devices.get(device) > 0 ? 2 : 1);
                answer.put("code", 200).put("msg", "ok").put("adTrackInfo", info);
            }
        } else if ("track".equals(method)) {
            if (!app.devices.containsKey(device)) {
                answer.put("code", 401).put("msg", "device not logged in");
            } else if (!app.conversion.getString("eventCode").equals(request.optString("eventCode"))) {
                answer.put("code", 400).put("msg", "event not tracked for this appid: " + request.optString("eventCode"));
            } else {
                app.devices.put(device, app.devices.get(device) + 1);
                answer.put("code", 200).put("msg", "ok");
            }
        } else if ("delDevice".equals(method)) {
            app.devices.remove(device);
            answer.put("code", 200).put("msg", "ok");
        } else {
            answer.put("code", 404).put("msg", "unknown method: " + method);
        }
        return new Object[]{200, aes(Cipher.ENCRYPT_MODE, new JSONObject().put(method, answer).toString(), app.appKey)};
    }

    private Object[] arrange(String path, Map<String, String> form) throws Exception {
        JSONObject request = new JSONObject(new String(Base64.getMimeDecoder().decode(form.get("value")), StandardCharsets.UTF_8));
        String appId = request.optString("appid");
        String key = arrangeKeys.get(appId);
        JSONObject answer = new JSONObject();
        if (key == null) {
            answer.put("code", 404).put("msg", "unknown appid: " + appId);
        } else if (!sign(request, key).equals(request.optString("sign"))) {
            answer.put("code", 401).put("msg", "sign mismatch");
        } else {
            String device = deviceId(request);
            JSONObject data = new JSONObject();
            if (path.equals("/login")) {
                data.put("device", device);
            } else {
                adViews.merge(appId + "/" + device, 1, Integer::sum);
                data.put("transid", request.opt("transid"));
            }
            data.put("views", adViews.getOrDefault(appId + "/" + device, 0));
            data.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
            data.put("sign", sign(data, key));
            answer.put("code", 200).put("msg", "ok").put("data", data);
        }
        return new Object[]{200, Base64.getEncoder().encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8))};
    }

    private static String deviceId(JSONObject ids) {
        if (ids == null) return "";
        String oaid = ids.isNull("oaid") ? "" : ids.optString("oaid");
        return !oaid.isEmpty() ? oaid : ids.isNull("imei") ? "" : ids.optString("imei");
    }

    /** MD5 of "k=v&" for each non-empty value but sign, keys sorted, then "key=" and the key. */
    private static String sign(JSONObject params, String key) throws Exception {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = params.keys(); it.hasNext(); ) names.add(it.next());
        names.sort(null);
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            String value = params.isNull(name) ? "" : String.valueOf(params.get(name)).trim();
            if (!name.equals("sign") && !value.isEmpty()) {
                text.append(name).append('=').append(value).append('&');
            }
        }
        text.append("key=").append(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static String aes(int mode, String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"));
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
