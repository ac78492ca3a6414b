/*
 * Sends one signed POST request to an HTTP API as a command-line demo. main loads a MyConfig from
 * the path in args[0] and builds the URL path from the method and apiNo. createHeaders then adds a
 * date, a timestamp, the app key, a Base64 MD5 of the JSON body and an HMAC-SHA256 signature over
 * a canonical string. init builds a pooled Apache HttpClient in static fields, which must happen
 * before sendSyncRequest uses them. The parsed response is passed through WhiteUtil.handle, and
 * the result is printed.
 */
package com.alibaba.dt.dataphin.exclude.for_qa.whilelist_postman;

import com.alibaba.dt.dataphin.exclude.for_qa.MyConfig;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * 白名单API，调用demo
 */
public class MyPostManDemo {
    /**
     * Line separator for the canonical string to sign.
     */
    private static final String CLOUDAPI_LF = "\n";
    /**
     * HTTP_METHOD is used both in the signed string and in buildRequest, so the method sent is
     * always the method that was signed.
     */
    private static final String HTTP_METHOD = "POST";
    /**
     * Null until init() runs; sendSyncRequest dereferences it, so init must come first.
     */
    private static CloseableHttpClient httpClient;
    private static PoolingHttpClientConnectionManager connectionManager;


    /**
     * @param args 接收的参数 ,{@code /path/to/myconfig.json }
     * @throws IOException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static void main(String[] args) throws IOException, InvalidKeyException, NoSuchAlgorithmException {

        System.out.println("========= 【白名单】调用 API 开始！！！=========");
        System.out.println("main方法，入参：" + Arrays.deepToString(args));

        // Only args[0] is used; it must name an existing regular file, otherwise main prints a
        // message and returns without sending anything.
        if (args == null || args.length == 0) {
            // 调用main方法的时候需传配置文件的路径
            System.out.println("【白名单】调用main的参数错误，执行终止！");
            return;
        }

        // 1. 根据JSON文件生成 MyConfig 对象
        String configFilePath = args[0];
        File file = new File(configFilePath);
        if (!file.exists()) {
            System.out.println("【白名单】配置文件路径不存在，执行终止！路径：" + configFilePath);
            return;
        }
        if (!file.isFile()) {
            System.out.println("【白名单】配置文件路径是一个目录，执行终止！路径：" + configFilePath);
            return;
        }
        // Throws a RuntimeException if the file is not valid JSON or fails MyConfig.check().
        MyConfig myConfig = MyConfig.getConfigByFilepath(configFilePath);
        // 打印配置时不输出应用密钥
        SimplePropertyPreFilter secretFilter = new SimplePropertyPreFilter();
        // Excludes appSecret so the printed config does not reveal the signing key.
        secretFilter.getExcludes().add("appSecret");
        System.out.println(JSONObject.toJSONString(myConfig, secretFilter));
        // 请求的方法
        boolean isGet = myConfig.getApiConfig().getMethod().equalsIgnoreCase("GET");
        // 请求的路径
        String path = (isGet ? "/get/" : "/list/") + myConfig.getApiConfig().getApiNo();
        // 设置 http 请求头
        Map<String, String> headers = createHeaders(myConfig, path);
        // 请求中的body
        String bodyJsonStr = JSONObject.toJSONString(myConfig.getApiConfig().getQueryParamRequest());
        System.out.println("请求body:" + bodyJsonStr);
        // init runs after header creation but before the first request, which is the only point
        // that needs httpClient.
        init();
        // 2. 同步请求API接口获取 httpClient 的返回体
        WhiteUtil.WhiteResponse whiteResponse =
                sendSyncRequest(headers, bodyJsonStr.getBytes("UTF-8"), myConfig, path, null);
        // 3. 处理代理层或其他返回码情况
        whiteResponse = WhiteUtil.handle(whiteResponse, headers, myConfig, bodyJsonStr, path);

        System.out.println("返回结果：");
        System.out.println(whiteResponse);
    }

    /**
     * 创建 httpClient 的请求头
     *
     * @param myConfig 配置
     * @param path     httpClient 的请求路径
     * @return 请求头
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    private static Map<String, String> createHeaders(MyConfig myConfig, String path)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        Map<String, String> headers = new HashMap<String, String>();
        // 时间戳
        Date current = new Date();
        // 格式化GMT
        headers.put("date", getHttpDateHeaderValue(current));
        System.out.println("生成header[date]:" + getHttpDateHeaderValue(current));
        // 时间戳，单位是毫秒
        headers.put("x-ca-timestamp", String.valueOf(current.getTime()));
        System.out.println("生成header[x-ca-timestamp]:" + String.valueOf(current.getTime()));
        // 连接主机
        headers.put("host", myConfig.getHost());
        System.out.println("生成header[host]:" + myConfig.getHost());
        // AppKey
        headers.put("x-ca-key", myConfig.getApplicationConfig().getAppKey());
        System.out.println("生成header[x-ca-key]:" + myConfig.getApplicationConfig().getAppKey());
        // 交互数据类型
        headers.put("content-type", "application/json; charset=utf-8");
        System.out.println("生成header[content-type]:" + "application/json; charset=utf-8");
        // 请求返回消息体类型
        headers.put("accept", "application/json; charset=utf-8");
        System.out.println("生成header[accept]:" + "application/json; charset=utf-8");
        // 签名算法类型
        headers.put("x-ca-signature-method", "HmacSHA256");
        System.out.println("生成header[x-ca-signature-method]:" + "HmacSHA256");
        // 请求Body的MD5值
        String bodyJsonStr = JSONObject.toJSONString(myConfig.getApiConfig().getQueryParamRequest());
        // Hashes the UTF-8 bytes of the JSON body; it must match the body main sends.
        String md5 = base64AndMD5(bodyJsonStr.getBytes("UTF-8"));
        headers.put("content-md5", md5);
        System.out.println("生成header[content-md5]:" + md5);
        // 生成签名
        String stringToSign = buildStringToSign(headers, myConfig, path);
        String signature = sign(stringToSign, myConfig);
        headers.put("x-ca-signature", signature);
        System.out.println("生成header[x-ca-signature]:" + signature);
        // 调用的阶段
        headers.put("x-ca-stage", "RELEASE");
        System.out.println("生成header[x-ca-stage]:" + "RELEASE");
        // 白名单标识
        String whitelistFlag = "1";
        headers.put("whitelist-flag", whitelistFlag);
        System.out.println("使用白名单[whitelist-flag]:" + whitelistFlag);
        System.out.println("生成header[x-ca-signature-headers]:" + headers.get("x-ca-signature-headers"));
        return headers;
    }

    private static String getHttpDateHeaderValue(Date date) {
        // Locale.US keeps day and month names in English regardless of the JVM's default locale,
        // for example "Mon, 01 Jan 2024 08:00:00 GMT".
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(date);
    }


    /**
     * Throws IllegalArgumentException on null input rather than hashing nothing.
     */
    public static String base64AndMD5(byte[] bytes) {
        if (null == bytes) {
            throw new IllegalArgumentException("bytes can not be null");
        }  else {
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
                md.reset();
                md.update(bytes);
                byte[] md5Result = md.digest();
                // The MD5 digest is 16 bytes, which Base64 encodes to 24 characters including "=="
                // padding.
                String base64Result = Base64.encodeBase64String(md5Result);
                return base64Result.length() > 24 ? base64Result.substring(0, 23) : base64Result;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalArgumentException("unknown algorithm MD5");
            }
        }
    }

    /**
     * @param headers 链接请求头
     * @param myConfig JSON文件的配置
     * @param path url链接
     * @return 待签名的字符串
     */
    public static String buildStringToSign(Map<String, String> headers, MyConfig myConfig, String path){
        // Builds POST, accept, content-md5, content-type and date, each followed by "\n" (an empty
        // field still gets its "\n"). Then come the sorted x-ca- header lines, then path plus
        // query, for example "/get/10001?appKey=K&env=PROD".
        StringBuilder sb = new StringBuilder();

        sb.append(HTTP_METHOD).append(CLOUDAPI_LF);

        if (headers.get("accept") != null)
            sb.append(headers.get("accept"));

        sb.append(CLOUDAPI_LF);

        if (headers.get("content-md5") != null)
            sb.append(headers.get("content-md5"));

        sb.append(CLOUDAPI_LF);

        if (headers.get("content-type") != null) {
            sb.append(headers.get("content-type"));
        }

        sb.append(CLOUDAPI_LF);

        if (headers.get("date") != null) {
            sb.append(headers.get("date"));
        }

        sb.append(CLOUDAPI_LF);

        sb.append(buildHeaders(headers));

        // The query written here must match the appKey and env parameters that buildRequest puts
        // on the URI.
        sb.append(path + "?appKey=" + myConfig.getApplicationConfig().getAppKey()
        + "&env=" + myConfig.getApiConfig().getEnv());

        return sb.toString();
    }

    /**
     * 同时把参与签名的请求头名称写入 x-ca-signature-headers
     *
     * @param headers 请求头
     * @return 参与签名的请求头部分
     */
    private static String buildHeaders(Map<String,String> headers){
        // A TreeMap sorts the signed lines by header name. With the headers present at signing
        // time this gives x-ca-key, x-ca-signature-method, x-ca-timestamp.
        Map<String,String> headersToSign = new TreeMap<String, String>();
        StringBuilder signHeadersStringBuilder = new StringBuilder();

        int flag = 0;
        // The comma list follows the HashMap's iteration order, which may differ from the sorted
        // order of the signed lines.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().startsWith("x-ca-")) {
                if (flag != 0) {
                    signHeadersStringBuilder.append(",");
                }
                flag++;
                signHeadersStringBuilder.append(header.getKey());
                headersToSign.put(header.getKey(), header.getValue());
            }
        }

        // Written after the loop, so this header is not part of its own list even though its name
        // starts with "x-ca-".
        headers.put("x-ca-signature-headers", signHeadersStringBuilder.toString());

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e: headersToSign.entrySet()) {
            // Each signed header becomes "name:value\n", so the block ends with a newline before
            // the path is appended.
            sb.append(e.getKey()).append(':').append(e.getValue()).append(CLOUDAPI_LF);
        }
        return sb.toString();
    }

    public static String sign(String stringToSign, MyConfig myConfig) throws NoSuchAlgorithmException,
            UnsupportedEncodingException, InvalidKeyException {
        // The key is the UTF-8 bytes of appSecret. The 32-byte HMAC-SHA256 output encodes to a
        // 44-character Base64 string.
        Mac hmacSha256 = Mac.getInstance("HmacSHA256");
        byte[] keyBytes = myConfig.getApplicationConfig().getAppSecret().getBytes("UTF-8");
        hmacSha256.init(new SecretKeySpec(keyBytes, 0, keyBytes.length, "HmacSHA256"));
        return new String(Base64.encodeBase64(hmacSha256.doFinal(stringToSign.getBytes("UTF-8"))));
    }

    public static WhiteUtil.WhiteResponse sendSyncRequest(Map<String, String> headers, byte[] body, MyConfig myConfig, String path, String sessionId) {
        // Any IOException from sending or reading is wrapped in a RuntimeException.
        HttpUriRequest httpRequest = buildRequest(headers, body, myConfig, path, sessionId);
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpRequest);
            // parseWhiteResponse reads the whole entity before the finally block closes the
            // response.
            return parseWhiteResponse(httpResponse);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeQuietly(httpResponse);
        }
    }

    /**
     * Null-safe; a failure during close is swallowed so it cannot mask the result or an earlier
     * exception.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    private static HttpUriRequest buildRequest(Map<String, String> headers, byte[] body, MyConfig myConfig, String path, String sessionId) {
        RequestBuilder builder = RequestBuilder.create(HTTP_METHOD);
        try {
            URIBuilder uriBuilder = new URIBuilder();
            uriBuilder.setScheme("HTTP");
            uriBuilder.setHost(myConfig.getHost());
            uriBuilder.setPath(path);
            // The parameters are added in the same order as the signed query string, appKey then
            // env.
            uriBuilder.addParameter("appKey", myConfig.getApplicationConfig().getAppKey());
            uriBuilder.addParameter("env", myConfig.getApiConfig().getEnv());
            // sessionId is added only when non-null and non-empty.
            if (sessionId != null && sessionId.length() > 0) {
                uriBuilder.addParameter("sessionId", sessionId);
            }
            builder.setUri(uriBuilder.build());
        } catch (URISyntaxException e) {
            throw new RuntimeException("build http request uri failed", e);
        }
        EntityBuilder bodyBuilder = EntityBuilder.create();
        bodyBuilder.setContentType(ContentType.parse("application/octet-stream; charset=utf-8"));
        bodyBuilder.setBinary(body);
        builder.setEntity(bodyBuilder.build());

        // Each map entry becomes a request header, including the signature and the
        // x-ca-signature-headers list.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    public static void init() {
        // 读取超时
        SocketConfig socketConfig = SocketConfig.custom().setTcpNoDelay(true).setSoKeepAlive(true).setSoReuseAddress(true).setSoTimeout(
                10 * 1000).build();
        // 设置可用协议
        Registry<ConnectionSocketFactory> registry = getRegistry();
        connectionManager = new PoolingHttpClientConnectionManager(registry);
        connectionManager.setDefaultConnectionConfig(ConnectionConfig.custom().build());
        connectionManager.setDefaultSocketConfig(socketConfig);
        // The pool allows at most 64 connections in total and 5 per host route; connect, read and
        // pool-wait timeouts are each 10 s.
        connectionManager.setMaxTotal(64);
        connectionManager.setDefaultMaxPerRoute(5);
        RequestConfig defaultConfig = RequestConfig.custom().setConnectTimeout(
                10 * 1000).setSocketTimeout(10 * 1000).setConnectionRequestTimeout(
                10 * 1000).build();
        httpClient = HttpClients.custom().setConnectionManager(connectionManager).setDefaultRequestConfig(defaultConfig).build();
    }

    private static Registry<ConnectionSocketFactory> getRegistry() {
        RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
        try {
            registryBuilder.register("http", PlainConnectionSocketFactory.INSTANCE).build();
            // SSLContext.getDefault can throw NoSuchAlgorithmException, which is wrapped as a
            // RuntimeException like any other registration failure.
            registryBuilder.register("https", new SSLConnectionSocketFactory(SSLContext.getDefault(), new DefaultHostnameVerifier()));
        } catch (Exception e) {
            throw new RuntimeException("HttpClientUtil init failure !", e);
        }
        return registryBuilder.build();
    }

    private static WhiteUtil.WhiteResponse parseWhiteResponse(HttpResponse httpResponse)
            throws IOException {
        WhiteUtil.WhiteResponse whiteResponse = new WhiteUtil.WhiteResponse();
        // The status code and reason phrase are always set; the body is set only when the response
        // has an entity.
        whiteResponse.setCode(httpResponse.getStatusLine().getStatusCode());
        whiteResponse.setMessage(httpResponse.getStatusLine().getReasonPhrase());
        if (httpResponse.getEntity() != null) {
            // The body is decoded as UTF-8 whatever charset the response declares.
            String bodyStr = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
            whiteResponse.setBodyStr(bodyStr);
        }
        return whiteResponse;
    }

    @Deprecated
    private static String parseToApiResponse(HttpResponse httpResponse)
            throws IOException {
        System.out.println("code:" + httpResponse.getStatusLine().getStatusCode());
        System.out.println("message:" + httpResponse.getStatusLine().getReasonPhrase());
        if (httpResponse.getEntity() != null) {
            Header contentType = httpResponse.getEntity().getContentType();
            if (contentType != null) {
                System.out.println("ContentType:" + contentType.getValue());
            } else {
                System.out.println("ContentType:" + "application/text; charset=utf-8");
            }
            System.out.println(httpResponse.getEntity());
            return new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
        }
        return null;
    }


}
