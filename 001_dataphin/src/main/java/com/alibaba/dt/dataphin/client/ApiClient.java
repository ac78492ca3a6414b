/*
 * Sends service API queries as signed JSON POST requests and, while the answer is 202, resends
 * them until another code comes back or a time limit passes. The public calls only pick the path
 * prefix and the blocking or callback style. Each call records its start time, buildRequest builds
 * every request, and pollImpala repeats the call with the sessionId from the last 202 body. The
 * timeout and interval are shared by all calls on the instance; until setImpalaTimeoutAndInterval
 * runs both are zero, so a 202 comes back without polling.
 */
package com.alibaba.dt.dataphin.client;

import com.alibaba.cloudapi.sdk.client.ApacheHttpClient;
import com.alibaba.cloudapi.sdk.constant.SdkConstant;
import com.alibaba.cloudapi.sdk.enums.HttpMethod;
import com.alibaba.cloudapi.sdk.enums.ParamPosition;
import com.alibaba.cloudapi.sdk.model.ApiCallback;
import com.alibaba.cloudapi.sdk.model.ApiRequest;
import com.alibaba.cloudapi.sdk.model.ApiResponse;
import com.alibaba.dt.dataphin.schema.QueryParamRequest;
import com.alibaba.fastjson.JSON;

/**
 * 服务API的客户端: 把查询请求以JSON POST到 /get/{apiId} 或 /list/{apiId}, 由SDK签名。
 * impala API 先返回202和sessionId, 客户端按轮询间隔带上sessionId重发, 直到结果不是202或超时。
 */
public class ApiClient extends ApacheHttpClient {

    private static final int IMPALA_RUNNING = 202;

    private final String appKey;

    private final String stage;

    private final String env;

    // impala轮询超时时间, 单位: 秒, 从第一次请求算起
    private int impalaTimeoutSeconds;

    // impala轮询间隔, 单位: 毫秒
    private int impalaIntervalMillis;

    public ApiClient(ApiClientBuilderParams params) {
        // The SDK base class is set up from the same params; appKey, stage and env are kept
        // because buildRequest puts them on every request, polls included.
        init(params);
        this.appKey = params.getAppKey();
        this.stage = params.getStage();
        this.env = params.getEnv();
    }

    public void setImpalaTimeoutAndInterval(int timeoutSeconds, int intervalMillis) {
        this.impalaTimeoutSeconds = timeoutSeconds;
        this.impalaIntervalMillis = intervalMillis;
    }

    public ApiResponse getSync(String apiId, QueryParamRequest request) {
        return callSync("/get/" + apiId, request);
    }

    public ApiResponse listSync(String apiId, QueryParamRequest request) {
        return callSync("/list/" + apiId, request);
    }

    public void getAsync(String apiId, QueryParamRequest request, ApiCallback callback) {
        callAsync("/get/" + apiId, request, callback);
    }

    public void listAsync(String apiId, QueryParamRequest request, ApiCallback callback) {
        callAsync("/list/" + apiId, request, callback);
    }

    private ApiResponse callSync(String path, QueryParamRequest request) {
        long start = System.currentTimeMillis();
        return pollImpala(path, request, sendSyncRequest(buildRequest(path, request, null)), start);
    }

    private void callAsync(final String path, final QueryParamRequest request, final ApiCallback callback) {
        final long start = System.currentTimeMillis();
        // The caller's callback is wrapped so its onResponse only gets the result after polling;
        // the sleeps and blocking resends run inside this callback and hold its thread until
        // polling ends.
        sendAsyncRequest(buildRequest(path, request, null), new ApiCallback() {

            @Override
            public void onFailure(ApiRequest apiRequest, Exception e) {
                callback.onFailure(apiRequest, e);
            }

            @Override
            public void onResponse(ApiRequest apiRequest, ApiResponse response) {
                ApiResponse result;
                try {
                    result = pollImpala(path, request, response, start);
                } catch (Exception e) {
                    callback.onFailure(apiRequest, e);
                    return;
                }
                callback.onResponse(apiRequest, result);
            }
        });
    }

    private ApiRequest buildRequest(String path, QueryParamRequest request, String sessionId) {
        ApiRequest apiRequest = new ApiRequest(HttpMethod.POST_BODY, path, JSON.toJSONBytes(request));
        apiRequest.addHeader("x-ca-stage", stage);
        apiRequest.addHeader("content-type", "application/json; charset=utf-8");
        apiRequest.addParam("appKey", appKey, ParamPosition.QUERY, true);
        apiRequest.addParam("env", env, ParamPosition.QUERY, true);
        // Only polls carry a sessionId; a 202 body without that field gives null, and that poll
        // then goes out like the first request.
        if (null != sessionId) {
            apiRequest.addParam("sessionId", sessionId, ParamPosition.QUERY, true);
        }
        return apiRequest;
    }

    private ApiResponse pollImpala(String path, QueryParamRequest request, ApiResponse response, long start) {
        // The long multiply keeps large limits from overflowing, e.g. 300 s becomes 300000 ms;
        // time is checked only before each sleep, so the last resend can finish after the limit.
        while (IMPALA_RUNNING == response.getCode()
                && System.currentTimeMillis() - start < impalaTimeoutSeconds * 1000L) {
            try {
                Thread.sleep(impalaIntervalMillis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the last 202 is returned rather than thrown.
                Thread.currentThread().interrupt();
                return response;
            }
            String sessionId = JSON.parseObject(new String(response.getBody(), SdkConstant.CLOUDAPI_ENCODING))
                    .getString("sessionId");
            response = sendSyncRequest(buildRequest(path, request, sessionId));
        }
        return response;
    }
}
