/*
 * Holds a result code and message, with equality and hashing based on both fields.
 */
package ctrip.business.http;

public class Result {

    /**
     * 相应的结果代码
     */
    public int resultCode;
    /**
     * 响应信息
     */
    public String resultMsg;

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        Result result = (Result) object;

        if (resultCode != result.resultCode) return false;
        // A null message equals only another null message.
        return resultMsg != null ? resultMsg.equals(result.resultMsg) : result.resultMsg == null;

    }

    @Override
    public int hashCode() {
        int result = resultCode;
        // For example, code 1 with a null message hashes to 31 * 1 + 0 = 31.
        result = 31 * result + (resultMsg != null ? resultMsg.hashCode() : 0);
        return result;
    }


}
