package ctrip.business.model;

import ctrip.business.CtripBusinessBean;

/**
 * Asks the server for a new client ID for this device.
 */
public class ClientIDRequest extends CtripBusinessBean {

	public static final String SERVICE_CODE = "95000010";

	public String deviceID = "";

	@Override
	public String getRealServiceCode() {
		return SERVICE_CODE;
	}
}
