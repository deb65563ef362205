/*
 * Builds a CustomerDialog from the loading layout. The builder keeps the dialog and its text view
 * so the later setters can change them.
 */
package com.zc.base.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zc.base.R;

/**
 * Loading hud: a spinner and a message.
 */
public class LoadingDialog {

	public static class Builder {
		private Context context;
		private CustomerDialog dialog;
		private TextView loadingText;
		private DialogInterface.OnCancelListener onCancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			this.onCancelListener = onCancelListener;
		}

		/**
		 * The cancel listener is copied onto the dialog only here, so setOnCancelListener must
		 * come first. Each call inflates a new layout and replaces the held dialog and text view.
		 */
		public CustomerDialog create() {
			View layout = LayoutInflater.from(context).inflate(R.layout.base_loading_dialog_layout, null);
			loadingText = (TextView) layout.findViewById(R.id.loadingText);
			dialog = new CustomerDialog(context, R.style.Base_Dialog);
			dialog.setOnCancelListener(onCancelListener);
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * setContent, setCancelable, getDialog and setdismiss use fields that create fills, so
		 * create must run before them.
		 */
		public void setContent(String content) {
			loadingText.setText(content);
		}

		public void setCancelable(boolean cancelable) {
			dialog.setCancelable(cancelable);
		}

		public CustomerDialog getDialog() {
			return dialog;
		}

		public void setdismiss() {
			dialog.dismiss();
		}
	}
}
