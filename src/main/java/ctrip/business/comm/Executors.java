/*
 * Runs a business request end to end: doService checks that the network is available, serializes
 * the request bean into a Task, sends it over a pooled keep-alive connection or a new short
 * connection, deserializes the reply, logs timings and monitor data, and maps the outcome onto the
 * BusinessResponseEntity's response state, error code and error info. The send paths register the
 * Task with KeepAliveManager while it is in flight, so it can be canceled by token. When the task
 * asks for a retry, they resend it over a short connection. refreshClientIDIfNeed reuses doService
 * to fetch and save a new client ID, guarded by a static flag and the class lock.
 */
package ctrip.business.comm;

import android.util.Log;

import ctrip.business.BusinessRequestEntity;
import ctrip.business.BusinessResponseEntity;
import ctrip.business.CtripBusinessBean;
import ctrip.business.ErrorCodeFromServerEnum;
import ctrip.business.ServerExceptionDefine;
import ctrip.business.ThreadStateEnum;
import ctrip.business.ThreadStateManager;
import ctrip.business.handle.Serialize;
import ctrip.business.model.ClientIDRequest;
import ctrip.business.model.ClientIDResponse;
import ctrip.foundation.util.DateUtil;
import ctrip.foundation.util.ExceptionUtil;
import ctrip.foundation.util.NetworkStateUtil;
import ctrip.foundation.util.StringUtil;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Set;

/**
 * 业务请求执行类
 */
public class Executors {

	/**
	 * Client ID that counts as invalid: when the stored ID equals it, refreshClientIDIfNeed
	 * refreshes even though the ID is flagged as new.
	 */
	private static final String invalidClientIDOfAndroidM="32001091610005461113";
	/**
	 * Set while a refresh runs. It is read once outside the class lock as an early exit and again
	 * inside it, and it is cleared in the finally block.
	 */
	private static boolean isRefreshingClientID=false;
	
	/**
	 * 执行请求任务
	 * @param requestEntity
	 * @param businessBeanClass
	 * @return
	 */
	public static BusinessResponseEntity doService(BusinessRequestEntity requestEntity, Class<?> businessBeanClass) {
		// Start of the whole call; totalInterval is measured from here, so it includes
		// serialization, connection and deserialization time.
		long serviceStartTimestamp=System.currentTimeMillis();
		BusinessResponseEntity responseEntity = BusinessResponseEntity.getInstance();
		long serializationInterval=0;
		if(!NetworkStateUtil.checkNetworkState()){
			// Response state "1" marks an error, "0" success and "2" a cancellation. Without a
			// network no Task is built and nothing is sent or logged.
			responseEntity.setResponseState("1");
			responseEntity.setErrorCode(ServerExceptionDefine.EXP_NETWORK_NOTAVAILABLE);
			responseEntity.setErrorInfo(ServerExceptionDefine.getExceptionMsg(ServerExceptionDefine.EXP_NETWORK_NOTAVAILABLE));
		}else{
			Task task = new Task(requestEntity);
			task.setStartTime(DateUtil.getCurrentTime());
			//序列化请求数据
			long serializationStartTimestamp=System.currentTimeMillis();
			// On failure serializeRequest returns null and records SERIALIZE_REQUEST_FAIL and the
			// exception on the task; the task.isSuccess() check below then decides whether
			// anything is sent.
			byte[] requestByte = serializeRequest(task);
			task.buildRequest(requestByte);
			 serializationInterval=System.currentTimeMillis()-serializationStartTimestamp;
			task.setSerializationTime(serializationInterval);
			// A task already canceled at this point is never sent and is reported with state "2".
			if (task.isCanceled()) {
				responseEntity.setResponseState("2");
			} else {
				if (task.isSuccess()) {
					// Services that the config source flags as payment always use a short
					// connection, whatever the request's isShortConn setting.
					if(CommConfig.getInstance().getCommConfigSource().isPaymentService(task.getBusinessCode())){
						doServiceByShortConn(task);
					}else{
						if(!requestEntity.isShortConn()){
							doServiceByKeepAliveConn(task);
						}else{
							doServiceByShortConn(task);
						}
					}
				}
				// Checked again because cancelTaskByToken can cancel the task while it is in
				// flight.
				if (task.isCanceled()) {
					responseEntity.setResponseState("2");
				} else {
					//赶机器人&回复特殊处理,直接跳至结束，统计取消数
					if (task.shouldAntiBot()) {
						// The anti-bot case calls the config source's handler, reports state "2"
						// like a cancellation and logs a trace. It skips deserialization, the
						// monitor logs and handleReturnMsg.
						CommConfig.getInstance().getCommConfigSource().antiBot();
						Log.d("Excutors", "is Cancle?");
						responseEntity.setResponseState("2");
						Log.d("Excutors", "Cancled");
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("businessCode", task.getBusinessCode());
						CommLogUtil.logTrace("o_anti_bot",param);
					}else{
						task.setEndTime(DateUtil.getCurrentTime());
						long deserializationStartTimestamp=System.currentTimeMillis();
						if (task.isSuccess()) {
							// Only a response code of 0 is deserialized; other codes leave the
							// response bean null and are mapped to errors by handleReturnMsg.
							if(task.getResponseDataBean().getResponseCode() == 0 ){
								@SuppressWarnings("rawtypes")
								CtripBusinessBean businessBean = deserializeResponse(businessBeanClass, task);
								responseEntity.setResponseBean(businessBean);
							}
						}
						long deserializationInterval=System.currentTimeMillis()-deserializationStartTimestamp;
						task.setDeserializationTime(deserializationInterval);
						//task执行耗时
						long totalInterval=System.currentTimeMillis()-serviceStartTimestamp;
						// Time left for the service itself: for example, a 500 ms total minus 20
						// ms serialization, 30 ms deserialization and 100 ms connection gives 350
						// ms.
						long serviceInterval=totalInterval-serializationInterval-deserializationInterval-task.getConnectionTime();
						task.setServiceTime(serviceInterval);
						//监控上传
						String networkInfo=NetworkStateUtil.getNetworkTypeInfo();
						//是否不是长连接?可能是配置或者请求明确表明走短连接
						String isShortConn=(requestEntity.isShortConn()||task.isResponseFromShortConn())?"1":"0";
						String exceptionLog="";
						if(task.getException()!=null){
							exceptionLog=ExceptionUtil.getExceptionDetailInfor(task.getException());
						}
						// Flags are logged as "1" or "0" strings; the charset comparison ignores
						// case, so "utf-8" also yields "1".
						String isUTF8=NetworkConfig.getCharsetByRequestEntity(requestEntity).equalsIgnoreCase("UTF-8")?"1":"0";
						String retried=task.isRetried()?"1":"0";
						
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("businessCode", task.getBusinessCode());
						param.put("failTypeCode", task.getFailTypeCode());
						param.put("exception",exceptionLog);
						param.put("serverIP", task.getIpForLog());
						param.put("serverPort", task.getPortString());
						param.put("serialNumber", task.getSerialNumberString());
						param.put("networkInfo", networkInfo);
						param.put("taskRequestCount", String.valueOf(task.getRequestCount()));
						param.put("connRequestCount", String.valueOf(task.getConnection().getRequestCount()));
						// Durations are held in milliseconds and logged as seconds, so 1500
						// becomes "1.5".
						param.put("connTime", String.valueOf(task.getConnectionTime()/1000f));
						param.put("serialTime", String.valueOf(task.getSerializationTime()/1000f));
						param.put("serviceTime",String.valueOf(task.getServiceTime()/1000f));
						param.put("deserialTime", String.valueOf(task.getDeserializationTime()/1000f));
						// A null request or response payload is logged as size 0.
						param.put("requestSize", String.valueOf(task.getRequestData()==null?0:task.getRequestData().length));
						param.put("responseSize", String.valueOf(task.getResponseData()==null?0:task.getResponseData().length));
						param.put("isShortConn", isShortConn);
						param.put("isUTF8", isUTF8);
						param.put("retried", retried);
						param.put("oversea", task.isOverseaSpeedUp()?"1":"0");
						param.put("countryType", CommConfig.getInstance().getCommConfigSource().getCountryType());
						logTask("task_finish_tag", param);
						
						if(task.isSuccess()){
							CommLogUtil.logMonitor("o_task_success", totalInterval/1000f, param);
						}else{
							if(task.getFailType()==TaskFailEnum.CONNECTION_FAIL){
								// Only a connection failure lowers the weight of the server IP
								// that was used.
								SocketFactory.downIPWeight(task.getIpForLog());
							}
							CommLogUtil.logMonitor("o_task_fail", totalInterval/1000f, param);
						}
						// The trace ID joins the current client ID and the task serial number with
						// "|", so "ABC" and "17" give "ABC|17". It is set on the request entity
						// whether or not it is logged.
						String traceID=CommConfig.getInstance().getCommConfigSource().getClientID()+"|"+task.getSerialNumberString();
						requestEntity.setTraceID(traceID);
						if(requestEntity.isNeedLoggingTraceID()||NetworkConfig.isNeedLogTraceID(task.getBusinessCode())){
							HashMap<String, String> info=new HashMap<String, String>();
							info.put("businessCode", task.getBusinessCode());
							info.put("traceID", traceID);
							CommLogUtil.logTrace("o_trace_id", info);
						}
						
						// handleReturnMsg runs last, so any fail type recorded by
						// deserializeResponse above is already on the task when the outcome is
						// mapped.
						CommLogUtil.writeCommLog(task);
						handleReturnMsg(responseEntity, task);
					}
				}
			}
		}
		return responseEntity;
	}
	/**
	 * 刷新clientID
	 */
	public static void refreshClientIDIfNeed() {
		//当前clientID
		String currentClientID=CommConfig.getInstance().getCommConfigSource().getClientID();
		// Skips the refresh when the config source marks the client ID as new, unless the ID
		// equals invalidClientIDOfAndroidM.
		if (CommConfig.getInstance().getCommConfigSource().isCurrentNewClientID()&&!currentClientID.equalsIgnoreCase(invalidClientIDOfAndroidM)) {
			return;
		}
		if (isRefreshingClientID) return;
		
		// The flag is checked again under the class lock, so two threads that both passed the
		// unlocked check cannot start a refresh at the same time.
		synchronized (Executors.class) {
			if (isRefreshingClientID) return;
			isRefreshingClientID = true;
			//是否成功
			boolean isSuccess=false;
			long taskExecuteStartTime = System.currentTimeMillis();
			//deviceID
			String deviceID=CommConfig.getInstance().getCommConfigSource().getDeviceID();
			String newClientID="";
			try {
				//(1)生成token
				String token = "refreshClientID" + System.currentTimeMillis();
				ThreadStateManager.setThreadState(token, ThreadStateEnum.activite);
				
				ClientIDRequest request = new ClientIDRequest();
				request.deviceID=deviceID;
				
				BusinessRequestEntity requestEntity = BusinessRequestEntity.getInstance();
				requestEntity.setToken(token);
				requestEntity.setProtocolBuffer(true);
				requestEntity.setRequestBean(request);
				// The refresh request is protocol-buffer encoded and forced onto a short
				// connection.
				requestEntity.setShortConn(true);
				
				// Runs synchronously on the calling thread while the class lock is held.
				BusinessResponseEntity responseEntity = doService(requestEntity, ClientIDResponse.class);
				ClientIDResponse responseBean=(ClientIDResponse) responseEntity.getResponseBean();
				//设置新clientID
				if(responseEntity.getResponseState().equals("0")&&!StringUtil.emptyOrNull(responseBean.clientID)){
					newClientID=responseBean.clientID;
					CommConfig.getInstance().getCommConfigSource().saveClientID(newClientID);
					isSuccess=true;
				}
				ThreadStateManager.setThreadState(token, ThreadStateEnum.finish);
			} catch (Exception ex) {
				String exceptionLog = ExceptionUtil.getExceptionDetailInfor(ex);
				CommLogUtil.e("client_id_error_tag",exceptionLog);
				CommLogUtil.logTrace("o_client_id_error", exceptionLog);
			} finally {
				//任务执行时间
				double interval = (System.currentTimeMillis() - taskExecuteStartTime) / 1000f;
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("currentClientID", currentClientID);
				param.put("newClientID", newClientID);
				param.put("deviceID", deviceID);
				if(isSuccess){
					CommLogUtil.logMonitor("o_clientid_success", interval, param);
				}else{
					CommLogUtil.logMonitor("o_clientid_fail", interval, param);
				}
				// Cleared in finally, so a failed or thrown refresh does not block later attempts.
				isRefreshingClientID = false;
			}
		}
	}
	
	/**
	 * 以长连接的方式执行请求
	 * @param task
	 */
	private static void doServiceByKeepAliveConn(Task task) {
		if (task.isSuccess()) {
			// Registering the task lets cancelTaskByToken find and cancel it while it is in
			// flight; it is removed again at the end of this method.
			KeepAliveManager.getInstance().addTask(task);
			ConnectionPool connectionPool = KeepAliveManager.getInstance().getConnectionPool();
			// A null result means no idle connection suits the task, and a one-off ShortConnection
			// is used instead.
			KeepAliveConnection keepAliveConne = connectionPool.getIdleConnectionByTask(task);
			
			if (keepAliveConne != null) {//存在长连接
				keepAliveConne.doServiceWithTask(task);
				task.buildResponse();
				// A connection that served a failed or canceled task is removed from the pool
				// instead of being reused.
				if (task.isSuccess() && !task.isCanceled()) {
					connectionPool.returnConnection(keepAliveConne,ConnectionStatus.idle);
				} else {
					connectionPool.returnConnection(keepAliveConne,ConnectionStatus.remove);
				}
			} else {//不存在长连接，获取短连接
				ShortConnection shortConn = new ShortConnection();
				shortConn.doServiceWithTask(task);
				task.buildResponse();
			}
			// shouldRetry triggers one resend over a new short connection. buildResponse must
			// follow each send to refresh the task's result.
			if (task.shouldRetry()) {
				resendByShortConn(task);
				task.buildResponse();
			}
			if (task.isSuccess() && !task.isCanceled()) {
				// A successful response that asks to be repeated is marked RESPONSE_REPEAT_FAIL,
				// and its request is rebuilt and sent once more over a short connection.
				if (task.shouldRepeat()) {
					task.setFailType(TaskFailEnum.RESPONSE_REPEAT_FAIL);
					task.reBuildRequest();
					resendByShortConn(task);
					task.buildResponse();
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("businessCode", task.getBusinessCode());
					CommLogUtil.logTrace("o_task_repeat",param);
				}
			}
			KeepAliveManager.getInstance().removeTask(task);
		}
	}
	
	/**
	 * Resends the task on a new short connection after clearing the previous result, and rebuilds
	 * the request only after a receive-length failure. The task is then marked as retried and as
	 * answered over a short connection.
	 */
	private static void resendByShortConn(Task task) {
		if (task.getFailType() == TaskFailEnum.RECEIVE_LENGTH_FAIL) {
			task.reBuildRequest();
		} 
		
		task.resetResult();
		ShortConnection shortConn = new ShortConnection();
		shortConn.doServiceWithTask(task);
		task.setResponseFromShortConn(true);
		task.setRetried(true);
	}
	
	/**
	 * 以短连接的方式执行请求
	 * @param task
	 */
	private static void doServiceByShortConn(Task task){
		if (task.isSuccess()) {
			KeepAliveManager.getInstance().addTask(task);
			ShortConnection conn = new ShortConnection();
			conn.doServiceWithTask(task);
			task.buildResponse();
			if (task.shouldRetry()) {
				// Marks the task before the resend; the keep-alive path does not set this flag.
				task.setNeedRetryPort(true);
				resendByShortConn(task);
				task.buildResponse();
			}
			// Set even when no retry happens, so the logged isShortConn is "1" for every request
			// that takes this path.
			task.setResponseFromShortConn(true);
			KeepAliveManager.getInstance().removeTask(task);
		}
	}
	
	/**
	 * 序列化请求数据
	 * @param task
	 * @return
	 */
	private static byte[] serializeRequest(Task task) {
		byte[] requestByte = null;
		try {
			BusinessRequestEntity requestEntity=task.getRequestEntity();
			// Protocol-buffer requests are written without a charset; other requests are
			// serialized with the charset NetworkConfig picks for the request.
			if(requestEntity.isProtocolBuffer()){
				requestByte=Serialize.writeMessage(requestEntity.getRequestBean());
			}else{
				String charsetName=NetworkConfig.getCharsetByRequestEntity(requestEntity);
				requestByte = Serialize.serialize(requestEntity.getRequestBean(),charsetName);
			}
		} catch (Exception ex) {
			// Errors are recorded on the task instead of being thrown, and null is returned.
			task.setFailType(TaskFailEnum.SERIALIZE_REQUEST_FAIL);
			task.setException(ex);
		}
		return requestByte;
	}
	
	
	
	/**
	 * 反序列化 响应数据
	 * @param businessBeanClass
	 * @param task
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private static CtripBusinessBean deserializeResponse(Class<?> businessBeanClass, Task task) {
		CtripBusinessBean businessBean=null;
		try {
			BusinessRequestEntity requestEntity=task.getRequestEntity();
			ResponseDataBean responseDataBean=task.getResponseDataBean();
			// The charset comes from the response data, not from the request.
			String charsetName=responseDataBean.getCharsetName();
			if(requestEntity.isProtocolBuffer()){
				businessBean=Serialize.readMessage(responseDataBean.getBodyData(), businessBeanClass);
			}else{
				businessBean = (CtripBusinessBean) Serialize.deserialize(responseDataBean.getBodyData(),businessBeanClass,charsetName);
			}
			
		} catch (Exception e) {
			// A failure leaves the bean null and records SERIALIZE_RESPONSE_FAIL, which
			// handleReturnMsg maps to EXP_SERVICE_FAIL when the task is not successful.
			task.setFailType(TaskFailEnum.SERIALIZE_RESPONSE_FAIL);
			task.setException(e);
		}
		return businessBean;
	}
	
	
	
	/**
	 * 在请求完成时对返回消息进行异常判断
	 * @param responseEntity
	 * @param task
	 */
	private static void handleReturnMsg(BusinessResponseEntity responseEntity, Task task){
		if(task.isSuccess()){
			ResponseDataBean responseDataBean=task.getResponseDataBean();
			// Response code 2 maps to a timeout, 1 to a server-reported error, 0 to success and
			// any other code to EXP_SERVICE_FAIL. Every non-zero code sets state "1".
			if(responseDataBean.getResponseCode()==2){
				responseEntity.setResponseState("1");
				responseEntity.setErrorCode(ServerExceptionDefine.EXP_REQUEST_TIMEOUT);
				responseEntity.setErrorInfo(ServerExceptionDefine.getErrorMessageWithFailTask(ServerExceptionDefine.EXP_REQUEST_TIMEOUT, task));
			}else if(responseDataBean.getResponseCode()==1){//内部调用失败，请求成功
				responseEntity.setResponseState("1");
				// The server's error code is also kept as an enum on errorCodeFromServer,
				// whichever message branch is taken.
				responseEntity.errorCodeFromServer=ErrorCodeFromServerEnum.getEnumByValue(responseDataBean.getErrorCode());
				String errorInfor=responseDataBean.getErrorInfor();
				if(StringUtil.emptyOrNull(errorInfor)){
					responseEntity.setErrorCode(ServerExceptionDefine.EXP_SERVICE_FAIL);
					responseEntity.setErrorInfo(ServerExceptionDefine.getErrorMessageWithFailTask(ServerExceptionDefine.EXP_SERVICE_FAIL,task));
				}else if(responseDataBean.getServiceCode().equals("95000000")){
					responseEntity.setErrorCode(responseDataBean.getErrorCode());
					responseEntity.setErrorInfo(errorInfor);
				}else{
					responseEntity.setErrorCode(ServerExceptionDefine.EXP_FROM_SERVER_COMMON);
					responseEntity.setErrorInfo(errorInfor);
				}
			}else if(responseDataBean.getResponseCode()==0){//内部调用成功，请求成功
				responseEntity.setResponseState("0");
				responseEntity.setErrorCode(0);
				responseEntity.setErrorInfo("");
			}else{
				responseEntity.setResponseState("1");
				responseEntity.setErrorCode(ServerExceptionDefine.EXP_SERVICE_FAIL);
				responseEntity.setErrorInfo(ServerExceptionDefine.getErrorMessageWithFailTask(ServerExceptionDefine.EXP_SERVICE_FAIL,task));
			}
		}else{//请求过程出现异常，请求失败
			responseEntity.setResponseState("1");
			// A socket timeout is reported as a timeout. Other failures split into build,
			// serialize or repeat failures, which give EXP_SERVICE_FAIL, and everything else,
			// which gives EXP_NETWORK_NOGOOD.
			if (task.getException() instanceof SocketTimeoutException) {
				responseEntity.setErrorCode(ServerExceptionDefine.EXP_REQUEST_TIMEOUT);
				responseEntity.setErrorInfo(ServerExceptionDefine.getErrorMessageWithFailTask(ServerExceptionDefine.EXP_REQUEST_TIMEOUT,task));
			}else{
				if(task.getFailType()==TaskFailEnum.BUILD_REQUEST_DATA_FAIL
						||task.getFailType()==TaskFailEnum.BUILD_RESPONSE_DATA_FAIL 
						||task.getFailType()==TaskFailEnum.RESPONSE_REPEAT_FAIL 
						||task.getFailType()==TaskFailEnum.SERIALIZE_REQUEST_FAIL
						|| task.getFailType() == TaskFailEnum.SERIALIZE_RESPONSE_FAIL){
					responseEntity.setErrorCode(ServerExceptionDefine.EXP_SERVICE_FAIL);
					responseEntity.setErrorInfo(ServerExceptionDefine.getErrorMessageWithFailTask(ServerExceptionDefine.EXP_SERVICE_FAIL,task));
				}else{
					responseEntity.setErrorCode(ServerExceptionDefine.EXP_NETWORK_NOGOOD);
					responseEntity.setErrorInfo(ServerExceptionDefine.getErrorMessageWithFailTask(ServerExceptionDefine.EXP_NETWORK_NOGOOD,task));
				}
			}
		}
	}
	
	private static void logTask(String tag,HashMap<String, String> param) {
		// Debug output is written only outside the production environment. HashMap key order is
		// unspecified, so the field order varies.
		if (!CommLogUtil.isProductEnv()) {
			StringBuilder sb = new StringBuilder();
			Set<String> keys = param.keySet();
			for (String key : keys) {
				sb.append(key).append(":").append(param.get(key)).append(" | ");
			}
			// A failTypeCode of "(-200)" is labeled success and any other code fail.
			if(param.get("failTypeCode").equalsIgnoreCase("(-200)")){
				sb.append("success");
			}else{
				sb.append("fail");
			}
			CommLogUtil.d(tag, sb.toString());
		}
	}
}
