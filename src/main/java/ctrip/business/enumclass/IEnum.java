package ctrip.business.enumclass;

/**
 * Enum carrying an int value.
 */
public interface IEnum {
	void setValue(int value);

	int getValue();
}
