package ctrip.business.model;

import ctrip.business.CtripBusinessBean;

/**
 * The client ID the server gave.
 */
public class ClientIDResponse extends CtripBusinessBean {

	public String clientID = "";

	@Override
	public String getRealServiceCode() {
		return ClientIDRequest.SERVICE_CODE;
	}
}
