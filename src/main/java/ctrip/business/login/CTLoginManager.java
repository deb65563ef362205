/*
 * Singleton that supplies connection settings to the communication layer by registering itself as
 * CommConfig's config source. It also forwards login-session calls to CTLoginSessionCache and
 * LoginService. init must run first: it stores the Context that the session cache needs, builds
 * the server IP lists and clears the endpoint and channel overrides. The environment set with
 * setEnvironment becomes CommConfig's environment type. setEnvironmentIP and setChannelInfo
 * override the special endpoint and the source and system codes reported to the communication
 * layer.
 */
package ctrip.business.login;

import android.content.Context;
import android.os.Build;

import ctrip.business.base.utils.DeviceInfoUtil;
import ctrip.business.comm.CommConfig;
import ctrip.business.comm.KeepAliveManager;
import ctrip.business.login.businessmodel.UserInfoViewModel;
import ctrip.business.login.cache.CTLoginSessionCache;
import ctrip.business.login.config.CTLoginConfig;
import ctrip.business.login.sender.LoginService;
import ctrip.business.login.util.CtripLoginActionLogUtil;
import ctrip.foundation.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CTLoginManager implements CommConfig.ICommConfigSource {
	// business type key
	public static final String kBusinessTypeKeyCommon = "common";
	public static final String kBusinessTypeKeyFlight = "flight";
	public static final String kBusinessTypeKeyHotel = "hotel";
	public static final String kBusinessTypeKeyTrain = "train";
	public static final String kBusinessTypeKeyDestination = "destination";
	public static final String kBusinessTypeKeySchedule = "schedule";
	public static final String kBusinessTypeKeyPayment = "pay";
	public static final String kBusinessTypeKeyNewPayment = "payment_new";

	public enum CTLoginResult {
		/**
		 * getValue returns a fixed number from 1 to 6 for each result, independent of the enum's
		 * order.
		 */
		ECTLoginResultNone(1), ECTLoginResultSuccess(2), ECTLoginResultFail(3), ECTLoginResultCancel(
				4), ECTRestoreLoginSuccess(5), ECTRestoreLoginFail(6);

		private int value = 0;

		private CTLoginResult(int eValue) {
			value = eValue;
		}

		public int getValue() {
			return value;
		}
	}

	public interface CTLoginResultListener {
		public void onLoginResultBlock(CTLoginResult eResult, String strToken,
                                       String strChannel);
	}

	public enum Environment {
		PRD, BATTLE, DEV
	}

	private static CTLoginManager instance = null;
	private Context mContext;

	/**
	 * Static, so the environment is kept at class level rather than per instance; it starts as
	 * production.
	 */
	private static Environment g_Environment = Environment.PRD;
	private String DIY_IP_DEV = "";
	private int DIY_PORT_DEV = 0;
	private final String TAG_ACTION_LOGIN = "CTLoginManager";

	private CTLoginManager() {

	}

	public void init(Context context, String str) {
		mContext = context;
		CommConfig.getInstance().setCommConfigSource(this);
		CTLoginConfig.setApplication(mContext);
		CtripLoginActionLogUtil.initApp(mContext);
		initServerIPList();
		// These overrides are reset here, so any values set with setEnvironmentIP or
		// setChannelInfo before init are lost.
		DIY_IP_DEV = "";
		DIY_PORT_DEV = 0;
		_sourceID = "";
		_systemCode = "";
	}

	private void initServerIPList() {
		// main ip白名单
		final String IPListForMainServer[] = {
				"203.0.113.1",
				"203.0.113.2",
				"203.0.113.3",
				"203.0.113.4",
				"203.0.113.5",
				"203.0.113.6"
		};

		// 支付ip白名单
		final String IPListForPaymentMainServer[] = {
				"203.0.113.11",
				"203.0.113.12",
				"203.0.113.13",
				"203.0.113.14",
				"203.0.113.15",
				"203.0.113.16"
		};

		// commonIPList is one list object shared by every non-payment key, so a change to it shows
		// under all of them. The full list holds the six main entries followed by the six payment
		// entries.
		ArrayList<String> commonIPList = new ArrayList<>(Arrays.asList(IPListForMainServer));
		ArrayList<String> paymentIPList = new ArrayList<>(Arrays.asList(IPListForPaymentMainServer));

		// 全ip白名单
		totalServerIPList = new ArrayList<String>();
		totalServerIPList.addAll(commonIPList);
		totalServerIPList.addAll(paymentIPList);

		serverIPListForBusiness = new HashMap<String, Object>();
		serverIPListForBusiness.put(kBusinessTypeKeyCommon, commonIPList);
		serverIPListForBusiness.put(kBusinessTypeKeyFlight, commonIPList);
		serverIPListForBusiness.put(kBusinessTypeKeyHotel, commonIPList);
		serverIPListForBusiness.put(kBusinessTypeKeyTrain, commonIPList);
		serverIPListForBusiness.put(kBusinessTypeKeyDestination, commonIPList);
		serverIPListForBusiness.put(kBusinessTypeKeySchedule, commonIPList);
		serverIPListForBusiness.put(kBusinessTypeKeyPayment, paymentIPList);
		serverIPListForBusiness.put(kBusinessTypeKeyNewPayment, commonIPList);
	}

	public static CTLoginManager getInstance() {
		if (null == instance) {
			instance = new CTLoginManager();
		}
		return instance;
	}

	public void setListener(CTLoginResultListener listener) {
		// Uses the Context stored by init.
		CTLoginSessionCache.getInstance(mContext).setLoginResultListener(listener);
	}

	public void setEnvironment(Environment eEnv) {
		CommConfig.getInstance().setCommConfigSource(this);
		// Existing keep-alive connections are closed before the environment switches.
		if (KeepAliveManager.getInstance().getConnectionPool() != null)
			KeepAliveManager.getInstance().closeAll();
		g_Environment = eEnv;

	}

	public void setEnvironmentIP(String ip, int port) {

		// These values apply only to getSpecialIP and getSpecialPort; an empty IP or a port of 0
		// falls back to the defaults there.
		DIY_PORT_DEV = port;
		DIY_IP_DEV = ip;
	}

	// sourceID
	// 在没有设置的情况下，使用CTLoginConfig.SOURCEID
	private String _sourceID;

	// syscode
	// 在没有设置的情况下，默认使用 32
	private String _systemCode;

	public void setChannelInfo(String channlID, String sysCode) {
		// Null or empty values fall back to the defaults in getSourceID and getSystemCode.
		_sourceID = channlID;
		_systemCode = sysCode;
	}

	public boolean restoreLoginStatus() {
		return LoginService.getInstance().restoreLoginStatus();

	}

	public void logOut() {

		CTLoginSessionCache.getInstance(mContext).logOut();
	}

	public CTLoginConfig.LoginStatusEnum getLoginStatus() {
		return CTLoginSessionCache.getInstance(mContext).getLoginStatus();

	}

	public UserInfoViewModel getUserInfoModel() {
		return CTLoginSessionCache.getInstance(mContext).getUserInfoModel();

	}

	public void setChannelID(String channelID) {
		// Sets the static CTLoginConfig.SOURCEID, which getSourceID returns when no setChannelInfo
		// value is present; a null or empty ID restores "8892".
		if (!StringUtil.emptyOrNull(channelID)) {
			CTLoginConfig.SOURCEID = channelID;
		} else {
			CTLoginConfig.SOURCEID = "8892";
		}
	}

	@Override
	public String getClientID() {
		return CTLoginConfig.getClientID();
	}

	@Override
	public String getClientIDByClient() {
		return CTLoginConfig.creatClientIDFromClient();
	}

	public String getDefaultClientID(){
		return "00000000000000000000";
	}
	@Override
	public CommConfig.EnvTypeEnum getCurrentEnvType() {

		// DEV maps to the test type, BATTLE to the special type, and any other value, including
		// PRD, to the product type.
		if (g_Environment == Environment.DEV)
			return CommConfig.EnvTypeEnum.ENV_TYPE_TEST;
		else if (g_Environment == Environment.BATTLE)
			return CommConfig.EnvTypeEnum.ENV_TYPE_SPESCIAL;
		return CommConfig.EnvTypeEnum.ENV_TYPE_PRODUCT;
	}

	@Override
	public void saveClientID(String clientID) {
		CTLoginConfig.saveClientID(clientID);
	}

	@Override
	public String getDeviceID() {
		// On API 23 and above the ID is the MAC address followed by Build.SERIAL; below that it is
		// the MAC address followed by the IMEI, with no separator in either case.
		return DeviceInfoUtil.getSDKVersionInt() >= Build.VERSION_CODES.M ?
                DeviceInfoUtil.getMacAddress() + Build.SERIAL : DeviceInfoUtil.getMacAddress()
                + DeviceInfoUtil.getTelePhoneIMEI();
	}

	@Override
	public String getLanguage() {
		return "01";
	}

	@Override
	public String getLoginTikcet() {

		UserInfoViewModel uiModel = CTLoginSessionCache.getInstance(mContext)
				.getUserInfoModel();
		// With no user info the ticket is an empty string.
		return uiModel != null ? uiModel.authentication : "";
	}

	@Override
	public int getLongPort() {
		return CTLoginConfig.longConnectPort;
	}

	@Override
	public int getHotShortPort(String businessTypeKey) {

		// A payment service without the new gateway gets port 0.
		if (isPaymentService(businessTypeKey) && !isNewPGWEnabled()) {
			return 0;
		} else{
			return CTLoginConfig.shortHotPort;
		}
	}

	@Override
	public String getSourceID() {
		return !StringUtil.emptyOrNull(_sourceID) ? _sourceID : CTLoginConfig.SOURCEID;
	}

	@Override
	public String getSystemCode() {
		return !StringUtil.emptyOrNull(_systemCode) ? _systemCode : "32";
	}

	@Override
	public String getUserID() {
		// Reads the session cache through CTLoginConfig's stored application, which init sets from
		// the same Context.
		return (String) CTLoginSessionCache.getInstance(CTLoginConfig.getApplication()).get("USER_ID");
	}

	@Override
	public String getValidExtSourceStr() {
		return "";
	}

	@Override
	public String getVersion() {
		return "618.000";
	}

	@Override
	public boolean isCurrentNewClientID() {

		String clientID = CTLoginConfig.getClientID();
		return CTLoginConfig.isNewVersionClientID(clientID);
	}

	private ArrayList<String> totalServerIPList = null;

	private HashMap<String, Object> serverIPListForBusiness = null;

	@Override
	public ArrayList<String> getAllServerIPList() {
		synchronized (this) {
			// Returns a copy under the lock, so callers can change the result without touching the
			// stored list.
			return new ArrayList<String>(totalServerIPList);
		}
	}

	/**
	 * 获取指定业务的IP列表
	 *
	 * @param businessCode 业务的标识
	 */
	@Override
	public ArrayList<String> getServerIPList(String businessCode) {

		synchronized (this) {
			String businessTypeKey = "";
			// 支付ip白名单
			if (isPaymentService(businessCode)) {
				if (isNewPGWEnabled()) {
					businessTypeKey = kBusinessTypeKeyNewPayment;
				} else {
					businessTypeKey = kBusinessTypeKeyPayment;
				}
			}

			// 非支付业务，返回全ip白名单
			if (businessTypeKey.length() == 0) {
				return new ArrayList<String>(totalServerIPList);
			}

			ArrayList<String> ips = (ArrayList<String>) serverIPListForBusiness
					.get(businessTypeKey);
			// The per-business list is returned without copying, unlike the full list, so callers
			// must not modify it.
			return ips;

		}
	}

	@Override
	public boolean isPaymentService(String businessTypeKey) {
		return false;
	}

	@Override
	public String getTestIP(String businessTypeKey) {

		// 开发环境, 支付链路只有正式环境
		if (isPaymentService(businessTypeKey)) {
			return "";
		}
		return CTLoginConfig.MAIN_IP_DEV;
	}

	@Override
	public int getTestPort(String businessTypeKey) {

		// 开发环境, 支付链路只有正式环境
		if (isPaymentService(businessTypeKey)) {
			return 0;
		}
		return CTLoginConfig.MAIN_PORT_DEV;
	}

	@Override
	public String getSpecialIP(String businessTypeKey) {
		if (isPaymentService(businessTypeKey) && !isNewPGWEnabled()) {
			return "";
		} else{
			// Each override falls back on its own: for example, setEnvironmentIP("", 8080) gives
			// the built-in special IP with port 8080, and a port of 0 gives 443.
			return !StringUtil.emptyOrNull(DIY_IP_DEV) ? DIY_IP_DEV : "203.0.113.20";
		}
	}

	@Override
	public int getSpecialPort(String businessTypeKey) {
		if(isPaymentService(businessTypeKey) && !isNewPGWEnabled()) {
			return 0;
		} else {
			return DIY_PORT_DEV != 0 ? DIY_PORT_DEV :443;
		}
	}

	@Override
	public void antiBot() {

	}

	@Override
	public boolean isOverseaSpeedUpEnabled() {
		return false;
	}

	@Override
	public boolean isNewPGWEnabled(){
		return false;
	}

	@Override
	public String getCountryType(){return "";}
}
