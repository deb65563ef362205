/*
 * Builds a two-choice dialog with title, message, OK and cancel buttons that reports the choice
 * through an OnSelectDialogListener. Each text setter stores its value and, once create() has
 * looked up the views, also writes it to them; before create() the views are null, so only the
 * stored strings are kept and create() applies them. create() uses a caller-supplied layout when
 * one was given, otherwise base_select_dialog_layout, so a custom layout must hold the same four
 * view ids. Each button reports true or false to the listener and then dismisses the dialog.
 */
package com.zc.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zc.base.R;

public class SelectDialog extends Dialog {

	public static class Builder {

		private Context context = null;
		private CustomerDialog dialog = null;
		private View layout = null;

		private TextView titleText = null;
		private TextView contentText = null;
		private Button okBtn = null;
		private Button cancelBtn = null;

		private String title = "";
		private String content = "";
		private String okString = "";
		private String cancelString = "";

		private OnSelectDialogListener listener = null;

		/**
		 * 0 means no custom layout was given; create() then uses the default one.
		 */
		private int resourceId = 0;
		private boolean isCancelable = true;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder(Context context, int resourceId) {
			this.context = context;
			this.resourceId = resourceId;
		}

		public TextView getTitleText() {
			return titleText;
		}

		/**
		 * Any view set here is replaced when create() looks up the views in the inflated layout.
		 */
		public void setTitleText(TextView titleText) {
			this.titleText = titleText;
		}

		public TextView getContentText() {
			return contentText;
		}

		public void setContentText(TextView contentText) {
			this.contentText = contentText;
		}

		public Button getOkBtn() {
			return okBtn;
		}

		public void setOkBtn(Button okBtn) {
			this.okBtn = okBtn;
		}

		public Button getCancelBtn() {
			return cancelBtn;
		}

		public void setCancelBtn(Button cancelBtn) {
			this.cancelBtn = cancelBtn;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			if (titleText != null) {
				titleText.setText(title);
			}
			this.title = title;
		}

		public String getContent() {
			return content;
		}

		/**
		 * After create(), text longer than 12 characters is left-aligned and shorter text centred,
		 * e.g. a 20-character message goes LEFT, and the text is parsed as HTML. create() itself
		 * sets the stored string as plain text without changing gravity. Once the view exists,
		 * content must be non-null because its length is read.
		 */
		public void setContent(String content) {
			if (contentText != null) {
				if (content.length() > 12) {
					contentText.setGravity(Gravity.LEFT);
				} else {
					contentText.setGravity(Gravity.CENTER);
				}
				contentText.setText(Html.fromHtml(content));
			}
			this.content = content;
		}

		public String getOkString() {
			return okString;
		}

		/**
		 * Accepts "label" or "label,colour": "OK,#336699" gives the text OK and the colour
		 * #336699, while a value with three parts keeps the default colour. Only the label is
		 * stored, so a colour given before create() is not applied.
		 */
		public void setOkString(String okString) {
			String[] okStrs = okString.split(",");
			if (okBtn != null) {
				okBtn.setText(okStrs[0]);
				if (okStrs.length == 2) {
					// Color.parseColor throws IllegalArgumentException on an unrecognised colour
					// string.
					okBtn.setTextColor(Color.parseColor(okStrs[1]));
				}

			}
			this.okString = okStrs[0];
		}

		public String getCancelString() {
			return cancelString;
		}

		/**
		 * Same "label,colour" format and storage rule as setOkString.
		 */
		public void setCancelString(String cancelString) {
			String[] cancelStrs = cancelString.split(",");
			if (cancelBtn != null) {
				cancelBtn.setText(cancelStrs[0]);
				if (cancelStrs.length == 2) {
					cancelBtn.setTextColor(Color.parseColor(cancelStrs[1]));
				}
			}
			this.cancelString = cancelStrs[0];
		}

		public OnSelectDialogListener getListener() {
			return listener;
		}

		public void setListener(OnSelectDialogListener listener) {
			this.listener = listener;
		}

		/**
		 * Needs create() first; dialog is null until then.
		 */
		public void setCancelable(boolean cancelable) {
			dialog.setCancelable(cancelable);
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
			// A resourceId of 0 selects the built-in layout.
			View layoutView = resourceId == 0 ? getLayout(R.layout.base_select_dialog_layout)
					: getLayout(resourceId);
			dialog = new CustomerDialog(context, R.style.Base_Dialog);
			titleText = (TextView) layoutView.findViewById(R.id.titleText);
			contentText = (TextView) layoutView.findViewById(R.id.contentText);
			okBtn = (Button) layoutView.findViewById(R.id.okBtn);
			cancelBtn = (Button) layoutView.findViewById(R.id.cancelBtn);

			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Here the listener runs while the dialog is still showing, and dismissal
					// follows.
					if (listener != null) {
						listener.onSelect(true);
					}
					setdismiss();
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onSelect(false);
					}
					setdismiss();

				}
			});

			titleText.setText(title);
			contentText.setText(content);
			okBtn.setText(okString);
			cancelBtn.setText(cancelString);

			// Outside taps never close the dialog; back-key cancelling follows setCancelable.
			dialog.setCanceledOnTouchOutside(false);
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

	public SelectDialog(Context context) {
		super(context);
	}

	public SelectDialog(Context context, int theme) {
		super(context, theme);
	}

	protected SelectDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
