package ctrip.business.login.businessmodel;

/**
 * The logged-in user.
 */
public class UserInfoViewModel {
	/** the login ticket */
	public String authentication;
}
