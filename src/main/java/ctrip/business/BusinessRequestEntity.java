package ctrip.business;

/**
 * 请求封装实体
 */
public class BusinessRequestEntity {
    private int businessID;                          // 请求的消息 ID
    /**
     * Stays null until setRequestBean is called.
     */
    private CtripBusinessBean requestBean;           // 请求体封装对象
    // ----------------------------------------------flags
    private boolean isShortConn = false;            // 是否短链接
    /**
     * Defaults for a new request are a long connection, retry on, no encryption, UTF-8 and no
     * Protocol Buffer.
     */
    private boolean needRetry = true;               // 是否需要重试
    private String token;              // 请求 Token
    private boolean needEncrypted = false;          // 是否加密
    private boolean isUTF8Encoded = true;           // 是否 encoding == UTF-8
    private boolean isProtocolBuffer = false;       // 是否 Protocol Buffer

    private boolean needLoggingTraceID = false;         // 是否需要用traceID来打log
    /**
     * traceID starts as an empty string while token starts as null, so callers should test them
     * differently.
     */
    private String traceID = "";
    /**
     * Read timeout in milliseconds; the default is 15 * 1000 = 15000 ms, i.e. 15 seconds.
     */
    private long readTimeoutInterval = 15 * 1000;

    /**
     * Private constructor; instances come only from getInstance, which returns a new object on
     * every call.
     */
    private BusinessRequestEntity() {
    }

    /**
     * 获取类 BusinessRequestEntity 的实例
     */
    public static BusinessRequestEntity getInstance() {
        return new BusinessRequestEntity();
    }

    /**
     * Returns "UTF-8" when isUTF8Encoded is true, the default, and "GBK" otherwise; no other
     * charset can come out.
     */
    public String getEncodingCharset() {

        String retCharset;
        if (this.isUTF8Encoded)
            retCharset = "UTF-8";
        else
            retCharset = "GBK";
        return retCharset;
    }

    /**
     * 获取 businessID 对应的值。

     *
     * @return  返回 businessID 的值
     */
    public int getBusinessID() {
        return businessID;
    }

    /**
     * 设置 businessID 的值

     *
     * @param businessID
     *              businessID 的新值
     */
    public void setBusinessID(int businessID) {
        this.businessID = businessID;
    }

    /**
     * 设置 requestBean 的值
     *
     * @param inputBean
     *              requestBean 的新值
     */
    public void setRequestBean(CtripBusinessBean inputBean) {
        this.requestBean = inputBean;
    }

    /**
     * 获取 requestBean 对应的值。

     *
     * @return  返回 requestBean 的值
     */
    public CtripBusinessBean getRequestBean() {
        return requestBean;
    }

    /**
     * 获取 token 对应的值。

     *
     * @return  返回 token 的值
     */
    public String getToken() {
        return token;
    }

    /**
     * 设置 token 的值

     *
     * @param token
     *              token 的新值
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 获取 isShortConn 对应的值。

     *
     * @return  返回 isShortConn 的值
     */
    public boolean isShortConn() {
        return isShortConn;
    }

    /**
     * 设置 isShortConn 的值

     *
     * @param isShortConn
     *              isShortConn 的新值
     */
    public void setShortConn(boolean isShortConn) {
        this.isShortConn = isShortConn;
    }

    /**
     * 获取 needRetry 对应的值。

     *
     * @return  返回 needRetry 的值
     */
    public boolean isNeedRetry() {
        return needRetry;
    }

    /**
     * 设置 needRetry 的值

     *
     * @param needRetry
     *              needRetry 的新值
     */
    public void setNeedRetry(boolean needRetry) {
        this.needRetry = needRetry;
    }

    /**
     * 获取 needEncrypted 对应的值。

     *
     * @return  返回 needEncrypted 的值
     */
    public boolean isNeedEncrypted() {
        return needEncrypted;
    }

    /**
     * 设置 needEncrypted 的值

     *
     * @param needEncrypted
     *              needEncrypted 的新值
     */
    public void setNeedEncrypted(boolean needEncrypted) {
        this.needEncrypted = needEncrypted;
    }

    /**
     * 获取 isUTF8Encoded 对应的值。

     *
     * @return  返回 isUTF8Encoded 的值
     */
    public boolean isUTF8Encoded() {
        return isUTF8Encoded;
    }

    /**
     * 设置 isUTF8Encoded 的值

     *
     * @param isUTF8Encoded
     *              isUTF8Encoded 的新值
     */
    public void setUTF8Encoded(boolean isUTF8Encoded) {
        this.isUTF8Encoded = isUTF8Encoded;
    }

    /**
     * 获取 isProtocolBuffer 对应的值。

     *
     * @return  返回 isProtocolBuffer 的值
     */
    public boolean isProtocolBuffer() {
        return isProtocolBuffer;
    }

    /**
     * 设置 isProtocolBuffer 的值

     *
     * @param isProtocolBufferEncoded
     *              isProtocolBuffer 的新值
     */
    public void setProtocolBuffer(boolean isProtocolBufferEncoded) {
        this.isProtocolBuffer = isProtocolBufferEncoded;
    }

    /**
     * 获取 needLoggingTraceID 对应的值。

     *
     * @return  返回 needLoggingTraceID 的值
     */
    public boolean isNeedLoggingTraceID() {
        return needLoggingTraceID;
    }

    /**
     * 设置 needLoggingTraceID 的值

     *
     * @param needLoggingTraceID
     *              needLoggingTraceID 的新值
     */
    public void setNeedLoggingTraceID(boolean needLoggingTraceID) {
        this.needLoggingTraceID = needLoggingTraceID;
    }

    /**
     * 获取一个请求的traceID。用于更详细的日志记录。

     *
     * @return  返回 traceID 的值
     */
    public String getTraceID() {
        return traceID;
    }

    /**
     * 设置 traceID 的值

     *
     * @param traceID
     *              traceID 的新值
     */
    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }

    /**
     * 获取 readTimeoutInterval 对应的值。

     *
     * @return  返回 readTimeoutInterval 的值
     */
    public long getReadTimeoutInterval() {
        return readTimeoutInterval;
    }

    /**
     * 设置 readTimeoutInterval 的值

     *
     * @param readTimeoutInterval
     *              readTimeoutInterval 的新值
     */
    public void setReadTimeoutInterval(long readTimeoutInterval) {
        // Stored exactly as given, with no range check, so zero or negative values pass through
        // unchanged.
        this.readTimeoutInterval = readTimeoutInterval;
    }
}
