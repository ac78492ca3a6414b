/*
 * Signs and sends one POST to a data service API by hand with Apache HttpClient instead of the
 * SDK. main has to call createHeaders first, which fills the shared HEADERS map and computes an
 * HMAC-SHA256 signature over the string from buildStringToSign. It then calls init, which creates
 * the pooled httpClient, and finally sendSyncRequest, which copies HEADERS onto the request and
 * returns the response body as a UTF-8 string. The bytes sent must be exactly the bytes hashed
 * into content-md5, so both come from REQUEST_JSON_BODY. The path and appKey/env query are built
 * twice, for signing and for the URL, and must stay identical.
 */
package com.alibaba.dt.dataphin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Closeable;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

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
 * dataphin API签名调用demo
 */
public class PostManDemo {

  /**
   * 请求相关的配置
   */
  private static final String API_TYPE_NAME = "your_api_type";
  private static final String HOST = "your_host";
  private static final String APP_KEY = "your_app_key";
  private static final String APP_SECRET = "your_app_secret";

  /**
   * Appears in the request path /API_TYPE_NAME/API_ID, both in the signed string and in the actual
   * URL.
   */
  private static final String API_ID = "your_api_id";

  // cloudapi的消息主体使用Base64（MD5（bodyStream））
  // 说明:
  //	1.有消息主体时设置,否则忽略
  //	2.调用API时，请确保该字符串与发送时一致
  private static final String REQUEST_JSON_BODY = "{\n" +
      "    \"conditions\": {},\n" +
      "    \"returnFields\": [\n" +
      "        \"f1\", \"f2\"" +
      "    ],\n" +
      "    \"useModelCache\": false,\n" +
      "    \"useResultCache\": false\n" +
      "}";

  // 环境
  private static final String ENV = "PROD";
  /**
   * Shared mutable map. createHeaders fills it, and buildHeaders adds x-ca-signature-headers during
   * signing. A second createHeaders call would find x-ca-signature, x-ca-stage and
   * x-ca-signature-headers from the first run and include them in the signed set.
   */
  private static final Map<String, String> HEADERS = new HashMap<>();

  /**
   * Separator between the fields of the string to sign; it must be a bare line feed to match the
   * server's verification.
   */
  private static final String CLOUDAPI_LF = "\n";
  // 用于请求 API 的 HTTP Method
  private static final String HTTP_METHOD = "POST";

  /**
   * Null until init runs; sendSyncRequest relies on init having been called first.
   */
  private static CloseableHttpClient httpClient;

  public static void main(String[] args) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
    // 格式为 LIST/GET
    String apiRequestType = "LIST";
    // 构造header
    createHeaders(apiRequestType);
    // Init may run after createHeaders because signing does not touch the client. The timestamp
    // and date, however, are fixed at signing time, so a long gap before sending can cause the
    // server to reject the request.
    init(); //初始化 httpClient
    // 调用api
    String result = sendSyncRequest(HEADERS, REQUEST_JSON_BODY.getBytes(StandardCharsets.UTF_8), apiRequestType);
    // If the response has no entity, result is null, so this assumes the gateway always returns a
    // body.
    JSONObject jsonObject = JSONObject.parseObject(result);
    System.out.println(
        "\nQuery result:\n" + jsonObject.toString(SerializerFeature.WriteMapNullValue, SerializerFeature.PrettyFormat));

  }

  /**
   * Order matters: content-md5 and every x-ca- header must already be in HEADERS before
   * buildStringToSign. Anything put in afterwards, here x-ca-signature and x-ca-stage, is sent but
   * not covered by the signature on the first call.
   */
  private static void createHeaders(String apiRequestType) throws InvalidKeyException, NoSuchAlgorithmException {
    Date current = new Date();
    // The date header value is part of the signed string, so it must be exactly what is sent.
    HEADERS.put("date", getHttpDateHeaderValue(current));

    // 请求的时间戳 //从 1970-01-01 00:00:00 UTC开始的毫秒数
    // 说明:
    //	1. 用于防止请求重放
    //	2. 时间不准会导致请求验证不通过
    HEADERS.put("x-ca-timestamp", String.valueOf(current.getTime()));

    // 请求防重放Nonce
    // 说明:
    //	1. 用于防止请求重放
    //	2. 使用UUID
    HEADERS.put("x-ca-nonce", UUID.randomUUID().toString());

    // 服务端域名
    HEADERS.put("host", HOST);

    // 应用代码
    HEADERS.put("x-ca-key", APP_KEY);
    // Both values are copied verbatim into the string to sign, so changing them changes the
    // signature.
    HEADERS.put("content-type", "application/json; charset=utf-8");
    HEADERS.put("accept", "application/json; charset=utf-8");

    // 代码写死,无需修改
    HEADERS.put("x-ca-signature-method", "HmacSHA256");

    // HTTP 请求的加密 MD5,Base64 结果
    // 说明:
    //	值 = Base64 ( MD5 ( bodyStream ) )
    String md5 = base64AndMD5(REQUEST_JSON_BODY.getBytes(StandardCharsets.UTF_8));
    // Computed over the same UTF-8 bytes that main later sends as the body.
    HEADERS.put("content-md5", md5);

    // 构造待签名字符串(同时写入x-ca-signature-headers)
    String stringToSign = buildStringToSign(HEADERS, apiRequestType);

    // 对stringToSign进行签名
    // 说明:
    //	1.  计算stringToSign生成signature
    //	2.  服务端将会按照同样的算法对请求进行验签
    String signature = sign(stringToSign);

    // Base64 of a 32-byte HMAC-SHA256 result, i.e. 44 characters.
    HEADERS.put("x-ca-signature", signature);

    // API发布环境
    HEADERS.put("x-ca-stage", "RELEASE");
    printHeaders();
  }

  private static void printHeaders(){
    System.out.println("Headers:\n");
    HEADERS.forEach((k,v)-> System.out.println(k+":"+v));
  }

  /**
   * Formats as RFC 1123-style HTTP date in GMT. Locale.US keeps day and month names in English
   * regardless of the JVM locale.
   */
  private static String getHttpDateHeaderValue(Date date) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormat.format(date);
  }

  /**
   * An MD5 digest is 16 bytes, which Base64-encodes to 24 characters including padding. Null input
   * is rejected with IllegalArgumentException.
   */
  public static String base64AndMD5(byte[] bytes) {
    if (bytes == null) {
      throw new IllegalArgumentException("bytes can not be null");
    }
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.reset();
      md.update(bytes);
      byte[] md5Result = md.digest();
      String base64Result = Base64.encodeBase64String(md5Result);
      if (base64Result.length() > 24) {
        return base64Result.substring(0, 23);
      } else {
        return base64Result;
      }
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException("unknown algorithm MD5");
    }
  }

  /**
   * Produces, line by line: method, accept, content-md5, content-type and date (each empty if
   * missing), then the sorted x-ca- header lines, then the path with its query. For example, the
   * tail is "/your_api_type/your_api_id?appKey=your_app_key&env=PROD". It also writes
   * x-ca-signature-headers into the map as a side effect.
   */
  public static String buildStringToSign(Map<String, String> headers, String apiRequestType) {
    StringBuilder sb = new StringBuilder();
    sb.append(HTTP_METHOD).append(CLOUDAPI_LF);

    if (headers.get("accept") != null) {
      sb.append(headers.get("accept"));
    }
    sb.append(CLOUDAPI_LF);

    if (headers.get("content-md5") != null) {
      sb.append(headers.get("content-md5"));
    }
    sb.append(CLOUDAPI_LF);

    if (headers.get("content-type") != null) {
      sb.append(headers.get("content-type"));
    }
    sb.append(CLOUDAPI_LF);

    if (headers.get("date") != null) {
      sb.append(headers.get("date"));
    }
    sb.append(CLOUDAPI_LF);

    // buildHeaders ends every header line with a line feed, so the path follows directly without
    // an extra separator.
    sb.append(buildHeaders(headers));

    String path = String.format("/%s/%s",API_TYPE_NAME,API_ID);
    sb.append(path);
    // The query is appended literally, without URL encoding, so it must match what URIBuilder
    // produces in buildRequest for these values.
    sb.append("?appKey=").append(APP_KEY).append("&env=").append(ENV);

    return sb.toString();
  }

  /**
   * Selects headers whose names start with x-ca-. The comma list stored in x-ca-signature-headers
   * follows HashMap iteration order, while the returned name:value lines are sorted by the
   * TreeMap.
   */
  private static String buildHeaders(Map<String, String> headers) {
    Map<String, String> headersToSign = new TreeMap<String, String>();
    StringBuilder signHeadersStringBuilder = new StringBuilder();
    int flag = 0;
    for (Entry<String, String> header : headers.entrySet()) {
      if (header.getKey().startsWith("x-ca-")) {
        // flag counts names already written, so a comma goes before every name except the first.
        if (flag != 0) {
          signHeadersStringBuilder.append(",");
        }
        flag++;
        signHeadersStringBuilder.append(header.getKey());
        headersToSign.put(header.getKey(), header.getValue());
      }
    }
    // This mutates the caller's map, so the list header is sent with the request even though it is
    // itself left out of this signed set.
    headers.put("x-ca-signature-headers", signHeadersStringBuilder.toString());

    StringBuilder sb = new StringBuilder();
    for (Entry<String, String> e : headersToSign.entrySet()) {
      sb.append(e.getKey()).append(':').append(e.getValue()).append(CLOUDAPI_LF);
    }
    return sb.toString();
  }

  // 请修改为用户申请到的appSecret
  public static String sign(String stringToSign) throws NoSuchAlgorithmException, InvalidKeyException {
    Mac hmacSha256 = Mac.getInstance("HmacSHA256");
    byte[] keyBytes = APP_SECRET.getBytes(StandardCharsets.UTF_8);
    hmacSha256.init(new SecretKeySpec(keyBytes, 0, keyBytes.length, "HmacSHA256"));
    // The key is APP_SECRET as UTF-8 bytes; the server recomputes the same MAC from the received
    // headers to verify the request.
    return new String(Base64.encodeBase64(hmacSha256.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8))));
  }

  /**
   * Builds the request and executes it on the shared client. The response is always closed in
   * finally, and IOException is rethrown unchecked.
   */
  public static String sendSyncRequest(Map<String, String> headers, byte[] body,String apiRequestType) {
    HttpUriRequest httpRequest = buildRequest(headers, body,apiRequestType);
    CloseableHttpResponse httpResponse = null;

    try {
      System.out.println("\nRequest url:" + httpRequest.getURI().toString());
      httpResponse = httpClient.execute(httpRequest);
      return parseToApiResponse(httpResponse);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      closeQuietly(httpResponse);
    }
  }

  /**
   * Swallows close failures so that they cannot hide the result or exception of the request.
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

  // 请按照业务对API请求的要求进行调整

  private static HttpUriRequest buildRequest(Map<String, String> headers, byte[] body,String apiRequestType) {
    //首先,根据配置中的METHOD生成HttpUriRequest
    RequestBuilder builder = RequestBuilder.create(HTTP_METHOD);

    // 设置请求URL
    try {
      // Must equal the path used in buildStringToSign, otherwise the server computes a different
      // signature.
      String path = String.format("/%s/%s",API_TYPE_NAME,API_ID);
      URIBuilder uriBuilder = new URIBuilder();

      uriBuilder.setScheme("HTTP");

      uriBuilder.setHost(HOST);
      uriBuilder.setPath(path);
      uriBuilder.addParameter("appKey", APP_KEY);
      uriBuilder.addParameter("env", ENV);
      builder.setUri(uriBuilder.build());
    } catch (URISyntaxException e) {
      throw new RuntimeException("build http request uri failed", e);
    }

    // 设置请求body
    EntityBuilder bodyBuilder = EntityBuilder.create();
    // The body is sent as raw bytes, unchanged, which keeps it identical to what content-md5 was
    // computed over.
    bodyBuilder.setContentType(ContentType.parse("application/octet-stream; charset=utf-8"));
    bodyBuilder.setBinary(body);
    builder.setEntity(bodyBuilder.build());

    // 设置头信息
    for (Entry<String, String> entry : headers.entrySet()) {
      // Copies every entry of the map, including the signature headers added during createHeaders.
      builder.addHeader(entry.getKey(), entry.getValue());
    }

    return builder.build();
  }

  /**
   * Creates a pool allowing 64 connections total and 5 per host, with 10000 ms connect, socket and
   * pool-lease timeouts. It replaces any earlier client without closing it.
   */
  public static void init() {
    SocketConfig socketConfig = SocketConfig.custom().setTcpNoDelay(true)
        .setSoKeepAlive(true).setSoReuseAddress(true).setSoTimeout(10000)
        .build();

    Registry<ConnectionSocketFactory> registry = getRegistry();

    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
    //默认连接配置
    connectionManager.setDefaultConnectionConfig(ConnectionConfig.custom().build());
    //默认socket配置
    connectionManager.setDefaultSocketConfig(socketConfig);
    connectionManager.setMaxTotal(64);
    connectionManager.setDefaultMaxPerRoute(5);

    //默认请求配置
    RequestConfig defaultConfig = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(10000)
        .setConnectionRequestTimeout(10000).build();

    //HttpClient 配置
    httpClient = HttpClients.custom().setConnectionManager(connectionManager).setDefaultRequestConfig(defaultConfig)
        .build();
  }

  /**
   * Maps the http scheme to plain sockets and the https scheme to TLS using the JVM default
   * SSLContext with hostname checking. A failure getting that context is wrapped in
   * RuntimeException.
   */
  private static Registry<ConnectionSocketFactory> getRegistry() {
    RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
    try {
      //http 协议
      registryBuilder.register("http", PlainConnectionSocketFactory.INSTANCE).build();
      //https 协议
      registryBuilder.register("https",
          new SSLConnectionSocketFactory(SSLContext.getDefault(), new DefaultHostnameVerifier()));
    } catch (Exception e) {
      throw new RuntimeException("HttpClientUtil init failure !", e);
    }
    return registryBuilder.build();
  }

  /**
   * Prints status and content type (a fixed text/utf-8 label when the header is missing), then
   * reads the whole entity as UTF-8.
   */
  private static String parseToApiResponse(HttpResponse httpResponse) throws IOException {
    System.out.println("\nResponse code:" + httpResponse.getStatusLine().getStatusCode());
    System.out.println("Response message:" + httpResponse.getStatusLine().getReasonPhrase());

    if (httpResponse.getEntity() != null) {
      Header contentType = httpResponse.getEntity().getContentType();
      if (contentType != null) {
        System.out.println("Response ContentType:" + contentType.getValue());
      } else {
        System.out.println("Response ContentType:" + "application/text; charset=utf-8");
      }

      return new String(EntityUtils.toByteArray(httpResponse.getEntity()), StandardCharsets.UTF_8);
    }
    // Returned when the response carries no entity.
    return null;
  }

}
