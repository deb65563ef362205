package com.zc.base.widget;

/**
 * Select dialog callback
 * 
 */
public interface OnSelectDialogListener {
	/**
	 * ok is true when the confirm button is pressed and false for the cancel button. The callback
	 * runs before the dialog closes.
	 */
	public void onSelect(boolean ok);
}
