/*
 * Holds the numeric exception codes for failed server calls and turns them into user-facing
 * messages; getErrorMessageWithFailTask appends the failing Task's fail type code to that message.
 */
package ctrip.business;

import ctrip.business.comm.Task;

public class ServerExceptionDefine {
	/**
	 * 网络不通畅异常
	 */
	public static final int EXP_NETWORK_NOGOOD = 90002;

	/**
	 * 服务器通信异常
	 */
	public static final int EXP_FROM_SERVER_COMMON = 10001;

	/**
	 * 没有网络异常
	 */
	public static final int EXP_NETWORK_NOTAVAILABLE = 90001;
	/**
	 * 请求超时异常
	 */
	public static final int EXP_REQUEST_TIMEOUT = 90003;
	/**
	 * 服务通信失败
	 */
	public static final int EXP_SERVICE_FAIL = 90004;
	/**
	 * 不存在的业务
	 */
	public static final int EXP_NO_SUCH_BUSINESS = 91002;

	/**
	 * 触发机器人验证
	 */
	public static final int EXP_ANTI_BOT = 90005;

	/**
	 * 非法调用 例如 ：非法调用下单接口 产生的错误
	 */
	public static final int EXP_ILLEGAL_PRICE = 90006;

	/**
	 * 服务器太忙，请稍后尝试查询我的订单
	 */
	public static final int EXP_SERVICE_BUSY_FAIL = 303002;

	/**
	 * getExceptionMsg:异常code映射。 <br/>
	 * 
	 * 
	 * @param exceptionCode
	 * @return
	 */
	public static String getExceptionMsg(int exceptionCode) {
		// Codes without a case here, including EXP_ANTI_BOT and EXP_SERVICE_BUSY_FAIL, fall
		// through to the generic default message; EXP_REQUEST_TIMEOUT and EXP_SERVICE_FAIL share
		// the same text.
		switch (exceptionCode) {
		case EXP_NETWORK_NOTAVAILABLE:
			return "未连接到互联网，请检查网络配置。\n您也可以拨打携程客服电话咨询。";
		case EXP_NETWORK_NOGOOD:
			return "网络不给力，请稍后再试试吧";
		case EXP_FROM_SERVER_COMMON:
			return "";
		case EXP_REQUEST_TIMEOUT:
			return "抱歉！加载失败，请重试";
		case EXP_SERVICE_FAIL:
			return "抱歉！加载失败，请重试";
		case EXP_NO_SUCH_BUSINESS:
			return "没有找到相关服务。";
		case EXP_ILLEGAL_PRICE:
			return "获取价格出错，请稍后重试";
		default:
			return "出错啦，请您稍后重试。";
		}
	}

	/**
	 * getErrorMessageWithFailTask:异常code映射的提示信息后附加失败任务的失败类型码。 <br/>
	 * 
	 * @param exceptionCode
	 * @param failTask
	 * @return
	 */
	public static String getErrorMessageWithFailTask(int exceptionCode, Task failTask) {
		// failTask must not be null, since getFailTypeCode is called on it directly.
		return getExceptionMsg(exceptionCode) + failTask.getFailTypeCode();
	}
}
