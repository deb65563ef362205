package ctrip.business.comm;

/**
 * A parsed response, as ProcoltolHandle.buileResponse reads it.
 */
public class ResponseDataBean {
	int responseCode;
	int errorCode;
	String errorInfor = "";
	String serviceCode = "";
	String charsetName = "";
	byte[] bodyData;

	/**
	 * 0 = ok, 1 = server error (see getErrorCode/getErrorInfor), 2 = repeated request.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfor() {
		return errorInfor;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public String getCharsetName() {
		return charsetName;
	}

	public byte[] getBodyData() {
		return bodyData;
	}
}
