/*
 * Builds a one-button warning dialog with a title, scrollable message and OK button, whose text
 * can take the theme's main colour. create() inflates base_waring_dialog_layout into a new
 * CustomerDialog, copies in the stored message, OK label and cancelable flag, and returns it.
 * Pressing OK dismisses the dialog and then calls the optional listener. setTitle, setContent,
 * setOkString, setBtnStyle and setCancelable all touch views or the dialog made in create(), so
 * they must be called after it.
 */
package com.zc.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zc.base.R;
import com.zc.base.util.ThemeUtil;

/**
 * 提示
 */
public class WaringDialog extends Dialog {
	/**
	 * The only style value setBtnStyle reacts to, matched ignoring case.
	 */
	public static final String BTN_STYLE_MAIN_COLOR = "main_color";

	public static class Builder {
		private Context context = null;

		private String data = null;
		private View layout = null;
		private CustomerDialog dialog = null;

		private String title = null;
		private TextView titleText = null;
		private TextView contentText = null;
		private String content = "";
		private Button okBtn = null;
		private String okString = "确定";

		private View.OnClickListener onClickListener;

		private boolean cancelable=true;
		private String btnStyle="";

		public Builder(Context context) {
			this.context = context;
		}

		public Builder(Context context, View.OnClickListener onClickListener) {
			this.context = context;
			this.onClickListener = onClickListener;
		}

		public void setContentText(String data) {
			this.data = data;
		}

		public String getContextText() {
			return data;
		}

		/**
		 * create() does not copy title into titleText, so a title shows only when this is called
		 * after create().
		 */
		public void setTitle(String title) {
			this.title = title;
			titleText.setText(title);
		}

		public String getTitle() {
			return title;
		}
		/**
		 * Dialog must already exist since it is changed directly; the flag is also stored so a
		 * later create() applies it.
		 */
		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			dialog.setCancelable(cancelable);
		}

		public void setContent(String content) {
			this.content = content;
			// Over 12 characters is left-aligned, otherwise centred, e.g. "Saved" (5 characters)
			// is centred. create() itself sets the message without choosing gravity.
			if (content.length() > 12) {
				contentText.setGravity(Gravity.LEFT);
			} else {
				contentText.setGravity(Gravity.CENTER);
			}
			contentText.setText(content);
		}

		public String getContent() {
			return content;
		}

		public void setOkString(String okString) {
			this.okString = okString;
			okBtn.setText(okString);
		}

		public String getOkString() {
			return okString;
		}

		public String getBtnStyle() {
			return btnStyle;
		}

		/**
		 * "MAIN_COLOR" acts like "main_color"; an empty or any other value leaves the button's
		 * current colour unchanged.
		 */
		public void setBtnStyle(String btnStyle) {
			this.btnStyle = btnStyle;
			if (!TextUtils.isEmpty(btnStyle)) {
				if (btnStyle.equalsIgnoreCase(BTN_STYLE_MAIN_COLOR)) {
					okBtn.setTextColor(ThemeUtil.getAttrsColor(context, R.attr.main_color));
				}
			}
		}

		public View getLayout(int layoutResID) {
			layout = LayoutInflater.from(context).inflate(layoutResID, null);
			return layout;
		}

		public View getLayout(int layoutResID, ViewGroup root) {
			layout = LayoutInflater.from(context).inflate(layoutResID, root);
			return layout;
		}

		public CustomerDialog create() {
			View layoutView = getLayout(R.layout.base_waring_dialog_layout);
			dialog = new CustomerDialog(context, R.style.Base_Dialog);
			titleText = (TextView) layoutView.findViewById(R.id.titleText);
			contentText = (TextView) layoutView.findViewById(R.id.contentText);
			// Lets long messages scroll inside the TextView instead of growing the dialog.
			contentText.setMovementMethod(new ScrollingMovementMethod());
			okBtn = (Button) layoutView.findViewById(R.id.okBtn);
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setdismiss();
					if (onClickListener != null) {
						onClickListener.onClick(v);
					}
				}
			});

			contentText.setText(content);
			okBtn.setText(okString);

			dialog.setCanceledOnTouchOutside(false);
			// Reapplies the stored flag, which stays true unless setCancelable ran against an
			// earlier dialog from this builder.
			dialog.setCancelable(cancelable);
			dialog.setContentView(layout);
			return dialog;
		}

		public void setdismiss() {
			dialog.dismiss();
		}

		public CustomerDialog getDialog() {
			return dialog;
		}

		public void show() {
			dialog.show();
		}

		public void hide() {
			dialog.hide();
		}
	}

	public WaringDialog(Context context) {
		super(context);
	}

	public WaringDialog(Context context, int theme) {
		super(context, theme);
	}

	protected WaringDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
