/*
 * Maps numeric error codes returned by the server to named constants, with NULL (0) as the
 * fallback for codes it does not know.
 */
package ctrip.business;

import ctrip.business.enumclass.IEnum;

/**
 * Server返回的错误码描述
 * 
 */
public enum ErrorCodeFromServerEnum implements IEnum {
	/**
	 * NULL
	 */
	NULL(0),
	/**
	 * 机票往返程无法预订
	 */
	FlightDetailRoundTripCanNotOrderError(30201),
	/**
	 * 机票详情及送票校验售罄
	 */
	FlightDetailAndDeliveryCheckSoldOutError(30001),
	/**
	 * 机票详情及返程售罄
	 */
	FlightDetailAndReturnSoldOutError(30208),
	/**
	 * 国际机票送票超时
	 */
	IntFlightDeliveryTimeOutError(30801),
	/**
	 * 需要重新走列表页
	 */
	FlightCreateOrderErrorNeedRefreshList(100001),
	/**
	 * 需要重新走中间页
	 */
	FlightCreateOrderErrorNeedRefreshMiddle(100002);

	private int value;

    private ErrorCodeFromServerEnum(int value) {
		this.value = value;
	}

	@Override
	public void setValue(int _value) {
		value = _value;
	}

	@Override
	public String toString() {
		// Puts the number before the name, for example 30201FlightDetailRoundTripCanNotOrderError.
		return value + name();
	}

	@Override
	public int getValue() {
		return this.value;
	}

	/**
	 * 根据int获取其enum类型对象，找不到时返回NULL
	 * 
	 * @param _value
	 * @return
	 */
	public static ErrorCodeFromServerEnum getEnumByValue(int _value) {
		// Linear scan over every constant; an unknown code such as 12345 yields NULL rather than
		// null, so callers need no null check.
		for (ErrorCodeFromServerEnum d : values()) {
			if (d.value == _value) {
				return d;
			}
		}
		return NULL;
	}
}
