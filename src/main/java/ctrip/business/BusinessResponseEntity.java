package ctrip.business;

/**
 * Result of one Executors.doService call. State "0" = ok, "1" = failed, "2" = cancelled.
 */
public class BusinessResponseEntity {

	private String responseState = "";
	private int errorCode = 0;
	private String errorInfo = "";
	private CtripBusinessBean responseBean;

	/**
	 * Error code as the server sent it, for response code 1.
	 */
	public ErrorCodeFromServerEnum errorCodeFromServer = ErrorCodeFromServerEnum.NULL;

	private BusinessResponseEntity() {
	}

	/**
	 * A new object on every call.
	 */
	public static BusinessResponseEntity getInstance() {
		return new BusinessResponseEntity();
	}

	public String getResponseState() {
		return responseState;
	}

	public void setResponseState(String responseState) {
		this.responseState = responseState;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public CtripBusinessBean getResponseBean() {
		return responseBean;
	}

	public void setResponseBean(CtripBusinessBean responseBean) {
		this.responseBean = responseBean;
	}
}
