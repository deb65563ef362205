package ctrip.business;

/**
 * Base of every socket request and response bean. Its public fields are what
 * ctrip.business.handle.Serialize writes and reads.
 */
public abstract class CtripBusinessBean {

	/**
	 * Code of the service the bean belongs to, e.g. "95000010".
	 */
	public abstract String getRealServiceCode();
}
