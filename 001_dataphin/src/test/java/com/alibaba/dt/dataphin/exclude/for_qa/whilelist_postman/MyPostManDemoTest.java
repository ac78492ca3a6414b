/*
 * Runs MyPostManDemo.main on config files written to temp files and checks what it prints or
 * throws, against the same local server. Each case starts from the sample config, which is
 * redirected to the server's port and given a short polling interval, and then changes one field.
 * Output is captured by swapping System.out, and refused configs must surface as a
 * RuntimeException from main.
 */
package com.alibaba.dt.dataphin.exclude.for_qa.whilelist_postman;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import dataservice.DataServiceStandIn;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * MyPostManDemo's main on configs made from the sample config, against the stand-in.
 */
public class MyPostManDemoTest {

    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = DataServiceStandIn.start(0, "../stubs/data.json");
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    /** The sample config, pointed at the stand-in. */
    private static JSONObject sampleConfig() throws Exception {
        // The path is relative to the working directory; the sample's host and interval are
        // replaced so calls reach the local server and polls wait 100 ms.
        JSONObject config = JSON.parseObject(new String(
                Files.readAllBytes(Paths.get("config/whitelist-config.json")), StandardCharsets.UTF_8));
        config.put("host", "localhost:" + server.getAddress().getPort());
        config.getJSONObject("impalaConfig").put("pollingInterval", 100);
        return config;
    }

    private static String write(Object config) throws Exception {
        File file = File.createTempFile("config", ".json");
        file.deleteOnExit();
        // String.valueOf gives a JSONObject's JSON text and passes a plain string through
        // unchanged, which lets the bad-JSON case write raw text.
        Files.write(file.toPath(), String.valueOf(config).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String runMain(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            MyPostManDemo.main(args);
        } finally {
            // Restored in finally so a config that makes main throw does not leave System.out
            // redirected for later tests.
            System.setOut(out);
        }
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void normalApiPrintsTheRowsAndNoSecret() throws Exception {
        String printed = runMain(write(sampleConfig()));
        assertTrue(printed, printed.endsWith(
                "code:200\nmessage:OK\nbody:{\"results\":[{\"id\":3,\"name\":\"carol\"},{\"id\":2,\"name\":\"bob\"}]}\n"));
        // The printed config must show the app key but neither the appSecret key nor its value.
        assertTrue(printed.contains("\"appKey\":\"demo-app-key\""));
        assertFalse(printed.contains("appSecret"));
        assertFalse(printed.contains("demo-app-secret"));
    }

    @Test
    public void nonAsciiValuesArriveAsSent() throws Exception {
        JSONObject config = sampleConfig();
        // Only returnFields changes, so the same query returns a text column with non-ASCII
        // values, checking that UTF-8 survives both directions.
        config.getJSONObject("apiConfig").getJSONObject("queryParamRequest").put("returnFields", new String[] {"city"});
        String printed = runMain(write(config));
        assertTrue(printed, printed.endsWith("body:{\"results\":[{\"city\":\"杭州\"},{\"city\":\"上海\"}]}\n"));
    }

    @Test
    public void impalaApiIsPolledUntilItsRows() throws Exception {
        JSONObject config = sampleConfig();
        JSONObject apiConfig = config.getJSONObject("apiConfig");
        apiConfig.put("apiNo", 102);
        apiConfig.put("method", "GET");
        apiConfig.put("queryParamRequest", JSON.parseObject("{\"conditions\":{\"customer\":\"bob\"},\"returnFields\":[\"orders\"]}"));
        String printed = runMain(write(config));
        // API 102 answers 202 first, so a final 200 with one row shows that main polled to the
        // end; the condition narrows the result to one customer.
        assertTrue(printed, printed.endsWith("code:200\nmessage:OK\nbody:{\"results\":[{\"orders\":7}]}\n"));
    }

    @Test
    public void argumentsThatNameNoFileStopWithAMessage() throws Exception {
        // Covers no argument, a path that does not exist, and a path that is a directory, taken
        // from java.io.tmpdir.
        assertTrue(runMain().contains("调用main的参数错误，执行终止"));
        assertTrue(runMain("/no/such/config.json").contains("配置文件路径不存在，执行终止"));
        assertTrue(runMain(System.getProperty("java.io.tmpdir")).contains("配置文件路径是一个目录，执行终止"));
    }

    @Test
    public void badConfigsEndInTheirRuntimeException() throws Exception {
        assertRefused(write("{not json"), "无法获得JSON入参，请检查格式或路径是否正确");
        String[][] rules = {
                {"apiConfig", "apiNo", null, "apiNo 必填"},
                {"apiConfig", "scheme", "http", "scheme 传 HTTP 或 HTTPS"},
                {"apiConfig", "stage", "TEST", "stage 传 RELEASE 或 PRE"},
                {"apiConfig", "env", "DEV", "env 传 PROD 或 PRE"},
                {"apiConfig", "method", "Get", "method 传 GET 或 LIST"},
                {"applicationConfig", "appKey", "", "appKey 必填"},
                {"applicationConfig", "appSecret", null, "appSecret 必填"},
        };
        for (String[] rule : rules) {
            JSONObject config = sampleConfig();
            // A fresh sample config per rule changes exactly one field, so each message is checked
            // alone; null clears a required field, and mixed-case values show that the checks
            // compare case-sensitively.
            config.getJSONObject(rule[0]).put(rule[1], rule[2]);
            assertRefused(write(config), rule[3]);
        }
    }

    private static void assertRefused(String configPath, String message) throws Exception {
        try {
            runMain(configPath);
            // fail throws AssertionError, which the RuntimeException catch does not take, so an
            // accepted config fails the test.
            fail("accepted a config without " + message);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
