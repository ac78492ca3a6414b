/*
 * Post-processes a response from the whitelist client: a 202 is resent through
 * MyPostManDemo.sendSyncRequest, and WhiteResponse holds the code, message and body text that the
 * loop reads and toString prints.
 */
package com.alibaba.dt.dataphin.exclude.for_qa.whilelist_postman;

import com.alibaba.dt.dataphin.exclude.for_qa.MyConfig;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 白名单调用的返回处理
 */
public class WhiteUtil {

    // impala 查询仍在运行时的返回码, 返回体中带 sessionId
    private static final int IMPALA_RUNNING = 202;

    /**
     * 返回码为202时, 按 impalaConfig 的间隔带上 sessionId 轮询, 直到返回码不是202或超时, 返回最后一次的结果;
     * 其他返回原样返回
     */
    public static WhiteResponse handle(WhiteResponse whiteResponse, Map<String, String> headers, MyConfig myConfig,
                                       String bodyJsonStr, String path) {
        // The limit counts from entry to handle, so time spent on the first request before this
        // call is not included; pollingTimeout is in seconds and the long multiply avoids int
        // overflow.
        long start = System.currentTimeMillis();
        MyConfig.ImpalaConfig impalaConfig = myConfig.getImpalaConfig();
        while (IMPALA_RUNNING == whiteResponse.getCode()
                && System.currentTimeMillis() - start < impalaConfig.getPollingTimeout() * 1000L) {
            try {
                Thread.sleep(impalaConfig.getPollingInterval());
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives back the last 202 instead of throwing.
                Thread.currentThread().interrupt();
                return whiteResponse;
            }
            String sessionId = JSONObject.parseObject(whiteResponse.getBodyStr()).getString("sessionId");
            // Each resend reuses the same headers, UTF-8 body bytes and path, adding only the
            // sessionId read from the previous 202 body.
            whiteResponse = MyPostManDemo.sendSyncRequest(headers, bodyJsonStr.getBytes(StandardCharsets.UTF_8),
                    myConfig, path, sessionId);
        }
        return whiteResponse;
    }

    public static class WhiteResponse {
        private int code;
        private String message;
        private String bodyStr;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getBodyStr() {
            return bodyStr;
        }

        public void setBodyStr(String bodyStr) {
            this.bodyStr = bodyStr;
        }

        @Override
        public String toString() {
            // MyPostManDemoTest matches the end of the printed output against this three-line
            // layout, so changing it breaks those checks.
            return "code:" + code + "\nmessage:" + message + "\nbody:" + bodyStr;
        }
    }
}
