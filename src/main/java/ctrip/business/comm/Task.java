/*
 * Holds the state of one business request across its attempts: the request entity, the serialized
 * request, the raw and parsed response, the connection in use, the timing fields and the log
 * fields. Failures are recorded in failType and exception rather than thrown. isSuccess,
 * shouldRetry and getFailTypeCode all read failType. buildRequest keeps the raw input so
 * reBuildRequest can serialize it again. buildResponse parses only a successful, uncanceled
 * result. resetResult stores the current failure in the trace list and clears the result fields
 * before another attempt.
 */
package ctrip.business.comm;

import ctrip.business.BusinessRequestEntity;
import ctrip.business.ServerExceptionDefine;
import ctrip.business.ThreadStateManager;
import ctrip.foundation.util.StringUtil;

import java.util.ArrayList;

public class Task {
	
	/**记录某次请求的异常情况*/
	public static class TaskExpTraceModel{
		/**
		 * Snapshot of one failed attempt, filled by resetResult; the port is kept as text.
		 */
		public String ipForLog = "";
		public String portForLog = "";
		
		public String failTypeCode = "";
		public Exception exception = null;
	}
	
	private BusinessRequestEntity requestEntity;
	private RequestDataBean requestDataBean;
	
	/**记录该请求每次请求中的异常情况*/
	private ArrayList<TaskExpTraceModel> taskTraceList = new ArrayList<TaskExpTraceModel>();
	
	/**该请求开始的时间戳*/
	private String startTime = "";
	
	/**该请求结束的时间戳*/
	private String endTime = "";
	
	/**模块包含的四个阶段的耗时：连接、序列化、请求、反序列化*/
	private long connectionTime = 0;
	private long serializationTime = 0;
	private long serviceTime = 0;
	private long deserializationTime = 0;
	
	/**请求的IP和port*/
	private String ipForLog = "";
	private int portForLog = 0;
	
	/**该请求的服务代码*/
	private String businessCode = "";
	
	/**该请求的请求标识*/
	private String token = "";
	
	/**序列化后的请求数据*/
	private byte[] requestData = null;
	
	/**未序列化的请求数据*/
	private byte[] requestDataForRebuild = null;
	
	/**返回结果的数据长度*/
	private int responseLength = 0;
	
	/**原始的返回结果数据*/
	private byte[] responseData = null;
	
	/**解析后的bean*/
	private ResponseDataBean responseDataBean = null;
	
	/**捕获的异常*/
	private Exception exception = null;
	
	/**该模块使用的连接*/
	private AbstractConnection connection = null;
	
	/**数据是否来自短连接*/
	private boolean isResponseFromShortConn = false;
	
	/**标识请求的流水号*/
	private long serialNumber = 0;
	
	/**标识是否需要重试端口*/
	private boolean needRetryPort = false;
	
	/**请求的次数*/
	private int requestCount = 0;
	
	/**请求失败的原因*/
	private TaskFailEnum failType = TaskFailEnum.NO_FAIL;
	
	/**请求是否被重试过 */
	private boolean retried = false;
	
	/**是否启用OverseaSpeedUp*/
	private boolean isOverseaSpeedUp = false;
	
	/**
	 * businessCode and token are taken from the entity here, so a null entity or request bean
	 * fails at construction.
	 */
	public Task(BusinessRequestEntity requestEntity){
		this.requestEntity = requestEntity;
		this.businessCode = requestEntity.getRequestBean().getRealServiceCode();
		this.token = requestEntity.getToken();
	}
	
	/**
	 * Builds a fresh task from the same entity and shares the same request byte array by
	 * reference. Every other field starts at its default: NO_FAIL, an empty trace list and no
	 * request bean.
	 */
	public Task copy(){
		Task task = new Task(requestEntity);
		task.setRequestData(this.requestData);
		
		return task;
	}

	/**
	 * 判断请求是否被取消
	 */
	public boolean isCanceled(){
		return ThreadStateManager.isThreadStateCancel(this.token);
	}
	
	/**
	 * 取消请求，关闭了正在使用的连接
	 */
	synchronized public void cancel(){
		// A keep-alive connection goes back to the pool marked for removal rather than being
		// closed. Any exception is printed and swallowed, so cancel never throws.
		try{
			//长连接归还连接池并标记为移除，其他连接直接关闭
			if(connection != null){
				if(connection instanceof KeepAliveConnection){
					ConnectionPool connectionPool = KeepAliveManager.getInstance().getConnectionPool();
					connectionPool.returnConnection((KeepAliveConnection)connection, ConnectionStatus.remove);
				}else{
					connection.close();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 对请求数据进行序列化
	 * @param requestJsonData
	 */
	public void buildRequest(byte[] requestJsonData){
		try{
			// Stored before building, so reBuildRequest can retry even if this first build throws.
			this.requestDataForRebuild = requestJsonData;
			
			this.requestDataBean = ProcoltolHandle.buileRequest(requestJsonData, this.requestEntity);
			this.requestData = this.requestDataBean.totelData;
			this.serialNumber = this.requestDataBean.serialNumber;
		}catch(Exception e){
			// On failure requestData and serialNumber keep their previous values, which are null
			// and 0 on a new task.
			this.setFailType(TaskFailEnum.BUILD_REQUEST_DATA_FAIL);
			this.exception = e;
		}
	}
	
	/**
	 * 重新对请求数据进行序列化
	 */
	public void reBuildRequest(){
		try{
			
			this.requestDataBean = ProcoltolHandle.buileRequest(this.requestDataForRebuild, this.requestEntity);
			this.requestData = this.requestDataBean.totelData;
			// serialNumber is replaced with the rebuilt bean's value.
			this.serialNumber = this.requestDataBean.serialNumber;
		}catch(Exception e){
			this.setFailType(TaskFailEnum.BUILD_REQUEST_DATA_FAIL);
			this.exception = e;
		}
	}
	
	/**
	 * 对返回数据进行反序列化
	 */
	public void buildResponse(){
		// Skipped when an earlier stage already set a fail type or the token's thread state is
		// canceled; responseDataBean then stays null.
		if(this.isSuccess() && !this.isCanceled()){
			try{
				this.responseDataBean = ProcoltolHandle.buileResponse(this.getResponseData());
			}catch(Exception e){
				this.setFailType(TaskFailEnum.BUILD_RESPONSE_DATA_FAIL);
				this.exception = e;
			}
		}
	}
	
	/**
	 * 重置Task的状体信息
	 */
	public void resetResult(){
		/**记录已经遇到的异常*/
		TaskExpTraceModel trace = new TaskExpTraceModel();
		// Reads the failure code, exception and endpoint before they are cleared below, so each
		// attempt leaves one entry.
		trace.failTypeCode = this.getFailTypeCode();
		trace.exception = this.getException();
		trace.ipForLog = this.getIpForLog();
		trace.portForLog = this.getPortString();
		this.taskTraceList.add(trace);
		
		
		// requestCount, retried, connection, timing and log fields are not reset here.
		this.failType = TaskFailEnum.NO_FAIL;
		this.exception = null;
		this.responseLength = 0;
		this.responseData = null;
		this.responseDataBean = null;
		this.isResponseFromShortConn = false;
	}
	
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public long getConnectionTime() {
		return connectionTime;
	}
	public void setConnectionTime(long connectionTime) {
		this.connectionTime = connectionTime;
	}
	public long getSerializationTime() {
		return serializationTime;
	}
	public void setSerializationTime(long serializationTime) {
		this.serializationTime = serializationTime;
	}
	public long getServiceTime() {
		return serviceTime;
	}
	public void setServiceTime(long serviceTime) {
		this.serviceTime = serviceTime;
	}
	public long getDeserializationTime() {
		return deserializationTime;
	}
	public void setDeserializationTime(long deserializationTime) {
		this.deserializationTime = deserializationTime;
	}
	
	public ArrayList<TaskExpTraceModel> getTaskTraceList(){
		return taskTraceList;
	}
	
	public String getIpForLog() {
		return this.ipForLog;
	}
	public void setIpForLog(String ipForLog) {
		this.ipForLog = ipForLog;
	}
	
	/**
	 * An unset port gives "0".
	 */
	public String getPortString(){
		return String.valueOf(this.portForLog);
	}

	public int getPortForLog() {
		return portForLog;
	}
	public void setPortForLog(int portForLog) {
		this.portForLog = portForLog;
	}
	
	public String getBusinessCode(){
		return businessCode;
	}
	public void setBusinessCode(String businessCode){
		this.businessCode = businessCode;
	}
	
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	
	public BusinessRequestEntity getRequestEntity() {
		return requestEntity;
	}
	public void setRequestEntity(BusinessRequestEntity requestEntity) {
		this.requestEntity = requestEntity;
	}
	
	public byte[] getRequestData() {
		return requestData;
	}
	public void setRequestData(byte[] requestData) {
		this.requestData = requestData;
	}
	
	public int getResponseLength() {
		return this.responseLength;
	}
	public void setResponseLength(int responseLength){
		this.responseLength = responseLength;
	}
	
	public byte[] getResponseData() {
		return responseData;
	}
	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}
	
	public RequestDataBean getRequestDataBean() {
		return requestDataBean;
	}
	public ResponseDataBean getResponseDataBean() {
		return responseDataBean;
	}
	
	public Exception getException() {
		return exception;
	}
	public void setException(Exception exception) {
		this.exception = exception;
	}
	
	public AbstractConnection getConnection() {
		return connection;
	}
	public void setConnection(AbstractConnection conn) {
		this.connection = conn;
	}
	
	public boolean isResponseFromShortConn() {
		return isResponseFromShortConn;
	}
	public void setResponseFromShortConn(boolean isResponseFromShortConn) {
		this.isResponseFromShortConn = isResponseFromShortConn;
	}
	
	public String getSerialNumberString(){
		return String.valueOf(this.serialNumber);
	}
	/**
	 * Non-numeric input, e.g. "abc", leaves the previous value.
	 */
	public void setSerialNumber(String serialNumber){
		try{
			this.serialNumber = Long.parseLong(serialNumber);
		}catch(NumberFormatException e){
			// 非数字的流水号保持原值
		}
	}
	
	public boolean isNeedRetryPort() {
		return needRetryPort;
	}
	public void setNeedRetryPort(boolean needRetryPort) {
		this.needRetryPort = needRetryPort;
	}
	
	public int getRequestCount() {
		return requestCount;
	}
	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}
	
	public TaskFailEnum getFailType() {
		return failType;
	}
	public void setFailType(TaskFailEnum netFailType) {
		this.failType = netFailType;
	}
	
	public boolean isRetried() {
		return retried;
	}
	public void setRetried(boolean retried) {
		this.retried = retried;
	}
	
	public boolean isOverseaSpeedUp() {
		return isOverseaSpeedUp;
	}
	public void setIsOverseaSpeedUp(boolean isOverseaSpeedUp) {
		this.isOverseaSpeedUp = isOverseaSpeedUp;
	}
	
	/**
	 * 请求是否成功
	 */
	public boolean isSuccess(){
		return (this.failType == TaskFailEnum.NO_FAIL);
	}
	
	/**
	 * 请求是否可以重试
	 */
	public boolean shouldRetry() {
		// Retries only a failed task whose failure is not receiving the body, building the
		// response or serializing the response, and whose entity allows retry. For example,
		// CONNECTION_FAIL with retry allowed gives true; NO_FAIL always gives false.
		return !(failType == TaskFailEnum.NO_FAIL ||
				failType == TaskFailEnum.RECEIVE_BODY_FAIL ||
				failType == TaskFailEnum.BUILD_RESPONSE_DATA_FAIL ||
				failType == TaskFailEnum.SERIALIZE_RESPONSE_FAIL)
				&&
				this.requestEntity.isNeedRetry();
	}

	/**
	 * 请求是否是重复提交
	 */
	public boolean shouldRepeat() {
		// Response code 2 means a repeated submission; false when nothing was parsed.
		return (this.getResponseDataBean() != null) && (this.getResponseDataBean().getResponseCode() == 2);
	}

	
	/**
	 * 服务端下发防爬虫验证码
	 */
	public boolean shouldAntiBot() {
		// Needs response code 1 together with the anti-bot error code.
		return (this.getResponseDataBean() != null) && (this.getResponseDataBean().getResponseCode() == 1) && (this.getResponseDataBean().getErrorCode() == ServerExceptionDefine.EXP_ANTI_BOT);
	}

	/**
	 * 请求的失败类型代码
	 */
	public String getFailTypeCode(){
		// Gives a bracketed negative code, e.g. NO_FAIL becomes "(-200)" and RESPONSE_REPEAT_FAIL
		// becomes "(-211)". A fail type with no case leaves the code empty, and "" is returned.
		String code = "";

		switch (failType) {
		case NO_FAIL:
			code = "200";
			break;
		case GET_CONNECTION_FAIL:
			code = "201";
			break;
		case GET_IP_FAIL:
			code = "202";
			break;
		case CONNECTION_FAIL:
			code = "203";
			break;
		case SEND_DATA_FAIL:
			code = "204";
			break;
		case RECEIVE_LENGTH_FAIL:
			code = "205";
			break;
		case RECEIVE_BODY_FAIL:
			code = "206";
			break;
		case BUILD_REQUEST_DATA_FAIL:
			code = "207";
			break;
		case BUILD_RESPONSE_DATA_FAIL:
			code = "208";
			break;
		case SERIALIZE_REQUEST_FAIL:
			code = "209";
			break;
		case SERIALIZE_RESPONSE_FAIL:
			code = "210";
			break;
		case RESPONSE_REPEAT_FAIL:
			code = "211";
		default:
			break;
		}
		
		if(!StringUtil.emptyOrNull(code)){
			code = "(-" + code + ")";
		}
		
		return code;
	}
	
}
