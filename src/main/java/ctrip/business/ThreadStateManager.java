/*
 * Tracks one state per request token in a static map, and every access synchronizes on that map. A
 * token with no entry counts as cancelled, so setting cancel asks KeepAliveManager to cancel that
 * token's task and then removes the entry, after which isThreadStateCancel reports true.
 */
package ctrip.business;

import ctrip.business.comm.KeepAliveManager;
import ctrip.foundation.util.StringUtil;

import java.util.HashMap;

/**
 * 记录单个请求的状态<br/>
 * （暂时仅提供thread和token的记录）
 * 
 */
public class ThreadStateManager {

	/**
	 * 记录thread的状态<br/>
	 * （如果没有将状态存入threadState中，则线程的状态状态默认为cancel状态）
	 */
	private static HashMap<String, ThreadStateEnum> threadState = new HashMap<String, ThreadStateEnum>();

	/**
	 * 获取key的thread状态，key为空或没有对应状态时返回null
	 * 
	 * @param key
	 * @return
	 */
	private static ThreadStateEnum getThreadState(String key) {
		if (StringUtil.emptyOrNull(key)) {
			return null;
		}
		synchronized (threadState) {
			return threadState.get(key);
		}
	}

	/**
	 * 判断当前请求是否为cancel状态，没有对应状态时视为cancel
	 * 
	 * @param token
	 * @return
	 */
	public static boolean isThreadStateCancel(String token) {
		ThreadStateEnum state = getThreadState(token);
		// Empty or null tokens also read as cancelled, since getThreadState returns null for them.
		return state == null ? true : (state == ThreadStateEnum.cancel);
	}

	/**
	 * 更新当前thread的状态，同时同步更新threadState中的内容
	 * 
	 * @param state
	 */
	public static void setThreadState(String key, ThreadStateEnum state) {
		// Empty keys and null states are ignored without any error.
		if (StringUtil.emptyOrNull(key) || state == null) {
			return;
		}
		if (state == ThreadStateEnum.cancel) {
			KeepAliveManager.getInstance().cancelTaskByToken(key);
			removeThreadState(key);
		} else {
			synchronized (threadState) {
				threadState.put(key, state);
			}
		}
	}

	/**
	 * 删除中key中对应的状态
	 * 
	 * @param key
	 */
	public static void removeThreadState(String key) {
		if (StringUtil.emptyOrNull(key))
			return;
		synchronized (threadState) {
			threadState.remove(key);
		}
	}
}
