/*
 * Checks PostManDemo's signing helpers without a server: the string built for signing, the
 * HMAC-SHA256 signature over it, and the Base64 MD5 body digest. buildStringToSign also writes
 * x-ca-signature-headers into the map it receives, so the first test reads that header after the
 * call.
 */
package com.alibaba.dt.dataphin;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * PostManDemo's hand signing, with its own constants.
 */
public class PostManDemoTest {

    @Test
    public void buildStringToSignLaysOutTheHeadersAndSignsTheXCaOnes() {
        Map<String, String> headers = new HashMap<>();
        headers.put("accept", "application/json; charset=utf-8");
        headers.put("content-md5", "MD5==");
        headers.put("content-type", "application/json; charset=utf-8");
        headers.put("date", "Thu, 17 Dec 2026 10:00:00 GMT");
        headers.put("host", "localhost");
        headers.put("x-ca-nonce", "n-1");
        headers.put("x-ca-key", "k-1");

        // Although the type is LIST, the expected text starts with POST; host is left out, the two
        // x-ca headers follow the date as name:value, key before nonce, and the last line comes
        // from PostManDemo's constants, not from the map.
        String stringToSign = PostManDemo.buildStringToSign(headers, "LIST");

        assertEquals("POST\napplication/json; charset=utf-8\nMD5==\napplication/json; charset=utf-8\n"
                + "Thu, 17 Dec 2026 10:00:00 GMT\nx-ca-key:k-1\nx-ca-nonce:n-1\n"
                + "/your_api_type/your_api_id?appKey=your_app_key&env=PROD", stringToSign);
        // Compared as sets, so the order of names inside the header does not matter.
        assertEquals(new HashSet<>(Arrays.asList("x-ca-key", "x-ca-nonce")),
                new HashSet<>(Arrays.asList(headers.get("x-ca-signature-headers").split(","))));
    }

    @Test
    public void signIsTheBase64HmacSha256OfTheAppSecret() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("your_app_secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The expected value is computed here with the same algorithm and key, so the test pins
        // the algorithm and encoding rather than a literal.
        String expected = Base64.encodeBase64String(mac.doFinal("POST\nto sign".getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, PostManDemo.sign("POST\nto sign"));
    }

    @Test
    public void base64AndMD5() {
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", PostManDemo.base64AndMD5("abc".getBytes(StandardCharsets.UTF_8)));
    }
}
