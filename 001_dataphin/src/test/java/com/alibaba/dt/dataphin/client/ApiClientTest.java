/*
 * Runs ApiClient end to end against the local HTTP server started from DataServiceStandIn, which
 * serves rows from a JSON stub file. One server is shared by every test, while each test builds
 * its own client with a chosen secret and polling limit. API 101 answers directly and 102 and 103
 * answer 202 first. The checks cover exact body text, the code left after a timed-out poll, and
 * the error header for a bad signature.
 */
package com.alibaba.dt.dataphin.client;

import com.alibaba.cloudapi.sdk.enums.Scheme;
import com.alibaba.cloudapi.sdk.model.ApiCallback;
import com.alibaba.cloudapi.sdk.model.ApiRequest;
import com.alibaba.cloudapi.sdk.model.ApiResponse;
import com.alibaba.dt.dataphin.schema.OrderBy;
import com.alibaba.dt.dataphin.schema.QueryParamRequest;
import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpServer;
import dataservice.DataServiceStandIn;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * ApiClient against the data-service stand-in, with the requests filled as ClientDemo fills them.
 */
public class ApiClientTest {

    private static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which client() reads back; the stub path is
        // relative, so the working directory must sit beside the stubs folder.
        server = DataServiceStandIn.start(0, "../stubs/data.json");
    }

    @AfterClass
    public static void stopStandIn() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private static ApiClient client(String appSecret, int impalaTimeoutSeconds) {
        ApiClientBuilderParams params = new ApiClientBuilderParams();
        params.setAppKey("demo-app-key");
        params.setAppSecret(appSecret);
        params.setHost("localhost:" + server.getAddress().getPort());
        params.setScheme(Scheme.HTTP);
        params.setStage("RELEASE");
        params.setEnv("PROD");
        ApiClient client = new ApiClient(params);
        // A 100 ms interval keeps polling tests short; the timeout is in seconds, so 300 leaves
        // ample room and 1 forces a give-up.
        client.setImpalaTimeoutAndInterval(impalaTimeoutSeconds, 100);
        return client;
    }

    private static QueryParamRequest request(HashMap<String, Object> conditions, String... returnFields) {
        QueryParamRequest request = new QueryParamRequest();
        request.setConditions(conditions);
        request.setReturnFields(Lists.newArrayList(returnFields));
        // Both cache flags are sent as false rather than left out of the body.
        request.setUseModelCache(false);
        request.setUseResultCache(false);
        return request;
    }

    private static String body(ApiResponse response) {
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    public void syncGetGivesTheRowOfItsCondition() {
        HashMap<String, Object> condition = new HashMap<>();
        condition.put("id", 1);
        QueryParamRequest request = request(condition, "id", "name");
        request.setOrderBys(Lists.newArrayList(new OrderBy("id", OrderBy.Order.ASC)));
        ApiResponse response = client("demo-app-secret", 300).getSync("101", request);
        assertEquals(200, response.getCode());
        // The expected body is exact text, so key order and spacing in the server's JSON matter.
        assertEquals("{\"results\":[{\"id\":1,\"name\":\"alice\"}]}", body(response));
    }

    @Test
    public void syncListGivesOnePageInOrder() {
        QueryParamRequest request = request(new HashMap<>(), "id", "name");
        request.setOrderBys(Lists.newArrayList(new OrderBy("id", OrderBy.Order.ASC)));
        request.setPageStart(0);
        request.setPageSize(2);
        request.setKeepColumnCase(true);
        request.setApiVersion("v1");
        ApiResponse response = client("demo-app-secret", 300).listSync("101", request);
        assertEquals(200, response.getCode());
        assertEquals("{\"results\":[{\"id\":1,\"name\":\"alice\"},{\"id\":2,\"name\":\"bob\"}]}", body(response));
    }

    @Test
    public void syncImpalaGetPollsUntilTheResults() {
        // API 102 first answers 202; a 200 here shows that pollImpala resent with the sessionId
        // until the rows were ready.
        ApiResponse response = client("demo-app-secret", 300).getSync("102", request(new HashMap<>(), "orders"));
        assertEquals(200, response.getCode());
        assertEquals("{\"results\":[{\"orders\":12},{\"orders\":7}]}", body(response));
    }

    @Test
    public void asyncImpalaListReachesTheCallbackWithTheResults() throws Exception {
        QueryParamRequest request = request(new HashMap<>(), "ADDRESSES");
        request.setPageStart(0);
        request.setPageSize(2);
        // The future hands the callback's result to the test thread; get waits at most 30 s, so a
        // callback that never fires fails the test instead of hanging it.
        final CompletableFuture<ApiResponse> answer = new CompletableFuture<>();
        client("demo-app-secret", 300).listAsync("103", request, new ApiCallback() {
            @Override
            public void onFailure(ApiRequest apiRequest, Exception e) {
                answer.completeExceptionally(e);
            }

            @Override
            public void onResponse(ApiRequest apiRequest, ApiResponse response) {
                answer.complete(response);
            }
        });
        ApiResponse response = answer.get(30, TimeUnit.SECONDS);
        assertEquals(200, response.getCode());
        assertEquals("{\"results\":[{\"ADDRESSES\":\"1 West Lake Road\"},{\"ADDRESSES\":\"2 Bund Street\"}]}",
                body(response));
    }

    @Test
    public void wrongSecretGivesInvalidSignature() {
        // The secret only changes the signature the SDK computes, so the server refuses the
        // request with 400 and names the reason in a header.
        ApiResponse response = client("not-the-secret", 300).getSync("101", request(new HashMap<>(), "id"));
        assertEquals(400, response.getCode());
        assertEquals(Collections.singletonList("InvalidSignature"), response.getHeaders().get("x-ca-error-code"));
    }

    @Test
    public void impalaPollThatOutlastsTheTimeoutEndsWithTheLast202() {
        // The stand-in's impala query runs 1500 ms; the client gives up after 1 s.
        ApiResponse response = client("demo-app-secret", 1).getSync("102", request(new HashMap<>(), "orders"));
        // With a 1 s limit and a 100 ms interval, pollImpala stops after about ten resends and
        // returns the last 202 rather than failing.
        assertEquals(202, response.getCode());
    }
}
