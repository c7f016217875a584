package io.selvedex.sdk.domain.model;

/**
 * A server answer: HTTP status code and body.
 */
public class Response {

    /**
     * Kept as received, with no range check; callers test for 2xx themselves.
     */
    public final int code;
    public final String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", body=" + body + "}";
    }
}
