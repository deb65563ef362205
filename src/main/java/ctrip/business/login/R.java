package ctrip.business.login;

public final class R {
}
