/*
 * Reply to the card reader authorisation request; data wraps a response object holding a temp key
 * and a session id.
 */
package com.callatix.smartfurniture.bean;

/** 读卡器认证: response.tempKey (加密的会话) 与 sessionId */
public class RCardAuth extends BaseBean<RCardAuth.Data> {
    public static class Data {
        private Response response;

        public Response getResponse() {
            return response;
        }
    }

    /**
     * Nested one level below Data, matching the data.response layout of the reply.
     */
    public static class Response {
        private String tempKey;
        private String sessionId;

        public String getTempKey() {
            return tempKey;
        }

        public String getSessionId() {
            return sessionId;
        }
    }
}
