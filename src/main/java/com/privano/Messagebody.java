/*
 * Carries the JSON body of the final success request: an empty REQ_HEAD and a REQ_BODY holding the
 * session cookie, encrypted payload and its digest. The JSON is built by hand in toString.
 */
package com.privano;

public class Messagebody {

    private ReqHead REQ_HEAD;

    private ReqBody REQ_BODY;

    public static class ReqHead {
    }

    public ReqBody getREQ_BODY() {
        return REQ_BODY;
    }

    public void setREQ_BODY(ReqBody REQ_BODY) {
        this.REQ_BODY = REQ_BODY;
    }

    public ReqHead getREQ_HEAD() {
        return REQ_HEAD;
    }

    public void setREQ_HEAD(ReqHead reqHead) {
        this.REQ_HEAD = reqHead;
    }

    @Override
    public String toString() {

        // REQ_HEAD is always written as an empty object. REQ_BODY must be set first, or this
        // throws NullPointerException.
        return "{" + "\"REQ_BODY\":" + REQ_BODY.toString() +
                ", \"REQ_HEAD\":{}}";
    }

    public static class ReqBody {
        private String cookie;
        private String ET;
        private String digest;

        public void setCookie(String cookie) {
            this.cookie = cookie;
        }

        public void setEt(String et) {
            ET = et;
        }

        public void setDigest(String digest) {
            this.digest = digest;
        }

        @Override
        public String toString() {

            // Values are inserted without JSON escaping, and an unset field becomes the text null
            // inside quotes.
            return "{" + "\"Cookie\":\"" + cookie + "\"" +
                    ", \"ET\":\"" + ET + "\"" +
                    ",\"digest\":\"" + digest + "\"" + "}";
        }
    }

}
