package com.zc.base.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * The themed dialog that the widget builders fill with their layouts.
 */
public class CustomerDialog extends Dialog {

	public CustomerDialog(Context context, int theme) {
		super(context, theme);
	}
}
