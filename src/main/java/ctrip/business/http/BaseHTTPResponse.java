/*
 * Common part of SOA responses: a status object holding only the Ack text.
 */
package ctrip.business.http;

/**
 * SOA响应的基类；ResponseStatus.Ack为"Failure"时请求按失败处理
 */
public class BaseHTTPResponse {

    public ResponseStatusType ResponseStatus;

    public static class ResponseStatusType {
        public String Ack;
    }
}
