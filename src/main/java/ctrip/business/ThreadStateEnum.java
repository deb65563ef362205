package ctrip.business;

/**
 * State of the request registered under a token in ThreadStateManager.
 */
public enum ThreadStateEnum {
	activite, finish, cancel
}
