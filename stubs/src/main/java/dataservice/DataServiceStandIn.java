/*
 * Runs an HTTP server on JDK's HttpServer that loads apps (key and secret) and APIs (id, rows,
 * impala flag) from a JSON data file, and answers POSTs to /get/{apiId} or /list/{apiId}. Each
 * request passes through handle, then serve, which checks the API id, the x-ca-key, the Base64 MD5
 * of the body against content-md5, and a Base64 HMAC-SHA256 over the string built by stringToSign.
 * It then rejects unknown fields and filters, sorts and (on list) pages the API's rows in query.
 * For an impala API, the first call stores a Future under a new session id and answers 202 with
 * that id; a later call carrying sessionId gets the results once the Future is done. Every refusal
 * becomes a JSON error body plus x-ca-error-code and x-ca-error-message headers.
 */
package dataservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the data service that the demos of 001_dataphin call; it is not the real service.
 * A small working replacement: it checks the app key, the
 * content-md5 and the signature of each POST to /get/{apiId} or /list/{apiId}, runs the query on
 * the rows of its JSON data file, and runs impala APIs in the background behind a session id.
 * Usage: DataServiceStandIn port dataFile
 */
public class DataServiceStandIn {

    private static final Pattern PATH = Pattern.compile("/(get|list)/([^/]+)");

    private static final String[] SIGNED_HEADERS = {"accept", "content-md5", "content-type", "date"};

    private final Map<String, String> secrets = new HashMap<>();

    private final Map<String, JSONObject> apis = new HashMap<>();

    private final long impalaRunMillis;

    private final Map<String, Future<JSONArray>> sessions = new ConcurrentHashMap<>();

    private final ExecutorService impalaRunner = Executors.newCachedThreadPool();

    private DataServiceStandIn(JSONObject data) {
        for (Object app : data.getJSONArray("apps")) {
            secrets.put(((JSONObject) app).getString("appKey"), ((JSONObject) app).getString("appSecret"));
        }
        for (Object api : data.getJSONArray("apis")) {
            apis.put(((JSONObject) api).getString("id"), (JSONObject) api);
        }
        // The impala run time is a fixed delay taken from the data file, 1500 ms when absent,
        // rather than depending on the query, so a client polling with sessionId sees 202 answers
        // until that delay has passed.
        impalaRunMillis = data.containsKey("impalaRunMillis") ? data.getLongValue("impalaRunMillis") : 1500;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("data service stand-in listening on port " + server.getAddress().getPort());
    }

    /**
     * Starts the stand-in on the port (0 takes a free one) with the data file, and returns its server.
     */
    public static HttpServer start(int port, String dataFile) throws IOException {
        byte[] data = Files.readAllBytes(Paths.get(dataFile));
        DataServiceStandIn service = new DataServiceStandIn(JSON.parseObject(new String(data, StandardCharsets.UTF_8)));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        int status;
        JSONObject answer;
        try {
            answer = serve(exchange, readAll(exchange.getRequestBody()));
            status = answer.containsKey("sessionId") ? 202 : 200;
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = new JSONObject(true);
            answer.put("errorCode", refusal.code);
            answer.put("errorMessage", refusal.getMessage());
            headers.set("x-ca-error-code", refusal.code);
            headers.set("x-ca-error-message", refusal.getMessage());
        }
        headers.set("x-ca-request-id", UUID.randomUUID().toString());
        headers.set("content-type", "application/json; charset=utf-8");
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject serve(HttpExchange exchange, byte[] body) throws Refusal {
        String path = exchange.getRequestURI().getPath();
        Matcher matcher = PATH.matcher(path);
        final JSONObject api = matcher.matches() ? apis.get(matcher.group(2)) : null;
        if (null == api) {
            throw new Refusal(404, "ApiNotFound", "no API at " + path);
        }
        Headers headers = exchange.getRequestHeaders();
        String secret = secrets.get(headers.getFirst("x-ca-key"));
        if (null == secret) {
            throw new Refusal(403, "InvalidAppKey", "unknown app key " + headers.getFirst("x-ca-key"));
        }
        if (!base64(md5(body)).equals(headers.getFirst("content-md5"))) {
            throw new Refusal(400, "InvalidContentMD5", "content-md5 does not match the body");
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String stringToSign = stringToSign(exchange.getRequestMethod(), headers, path, query);
        if (!base64(hmacSha256(secret, stringToSign)).equals(headers.getFirst("x-ca-signature"))) {
            throw new Refusal(400, "InvalidSignature", "signature does not match, string to sign: "
                    + stringToSign.replace('\n', '#'));
        }
        final JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        checkFields(request, api.getJSONArray("rows"));
        final boolean list = "list".equals(matcher.group(1));
        String sessionId = query.get("sessionId");
        if (null != sessionId) {
            Future<JSONArray> session = sessions.get(sessionId);
            if (null == session) {
                throw new Refusal(404, "SessionNotFound", "no impala session " + sessionId);
            }
            return session.isDone() ? results(session) : running(sessionId);
        }
        if (api.getBooleanValue("impala")) {
            sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, impalaRunner.submit(() -> {
                Thread.sleep(impalaRunMillis);
                return query(api.getJSONArray("rows"), request, list);
            }));
            return running(sessionId);
        }
        JSONObject answer = new JSONObject();
        answer.put("results", query(api.getJSONArray("rows"), request, list));
        return answer;
    }

    private static JSONObject results(Future<JSONArray> session) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("results", session.get());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private static JSONObject running(String sessionId) {
        JSONObject answer = new JSONObject();
        answer.put("sessionId", sessionId);
        return answer;
    }

    /**
     * The string to sign as the clients build it. A request with whitelist-flag 1 signs its query
     * without sessionId.
     */
    private static String stringToSign(String method, Headers headers, String path, Map<String, String> query) {
        StringBuilder sb = new StringBuilder(method).append('\n');
        for (String name : SIGNED_HEADERS) {
            sb.append(valueOf(headers.getFirst(name))).append('\n');
        }
        String signatureHeaders = headers.getFirst("x-ca-signature-headers");
        Set<String> names = new TreeSet<>();
        if (null != signatureHeaders && !signatureHeaders.isEmpty()) {
            for (String name : signatureHeaders.split(",")) {
                names.add(name.trim());
            }
        }
        for (String name : names) {
            sb.append(name).append(':').append(valueOf(headers.getFirst(name))).append('\n');
        }
        sb.append(path);
        Map<String, String> signedQuery = new TreeMap<>(query);
        if ("1".equals(headers.getFirst("whitelist-flag"))) {
            signedQuery.remove("sessionId");
        }
        String separator = "?";
        for (Map.Entry<String, String> param : signedQuery.entrySet()) {
            sb.append(separator).append(param.getKey());
            if (!param.getValue().isEmpty()) {
                sb.append('=').append(param.getValue());
            }
            separator = "&";
        }
        return sb.toString();
    }

    private static void checkFields(JSONObject request, JSONArray rows) throws Refusal {
        Set<String> known = new HashSet<>();
        for (Object row : rows) {
            for (String field : ((JSONObject) row).keySet()) {
                known.add(field.toLowerCase());
            }
        }
        List<String> fields = new ArrayList<>();
        if (null != request.getJSONObject("conditions")) {
            fields.addAll(request.getJSONObject("conditions").keySet());
        }
        if (null != request.getJSONArray("orderBys")) {
            for (Object orderBy : request.getJSONArray("orderBys")) {
                fields.add(((JSONObject) orderBy).getString("field"));
            }
        }
        if (null != request.getJSONArray("returnFields")) {
            fields.addAll(request.getJSONArray("returnFields").toJavaList(String.class));
        }
        for (String field : fields) {
            if (null == field || !known.contains(field.toLowerCase())) {
                throw new Refusal(400, "InvalidField", "unknown field " + field);
            }
        }
    }

    /**
     * Keeps the rows that match every condition, sorts them by the orderBys in turn, keeps the
     * returnFields, and on list pages them.
     */
    private static JSONArray query(JSONArray rows, JSONObject request, boolean list) {
        List<JSONObject> matched = new ArrayList<>();
        JSONObject conditions = request.getJSONObject("conditions");
        for (Object o : rows) {
            JSONObject row = (JSONObject) o;
            boolean keep = true;
            if (null != conditions) {
                for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                    keep &= String.valueOf(condition.getValue()).equals(String.valueOf(field(row, condition.getKey())));
                }
            }
            if (keep) {
                matched.add(row);
            }
        }
        if (null != request.getJSONArray("orderBys")) {
            Comparator<JSONObject> order = (a, b) -> 0;
            for (Object o : request.getJSONArray("orderBys")) {
                String field = ((JSONObject) o).getString("field");
                Comparator<JSONObject> byField = (a, b) -> compare(field(a, field), field(b, field));
                order = order.thenComparing("DESC".equals(((JSONObject) o).getString("order")) ? byField.reversed() : byField);
            }
            matched.sort(order);
        }
        JSONArray returnFields = request.getJSONArray("returnFields");
        int start = list ? request.getIntValue("pageStart") : 0;
        int size = list && null != request.getInteger("pageSize") ? request.getInteger("pageSize") : Integer.MAX_VALUE;
        JSONArray results = new JSONArray();
        for (int i = start; i < matched.size() && results.size() < size; i++) {
            if (null == returnFields || returnFields.isEmpty()) {
                results.add(matched.get(i));
                continue;
            }
            JSONObject picked = new JSONObject(true);
            for (Object field : returnFields) {
                picked.put((String) field, field(matched.get(i), (String) field));
            }
            results.add(picked);
        }
        return results;
    }

    private static Object field(JSONObject row, String name) {
        for (Map.Entry<String, Object> field : row.entrySet()) {
            if (field.getKey().equalsIgnoreCase(name)) {
                return field.getValue();
            }
        }
        return null;
    }

    private static int compare(Object a, Object b) {
        if (null == a || null == b) {
            return null == a ? (null == b ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new TreeMap<>();
        if (null == rawQuery || rawQuery.isEmpty()) {
            return query;
        }
        try {
            for (String param : rawQuery.split("&")) {
                int eq = param.indexOf('=');
                String name = eq < 0 ? param : param.substring(0, eq);
                String value = eq < 0 ? "" : param.substring(eq + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query;
    }

    private static String valueOf(String value) {
        return null == value ? "" : value;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmacSha256(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** An error answer: its status, error code and message. */
    private static class Refusal extends Exception {
        private final int status;
        private final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
