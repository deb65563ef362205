package ctrip.business.comm;

/**
 * A framed request, as ProcoltolHandle.buileRequest builds it.
 */
public class RequestDataBean {
	/** the bytes to send, length prefix included */
	public byte[] totelData;
	public long serialNumber;
}
