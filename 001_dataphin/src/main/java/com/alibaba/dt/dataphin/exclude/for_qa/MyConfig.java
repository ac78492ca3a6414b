/*
 * Loads a JSON configuration file into a MyConfig tree with the host, the application key and
 * secret, the API call settings and the Impala polling settings. getConfigByFilepath reads the
 * file and fills in any missing polling values. It then calls check(), which passes validation
 * down to ApplicationConfig.check and ApiConfig.check and throws a RuntimeException on the first
 * bad field. ImpalaConfig is never validated; it only receives defaults. The constructor is
 * private, so outside callers get an instance only through getConfigByFilepath.
 */
package com.alibaba.dt.dataphin.exclude.for_qa;

import com.alibaba.dt.dataphin.schema.QueryParamRequest;
import com.alibaba.fastjson.JSONObject;

/**
 * JSON 格式的配置文件读取类
 */
public class MyConfig {
    // Dataphin 地址，包含域名和端口
    private String host;
    // Impala 轮询的相关配置
    private ImpalaConfig impalaConfig;
    // 凭据信息,请先到 Dataphin页面的"开放平台】-【应用管理】-【添加应用"，生成自己的key和secret
    private ApplicationConfig applicationConfig;
    // api请求配置
    private ApiConfig apiConfig;
    // 轮询的默认超时时间
    private static final int DEFAULT_IMPALA_POLLING_TIMEOUT = 300;
    // 轮询的默认间隔时间
    private static final int DEFAULT_IMPALA_POLLING_INTERVAL = 800;

    /**
     * Private, so outside code cannot build an instance directly; the JSON reader is handed
     * MyConfig.class and builds the object itself.
     */
    private MyConfig() {
    }

    /**
     * 获得JSON配置文件的类
     * @param configFilePath 配置文件路径，包含文件名称
     * @return 配置类对象
     */
    public static MyConfig getConfigByFilepath(String configFilePath) {
        MyConfig myConfig;
        // Any exception from reading or parsing, such as a bad path or malformed JSON, is printed
        // and rethrown as a RuntimeException, so callers see one unchecked failure type.
        try {
            myConfig = FileUtils.readFile2JsonObject(MyConfig.class, configFilePath);
        } catch (Exception e) {
            System.out.println("文件的格式错误，不是有效的JSON格式，请用JSON格式化工具尝试格式化");
            e.printStackTrace();
            throw new RuntimeException("无法获得JSON入参，请检查格式或路径是否正确");
        }
        // Defaults are applied before check() runs. With no impalaConfig section at all, the
        // result is a 300 s timeout and an 800 ms interval.
        if (null == myConfig.getImpalaConfig()) {
            ImpalaConfig impalaConfig = new ImpalaConfig();
            impalaConfig.setPollingTimeout(DEFAULT_IMPALA_POLLING_TIMEOUT);
            impalaConfig.setPollingInterval(DEFAULT_IMPALA_POLLING_INTERVAL);
            myConfig.setImpalaConfig(impalaConfig);
        } else {
            // pollingTimeout and pollingInterval are Integer, so a key missing from the JSON reads
            // as null here rather than 0.
            if (null == myConfig.getImpalaConfig().getPollingTimeout()) {
                myConfig.getImpalaConfig().setPollingTimeout(DEFAULT_IMPALA_POLLING_TIMEOUT);
            }
            if (null == myConfig.getImpalaConfig().getPollingInterval()) {
                myConfig.getImpalaConfig().setPollingInterval(DEFAULT_IMPALA_POLLING_INTERVAL);
            }
        }
        // Validation runs last, so any object returned from this method has passed check().
        myConfig.check();
        return myConfig;
    }

    /**
     * 检查配置文件是否正确
     */
    public void check() {
        if (host == null || host.isEmpty()
                || applicationConfig == null
                || apiConfig == null) {
            throw new RuntimeException("配置的JSON入参错误");
        }
        applicationConfig.check();
        apiConfig.check();
    }

    /**
     * 应用配置
     */
    public static class ApplicationConfig {
        // 应用所在的accessKey 即 key
        private String appKey;
        // 应用的安全密钥,即 secret
        private String appSecret;

        /**
         * Both fields are required and must be non-empty; each error message names the field that
         * failed.
         */
        public void check() {
            if (appKey == null || appKey.isEmpty()) {
                throw new RuntimeException("配置的JSON入参错误,appKey 必填");
            }
            if (appSecret == null || appSecret.isEmpty()) {
                throw new RuntimeException("配置的JSON入参错误,appSecret 必填");
            }
        }


        public String getAppKey() {
            return appKey;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public void setAppSecret(String appSecret) {
            this.appSecret = appSecret;
        }
    }

    /**
     * api 配置
     */
    public static class ApiConfig {
        // 要调用的API编号
        private Long apiNo;
        // 调用API的协议 注意:需大写
        private String scheme;
        // 调用API的状态,注意:需大写
        private String stage;
        // 调用的环境
        private String env;
        // 查询请求
        private QueryParamRequest queryParamRequest;
        // 方法
        private String method;
        /**
         * apiNo must be present. Each string field must exactly match one of two uppercase values,
         * because String.equals is case-sensitive, so "https" or "get" is rejected.
         * queryParamRequest is not checked.
         */
        public void check() {
            if (null == apiNo) {
                throw new RuntimeException("配置的JSON入参错误,apiNo 必填并且是数字");
            }
            if (scheme == null || scheme.isEmpty()
                || (!scheme.equals("HTTP") && !scheme.equals("HTTPS"))) {
                throw new RuntimeException("配置的JSON入参错误,scheme 传 HTTP 或 HTTPS (区分大小写，表示用什么方式调用API)");
            }
            if (stage == null || stage.isEmpty()
                || (!stage.equals("RELEASE") && !stage.equals("PRE"))) {
                throw new RuntimeException("配置的JSON入参错误,stage 传 RELEASE 或 PRE (区分大小写。RELEASE 表示调试，PRE 表示测试，你们都是要对已发布的API进行测试的，所以写死RELEASE即可)");
            }
            if (env == null || env.isEmpty()
                || (!env.equals("PROD") && !env.equals("PRE"))) {
                throw new RuntimeException("配置的JSON入参错误,env 传 PROD 或 PRE (区分大小写。如果是basic模式，传死PROD; 如果是Dev-Prod模式，PROD表示查生产库，PRE表示查开发库)");
            }
            if (method == null || method.isEmpty()
                    || (!method.equals("GET") && !method.equals("LIST"))) {
                throw new RuntimeException("配置的JSON入参错误,method 传 GET 或 LIST (区分大小写)");
            }
        }

        public Long getApiNo() {
            return apiNo;
        }

        public void setApiNo(Long apiNo) {
            this.apiNo = apiNo;
        }

        public String getScheme() {
            return scheme;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public String getStage() {
            return stage;
        }

        public void setStage(String stage) {
            this.stage = stage;
        }

        public String getEnv() {
            return env;
        }

        public void setEnv(String env) {
            this.env = env;
        }

        public QueryParamRequest getQueryParamRequest() {
            return queryParamRequest;
        }

        public void setQueryParamRequest(QueryParamRequest queryParamRequest) {
            this.queryParamRequest = queryParamRequest;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

    }

    /**
     * impala 配置
     */
    public static class ImpalaConfig {

        // 轮询超时的时间。 单位：s 秒
        private Integer pollingTimeout;
        //Polling的间隔时间。查询impala运行状态的间隔时间。 单位：ms 毫秒
        private Integer pollingInterval;


        public Integer getPollingTimeout() {
            return pollingTimeout;
        }

        public void setPollingTimeout(Integer pollingTimeout) {
            this.pollingTimeout = pollingTimeout;
        }

        public Integer getPollingInterval() {
            return pollingInterval;
        }

        public void setPollingInterval(Integer pollingInterval) {
            this.pollingInterval = pollingInterval;
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    public void setApplicationConfig(ApplicationConfig applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    public ApiConfig getApiConfig() {
        return apiConfig;
    }

    public void setApiConfig(ApiConfig apiConfig) {
        this.apiConfig = apiConfig;
    }

    public ImpalaConfig getImpalaConfig() {
        return impalaConfig;
    }

    public void setImpalaConfig(ImpalaConfig impalaConfig) {
        this.impalaConfig = impalaConfig;
    }

    /**
     * fastjson serializes every getter-exposed property, appSecret included; MyPostManDemo prints
     * the config with a filter that excludes it.
     */
    public String toJsonString() {
        return JSONObject.toJSONString(this);
    }
}
