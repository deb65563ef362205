/*
 * Collects app behaviour data (user actions, metrics, monitors, traces, page views and hybrid or
 * JS logs) through one singleton that turns each call into a protobuf SubPack. Every public sender
 * validates its arguments, checks that DispatcherContext finished initialising, and passes the
 * shared rate limiter in checkEvent before building a record. The record is stamped with the
 * current page and page-view id, then gets a Common block with app id, vid, client code, agent
 * meta and global vars. addToProtobufSend then routes it: priority 99 goes out in real time,
 * anything else goes to the Producer queue. init must run first, and page state (prevPageID,
 * prevPageViewID, the PV holder) is shared by native and hybrid page calls and persisted as
 * UBT_PVID.
 */
package com.ctrip.ubt.mobile;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.common.DeltaMetricModel;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.FillSequenceSid;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.ProtobufToUBTData;
import com.ctrip.ubt.mobile.common.UBTObject;
import com.ctrip.ubt.mobile.common.WriteSequence;
import com.ctrip.ubt.mobile.metric.CDNCheck;
import com.ctrip.ubt.mobile.metric.ErrorCollection;
import com.ctrip.ubt.mobile.metric.LoadTimeMetric;
import com.ctrip.ubt.mobile.metric.SystemInfoMetric;
import com.ctrip.ubt.mobile.queue.LocalQueue;
import com.ctrip.ubt.mobile.queue.RealTimeSendQueueProtobuf;
import com.ctrip.ubt.mobile.service.HTTPSendData;
import com.ctrip.ubt.mobile.service.QueueStorageService;
import com.ctrip.ubt.mobile.service.RealTimeSendService;
import com.ctrip.ubt.mobile.service.SendDataState;
import com.ctrip.ubt.mobile.util.ConnectionIPByPing;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NetworkUtil;
import com.ctrip.ubt.mobile.util.StringUtil;
import com.ctrip.ubt.mobile.util.TypeConvertUtil;
import com.ctrip.ubt.mobile.util.UUIDUtil;
import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.protobuf.MapFieldEntry;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.Package.SubPack;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 日志代理类，统一日志入口，接收所有业务操作的相关日志
 */

public class UBTMobileAgent implements UBTAgent {

	/**
	 * 保持UBT-SDK的单例实现
	 */
	private enum InstanceEnum {
		/**
		 * Enum-held singleton: the JVM builds the single agent when the enum class is first
		 * loaded, which happens on the first getInstance call.
		 */
		UBTMobileAgent(new UBTMobileAgent());
		private UBTMobileAgent instance = null;

		private InstanceEnum(UBTMobileAgent instance) {
			this.instance = instance;
		}
	}

	public static  UBTMobileAgent getInstance() {
		return InstanceEnum.UBTMobileAgent.instance;
	}


	/**
	 * Set only by the first init call and written into the Common block of every message.
	 */
	private String appID;

	/**
	 * Unlike the other init fields, this is overwritten by every init call, including repeated
	 * ones that otherwise return at once.
	 */
	private String clientCode;

	/**
	 * Created in initBaseParameter from the stored UBT_SID value (default 0), so it is null until
	 * init has run; appTerminated reads it for the traffic metric.
	 */
	private AtomicInteger sid;

	/**
	 * Set by the first init; read only by getCommonDataForDebug.
	 */
	private Environment currentEnv;



	// 是否在主进程运行
    private volatile boolean runInMainProcess;

	/**
	 * Created or restored by UUIDUtil during init; it is the default vid placed in Common blocks
	 * and handed to hybrid pages.
	 */
	public String vid;
	
	/**
	 * Restored from UBT_LAST_ACTIONTIME at init, passed to LoadTimeMetric, and written back by
	 * updateSessionInfo when the app terminates.
	 */
	public volatile long lastActionTime;
	/**
	 * Registered for connectivity changes in init and unregistered in appTerminated (main process
	 * only); each change refreshes the "access" meta entry sent with later messages.
	 */
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				// Only the main process refreshes the ping-based server IP list, and only while a
				// network is connected.
				if(runInMainProcess) {
					if(NetworkUtil.isNetworkConnected(context)) {
						ConnectionIPByPing.getInstance().refreshIPByPing();
					}
				}
				// Updated in every process, so messages built after a network switch report the
				// new network type.
				String access= SystemInfoMetric.getNetType(context);
				meta.put("access", access);
				LogCatUtil.i("UBTMobileAgent","networkChangeReceiver on receive, network change to:"+access);
			}catch (Throwable t){
				LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
			}
		}
	};

	
	
	
	/**
	 * Current page id, "undefine" until the first page view. Every action, metric, trace and
	 * monitor is stamped with it; startPageView, startHybridPage and trackJSLog replace it.
	 */
	private volatile String prevPageID = "undefine";
	/**
	 * Page-view counter: -1 until init loads UBT_PVID. Each new native or hybrid page increments
	 * it, and the new value is saved back to UBT_PVID.
	 */
	private AtomicInteger prevPageViewID= new AtomicInteger(-1);

	/**
	 * Last event type seen by checkEvent; consecutive calls with the same type count as repeats.
	 */
	private volatile String prevEventType = "";
	/**
	 * Number of consecutive events of prevEventType, reset to 1 on a type change or a new second.
	 */
	private AtomicLong maxRepeatStat = new AtomicLong(0);
	/**
	 * Events accepted so far in currentStatSecond.
	 */
	private AtomicLong maxPerSecondStat = new AtomicLong(0);
	/**
	 * Epoch second of the current per-second window; checkEvent advances it when the clock moves
	 * to a later second.
	 */
	private  long currentStatSecond = System.currentTimeMillis()/1000;


	// 外部设置的全局变量
	private Map<String, Object> envMap = Collections.synchronizedMap(new HashMap<String, Object>());

	/**
	 * Sent as the "agent" entries of every message; "access" and "mac" are added or replaced after
	 * init, so earlier messages may lack them. Iterate it only while holding its lock.
	 */
	private Map<String,String> meta = Collections.synchronizedMap(new HashMap<String, String>());

	//UBTInitiator 初始化判断
	private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * True after startHybridPage or trackJSLog and false after a native startPageView;
     * getCurrentPage uses it to decide where to read the current page from.
     */
    private AtomicBoolean isHybridPageView = new AtomicBoolean(false);

    /**
     * Page that was current before the latest hybrid page took over; getCurrentPage reports it as
     * prevpage while in hybrid mode.
     */
    private String hybridPrevPageID = "";
    
	/**
	 * Filled PV subpacks waiting for their duration metric. sendCurrentPV pushes,
	 * sendPVDurationMetric pops and getCurrentPage peeks; because startPageView pops before it
	 * pushes, it holds at most one entry.
	 */
	private  Stack<SubPack> pvUBTDataHolder = new Stack<>();

	/**
	 * Private so that the enum holder owns the only instance.
	 */
	private UBTMobileAgent() {
	}


	//单线程执行实时发送任务
	private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();	

	/**
	 * Shared rate limiter for all event types; returns false when the SDK is not initialised or is
	 * disabled by config. Repeats of the same type over EVENT_THRESHOLD_MAXREPEAT (default 200)
	 * are rejected, and so are events over EVENT_THRESHOLD_MAXPERSECOND (default 100) within one
	 * second. Only the first 50 rejections beyond each limit emit a dataloss metric. Example with
	 * defaults: in one second, calls 101 to 150 are rejected and reported, and calls from 151 on
	 * are rejected silently. The dataloss metric goes through sendMonitorMetric, which skips this
	 * check, so reporting cannot recurse.
	 */
	private boolean checkEvent(String type){
		boolean result = true;
		if(DispatcherContext.getInstance().contextInitHasComplete() && !DispatcherContext.getInstance().addEventDisabled()){
			if(prevEventType!= null&&prevEventType.equalsIgnoreCase(type)){
				long value = maxRepeatStat.incrementAndGet();
				long maxRepeat = DispatcherContext.getInstance().getConfigLong(
						"EVENT_THRESHOLD_MAXREPEAT", 200L);
				if(value>maxRepeat){
					result=false;
					// Caps loss reporting at 50 per burst so that a flood of rejected events does
					// not itself flood the queue.
					if(value<=(maxRepeat+50)){
						sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.Repeat_Num.incrementAndGet(), MsgLoseMetric.RepeatMetricTag);
					}
				}
			}else{
				// A change of type starts a new run with this event counted as the first repeat.
				prevEventType = type;
				maxRepeatStat.getAndSet(1);
			}

			//到下一秒后重新赋值为1
			long curTimeSecond = System.currentTimeMillis()/1000;
			// The first event of each new second resets both counters and is accepted, even if the
			// repeat check above just rejected it.
			if(curTimeSecond>currentStatSecond){
				currentStatSecond = curTimeSecond;
				maxPerSecondStat.getAndSet(0);
				maxRepeatStat.getAndSet(1);
				result = true;
			}else {
				// Counts this event against the current second; the limit is read from config on
				// every call.
				long maxPerSecond = DispatcherContext.getInstance().getConfigLong(
						"EVENT_THRESHOLD_MAXPERSECOND", 100L);
				long value = maxPerSecondStat.incrementAndGet();
				if(value>maxPerSecond){
					result=false;
					if(value<=(maxPerSecond+50)){
						sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.MaxPerSec_Num.incrementAndGet(), MsgLoseMetric.MaxPerSecMetricTag);
					}
				}
			}

			if(!result){
				LogCatUtil.w("UBTMobileAgent","用户操作频率达到的限流配置");
			}
		}else{
			LogCatUtil.d("UBTMobileAgent","Context Init not Complete or Server Set UBT-SDK DISABLED...");
			result = false;
		}
		return result;
	}

	/**
	 * 初始化UBT-SDK，重要！为保证日志内容的完整性,尽可能在App启动的时候初始化，然后仅需要执行一次即可
	 * 
	 * @param context
	 *            {@link Context}
	 * @param appId
	 *            App在UBT-SERVER的唯一key<br>
	 *            由ubt-server分配的appid(主要用来将客户区分开来)
	 * @param clientCode
	 *            呖哔号
	 * @param mainProcess
	 *            是否运行在主进程
	 *            true为主进程中调用,false为非主进程的调用
	 * @param env
	 *            {@link Environment}
	 */
	@Override
	public void init(Context context, String appId, String clientCode, boolean mainProcess,
			Environment env) {

		// Only the first call initialises. Later calls just update clientCode, so appId, process
		// flag and environment cannot be changed after the first init.
		if(!initialized.compareAndSet(false, true)){
			this.clientCode = clientCode;
			return;
		}
		this.appID = appId;
		this.clientCode = clientCode;
		this.runInMainProcess = mainProcess;
		this.currentEnv = env;
		try{
			// Runs before initBaseParameter, which afterwards reads the stored sid, pvid and last
			// action time through DispatcherContext config.
			UBTInitiator.getInstance().initializeUBT(context, mainProcess, env);
			initBaseParameter(context);
			ConnectionIPByPing.getInstance().getConfigServerIPList();
			IntentFilter filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			// The receiver is registered on the context given here; appTerminated unregisters it
			// through DispatcherContext's context.
			context.registerReceiver(networkChangeReceiver, filter);
			((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new UBTUserActionTracker());
			
			// The real-time sending service gets its own thread; the guard above limits it to one
			// per process.
			new Thread(new RealTimeSendService()).start();
			
		}catch (Throwable t){
			// A failure here is only logged; initialized is already true, so calling init again
			// will not retry these steps.
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
	}



	/**
	 * Loads persisted counters and device metadata. The sequence file, traffic baseline, loss tag
	 * and vid are set up first, then sid, pvid, last action time and system meta. In the main
	 * process, slower work (MAC address, random value, CDN check, load time and purging timed-out
	 * stored messages) runs on a background thread.
	 */
	private void initBaseParameter(Context context) {
		WriteSequence.sequenceFileInit(context);
		TrafficStatsMetric.remarkInitialTraffic(context.getApplicationContext(), appID);
		MsgLoseMetric.initTag(appID, "2.2");
		vid = UUIDUtil.generateAndSaveUUID(context.getApplicationContext(), this.isRunInMainProcess());
		// Replaces the null sid with the stored value, defaulting to 0.
		sid = new AtomicInteger(DispatcherContext.getInstance().getConfigInt("UBT_SID",0));
		// Replaces the counter rather than setting it, so pvid numbering continues from the last
		// value saved by page-view calls.
		prevPageViewID= new AtomicInteger(DispatcherContext.getInstance().getConfigInt("UBT_PVID",-1));
		lastActionTime = DispatcherContext.getInstance().getConfigLong("UBT_LAST_ACTIONTIME",0L);
		addMeta(context);
		if(runInMainProcess){
			// Runs off the calling thread, so messages sent right after init may be built before
			// these steps finish.
			new Thread(new Runnable() {
				public void run() {
					meta.put("mac", SystemInfoMetric.getMacAddressAboveSDK23());
					DispatcherContext.getInstance().genUBTRandom();

					if (NetworkUtil.isNetworkConnected(context)){
						CDNCheck.getInstance().init(context);
					}

					LoadTimeMetric.getInstance().init(context,lastActionTime);
					QueueStorageService.getInstance().removeIfTimeout(System.currentTimeMillis());
				}
			}).start();
		}
	}

	/**
	 * Adds device and system info as agent meta for every message.
	 */
	private void addMeta(Context context) {
		meta.putAll(SystemInfoMetric.getSystemInfo(context));
	}



	/**
	 * Fills Common with the agent's own vid and hands the message to normal routing, never
	 * directly to the DB.
	 */
	private void addPackProtobuf(Message msg, boolean hasEnv) {
		SubPack makedSubpack = fillCommonDataToProtobuf(msg.getSubPack(), hasEnv, vid);
		msg.setSubPack(makedSubpack);
		addToProtobufSend(msg,false);
	}
	
	
	/**
	 * Same as the variant above, but takes the vid from the caller; addMetricEvent uses it for
	 * metrics that carry their own identity in tags.
	 */
	private void addPackProtobuf(Message msg, boolean hasEnv, String ubtvid) {
		SubPack makedSubpack = fillCommonDataToProtobuf(msg.getSubPack(), hasEnv, ubtvid);
		msg.setSubPack(makedSubpack);
		addToProtobufSend(msg,false);
	}

	/**
	 * Builds a copy of subpack with a new Common block holding app id, the given vid, client code,
	 * all meta entries and, when hasEnv is set, all global vars. Global var values are converted
	 * with String.valueOf, so a null value is sent as "null".
	 */
	private SubPack fillCommonDataToProtobuf(SubPack subpack, boolean hasEnv, String ubtvid) {

		Common.Builder commonBuilder = new Common.Builder();
		commonBuilder.appid(appID);
		commonBuilder.vid(ubtvid);
		commonBuilder.cid(clientCode);

		List<MapFieldEntry> metaMapFieldList = new ArrayList<MapFieldEntry>();
		MapFieldEntry mapField = null;
		// A synchronized map must be locked by hand while iterating, or a concurrent put could
		// break the loop.
		synchronized (meta) {
			for (String key : meta.keySet()) {
				mapField = new MapFieldEntry(key, meta.get(key));
				metaMapFieldList.add(mapField);
			}
		}
		commonBuilder.agent(metaMapFieldList);

		if (hasEnv) {
			List<MapFieldEntry> envMapFieldList = new ArrayList<MapFieldEntry>();
			synchronized (envMap) {
				for (String key : envMap.keySet()) {
					mapField = new MapFieldEntry(key, String.valueOf(envMap.get(key)));
					envMapFieldList.add(mapField);
				}
			}
			commonBuilder.custvars(envMapFieldList);
		}

		Common common = commonBuilder.build();

		// The builder copies the existing subpack, so any Common set earlier is replaced rather
		// than merged.
		return new SubPack.Builder(subpack).common(common).build();
	}

	/**
	 * Sets the expiry to offer time plus the TTL configured for the type, for example 1000 + 500 =
	 * 1500. Priority 99 means real time: when offline the message goes to the Producer queue;
	 * m_monitor goes to the TCP real-time queue; other types go on the single-thread executor,
	 * which sends by TCP or HTTP and saves failed sends to the DB. Other priorities go to the
	 * Producer queue, or straight to the DB when saveToDB is true.
	 */
	private void addToProtobufSend(Message msg,boolean saveToDB){
		long ttlTime = DispatcherContext.getInstance().getTTLByType(msg.getType());
		long expiretime = msg.getOfferTime()+ttlTime;
		msg.setExpireTime(expiretime);
		final Message newMsg = msg;

        if(newMsg.getPriority()==99){
            if(!NetworkUtil.isNetworkConnected(DispatcherContext.getInstance().getContext())){
                Producer.getInstance().add(newMsg);
                LogCatUtil.w("UBTMobileAgent", "Network is not available, so save ubtdata to LocalQueue.");
            }else{
              if("m_monitor".equals(newMsg.getType())) { //监控数据为:m_monitor 暂作为系统级数据,不走实时的http发送，而是走复用的tcp连接实时发送
                   RealTimeSendQueueProtobuf.getInstance().put(newMsg.getSubPack());
              }else {
            	  // The single-thread executor keeps real-time sends in submission order and off
            	  // the caller's thread.
            	  singleThreadExecutor.execute(new Runnable() {
                          public void run() {
                              try {
                                  // DispatcherContext decides the transport: true selects HTTP,
                                  // false keeps the protobuf TCP path.
                                  if(!DispatcherContext.getInstance().switchTcpToHttp()) { //TCP连接发送失败或者桥失败时,切换使用HTTP协议来发送SubPack数据
                                      SendDataState sendData= new SendDataState();
                                      if(!sendData.realTimeSendSubPackData(newMsg.getSubPack())){
                                          LogCatUtil.w("UBTMobileAgent", "RealTime Send Trace/Metric fail, then save subpack to DB.");
                                          addSubPackDataToDB(newMsg);
                                      }
                                  }else{
                                	  HTTPSendData httpSendData = new HTTPSendData();
                                      // The HTTP path needs the subpack converted to the UBTData
                                      // format for its type.
                                      if(!httpSendData.realTimeSendUBTData(ProtobufToUBTData.subpackToUBTData(newMsg.getSubPack(), newMsg.getType()))){
                                      	addSubPackDataToDB(newMsg);
                                      }
                                  }
                              } catch (Exception ex) {
                            	  // An exception here is only logged; the message is not written
                            	  // to the DB in that case.
                            	  LogCatUtil.e("UBTMobileAgent", ex.getMessage(), ex);
                              }

                          }
            	  });
              }
            }
        }else{
            if(!saveToDB){
                Producer.getInstance().add(newMsg);
            }else{
                addSubPackDataToDB(newMsg);
            }
        }


	}

	/**
	 * Producer.addToDB takes a list, so the single subpack is wrapped in one.
	 */
	private void addSubPackDataToDB(Message msg) {
		List<SubPack> subPackList = new ArrayList<>();
		subPackList.add(msg.getSubPack());
		Producer.getInstance().addToDB(msg, subPackList);
	}


	/**
	 * 用户在页面上发生的任何操作,如点击按钮等均可以用该方法来记录。
	 * 
	 * @param type
	 *            用户操作类型
	 * @param target
	 *            操作的目标
	 * @param category
	 *            操作分类
	 * @param userData
	 *            用户自定义的日志内容
	 */
	@Override
	public void sendEvent(String type, String target, String category, Map<String, Object> userData) {
		// Checks run in order: an empty type is counted as dataloss, an uninitialised SDK is
		// logged, then the rate limiter runs. Only after all three is the user data copied, so
		// later changes by the caller to its own map cannot affect the record.
		try{
			if(type == null || type.trim().length()<1){
				LogCatUtil.e("UBTMobileAgent","无效参数:type为空.Ignore userAction event.");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), MsgLoseMetric.ErrorArgMetricTag);
				return;
			}

			if(!verifyInitialParameter("m_action")){
				LogCatUtil.e("UBTMobileAgent", "Event type:" + type);
				return;
			}
			if (!checkEvent("m_action")){
				LogCatUtil.w("UBTMobileAgent","lose sendEvent data");
				return;
			}

			Map<String, Object> copyUserData;
            if(userData == null){
                copyUserData = new HashMap<String, Object>();
            }else{
                copyUserData = new HashMap<String, Object>(userData);
            }

			// The priority comes from config, with 4 as the default for actions.
			short prior = DispatcherContext.getInstance().getPriorByType("m_action", (short) 4);

			// A stored UBT_PVID wins over the in-memory counter; -1 means nothing is stored.
			int pvId = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);

			long ts = System.currentTimeMillis();

			UserAction.Builder userActionBuilder = new UserAction.Builder();
			userActionBuilder.ts(ts);
			if(pvId == -1) {
				pvId = prevPageViewID.get();
			}
			userActionBuilder.pvid((long)pvId);
			userActionBuilder.page(prevPageID);
			userActionBuilder.action_code(type);
			userActionBuilder.target(target);
			userActionBuilder.category(category);
			userActionBuilder.realtime(0);

			List<MapFieldEntry> userDataMapFieldList = new ArrayList<MapFieldEntry>();
			MapFieldEntry mapField = null;
			for (String key : copyUserData.keySet()) {
				// Every value is turned into a string by TypeConvertUtil before being sent as
				// extra data.
				mapField = new MapFieldEntry(key, TypeConvertUtil.objectToString(copyUserData.get(key)));
				userDataMapFieldList.add(mapField);
			}
			userActionBuilder.extra_data(userDataMapFieldList);

			List<UserAction> userActionList = new ArrayList<UserAction>();
			userActionList.add(userActionBuilder.build());

			SubPack subpack = new SubPack.Builder().action(userActionList).build();

			Message msg = new Message("m_action", "3", prior, ts, subpack);
			addPackProtobuf(msg, true);

		LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid()+" invoke sendEvent.");
		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
	}


	/**
	 * 针对不用延迟（实时）的数据,或对延迟敏感的数据,使用该方法。
	 * <p>
	 * 默认priority为3
	 * 
	 * @param name
	 *            自定义字段
	 * @param value
	 *            数字值
	 * @param tags
	 *            扩展信息
	 */
	@Override
	public void sendMetric(String name, Number value, Map<String, String> tags) {
		// The default priority is the configured m_metric value, or 3 if none is set.
		short prior = DispatcherContext.getInstance().getPriorByType("m_metric", (short) 3);
		sendMetric(name, value, tags, prior);
	}

	/**
	 * 针对不用延迟(实时)的数据,或对延迟敏感的数据,使用该方法.
	 * 
	 * @param name
	 *            自定义字段
	 * @param value
	 *            数字值
	 * @param tags
	 *            扩展信息
	 * @param priority
	 *            数据优先级
	 */
	@Override
	public void sendMetric(String name, Number value, Map<String, String> tags, short priority) {

		// Both name and value are required; a missing one is reported as dataloss and nothing is
		// sent.
		try{
			if(name == null || value == null || name.trim().length()<1){
				LogCatUtil.e("UBTMobileAgent","无效参数:name,value为空.Ignore sendMetric event.");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), MsgLoseMetric.ErrorArgMetricTag);
				return;
			}

			if(!verifyInitialParameter("m_metric")) {
				LogCatUtil.e("UBTMobileAgent", "Metric name:" + name);
				return;
			}
			if (!checkEvent("m_metric")) {
				LogCatUtil.w("UBTMobileAgent", "lose sendMetric data");
				return;
			}

			// A priority below 1 is replaced by the configured one; only an effective 99 marks the
			// metric as real time.
			priority = checkPriority("m_metric", priority);
			final int realTimeSend = (priority==99)?1:0;

			Map<String, String> copyTags;
			if(tags == null){
				copyTags = new HashMap<String, String>();
			}else {
				copyTags = new HashMap<String, String>(tags);
			}

			int pvId = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
			if(pvId == -1) {
				pvId = prevPageViewID.get();
			}
			long ts = System.currentTimeMillis();

			UserMetric.Builder userMetricBuilder = new UserMetric.Builder();
			userMetricBuilder.ts(ts);
			userMetricBuilder.pvid((long)pvId);
			userMetricBuilder.page(prevPageID);
			userMetricBuilder.metric_name(name);
			userMetricBuilder.metric_value(value.doubleValue());
			userMetricBuilder.realtime(realTimeSend);
			// Real-time metrics get their sid and sequence numbers from WriteSequence, matching
			// what trackMonitor and real-time traces do.
			if(realTimeSend==1){
				userMetricBuilder.sid(WriteSequence.createSidSequenceNum());
				userMetricBuilder.sequence(WriteSequence.createMonitorSequenceNum());
			}

			List<MapFieldEntry> tagsMapFieldList = new ArrayList<MapFieldEntry>();
			MapFieldEntry mapField = null;
			for (String key : copyTags.keySet()) {
				mapField = new MapFieldEntry(key, copyTags.get(key));
				tagsMapFieldList.add(mapField);
			}
			userMetricBuilder.tags(tagsMapFieldList);

			List<UserMetric> userMetricList = new ArrayList<UserMetric>();
			userMetricList.add(userMetricBuilder.build());

			SubPack subpack = new SubPack.Builder().metric(userMetricList).build();

			Message msg = new Message("m_metric", "3", priority, ts, subpack);
			addPackProtobuf(msg, true);

			LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid()+" invoke sendMetric."+"name:"+name+" value:"+value+" tag:"+tags+" priority:"+priority);
		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
	}


	/**
	 * 应用内关键路径的监控数据,均为实时上报
	 * 
	 * @param name
	 *            监控字段
	 * @param value
	 *            数值
	 * @param tags
	 *            扩展属性
	 */
	@Override
	public void trackMonitor(String name, Number value, Map<String, String> tags) {

		// Monitors are always flagged real time with sequence and sid. Their default priority is
		// 99, so when online they go to the TCP real-time queue in addToProtobufSend.
		try{
			if(name == null || value == null || name.trim().length()<1){
				LogCatUtil.e("UBTMobileAgent","无效参数:name,value为空.Ignore trackMonitor event.");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), MsgLoseMetric.ErrorArgMetricTag);
				return;
			}

			if(!verifyInitialParameter("m_monitor")){
				LogCatUtil.e("UBTMobileAgent", "Monitor name:" + name);
				return;
			}
			if (!checkEvent("m_monitor")){
				LogCatUtil.w("UBTMobileAgent", "lose trackMonitor data");
				return;
			}

			// If config gives m_monitor a priority other than 99, the message falls back to the
			// Producer queue even though it is flagged real time.
			short prior = DispatcherContext.getInstance().getPriorByType("m_monitor", (short) 99);
			

			Map<String, String> copyTags;
			if(tags == null){
				copyTags = new HashMap<String, String>();
			}else {
				copyTags = new HashMap<String, String>(tags);
			}

			int pvId = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
			if(pvId == -1) {
				pvId = prevPageViewID.get();
			}

			long ts = System.currentTimeMillis();

			Monitor.Builder monitorBuilder = new Monitor.Builder();
			monitorBuilder.ts(ts);
			monitorBuilder.sequence(WriteSequence.createMonitorSequenceNum());
			monitorBuilder.sid(WriteSequence.createSidSequenceNum());
			monitorBuilder.pvid((long)pvId);
			monitorBuilder.page(prevPageID);
			monitorBuilder.metric_name(name);
			monitorBuilder.metric_value(value.doubleValue());
			monitorBuilder.realtime(1);

			List<MapFieldEntry> tagsMapFieldList = new ArrayList<MapFieldEntry>();
			MapFieldEntry mapField = null;
			for (String key : copyTags.keySet()) {
				mapField = new MapFieldEntry(key, copyTags.get(key));
				tagsMapFieldList.add(mapField);
			}
			monitorBuilder.tags(tagsMapFieldList);
			
			List<Monitor> monitorList = new ArrayList<Monitor>();
			monitorList.add(monitorBuilder.build());

			SubPack subpack = new SubPack.Builder().monitor(monitorList).build();

			Message msg = new Message("m_monitor", "1", prior, ts, subpack);
			addPackProtobuf(msg,true);

		LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid()+" invoke trackMonitor. name:"+name+" value:"+value+" tag:"+tags);
		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
	}


	/**
	 * 记录用户习惯、业务数据，包括关键节点
	 * <p>
	 * 默认priority为6
	 * 
	 * @param key
	 *            自定义数据字段的key
	 * @param userData
	 *            自定义数据(可为字符串,map,list等)
	 */
	@Override
	public void trace(String key, Object userData) {
		// The default priority is the configured m_trace value, or 6 if none is set.
		short prior = DispatcherContext.getInstance().getPriorByType("m_trace", (short) 6);
		trace(key, userData, prior);
	}

	/**
	 * * 记录用户习惯、业务数据，包括关键节点.
	 *
	 * @param key 非空
	 * @param userData 用户自定义的日志内容
	 * @param priority 数据优先级
	 */
	@Override
	public void trace(String key, Object userData, short priority) {
		// Same flow as sendMetric, except that userData of any shape is flattened into a string
		// map by TypeConvertUtil.objectConvertToJson before it is stored as extra data.
		try {
			if(key == null || key.trim().length()<1){
				LogCatUtil.e("UBTMobileAgent","无效参数:key为空.Ignore trace event.");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), MsgLoseMetric.ErrorArgMetricTag);
				return;
			}
			
			if(!verifyInitialParameter("m_trace")){
				LogCatUtil.e("UBTMobileAgent", "trace key:" + key);
				return;
			}

			if (!checkEvent("m_trace")){
				LogCatUtil.w("UBTMobileAgent","lose trace data");
				return;
			}

			Map<String, String> copyUserData = TypeConvertUtil.objectConvertToJson(userData);

			priority = checkPriority("m_trace", priority);
			// Example: priority 0 becomes the configured m_trace priority; if that is 99, the
			// trace is marked real time and numbered.
			final int realTimeSend = (priority==99)? 1 : 0;

			int pvId = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
			long ts = System.currentTimeMillis();

			UserTrace.Builder userTraceBuilder = new UserTrace.Builder();
			if(pvId == -1) {
				pvId = prevPageViewID.get();
			}
			userTraceBuilder.pvid((long) pvId);
			userTraceBuilder.ts(ts);
			userTraceBuilder.page(prevPageID);
			userTraceBuilder.trace_code(key);
			userTraceBuilder.realtime(realTimeSend);
			if(realTimeSend==1){
				userTraceBuilder.sid(WriteSequence.createSidSequenceNum());
				userTraceBuilder.sequence(WriteSequence.createMonitorSequenceNum());
			}

			List<MapFieldEntry> userDataMapFieldList = new ArrayList<MapFieldEntry>();
			MapFieldEntry mapField = null;
			for (Map.Entry<String, String> entry : copyUserData.entrySet()) {
				mapField = new MapFieldEntry(entry.getKey(), entry.getValue());
				userDataMapFieldList.add(mapField);
			}
			userTraceBuilder.extra_data(userDataMapFieldList);

			List<UserTrace> userTraceList = new ArrayList<UserTrace>();
			userTraceList.add(userTraceBuilder.build());

			SubPack subpack = new SubPack.Builder().trace(userTraceList).build();

			Message msg = new Message("m_trace", "3", priority, ts, subpack);
			addPackProtobuf(msg,true);

		LogCatUtil.i("UBTMobileAgent", android.os.Process.myPid()+" invoke trace.");
		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
	}
	
	
	/**
	 * 创建一个按key记录trace数据的对象
	 * <p>
	 * 默认priority为6
	 * 
	 * @param key
	 *            自定义数据字段的key
	 */
	@Override
	public UBTObject traceWithCode(String key) {
		// Returns null if building the UBTObject throws; otherwise the object keeps the key and
		// the configured trace priority.
		UBTObject ubtObject = null;
		try {
			short prior = DispatcherContext.getInstance().getPriorByType("m_trace", (short) 6);
			
			ubtObject = new UBTObject(key, prior);
		} catch (Throwable t) {
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
		
		return ubtObject;
	}
	

	/**
	 * Priorities of 0 or below fall back to the type's configured priority; any positive value,
	 * including 99, passes through unchanged.
	 */
	private short checkPriority(String type,short priority) {
		short effectPriority;
		if(priority<1){
			effectPriority = DispatcherContext.getInstance().getPriorByType(type);
		}else{
			effectPriority = priority;
		}
		return effectPriority;
	}


	/**
	 * 设置自定义的参数
	 * 
	 * @param map
	 */
	@Override
	public void setGlobalVars(Map<String,Object> map) {
		// Entries with a null or empty key are skipped; later calls overwrite values for keys
		// already set, and values stay in place for all later messages.
		try {
			if(map == null || map.isEmpty()) {
				return;
			}
			for(Map.Entry<String,Object> entry:map.entrySet()){
				if(!TextUtils.isEmpty(entry.getKey())) {
					envMap.put(entry.getKey(),entry.getValue());
				}
			}
		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
	}

	
	
	/**
	 * 启动页面,每个页面必须单独调用
	 * 
	 * @param pageID
	 *            页面唯一标识符
	 * @return 当前生效的pvID
	 */
	@Override
	public int startPageView(String pageID) {
		// Same as the attribute form with no attributes.
		return startPageView(pageID, null);
	}

	/**
	 * 启动页面,每个页面必须单独调用
	 * 
	 * @param pageID 页面唯一标识符
	 * @param attrMap 具体的属性信息
	 * @return 当前生效的pvID
	 */
	@Override
	public int startPageView(String pageID,Map<String,Object> attrMap) {

		// Each guard returns the current pvid unchanged: an empty page id (reported as dataloss),
		// a non-main process, or an uninitialised SDK. The duration of the page being left must be
		// sent before the new PV is pushed, or the pop would measure the new page at about zero.
		// The returned id is the one in effect after any increment.
		try {
			if(pageID == null || pageID.trim().length()<1){
				LogCatUtil.e("UBTMobileAgent","pageID为空,忽略 m_pv");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), MsgLoseMetric.ErrorArgMetricTag);
				return prevPageViewID.get();
			}

			if (!isRunInMainProcess()) {
				LogCatUtil.w("UBTMobileAgent", "pageView只能主进程进行调用...");
				return prevPageViewID.get();
			}

			if (!DispatcherContext.getInstance().contextInitHasComplete()) {
				LogCatUtil.e("UBTMobileAgent","未调用初始化方法,忽略 m_pv pageID:"+pageID);
				return prevPageViewID.get();
			}

            // A native page view ends hybrid mode for getCurrentPage.
            isHybridPageView.compareAndSet(true, false);
			//先发送当前的页面停留时长，再记录现在到新页面的相关数据
			sendPVDurationMetric();
			
			
			sendCurrentPV(pageID, attrMap);

			LogCatUtil.i("UBTMobileAgent", android.os.Process.myPid()+" invoke pageView.");
		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
		return prevPageViewID.get();
	}


	/**
	 * Plain map filled by appendCurrentPVAttributes and emptied when the next duration metric
	 * copies it into its tags.
	 */
	private Map<String,Object> preAttrMap = new HashMap<String,Object>();
	/**
	 * 追加属性到当前页面，且将在该页面的下一个页面失效。
	 * <p>
	 * 一般在 startPageView 之前调用！
	 * 
	 * @param attrMap
	 *            key-value类型
	 */
	@Override
	@Deprecated
	public void appendCurrentPVAttributes(Map<String, Object> attrMap) {
		// Attributes end up in the tags of the duration metric for the page being left, sent at
		// the next startPageView or at appTerminated.
		try {
			if(attrMap == null || attrMap.isEmpty()) {
				return;
			}
			preAttrMap.putAll(attrMap);
		} catch (Throwable t) {
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
	}

	
	/**
	 * Example: with pvid 5 on page "A", starting page "B" sends pvid 6, prevpvid 5, prevpage "A",
	 * then sets the current page to "B" and saves 6 as UBT_PVID. When rate-limited it returns
	 * before any state changes.
	 */
	private void sendCurrentPV(String pageID,Map<String,Object> attrMap){
		if (!checkEvent("m_pv"))
			return;
		try {
			Map<String, Object> copyAttrMap;
			if (attrMap == null) {
				copyAttrMap = new HashMap<String, Object>();
			} else {
				copyAttrMap = new HashMap<String, Object>(attrMap);
			}

			// Read before the increment below, so the record links back to the page it replaces.
			int prevPVID = prevPageViewID.get();
			long ts = System.currentTimeMillis();

			PageView.Builder pvBuilder = new PageView.Builder();
			pvBuilder.ts(ts);
			pvBuilder.page(pageID);
			pvBuilder.pvid((long)(prevPageViewID.incrementAndGet())); // 自增，获得新的PV的ID
			pvBuilder.prevpvid((long)prevPVID);
			pvBuilder.prevpage(prevPageID);
			pvBuilder.realtime(0);
			pvBuilder.duration(0L);

			List<MapFieldEntry> attrMapFieldList = new ArrayList<>();
			MapFieldEntry mapField = null;
			for (String key : copyAttrMap.keySet()) {
				mapField = new MapFieldEntry(key, TypeConvertUtil.objectToString(copyAttrMap.get(key)));
				attrMapFieldList.add(mapField);
			}
			pvBuilder.extra_data(attrMapFieldList);

			List<PageView> pageViewList = new ArrayList<>();
			pageViewList.add(pvBuilder.build());

			SubPack subpack = new SubPack.Builder().pv(pageViewList).build();
			// Common is filled here as well so that the copy kept for the duration metric already
			// carries identity and meta; addPackProtobuf fills it again when sending.
			SubPack makedSubPack = fillCommonDataToProtobuf(subpack, true, vid);

			// Updated only after the builder has read the old value as prevpage.
			prevPageID = pageID;
			pvUBTDataHolder.push(makedSubPack);

			short prior = DispatcherContext.getInstance().getPriorByType("m_pv", (short) 10);
			Message msg = new Message("m_pv","2", prior, ts, makedSubPack);
			addPackProtobuf(msg,true);

			//将pvID更新到db中
			DispatcherContext.getInstance().updateConfig("UBT_PVID", String.valueOf(prevPageViewID.get()));
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent",e.getMessage());
		}
	}


	
	/**
	 * 新建delta指标
	 * 
	 * @param metricName
	 *            指标名
	 * @param initValue
	 *            初始值
	 */
	@Override
	public void initDeltaMetric(String metricName, double initValue) {

		// The overflow test is true only for infinite values, since no finite double exceeds
		// Double.MAX_VALUE in magnitude.
		try{
			if (TextUtils.isEmpty(metricName) || Math.abs(initValue) > Double.MAX_VALUE) {
				LogCatUtil.e("UBTMobileAgent","metricName为空或者initValue值溢出,忽略 initDeltaMetric");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), MsgLoseMetric.ErrorArgMetricTag);
				return;
			}

			// Only records the starting value; the value returned here is not sent.
			DeltaMetricModel.initOrUpdateDeltaMetric(metricName, initValue);
		LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid()+" invoke initDeltaMetric.");
		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
	}

	/**
	 * 根据新值计算差值并发送监控数据
	 * 
	 * @param metricName
	 *            指标名
	 * @param curValue
	 *            当前值
	 * @param tags
	 *            扩展信息
	 */
	@Override
	public void sendDeltaMetric(String metricName, double curValue, Map<String, String> tags) {

		// There is no separate init check; checkEvent already rejects calls made before
		// DispatcherContext is ready.
		try{
			if (TextUtils.isEmpty(metricName) || Math.abs(curValue) > Double.MAX_VALUE) {
				LogCatUtil.e("UBTMobileAgent","metricName为空或者curValue值溢出,忽略 sendDeltaMetric");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), MsgLoseMetric.ErrorArgMetricTag);
				
				return;
			}
			if (!checkEvent("m_metric")) {
				return;
			}

			// DeltaMetricModel both stores curValue and returns the value to send, so each call
			// affects the next delta for the same name.
			double deltaValue = DeltaMetricModel.initOrUpdateDeltaMetric(metricName, curValue);

			if (Math.abs(deltaValue) > Double.MAX_VALUE) {
				LogCatUtil.e("UBTMobileAgent","sendDeltaMetric deltaValue值溢出,忽略 sendDeltaMetric");
				sendMonitorMetric("fx.ubt.mobile.dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), MsgLoseMetric.ErrorArgMetricTag);
				
				return;
			}
			// If tags carry sid, pvid, page and vid, the metric is sent under those identifiers
			// instead of the agent's current ones.
			addMetricEvent(metricName, deltaValue, tags);

		LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid()+" invoke sendDeltaMetric.");
		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
	}

	
	
	/**
	 * 处理软件异常,如有触发(比如crash时调用)
	 */
	@Override
	public void appTerminated() {
		
		// Persists in-memory state at shutdown: sends the error metric, dumps the local queue,
		// numbers the messages and saves them to queue storage. In the main process it then saves
		// the session, sends the last page duration and traffic metrics, and stops the dispatcher,
		// DB, sequence file and receiver in that order. One try covers all steps, so a failure
		// skips every step after it.
		try{
		LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid()+" invoke appTerminated.");
		
		ErrorCollection.getInstance().sendErrorMetric();

		//将内存队列中的数据保存到QueueStorage中
		List<Message> queueMsgs = new ArrayList<Message>(LocalQueue.getInstance().getQueueMaxMsgs());
		// Sized to the queue's maximum so that the dump fills a list that does not need to grow.
		LocalQueue.getInstance().dump(queueMsgs);
		// Sequence and sid numbers are filled in before storage, because queued messages may not
		// have them yet.
		queueMsgs =  FillSequenceSid.fillSeqAndSid(queueMsgs);
		QueueStorageService.getInstance().save(queueMsgs);
		
		if (isRunInMainProcess()) { // 判断是否在主进程中
			updateSessionInfo();

			sendPVDurationMetric();
			TrafficStatsMetric.sendMetric(appID,sid.get(),clientCode,prevPageViewID.get(),prevPageID, vid, meta);

			Dispatcher.getInstance().stop();
			QueueStorageService.getInstance().closeDB();
			WriteSequence.sequenceFileClose();
	        DispatcherContext.getInstance().getContext().unregisterReceiver(networkChangeReceiver);
		}
		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
	}
	
	
	/**
	 * 判断当前进程是否为主进程
	 * 
	 * @return boolean
	 */
	public boolean isRunInMainProcess() {
		return runInMainProcess;
	}


	/**
	 * 更新session信息到配置中
	 */
	private  void updateSessionInfo() {
		// Saving lastActionTime lets initBaseParameter restore it on the next start.
		Map<String,String> map = new HashMap<>(8);
		map.put("UBT_LAST_ACTIONTIME", String.valueOf(lastActionTime));
		DispatcherContext.getInstance().updateConfig(map);
	}


	/**
	 * Returns false, after logging the rejected type, until DispatcherContext reports that
	 * initialisation is complete.
	 */
	private  boolean verifyInitialParameter(String action) {
		if(!DispatcherContext.getInstance().contextInitHasComplete()) {
			LogCatUtil.e("UBTMobileAgent","未调用初始化方法,忽略 "+action);
			return false;
		}else{
			return true;
		}
	}

	/**
	 * 计算页面在前台停留时间(duration)并发送
	 * 在切换页面PV(pageView)或应用退出时调用
	 */
	private  void sendPVDurationMetric() {
		// Pops the last PV and sends the time since its timestamp as fx.ubt.mobile.pv.duration, in
		// milliseconds; for example, a PV at 10000 ended at 25000 gives 15000. Pending attributes
		// from appendCurrentPVAttributes are added to the tags and cleared. The metric goes
		// through the public sendMetric, so it is still subject to validation and the rate
		// limiter.
		try {
			if(!pvUBTDataHolder.isEmpty()) {
				long currentTime = System.currentTimeMillis();
				SubPack subpack = pvUBTDataHolder.pop();
				if(subpack.pv.size()>=1) {
					Map<String,String> tag = new HashMap<String,String>();
					PageView pv = subpack.pv.get(0);
					tag.put("pagecode", pv.page);
					long duration = currentTime-pv.ts;

					if(preAttrMap.size() > 0 ) {
						tag.putAll(TypeConvertUtil.hashMapConvert(preAttrMap));
						preAttrMap.clear();
					}
				sendMetric("fx.ubt.mobile.pv.duration",duration,tag);
				}
			}
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent",e.getMessage());
		}
	}


	/**
	 * Internal dataloss reporting: it skips both the init check and checkEvent, so rejected events
	 * can still be counted.
	 */
	private void sendMonitorMetric(String name, double value,Map<String,String> tags)
	{
		try{
			if(name==null || name.trim().length()<1){
				LogCatUtil.e("UBTMobileAgent","无效参数:name为空.Ignore sendMonitorMetric event.");
				return;
			}
			
			addMetricEvent(name, value, tags);
			LogCatUtil.i("UBTMobileAgent", android.os.Process.myPid()+" invoke sendMonitorMetric.");
		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
	}
	
	
	/**
	 * Chooses the metric's identity. Without a full set of sid, pvid, page and vid tags, it uses
	 * the stored or in-memory pvid, the current page, the agent vid and global vars. Otherwise it
	 * uses the values from the tags and no global vars. Example: tags {sid:"3", pvid:"12",
	 * page:"p", vid:"v"} send pvid 12, sid 3, page "p" and Common vid "v". A non-numeric sid or
	 * pvid throws NumberFormatException to the caller's catch.
	 */
	private void addMetricEvent(String metricName, double value, Map<String, String> tags) {
		short prior = DispatcherContext.getInstance().getPriorByType("m_metric", (short) 3);
		long ts = System.currentTimeMillis();
		UserMetric data;
		
		if (isNativeDeltaMetric(tags)) {
			
			int pvId = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
			if(pvId == -1) {
				pvId = prevPageViewID.get();
			}
			data = genMetricBodyData(pvId, prevPageID, metricName, value, tags);
			UserMetric userMetrcData = new UserMetric.Builder(data).build();
			List<UserMetric> userMetricList = new ArrayList<UserMetric>();
			userMetricList.add(userMetrcData);
			SubPack subpack = new SubPack.Builder().metric(userMetricList).build();
			Message msg = new Message("m_metric", "3", prior, ts, subpack);
			addPackProtobuf(msg,true);
		} else {
			
			int pvid = TextUtils.isEmpty(tags.get("pvid")) ? -1 : Integer.parseInt(tags.get("pvid"));
			String page = TextUtils.isEmpty(tags.get("page")) ? "-1" : tags.get("page");
			String ubtvid = TextUtils.isEmpty(tags.get("vid")) ? "-1" : tags.get("vid");
			int sid = TextUtils.isEmpty(tags.get("sid")) ? -1 : Integer.parseInt(tags.get("sid"));
			data = genMetricBodyData(pvid, page, metricName, value, tags);
			UserMetric userMetrcData = new UserMetric.Builder(data).sid((long)sid).build();
			List<UserMetric> userMetricList = new ArrayList<UserMetric>();
			userMetricList.add(userMetrcData);
			SubPack subpack = new SubPack.Builder().metric(userMetricList).build();
			Message msg = new Message("m_metric", "3", prior, ts, subpack);
			addPackProtobuf(msg,false,ubtvid);
		}
	}
	
	
	/**
	 * Builds a non-real-time metric with its own timestamp; a null tags map gives an empty tag
	 * list.
	 */
	private UserMetric genMetricBodyData(int pvid, String page, String metricName, double value,
			Map<String, String> tags) {
		Map<String, String> copyTags;
		if (tags == null) {
			copyTags = new HashMap<String, String>();
		} else {
			copyTags = new HashMap<String, String>(tags);
		}

		UserMetric.Builder userMetricBuilder = new UserMetric.Builder();

		userMetricBuilder.ts(System.currentTimeMillis());
		userMetricBuilder.pvid((long)pvid);
		userMetricBuilder.page(page);
		userMetricBuilder.metric_name(metricName);
		userMetricBuilder.metric_value(value);
		userMetricBuilder.realtime(0);

		List<MapFieldEntry> tagsMapFieldList = new ArrayList<MapFieldEntry>();
		MapFieldEntry mapField = null;
		for (String key : copyTags.keySet()) {
			mapField = new MapFieldEntry(key, copyTags.get(key));
			tagsMapFieldList.add(mapField);
		}
		userMetricBuilder.tags(tagsMapFieldList);
		return userMetricBuilder.build();
	}
	
	
	/**
	 * True when tags are null or empty, or when any of sid, pvid, page or vid is missing or empty;
	 * for example, {sid:"1"} alone is true.
	 */
	private boolean isNativeDeltaMetric(Map<String, String> tags) {
		return !(tags != null && !tags.isEmpty()) || TextUtils.isEmpty(tags.get("sid")) || TextUtils.isEmpty(tags.get("pvid")) || TextUtils.isEmpty(tags.get("page")) || TextUtils.isEmpty(tags.get("vid"));
	}


	
    /**
     * Lifecycle hooks required by UBTAgent, left empty; activity lifecycle events reach the
     * UBTUserActionTracker registered in init.
     */
    @Override
    public void onCreate(){
    }
    @Override
    public void onStart() {
    }
	@Override
	public void onResume(){
    }

	@Override
	public void onPause(){
    }
	@Override
	public void onDestory(){
    }

    public String getVid() {
        return vid;
    }

    /**
     * Page views are counted only in the main process, so other processes read the stored UBT_PVID
     * (default -1).
     */
    public int getPrevPageViewID() {
		if (isRunInMainProcess()) {
			return prevPageViewID.get();
		} else {
			return DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);
		}

    }
    
    @Override
    public Map<String, String> getCurrentPage() {
    	// Returns the identity of the current page. In hybrid mode, page and prevpage come from
    	// the agent fields; otherwise they come from the PV waiting in the holder; with neither,
    	// both are empty strings. Any failure returns whatever entries were added before it.
    	Map<String, String> currentPageInfo = new HashMap<String, String>();
    	 try {
    		 currentPageInfo.put("clientcode", clientCode);
    		 currentPageInfo.put("vid", vid);
    		 currentPageInfo.put("sid", String.valueOf(WriteSequence.getSessionId()));
    		 currentPageInfo.put("pvid", String.valueOf(prevPageViewID.get()));
    		 String page = "";
    		 String prevpage = "";
				if (isHybridPageView.get()) {
					page = prevPageID;
					prevpage = hybridPrevPageID;
				} else if (!pvUBTDataHolder.isEmpty()) {
					 SubPack subpack = pvUBTDataHolder.peek();
					 PageView pv = subpack.pv.get(0);
					 if(pv!=null) {
						 page = pv.page;
						 prevpage = pv.prevpage;
					 }
				 }
		         currentPageInfo.put("page",page);
		         // AtomicBoolean's string form is "true" or "false", matching its current value.
		         currentPageInfo.put("hybrid", String.valueOf(isHybridPageView));
		         currentPageInfo.put("prevpage", prevpage);

		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent",e.getMessage());
		}
    	return currentPageInfo;
    }

	@Override
	public String startHybridPage(String pageID) {
		// Hands a starting hybrid page the native context as JSON and switches to hybrid mode
		// without sending a PV. Example: on page "A" with pvid 7 in the main process, starting "H"
		// returns ppi "A", ppv "7" and pvid "8", then sets the current page to "H", keeps "A" as
		// hybridPrevPageID and saves 8.
		Map<String, String> hybridPage = new HashMap<String, String>();
		isHybridPageView.compareAndSet(false, true);
		hybridPage.put("ver", "1.0");
		hybridPage.put("vid", vid);
		hybridPage.put("sid", String.valueOf(WriteSequence.createSidSequenceNum()));
        hybridPage.put("ppi",prevPageID);
        // Read before the increment on the next line, so ppv is the pvid of the page being left.
        hybridPage.put("ppv", String.valueOf(getPrevPageViewID()));
        hybridPage.put("pvid", String.valueOf(prevPageViewID.incrementAndGet()));
        hybridPage.put("seq", String.valueOf(WriteSequence.createMsgSequenceNum()));
        hybridPrevPageID = prevPageID;
        prevPageID = pageID;
        DispatcherContext.getInstance().updateConfig("UBT_PVID", String.valueOf(prevPageViewID.get()));
        LogCatUtil.i("UBTMobileAgent", "Start Hybrid Page Json:"+JSON.toJSONString(hybridPage)+"\n");
        return JSON.toJSONString(hybridPage);
        
	}


	@SuppressWarnings("rawtypes")
	@Override
	public void wrapReactJSException(Map rnData) {

		// Converts a React Native JS error map into the "c" and "d" JSON arrays that trackJSLog
		// reads. The first stack frame supplies line, column and file; every frame adds one
		// "method @file :line :column" line to the stack text. Priority "0" makes trackJSLog use
		// the configured m_hybrid priority.
		String errorName = "";

		try {
			if(rnData==null || rnData.isEmpty()) {
				LogCatUtil.w("UBTMobileAgent","wrapReactJSException rnData is null, will ignore.");
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> rnJSError = new HashMap<String, Object>(rnData);

			String line = "", column = "", file = "";
			errorName = TypeConvertUtil.objectToString(rnJSError.get("message"));
			StringBuilder sb = new StringBuilder();
			JSONArray stackJsonArr = JSONObject.parseArray(TypeConvertUtil.objectToString(rnJSError.get("stack")));
			// When the stack parses to null, line, column, file and the stack text all stay empty.
			if(stackJsonArr != null){
				if(stackJsonArr.size() >= 1){
					JSONObject stack = (JSONObject)stackJsonArr.get(0);
					line = StringUtil.formatNullString(stack.getString("lineNumber"));
					column = StringUtil.formatNullString(stack.getString("column"));
					file = StringUtil.formatNullString(stack.getString("file"));
				}

				for (int i = 0; i < stackJsonArr.size(); i++) {
					JSONObject stackObj = (JSONObject)stackJsonArr.get(i);
					sb.append(String.format("%s @%s :%d :%d", stackObj.getString("methodName"), stackObj.getString("file"), stackObj.getIntValue("lineNumber"), stackObj.getIntValue("column")));
					sb.append("\r\n");
				}
			}

				//生成消息对象,放入队列
				Map<String, String> jsError = new HashMap<String, String>(5);

				jsError.put("dataType", "error");
				jsError.put("priority", "0");

				// trackJSLog reads index 0 of this array as the page id and index 3 as the hybrid
				// pvid, then overwrites indexes 1 to 3 with vid, sid and pvid.
				List<Object> commonList = new ArrayList<Object>(12);
				commonList.add("");
				commonList.add("");
				commonList.add("");
				commonList.add("");
				commonList.add("");
				commonList.add("");
				commonList.add("");
				commonList.add("2.5.2");
				commonList.add("");
				commonList.add("CRN");

				jsError.put("c", JSON.toJSONString(commonList));

				List<Object> dataList = new ArrayList<Object>(18);
				dataList.add("8");
				dataList.add(errorName);
				dataList.add(line);
				dataList.add(file);
				dataList.add("Crn-error");
				dataList.add("");
				dataList.add(System.currentTimeMillis());
				dataList.add("1");
				dataList.add("0");
				dataList.add(TypeConvertUtil.objectToString(rnJSError.get("type")));
				dataList.add(column);
				dataList.add(sb.toString());
				dataList.add(TypeConvertUtil.objectToString(rnJSError.get("pkgName")));
				dataList.add(TypeConvertUtil.objectToString(rnJSError.get("pkgId")));
				dataList.add(TypeConvertUtil.objectToString(rnJSError.get("pkgDataVersion")));
				dataList.add(TypeConvertUtil.objectToString(rnJSError.get("pkgURL")));
				
				jsError.put("d", JSON.toJSONString(dataList));
				trackJSLog("trackJSLog", jsError);

		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
		}
		
		LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid()+" invoke wrapReactJSException, errorName is:"+errorName);
	}
	
    @SuppressWarnings("rawtypes")
    @Override
	public boolean trackJSLog(String code, Map data) {
    	// Parses a hybrid log and sends it as m_hybrid. "priority" is read as a number and rounded
    	// ("2.6" gives 3, "0" gives the configured value, absent gives 4); a non-numeric value
    	// fails and returns false. "c" must be a JSON array holding the page id at index 0 and the
    	// hybrid pvid at index 3. Afterwards that page id becomes the current page and the pvid is
    	// saved.
    	try{
            isHybridPageView.compareAndSet(false, true);
            @SuppressWarnings("unchecked")
			Map<String, Object> js = data == null?new HashMap<String, Object>():new HashMap<String, Object>(data);

            int pvId = DispatcherContext.getInstance().getConfigInt("UBT_PVID", -1);

            short prior;
            String ppriority = TypeConvertUtil.objectToString(js.get("priority"));
            if(!"".equals(ppriority)){
               prior = checkPriority("m_hybrid", (short)Math.round(Float.parseFloat(ppriority)));
            }else{
            	prior = 4;
            }
            
            long ts = System.currentTimeMillis();
            
            final int realTimeSend = (prior==99)? 1 : 0;

            String type = TypeConvertUtil.objectToString(js.get("dataType"));
        	// The stored UBT_PVID is preferred; -1 means nothing is stored, so the in-memory
        	// counter is used.
        	pvId = (pvId==-1)? prevPageViewID.get() : pvId;
        	String vidStr = vid;
        	// This value goes into "c" and the "pv" string; real-time records ask WriteSequence
        	// for a separate sid below.
        	String sidStr = String.valueOf(WriteSequence.createSidSequenceNum());

        	Hybrid.Builder hybridBuilder = new Hybrid.Builder();
        	
        	if(realTimeSend==1){
        		hybridBuilder.sequence(WriteSequence.createHybridSequenceNum());
        		hybridBuilder.sid(WriteSequence.createSidSequenceNum());
        	}

        	hybridBuilder.ts(ts);
        	hybridBuilder.type(type);
        	hybridBuilder.realtime(realTimeSend);

        	JSONArray commonArray = JSONObject.parseArray(TypeConvertUtil.objectToString(js.get("c")));
        	String pageid = commonArray.getString(0);
        	String jsd = TypeConvertUtil.objectToString(js.get("d"));
        	
        	String fromHybridPvid = commonArray.getString(3); //H5传来的PVID

            //通用数据在页面要从ubtsdk中取值！
        	if ("uinfo".equals(type)) {
        		//因为从URL进来,我们不清楚App端的逻辑,可以双方约定后取值
                JSONArray dDataArray = JSONObject.parseArray(jsd);
                // For "uinfo", positions 1 and 2 of "d" receive the native previous page and pvid,
                // a new native pvid is allocated, and the hybrid pvid is mapped to it for later
                // logs.
                dDataArray.set(1, prevPageID);
                dDataArray.set(2, String.valueOf(getPrevPageViewID()));

                jsd = dDataArray.toJSONString();
                
                pvId = prevPageViewID.incrementAndGet();
                this.setHybridPVMapping(fromHybridPvid, String.valueOf(pvId));
        		commonArray.set(3, String.valueOf(pvId));
        	}else {
				// Example: vid "v1", sid "5", pvid 12 and page "P" add "pv":"v1.5.12" and
				// "pi":"P", then wrap the object in an array.
				if ("t".equals(type)) { //追加vid+sid+pvid与页面id,并将对象形式的Data转换为数组:添加方括号.
					Map<String, Object> jsonMap = JSON.parseObject(jsd);
					jsonMap.put("pv", String.format("%s.%s.%s", vidStr, sidStr, String.valueOf(pvId)));
					jsonMap.put("pi", pageid);
					List<Map> tData = new ArrayList<Map>();
					tData.add(jsonMap);
					jsd = JSONObject.toJSONString(tData);
				} else if ("restiming".equals(type)) { // restiming 追加方括号处理
					Map<String, Object> jsonMap = JSON.parseObject(jsd);
					List<Map> cdnData = new ArrayList<Map>();
					cdnData.add(jsonMap);
					jsd = JSONObject.toJSONString(cdnData);
				}
				// Later logs from a known hybrid page reuse its mapped native pvid; unknown ones
				// use the current pvid.
				String mappingNativePvidString = getMappingNativePvid(fromHybridPvid);
				if (!"".equals(mappingNativePvidString)) {
					commonArray.set(3, mappingNativePvidString);
				} else {
					commonArray.set(3, pvId);
				}
			}
        	
        	
        	commonArray.set(1, vidStr);
        	commonArray.set(2, sidStr);
        	hybridBuilder.common(commonArray.toJSONString());
        	hybridBuilder.pvid((long)pvId);
        	hybridBuilder.page(pageid);
        	hybridBuilder.data(jsd);

        	List<Hybrid> hybridList = new ArrayList<Hybrid>();
			hybridList.add(hybridBuilder.build());

        	SubPack subpack = new SubPack.Builder().hybrid(hybridList).build();

			Message msg = new Message("m_hybrid","1", prior, ts, subpack);
			addPackProtobuf(msg,true);

			// Same page hand-off as startHybridPage: the page being left is kept for
			// getCurrentPage.
			hybridPrevPageID = prevPageID;
			prevPageID = pageid;
			DispatcherContext.getInstance().updateConfig("UBT_PVID", String.valueOf(prevPageViewID.get()));
		}catch (Throwable t){
			LogCatUtil.e("UBTMobileAgent",t.getMessage(),t);
			return false;
		}
        LogCatUtil.d("UBTMobileAgent", android.os.Process.myPid() + " invoke trackJSLog.");
    	return true;
    }

    //只保留最近的五条H5与Native的PVID映射
    private List<Map<String,String>> hybridPvMappingList = new ArrayList<Map<String,String>>(6);
    /**
     * Keeps at most five single-entry mappings; adding a sixth removes the oldest. A repeated
     * hybrid pvid adds a new entry instead of replacing the old one.
     */
    private void setHybridPVMapping(String hybridPvid, String nativePvid) {
		try {
			Map<String,String> mappingPV = new HashMap<String,String>(2);
			mappingPV.put(hybridPvid, nativePvid);

			if(hybridPvMappingList.size()>=5){
				hybridPvMappingList.remove(0);
			}
			hybridPvMappingList.add(mappingPV);
		}catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent",e.getMessage());
		}
	}

    /**
     * Scans from the oldest entry, so for a repeated hybrid pvid the earliest mapping wins;
     * returns "" when there is no match.
     */
    private String getMappingNativePvid(String hybridPvid) {
    	String nativePvidString = "";
		try {
			for(Map<String,String> mapping:hybridPvMappingList) {
				if(mapping.containsKey(hybridPvid)) {
					nativePvidString = mapping.get(hybridPvid);
					break;
				}
			}
		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent",e.getMessage());
		}
    	return nativePvidString;
    }

	/**
	 * Requires init to have set currentEnv. The "meta" entry is the live meta map, not a snapshot,
	 * so it changes as meta is updated.
	 */
	public HashMap<String, Object> getCommonDataForDebug() {
		HashMap<String, Object> agent = new HashMap<String, Object>();
		Object uid = envMap.get("UID");
		String uidStr = (uid != null&&uid!="") ? uid.toString():"";
		
		agent.put("vid", vid);
		agent.put("cid", clientCode);
		agent.put("uid", uidStr);
		agent.put("meta", meta);
		agent.put("env", currentEnv.toString());
		agent.put("debug", "1");
		agent.put("appid", appID);
		
		return agent;
	}
	

	/**
	 * Delegates scanned debug URLs to UBTQRDebug and returns its result.
	 */
	public boolean processURL(String scanURL) {
		return UBTQRDebug.getInstance().processURL(scanURL);
	}

}
