/*
 * Builds a one-button notice dialog: create() inflates base_infos_dialog_layout, wires its
 * scrollable content text and OK button into a new CustomerDialog, and returns it. Content and OK
 * label stored on the builder before create() are copied into the views there. setContent and
 * setOkString write straight to those views, so they need create() to have run first. Pressing OK
 * dismisses the dialog and then calls the optional click listener.
 */
package com.zc.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zc.base.R;

/**
 * 提示
 */
public class InfosDialog extends Dialog {

	public static class Builder {
		private Context context = null;
		private String data = null;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder(Context context, View.OnClickListener onClickListener) {
			this.context = context;
			this.onClickListener = onClickListener;
		}

		private View layout = null;
		private CustomerDialog dialog = null;
		private TextView contentText = null;
		private String content = "";
		private Button okBtn = null;
		/**
		 * Default OK label, kept unless setOkString is called.
		 */
		private String okString = "知道了";

		private View.OnClickListener onClickListener;

		public void setContentText(String data) {
			this.data = data;
		}

		public String getContextText() {
			return data;
		}

		/**
		 * Needs create() first: contentText is only assigned there, so calling this earlier throws
		 * a NullPointerException. Before create(), content keeps its "" default.
		 */
		public void setContent(String content) {
			this.content = content;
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

		/**
		 * Replaces the layout field on each call; create() later passes that field to
		 * setContentView, so it must be the view inflated just before.
		 */
		public View getLayout(int resource) {
			layout = LayoutInflater.from(context).inflate(resource, null);
			return layout;
		}

		public View getLayout(int resource, ViewGroup root) {
			layout = LayoutInflater.from(context).inflate(resource, root);
			return layout;
		}

		public CustomerDialog create() {
			View layoutView = getLayout(R.layout.base_infos_dialog_layout);
			dialog = new CustomerDialog(context, R.style.Base_Dialog);
			contentText = (TextView) layoutView.findViewById(R.id.contentText);
			// Lets long content scroll inside the TextView instead of growing the dialog.
			contentText.setMovementMethod(new ScrollingMovementMethod());
			okBtn = (Button) layoutView.findViewById(R.id.okBtn);

			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the caller's listener runs, so the listener
					// sees it already closed.
					setdismiss();
					if (onClickListener != null) {
						onClickListener.onClick(v);
					}

				}
			});

			contentText.setText(content);
			okBtn.setText(okString);

			// Taps outside the dialog are ignored, so the OK button is the way to close it by
			// touch.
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

	public InfosDialog(Context context) {
		super(context);
	}

	public InfosDialog(Context context, int theme) {
		super(context, theme);
	}

	protected InfosDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
