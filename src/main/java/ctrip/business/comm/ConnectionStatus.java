package ctrip.business.comm;

/**
 * How a keep-alive connection goes back to the pool: idle to be reused, remove to be closed.
 */
public enum ConnectionStatus {
	idle, remove
}
