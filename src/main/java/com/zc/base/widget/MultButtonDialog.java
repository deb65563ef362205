/*
 * Builds a dialog with a message and up to three buttons, each with its own label and click
 * listener taken from the long constructor. create() inflates base_mult_dialog_layout into a new
 * CustomerDialog, hides each button whose label is null or empty, and labels the rest. Any button
 * press dismisses the dialog first and then runs that button's listener if one was given.
 * setContent and setCancelable act on the views or dialog made in create(), so they must follow
 * it.
 */
package com.zc.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zc.base.R;

/**
 * 提示
 */
public class MultButtonDialog extends Dialog {

	public static class Builder {
		private Context context = null;
		private String data = null;

		/**
		 * With only a context, all three labels stay null, so create() hides every button.
		 */
		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Labels and listeners pair by position: string1 and onClickListener1 go to btn_01, and so
		 * on. A null listener still lets its button close the dialog.
		 */
		public Builder(Context context, String string1,String string2,String string3, View.OnClickListener onClickListener1,View.OnClickListener onClickListener2,View.OnClickListener onClickListener3) {
			this.context = context;
			this.onClickListener1 = onClickListener1;
			this.onClickListener2 = onClickListener2;
			this.onClickListener3 = onClickListener3;
			this.string1=string1;
			this.string2=string2;
			this.string3=string3;
		}

		private View layout = null;
		private CustomerDialog dialog = null;
		private TextView contentText = null;
		private Button btn_01 = null;
		private Button btn_02 = null;
		private Button btn_03 = null;
		private String content = "";
		private String string1;
		private String string2;
		private String string3;

		private View.OnClickListener onClickListener1;
		private View.OnClickListener onClickListener2;
		private View.OnClickListener onClickListener3;

		public void setContentText(String data) {
			this.data = data;
		}

		public String getContextText() {
			return data;
		}

		/**
		 * Needs create() first, because contentText is null until then.
		 */
		public void setContent(String content) {
			this.content = content;
			contentText.setText(content);
		}

		public String getContent() {
			return content;
		}

		public View getLayout(int resource) {
			layout = LayoutInflater.from(context).inflate(resource, null);
			return layout;
		}

		public View getLayout(int resource, ViewGroup root) {
			layout = LayoutInflater.from(context).inflate(resource, root);
			return layout;
		}

		/**
		 * Needs create() first, since dialog is null until then.
		 */
		public void setCancelable(boolean cancelable){
			dialog.setCancelable(cancelable);
		}

		public CustomerDialog create() {
			View layoutView = getLayout(R.layout.base_mult_dialog_layout);
			dialog = new CustomerDialog(context, R.style.Base_Dialog);
			contentText = (TextView) layoutView.findViewById(R.id.contentText);
			btn_01 = (Button) layoutView.findViewById(R.id.btn_01);
			btn_02 = (Button) layoutView.findViewById(R.id.btn_02);
			btn_03 = (Button) layoutView.findViewById(R.id.btn_03);

			btn_01.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dismissal happens before the listener runs, for all three buttons.
					setdismiss();
					if (onClickListener1 != null) {
						onClickListener1.onClick(v);
					}

				}
			});
			
			btn_02.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setdismiss();
					if (onClickListener2 != null) {
						onClickListener2.onClick(v);
					}
					
				}
			});
			
			btn_03.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setdismiss();
					if (onClickListener3 != null) {
						onClickListener3.onClick(v);
					}
					
				}
			});

			contentText.setText(content);
			// TextUtils.isEmpty treats null and "" alike, so labels ("Yes", "", null) leave only
			// btn_01 visible.
			if(TextUtils.isEmpty(string1)){
				btn_01.setVisibility(View.GONE);
			}else{
				btn_01.setText(string1);
			}
			
			if(TextUtils.isEmpty(string2)){
				btn_02.setVisibility(View.GONE);
			}else{
				btn_02.setText(string2);
			}
			
			if(TextUtils.isEmpty(string3)){
				btn_03.setVisibility(View.GONE);
			}else{
				btn_03.setText(string3);
			}
			

			// Outside taps never close the dialog; back-key cancelling keeps the Dialog default
			// unless setCancelable is called.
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

	public MultButtonDialog(Context context) {
		super(context);
	}

	public MultButtonDialog(Context context, int theme) {
		super(context, theme);
	}

	protected MultButtonDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
