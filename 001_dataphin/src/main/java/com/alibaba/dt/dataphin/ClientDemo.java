/*
 * Shows how to call data service APIs through the ApiClient SDK, synchronously and asynchronously,
 * for both ordinary and Impala-backed APIs. Each public call method gets the shared client from
 * getClient, fills a fresh QueryParamRequest through one of four pack helpers, calls
 * getSync/listSync or getAsync/listAsync with a fixed API id, and prints the ApiResponse formatted
 * by getResultString. The client is built lazily once and then reused by every call. main runs
 * only syncList. The async variants print their result from the SDK callback thread.
 */
package com.alibaba.dt.dataphin;

import com.alibaba.cloudapi.sdk.constant.SdkConstant;
import com.alibaba.cloudapi.sdk.enums.Scheme;
import com.alibaba.cloudapi.sdk.model.ApiCallback;
import com.alibaba.cloudapi.sdk.model.ApiRequest;
import com.alibaba.cloudapi.sdk.model.ApiResponse;
import com.alibaba.dt.dataphin.client.ApiClient;
import com.alibaba.dt.dataphin.client.ApiClientBuilderParams;
import com.alibaba.dt.dataphin.schema.OrderBy;
import com.alibaba.dt.dataphin.schema.QueryParamRequest;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class ClientDemo {

    private static final String HOST = "xxx";

    private static final String APP_KEY = "xxx";

    private static final String APP_SECRET = "xxx";

    // ------------普通的api----------
    private static final String NORMAL_API_GET_API_ID = "xxx";

    private static final String NORMAL_API_LIST_API_ID = "xxx";


    // ------------impala的api----------
    private static final String IMPALA_GET_API_ID = "xxx";

    private static final String IMPALA_LIST_API_ID = "xxx";

    /**
     * Lazily built by getClient. It is volatile so that a thread passing the unlocked null check
     * sees a fully constructed client, not a half-initialised one.
     */
    private static volatile ApiClient apiClient;

    /**
     * HTTP status treated as success in getResultString; any other code adds the error message
     * header to the output.
     */
    private static final int CODE = 200;

    /**
     * Only the synchronous list call runs here; swap in any other public call method to try it,
     * since they all share getClient.
     */
    public static void main(String[] args) throws Exception {

        syncList();
    }

    /**
     * Blocks until the gateway answers; an IO failure propagates to the caller as an exception.
     */
    public static void syncGet() throws Exception {
        // 初始化client
        ApiClient client = getClient();
        // 构造服务的请求参数
        QueryParamRequest queryParamRequest = new QueryParamRequest();
        // 同步/异步参数赋值一样
        packRequestParamGetSync(queryParamRequest);
        //调用api
        ApiResponse response = client.getSync(NORMAL_API_GET_API_ID, queryParamRequest);
        System.out.println(getResultString(response));

    }

    public static void syncList() throws Exception {
        // 初始化client
        ApiClient client = getClient();
        // 构造服务的请求参数
        QueryParamRequest queryParamRequest = new QueryParamRequest();
        // 同步/异步参数赋值一样
        packRequestParamListSync(queryParamRequest);
        //调用api
        ApiResponse response = client.listSync(NORMAL_API_LIST_API_ID, queryParamRequest);
        System.out.println(getResultString(response));
    }

    /**
     * Returns as soon as the request is handed to the client, so the "main线程提前结束" line normally
     * prints before the callback output.
     */
    public static void asyncGet() throws Exception {

        // 初始化client
        ApiClient client = getClient();
        // 构造服务的请求参数
        QueryParamRequest queryParamRequest = new QueryParamRequest();
        // 同步/异步参数赋值一样
        packRequestParamGetSync(queryParamRequest);

        // The callback runs on an SDK thread; exceptions from formatting the response are caught
        // inside it, because nothing on the calling thread would see them.
        client.getAsync(NORMAL_API_GET_API_ID, queryParamRequest, new ApiCallback() {

            @Override
            public void onFailure(ApiRequest request, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(ApiRequest request, ApiResponse response) {
                // getResultString declares IOException, and the callback interface cannot rethrow
                // it, so it is printed here instead.
                try {
                    System.out.println(getResultString(response));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // 异步调用不阻塞main线程，结果在回调中输出
        System.out.println("--- main线程提前结束 ---");
    }

    /**
     * Same flow as asyncGet, but uses the list API id and the paged request built by
     * packRequestParamListSync.
     */
    public static void asyncList() throws Exception {
        // 初始化client
        ApiClient client = getClient();
        // 构造服务的请求参数
        QueryParamRequest queryParamRequest = new QueryParamRequest();
        // 同步/异步参数赋值一样
        packRequestParamListSync(queryParamRequest);
        //调用api
        client.listAsync(NORMAL_API_LIST_API_ID, queryParamRequest, new ApiCallback() {

            @Override
            public void onFailure(ApiRequest request, Exception e) {
                e.printStackTrace();

            }

            @Override
            public void onResponse(ApiRequest request, ApiResponse response) {
                try {
                    System.out.println(getResultString(response));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
        System.out.println("--- main线程提前结束 ---");
    }

    /**
     * Uses the Impala API id and the Impala request helper. The shared client already carries the
     * Impala timeout and interval set in getClient.
     */
    public static void syncGetImpala() throws Exception {
        // 初始化client
        ApiClient client = getClient();
        // 构造服务的请求参数
        QueryParamRequest queryParamRequest = new QueryParamRequest();
        // 同步/异步参数赋值一样
        packRequestParamGetSyncImpala(queryParamRequest);
        //调用api
        ApiResponse response = client.getSync(IMPALA_GET_API_ID, queryParamRequest);
        System.out.println(getResultString(response));
    }

    /**
     * Synchronous paged list against the Impala API; it returns rows from page 0, two per page, as
     * set in packRequestParamListSyncImpala.
     */
    public static void syncListImpala() throws Exception {
        // 初始化client
        ApiClient client = getClient();
        // 构造服务的请求参数
        QueryParamRequest queryParamRequest = new QueryParamRequest();
        // 同步/异步参数赋值一样
        packRequestParamListSyncImpala(queryParamRequest);
        //调用api
        ApiResponse response = client.listSync(IMPALA_LIST_API_ID, queryParamRequest);
        System.out.println(getResultString(response));
    }

    /**
     * Asynchronous counterpart of syncGetImpala; the result only appears if the JVM is still alive
     * when the callback fires.
     */
    public static void asyncGetImpala() throws Exception {

        // 初始化client
        ApiClient client = getClient();
        // 构造服务的请求参数
        QueryParamRequest queryParamRequest = new QueryParamRequest();
        // 同步/异步参数赋值一样
        packRequestParamGetSyncImpala(queryParamRequest);

        client.getAsync(IMPALA_GET_API_ID, queryParamRequest, new ApiCallback() {

            @Override
            public void onFailure(ApiRequest request, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(ApiRequest request, ApiResponse response) {
                try {
                    System.out.println(getResultString(response));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // 异步调用不阻塞main线程，结果在回调中输出
        System.out.println("--- main线程提前结束 ---");
    }

    /**
     * Asynchronous counterpart of syncListImpala with the same callback handling as the other
     * async demos.
     */
    public static void asyncListImpala() throws Exception {
        // 初始化client
        ApiClient client = getClient();
        // 构造服务的请求参数
        QueryParamRequest queryParamRequest = new QueryParamRequest();
        // 同步/异步参数赋值一样
        packRequestParamListSyncImpala(queryParamRequest);
        //调用api
        client.listAsync(IMPALA_LIST_API_ID, queryParamRequest, new ApiCallback() {

            @Override
            public void onFailure(ApiRequest request, Exception e) {
                e.printStackTrace();

            }

            @Override
            public void onResponse(ApiRequest request, ApiResponse response) {
                try {
                    System.out.println(getResultString(response));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
        System.out.println("--- main线程提前结束 ---");
    }


    /**
     * Double-checked locking: the outer check skips the lock once the client exists, and the inner
     * check stops two threads that both saw null from each building a client.
     */
    public static ApiClient getClient() {
        if (null == apiClient) {
            synchronized (ClientDemo.class) {
                if (null == apiClient) {
                    ApiClientBuilderParams params = new ApiClientBuilderParams();
                    params.setAppKey(APP_KEY);
                    params.setAppSecret(APP_SECRET);
                    params.setHost(HOST);
                    // Plain HTTP to HOST, targeting the RELEASE stage and PROD environment; these
                    // must match how the API was published.
                    params.setScheme(Scheme.HTTP);
                    params.setStage("RELEASE");
                    params.setEnv("PROD");
                    // The Impala timeout and interval are set right after construction, inside the
                    // lock, so no caller can get the client before they are applied.
                    apiClient = new ApiClient(params);
                    //使用impala需设置超时时间与轮询间隔
                    apiClient.setImpalaTimeoutAndInterval(300, 800);
                }
            }
        }
        return apiClient;
    }


    /**
     * Builds a single-record query: condition id=1, ascending order on id, and fields id and name.
     * Boolean.getBoolean reads the system property named "false", so both cache flags end up false
     * unless that property is set to "true".
     */
    private static void packRequestParamGetSync(QueryParamRequest queryParamRequest) {

        //构造查询条件 查询: id=1
        HashMap<String, Object> condition = Maps.newHashMap();
        // Condition keys are column names and values are matched against them, so this selects
        // rows where id equals 1.
        condition.put("id", 1);
        queryParamRequest.setConditions(condition);
        //集合构造排序策略，下面为根据id正序排列
        List<OrderBy> orderList = Lists.newArrayList();
        OrderBy.Order asc = OrderBy.Order.ASC;
        OrderBy orderBy = new OrderBy("id", asc);
        orderList.add(orderBy);
        queryParamRequest.setOrderBys(orderList);
        /**
         * 返回字段
         */
        List<String> returnFields = Lists.newArrayList("id", "name");
        queryParamRequest.setReturnFields(returnFields);
        //获取数据表元信息时是否使用model cache
        queryParamRequest.setUseModelCache(Boolean.getBoolean("false"));
        //此次执行是否使用缓存中的结果
        queryParamRequest.setUseResultCache(Boolean.getBoolean("false"));
    }

    /**
     * Paged list query with no conditions, sorted by id ascending. pageStart 0 with pageSize 2
     * returns the first two rows. It also keeps column-name case and requests API version v1.
     */
    private static void packRequestParamListSync(QueryParamRequest queryParamRequest) {

        //构造查询条件(无条件)
        HashMap<String, Object> condition = Maps.newHashMap();
        // An empty map is still set, so the request carries conditions with no filter rather than
        // omitting the field.
        queryParamRequest.setConditions(condition);
        //集合构造排序策略，下面为根据id正序排列
        List<OrderBy> orderList = Lists.newArrayList();
        OrderBy.Order asc = OrderBy.Order.ASC;
        OrderBy orderBy = new OrderBy("id", asc);
        orderList.add(orderBy);
        queryParamRequest.setOrderBys(orderList);
        /**
         * 返回字段
         */
        List<String> returnFields = Lists.newArrayList("id", "name");
        queryParamRequest.setReturnFields(returnFields);
        //分页查询
        queryParamRequest.setPageStart(0);
        //分页查询每次查询条数
        queryParamRequest.setPageSize(2);
        //获取数据表元信息时是否使用model cache
        queryParamRequest.setUseModelCache(Boolean.getBoolean("false"));
        //此次执行是否使用缓存中的结果
        queryParamRequest.setUseResultCache(Boolean.getBoolean("false"));
        /**
         * 可选参数
         * boolean keepColumnCase 是否保持列名大小写一致
         */
        queryParamRequest.setKeepColumnCase(true);
        /**
         * 可选参数
         * apiVersion 服务版本
         */
        queryParamRequest.setApiVersion("v1");
    }

    /**
     * Impala get request with no conditions and no orderBys, returning only the orders field.
     * Neither optional flag (keepColumnCase or apiVersion) is set.
     */
    private static void packRequestParamGetSyncImpala(QueryParamRequest queryParamRequest) {
        // impala中字段命名无需大小写敏感

        //构造查询条件(无条件)
        HashMap<String, Object> condition = Maps.newHashMap();
        queryParamRequest.setConditions(condition);
        //不传orderBy可用条件构造
        List<String> returnFields = Lists.newArrayList("orders");
        queryParamRequest.setReturnFields(returnFields);
        //获取数据表元信息时是否使用model cache
        queryParamRequest.setUseModelCache(Boolean.getBoolean("false"));
        //此次执行是否使用缓存中的结果
        queryParamRequest.setUseResultCache(Boolean.getBoolean("false"));
    }

    /**
     * Impala list request: no conditions, field ADDRESSES, first page of two rows. The upper-case
     * name relies on Impala field names not being case-sensitive.
     */
    private static void packRequestParamListSyncImpala(QueryParamRequest queryParamRequest) {
        // impala中字段命名无需大小写敏感

        //构造查询条件(无条件)
        HashMap<String, Object> condition = Maps.newHashMap();
        queryParamRequest.setConditions(condition);
        //不传orderBy可用条件构造
        List<String> returnFields = Lists.newArrayList("ADDRESSES");
        queryParamRequest.setReturnFields(returnFields);
        //分页查询
        queryParamRequest.setPageStart(0);
        //分页查询每次查询条数
        queryParamRequest.setPageSize(2);
        //获取数据表元信息时是否使用model cache
        queryParamRequest.setUseModelCache(Boolean.getBoolean("false"));
        //此次执行是否使用缓存中的结果
        queryParamRequest.setUseResultCache(Boolean.getBoolean("false"));
    }

    /**
     * First dumps the whole response as JSON. It then builds a readable report of status code,
     * request id, error code, an error description for non-200 codes, and the body decoded with
     * the SDK's charset.
     */
    private static String getResultString(ApiResponse response) throws IOException {

        System.out.println("返回结果详细信息:" + JSON.toJSONString(response));
        StringBuilder result = new StringBuilder();

        result.append("Response from backend server").append("\n").append("\n");

        result.append("ResultCode:").append("\n").append(response.getCode()).append("\n").append("\n");

        // If the header is absent, StringBuilder appends the text "null" rather than failing.
        result.append("RequestId:").append(response.getHeaders().get("x-ca-request-id")).append("\n").append("\n");

        result.append("ErrorCode:").append(response.getHeaders().get("x-ca-error-code")).append("\n").append("\n");

        // For example, a 200 response skips this block, while a 400 response adds the
        // x-ca-error-message header value.
        if (CODE != response.getCode()) {
            result.append("Error description:").append(response.getHeaders().get("x-ca-error-message")).append("\n")
                    .append("\n");
        }

        // The body bytes are decoded with SdkConstant.CLOUDAPI_ENCODING, so a body in another
        // charset would print garbled.
        result.append("ResultBody:").append("\n")
                .append(new String(response.getBody(), SdkConstant.CLOUDAPI_ENCODING));

        return result.toString();
    }

}
