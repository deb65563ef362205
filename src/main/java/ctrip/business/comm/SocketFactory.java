/*
 * Chooses the server IP and port for a task and opens TCP sockets to it. In production it tries an
 * overseas IP that a background thread resolves by DNS, then the highest-weight hot IP for the
 * task's business code, then a fixed default IP. Falling back to the default also starts a ping
 * refresh, limited to one per 60 seconds. Weights live in one map guarded by socketFactoryLock and
 * are set by reportIP, downIPWeight and ping results. The test and special environments use their
 * configured IPs. The lazily built singleton seeds the weights and starts DNS resolution when it
 * is created.
 */
package ctrip.business.comm;

import ctrip.foundation.util.ExceptionUtil;
import ctrip.foundation.util.NetworkStateUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class SocketFactory {
	
	private static final String socket_factory_log_tag = "socket_factory";
	
	/**
	 * Volatile so the double-checked creation in getInstance never hands out a half-built
	 * instance.
	 */
	private static volatile SocketFactory socketFactory = null;
	
	private static final String MAIN_OVERSEA_DNS = "oversea-main.example";
	
	/**
	 * Used when no overseas or weighted IP is chosen for a non-payment service.
	 */
	private static final String DEFAULT_MAIN_IP = "203.0.113.10";
	
	private static final String PAYMENT_OVERSEA_DNS = "oversea-payment.example";
	
	private static final String DEFAULT_PAYMENT_IP = "203.0.113.20";
	
	/**
	 * In milliseconds, compared with System.currentTimeMillis differences, so a ping refresh
	 * starts at most once per minute.
	 */
	private static final int MIN_REFRESH_IP_INTERVERL = 60000;
	
	private static final int MAX_IP_WIGHT = 2000;
	
	private static final int MIN_IP_WIGHT = 0;
	
	/**
	 * Empty until the background DNS thread resolves a non-empty address; getIPForTask treats
	 * empty as unavailable.
	 */
	private String overseaMainIP = "";
	
	private String overseaPaymentIP = "";
	
	private long lastRefreshIPTimestamp = 0;
	
	private final Object socketFactoryLock = new Object();
	
	/** IP host 对应的权重 */
	private HashMap<String, Integer> serverIPWeights = new HashMap<String, Integer>();
	
	private SocketFactory() {
		initIPCandidates();
		fetchIPFromDNSIfNeed();
	}
	
	public static SocketFactory getInstance() {
		if (socketFactory == null) {
			// The lock object is KeepAliveManager.class, not this class.
			synchronized (KeepAliveManager.class) {
				if (socketFactory == null) {
					socketFactory = new SocketFactory();
				}
			}
		}

		return socketFactory;
	}
	
	private void initIPCandidates() {
		synchronized (socketFactoryLock) {
			addMissingServerIPWeights();
		}
	}
	
	/**
	 * Adds any configured IP missing from the map with weight 0 and keeps existing weights, so
	 * repeat calls only pick up newly configured hosts.
	 */
	private void addMissingServerIPWeights() {
		synchronized (socketFactoryLock) {
			ArrayList<String> ipList = CommConfig.getInstance()
					.getCommConfigSource().getAllServerIPList();
			for (String host : ipList) {
				if (!serverIPWeights.containsKey(host)) {
					serverIPWeights.put(host, 0);
				}
			}
		}
	}
	
	/**
	 * Resolves both hostnames off the calling thread; an empty result leaves the previous IP in
	 * place.
	 */
	private void fetchIPFromDNSIfNeed() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String ip = getIPbyHostName(MAIN_OVERSEA_DNS);
				if (ip != null && ip.length() > 0) {
					overseaMainIP = ip;
				}
				ip = getIPbyHostName(PAYMENT_OVERSEA_DNS);
				if (ip != null && ip.length() > 0) {
					overseaPaymentIP = ip;
				}
			}
		});
		t.start();
	}
	
	/**
	 * Returns "" on any resolution failure instead of throwing.
	 */
	private static String getIPbyHostName(String hostName) {
		String serverip = "";
		try {
			InetAddress ip = InetAddress.getByName(hostName);
			serverip = ip.getHostAddress();
		} catch (Exception e) {
		}
		return serverip;
	}
	
	/**
	 * Connects with the configured connect timeout, sets a 15-second read timeout, and logs a
	 * monitor event with the elapsed time in seconds. Only IOException is caught: the half-made
	 * socket is closed and the same exception is rethrown.
	 */
	public static Socket createSocket(String serverIP, int port) throws IOException{
		Socket socket = null;
		long tstart = System.currentTimeMillis();
		String networkInfo = NetworkStateUtil.getNetworkTypeInfo();
		HashMap<String, String> extfields = new HashMap<String, String>();
		extfields.put("networkInfo", networkInfo);
		extfields.put("serverIP", serverIP);
		extfields.put("serverPort", String.valueOf(port));

		try {
			socket = new Socket();
			
			InetAddress address = InetAddress.getByName(serverIP);
			SocketAddress sockaddr = new InetSocketAddress(address, port);
			socket.connect(sockaddr, NetworkConfig.getConnectTimeOut());
			socket.setSoTimeout(15000);
			socket.setTcpNoDelay(true);
			socket.setSoLinger(false, 0);
			socket.setKeepAlive(true);
			
			float responseTime = (System.currentTimeMillis() - tstart) / (float) 1000;
			extfields.put("exception", "");
			CommLogUtil.logMonitor("o_connection_success", responseTime,
					extfields);
		} catch (IOException e) {
			float responseTime = (System.currentTimeMillis() - tstart) / (float) 1000;
			extfields.put("exception", ExceptionUtil.getExceptionDetailInfor(e));
			CommLogUtil.logMonitor("o_connection_fail", responseTime,
					extfields);
			
			CommLogUtil.e(socket_factory_log_tag, "获取连接失败：" + e);
			if(socket != null){
				try {
					socket.close();
				} catch (IOException e1) {
					CommLogUtil.e(socket_factory_log_tag, "关闭连接失败：" + e1);
				}
			}
			
			throw e;
		}
		
		return socket;
		
	}
	
	/**
	 * Returns "" for an environment type other than product, test or special.
	 */
	public static String getIPForTask(Task task) {
		
		String serverip = "";
		
		CommConfig.EnvTypeEnum currentEnvType = CommConfig.getInstance().getCommConfigSource().getCurrentEnvType();
		if(currentEnvType == CommConfig.EnvTypeEnum.ENV_TYPE_PRODUCT){
			/** 产品环境下，取最优的服务器IP */
			SocketFactory socketFactory = SocketFactory.getInstance();
			/** 尝试使用境外IP */
			if (CommConfig.getInstance().getCommConfigSource().isOverseaSpeedUpEnabled()
					&& !task.isOverseaSpeedUp()) {
				// Payment services use the main overseas IP too once new PGW is enabled.
				if (!CommConfig.getInstance().getCommConfigSource().isPaymentService(task.getBusinessCode())
						|| CommConfig.getInstance().getCommConfigSource().isNewPGWEnabled()) {
					/** 非支付接口 */
					if (socketFactory.overseaMainIP != null
							&& socketFactory.overseaMainIP.length() > 0) {
						serverip = socketFactory.overseaMainIP;
						task.setIsOverseaSpeedUp(true);
					}
				} else {
					/** 支付相关接口 */
					if (socketFactory.overseaPaymentIP != null
							&& socketFactory.overseaPaymentIP.length() > 0) {
						serverip = socketFactory.overseaPaymentIP;
						task.setIsOverseaSpeedUp(true);
					}
				}
			}
			/** 尝试使用HotIP */
			if (serverip == null || serverip.length() == 0) {
				synchronized (socketFactory.socketFactoryLock) {
					// An IP added to the config since the weights were seeded gets weight 0 first.
					socketFactory.initIPCandidates();
					// Starting at Integer.MIN_VALUE lets the first eligible IP win even at weight
					// 0; with strict > a tie keeps the earlier IP, e.g. weights A=0, B=900, C=900
					// picks B.
					int maxWight = Integer.MIN_VALUE;
					
					/** host list */
					ArrayList<String> hotips = CommConfig.getInstance()
							.getCommConfigSource().getServerIPList(task.getBusinessCode());
					/** 总的host list*/
					ArrayList<String> allips = CommConfig.getInstance()
							.getCommConfigSource().getAllServerIPList();
					for (String ip : hotips) {
						// Hot IPs absent from the full list are skipped; the full list was just
						// seeded into the map, so the get below finds a weight.
						if (!allips.contains(ip)) {
							continue;
						}
						
						int wight = SocketFactory.getInstance()
								.serverIPWeights.get(ip);
						if (wight > maxWight) {
							maxWight = wight;
							serverip = ip;
						}

						// 2000 is the ceiling reportIP allows, so no later IP can beat it.
						if (wight == MAX_IP_WIGHT) {
							break;
						}
					}
                }
			}
			
			/** 使用没有动态优化的IP */
			if (serverip == null || serverip.length() == 0) {
				if (CommConfig.getInstance().getCommConfigSource()
						.isPaymentService(task.getBusinessCode())) {
					serverip = DEFAULT_PAYMENT_IP;
				} else {
					serverip = DEFAULT_MAIN_IP;
				}
				/** 没有可用的优化IP，开启IP动态优化 */
				socketFactory.refreshIPWeightByPing();
			}
		}else if(currentEnvType == CommConfig.EnvTypeEnum.ENV_TYPE_TEST){
			/** 测试环境下，取配置的IP */
			serverip = CommConfig.getInstance().getCommConfigSource().getTestIP(task.getBusinessCode());
		}else if(currentEnvType == CommConfig.EnvTypeEnum.ENV_TYPE_SPESCIAL){
			/** 特殊版本环境下，取配置的IP */
			serverip = CommConfig.getInstance().getCommConfigSource().getSpecialIP(task.getBusinessCode());
		}
		
		return serverip;
		
	}
	
	/**
	 * Production uses the long-connection port or the per-business short port; every other
	 * non-test environment uses the special port.
	 */
	public static int getPortForTask(Task task, boolean isFromLongConn){
		
		int port = 0;
		
		CommConfig.EnvTypeEnum currentEnvType = CommConfig.getInstance().getCommConfigSource().getCurrentEnvType();
		if(currentEnvType == CommConfig.EnvTypeEnum.ENV_TYPE_PRODUCT){
			if(isFromLongConn){
				port = CommConfig.getInstance().getCommConfigSource().getLongPort();
			}else{
				port = CommConfig.getInstance().getCommConfigSource().getHotShortPort(task.getBusinessCode());
			}
		}else if(currentEnvType == CommConfig.EnvTypeEnum.ENV_TYPE_TEST){
			port = CommConfig.getInstance().getCommConfigSource().getTestPort(task.getBusinessCode());
		}else{
			port = CommConfig.getInstance().getCommConfigSource().getSpecialPort(task.getBusinessCode());
		}
		
		return port;
		
	}
	
	/** 
	 * 根据 IP 请求结果，调整权重
	 * @param successwight 新的权重，限制在 0 到 2000 之间
	 */
	public static void reportIP(String ip, int successwight) {
		SocketFactory socketFactory = SocketFactory.getInstance();
		synchronized (socketFactory.socketFactoryLock) {
			if (socketFactory.serverIPWeights.containsKey(ip)) {
				// Clamps the new weight, e.g. 2500 becomes 2000 and -40 becomes 0; unknown IPs are
				// ignored.
				int wight = Math.min(successwight, MAX_IP_WIGHT);
				wight = Math.max(wight, MIN_IP_WIGHT);
				socketFactory.serverIPWeights.put(ip, wight);
			}
		}
	}
	
	/** 降低权重 */
	public static void downIPWeight(String ip) {
		if (ip != null && ip.length() != 0) {

			SocketFactory socketFactory = SocketFactory.getInstance();
			synchronized (socketFactory.socketFactoryLock) {
				if (socketFactory.serverIPWeights.containsKey(ip)) {
					int wight = socketFactory.serverIPWeights.get(ip);
					// Halves the weight with integer division, e.g. 1500 to 750 and 1 to 0.
					// reportIP takes the same lock again, which Java monitors allow.
					if (wight >= 0) {
						wight = wight / 2;
					}
					reportIP(ip, wight);
				}
			}
		}
	}
	
	public void refreshIPWeightByPing(){
		// 补全新增IP的权重
		initIPCandidates();
		
		// Unlocked check first so most callers return without waiting on the lock.
		if (System.currentTimeMillis() - lastRefreshIPTimestamp < MIN_REFRESH_IP_INTERVERL) {
			return;
		}

		synchronized (socketFactoryLock) {
			// Rechecked under the lock so that of two racing callers only one starts a ping round;
			// the timestamp is stamped before pinging, so the interval counts from the start.
			if (System.currentTimeMillis() - lastRefreshIPTimestamp < MIN_REFRESH_IP_INTERVERL) {
				return;
			}
			lastRefreshIPTimestamp = System.currentTimeMillis();

			// send ping
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<String> ipLists = CommConfig.getInstance()
							.getCommConfigSource().getAllServerIPList();
					for (String host : ipLists) {
						new HostPinger(
								new HostPinger.HostPingFinishedListener() {
									@Override
									public void onHostPingFinished(String host,
											float interval) {
										int ipWeight = 0;
										// A positive interval gives 2000 minus the interval, e.g.
										// 120 gives 1880; zero or below gives 0. An interval over
										// 2000 gives a negative value, which reportIP raises to 0.
										if (interval > 0) {
											ipWeight = Math
													.round((MAX_IP_WIGHT
															- interval));
										}
										SocketFactory.reportIP(host, ipWeight);
										CommLogUtil.e(socket_factory_log_tag, "host: "
												+ host + " weight: " + ipWeight
												+ " ping: " + interval);
									}
								}).pingHost(host);
					}
				}
			});
			t.start();
		}
	}

}
