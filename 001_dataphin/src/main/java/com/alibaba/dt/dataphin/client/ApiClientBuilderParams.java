package com.alibaba.dt.dataphin.client;

import com.alibaba.cloudapi.sdk.model.HttpClientBuilderParams;

/**
 * SDK的HttpClient参数, 另加API发布环境(stage, 放入 x-ca-stage 头)和数据环境(env, 放入查询参数)
 */
public class ApiClientBuilderParams extends HttpClientBuilderParams {

    // API发布环境, 如 RELEASE
    private String stage;

    // 数据环境, PROD 或 PRE
    private String env;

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
}
