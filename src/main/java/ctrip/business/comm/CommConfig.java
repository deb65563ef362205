/*
 * A process-wide singleton holding one ICommConfigSource. The socket layer asks it for
 * environment, identity, ports and server IPs. The source is null until set, so callers such as
 * CommLogUtil.isProductEnv must allow for null.
 */
package ctrip.business.comm;

import java.util.ArrayList;

/**
 * Holds the one source of environment, identity and server addresses for the socket layer
 * (CTLoginManager registers itself in init and setEnvironment).
 */
public class CommConfig {

	public enum EnvTypeEnum {
		ENV_TYPE_PRODUCT, ENV_TYPE_TEST, ENV_TYPE_SPESCIAL
	}

	/**
	 * Everything the socket layer takes from the host app. Methods with a businessTypeKey or
	 * businessCode argument return values for one service, such as its port or IP list.
	 */
	public interface ICommConfigSource {
		String getClientID();

		String getClientIDByClient();

		EnvTypeEnum getCurrentEnvType();

		void saveClientID(String clientID);

		String getDeviceID();

		String getLanguage();

		String getLoginTikcet();

		int getLongPort();

		int getHotShortPort(String businessTypeKey);

		String getSourceID();

		String getSystemCode();

		String getUserID();

		String getValidExtSourceStr();

		String getVersion();

		boolean isCurrentNewClientID();

		ArrayList<String> getAllServerIPList();

		ArrayList<String> getServerIPList(String businessCode);

		boolean isPaymentService(String businessTypeKey);

		String getTestIP(String businessTypeKey);

		int getTestPort(String businessTypeKey);

		String getSpecialIP(String businessTypeKey);

		int getSpecialPort(String businessTypeKey);

		void antiBot();

		boolean isOverseaSpeedUpEnabled();

		boolean isNewPGWEnabled();

		String getCountryType();
	}

	private static final CommConfig instance = new CommConfig();

	/**
	 * volatile, so a source set on one thread is seen by socket threads without locking. A swap
	 * replaces the whole source at once.
	 */
	private volatile ICommConfigSource commConfigSource;

	private CommConfig() {
	}

	public static CommConfig getInstance() {
		return instance;
	}

	public ICommConfigSource getCommConfigSource() {
		return commConfigSource;
	}

	/**
	 * A later call replaces the earlier source, and null clears it.
	 */
	public void setCommConfigSource(ICommConfigSource source) {
		this.commConfigSource = source;
	}
}
