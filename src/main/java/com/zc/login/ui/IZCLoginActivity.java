/*
 * Drives a phone-number and SMS-code login screen. onCreate binds the views, then init reads the
 * caller's listener and config from static fields on IZCLoginManagerUI and builds the login
 * manager and a 60-second resend countdown. Watchers on the phone field clear the code field and
 * enable the send-code button only for a number that IZCPhoneNumUtil accepts. Clicks go through
 * onClick to send a code, log in, clear a field or cancel. Manager callbacks show toasts, start
 * the countdown or forward results to IZCLoginUIListener, and the screen closes after a successful
 * login or a cancel.
 */
package com.zc.login.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zc.base.util.AppViewUtil;
import com.zc.base.util.IZCPhoneNumUtil;
import com.zc.base.util.TimerUtil;
import com.zc.login.IZCLogin;
import com.zc.login.IZCLoginManager;
import com.zc.login.IZCLoginManagerUI;
import com.zc.login.R;
import com.zc.login.model.IZCLoginUIListener;

/**
 * 登录界面
 */
public class IZCLoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Countdown that relabels and disables the send-code button between sends; it is created in
     * init and cancelled in onDestroy so its ticks cannot touch views after the activity is gone.
     */
    private TimeCount time;
    private EditText inputPhoneNum;             //手机号码
    private EditText inputVerificationCode;     //验证码
    private TextView tvSendVerificationCode;    //发送验证码
    private TextView tvTitle;                   //标题
    private ImageView deleteNum;                //删除phone号码按钮
    private ImageView deleteCode;               //删除验证码按钮
    private IZCLoginManager loginManager;
    /**
     * Caller's result callback, read from a static field; it may be null, so every use is
     * null-checked.
     */
    private IZCLoginUIListener loginUIListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_izclogin);
        inputPhoneNum = (EditText)findViewById(R.id.inputPhoneNum);
        inputVerificationCode = (EditText)findViewById(R.id.inputVerificationCode);
        tvSendVerificationCode = (TextView) findViewById(R.id.tvSendVerificationCode);
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        deleteNum = (ImageView)findViewById(R.id.deleteNum);
        deleteCode = (ImageView)findViewById(R.id.deleteCode);
        init();
    }

    /**
     * Must run after onCreate has bound the views, because the setup methods and the title line
     * dereference them; IZCLoginManagerUI.config is used without a null check, so it must be set
     * before this activity starts.
     */
    private void init(){
        loginUIListener = IZCLoginManagerUI.listener;
        loginManager = IZCLoginManager.of(IZCLoginManagerUI.config);
        // Passes 60000 ms in total and a 1000 ms step; onTick turns the remaining milliseconds
        // into whole seconds.
        time = new TimeCount(60000, 1000);
        initInputPhoneNum();
        initInputVerificationCode();
        // The title is the login string followed directly by the client's app name, with no
        // separator.
        tvTitle.setText(getResources().getString(R.string.login)+IZCLoginManagerUI.config.getClientType().getAppName());
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by resource id, and an id not listed here is ignored.
        int id = v.getId();
        if(id == R.id.tvSendVerificationCode){
            sendVerificationCode();
        }else if(id == R.id.btnLogin){
            login();
        }else if(id ==R.id.deleteNum){
            inputPhoneNum.setText("");
            deleteNum.setVisibility(View.GONE);
        }else if(id ==R.id.tvCancel){
            // A cancel is reported to the caller as an error carrying the user_cancel string, and
            // the screen closes whether or not a listener is set.
            if(loginUIListener!=null){
                loginUIListener.onError(getResources().getString(R.string.user_cancel));
            }
            finish();
        }else if(id ==R.id.deleteCode){
            inputVerificationCode.setText("");
            deleteCode.setVisibility(View.GONE);
        }
    }

    public void initInputPhoneNum(){
        // Caps input at 11 characters.
        inputPhoneNum.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11)  });
        inputPhoneNum.setInputType(InputType.TYPE_CLASS_PHONE);
        inputPhoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the number, including clearing it, empties the code field, so an old
                // code is not kept after the number changes; the clear button shows only while
                // text remains.
                if(inputPhoneNum.getText().length() > 0) {
                    deleteNum.setVisibility(View.VISIBLE);
                    inputVerificationCode.setText("");
                } else {
                    deleteNum.setVisibility(View.GONE);
                    inputVerificationCode.setText("");
                }
                // Re-evaluates the send-code button after each change, for example enabling it
                // once the typed text becomes a number that checkPhoneNum reports as
                // RESULT_CORRECT.
                isShowTestCode();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        inputPhoneNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear button is shown only while the field has focus and holds text; losing
                // focus always hides it.
                if(hasFocus) {
                    if(inputPhoneNum.getText().length() > 0) {
                        deleteNum.setVisibility(View.VISIBLE);
                    } else {
                        deleteNum.setVisibility(View.GONE);
                    }
                } else {
                    deleteNum.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Colours and enables the send-code button only when checkPhoneNum returns RESULT_CORRECT; any
     * other result greys it out and disables it.
     */
    public void isShowTestCode(){
        IZCPhoneNumUtil.PhoneNum_Result result = IZCPhoneNumUtil.checkPhoneNum(inputPhoneNum.getText().toString());
        if(IZCPhoneNumUtil.PhoneNum_Result.RESULT_CORRECT.equals(result)){
            tvSendVerificationCode.setTextColor(ContextCompat.getColor(IZCLoginActivity.this, R.color.enable_color_btn));
            tvSendVerificationCode.setEnabled(true);
        }else{
            tvSendVerificationCode.setTextColor(ContextCompat.getColor(IZCLoginActivity.this, R.color.disable_cloe_btn));
            tvSendVerificationCode.setEnabled(false);
        }
    }


    public void initInputVerificationCode(){
        inputVerificationCode.setInputType(InputType.TYPE_CLASS_PHONE);
        inputVerificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the phone watcher, editing the code changes only its clear button and
                // leaves the send-code button alone.
                if(inputVerificationCode.getText().length() > 0) {
                    deleteCode.setVisibility(View.VISIBLE);
                } else {
                    deleteCode.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        inputVerificationCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    if(inputVerificationCode.getText().length() > 0) {
                        deleteCode.setVisibility(View.VISIBLE);
                    } else {
                        deleteCode.setVisibility(View.GONE);
                    }
                } else {
                    deleteCode.setVisibility(View.GONE);
                }
            }
        });
    }

    private void sendVerificationCode() {
        // The number is checked again here, and a rejected number shows the checker's own message
        // instead of sending anything.
        String phoneNum =  AppViewUtil.getText(inputPhoneNum).toString();
        IZCPhoneNumUtil.PhoneNum_Result result = IZCPhoneNumUtil.checkPhoneNum(phoneNum);
        if(!IZCPhoneNumUtil.PhoneNum_Result.RESULT_CORRECT.equals(result)){
            Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled while the request is in flight so a second tap cannot send a duplicate request;
        // both callbacks enable it again.
        tvSendVerificationCode.setEnabled(false);
        loginManager.sendVerificationCode(inputPhoneNum.getText().toString(), "nocheck", new IZCLogin.IZCLoginListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(IZCLoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                tvSendVerificationCode.setEnabled(true);
                // The button is re-enabled first, then each countdown tick disables it and shows
                // the seconds left until onFinish restores it.
                time.start();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(IZCLoginActivity.this, error,Toast.LENGTH_LONG).show();
                // On failure no countdown starts, so the user can ask for a code again at once.
                tvSendVerificationCode.setEnabled(true);
            }
        });
    }

    /**
     * Checks run in order, the number first and then a non-empty code; the first failure shows a
     * toast and returns without calling the manager.
     */
    private void login(){
        String phoneNum =  AppViewUtil.getText(inputPhoneNum).toString();
        String verificationCode = AppViewUtil.getText(inputVerificationCode).toString();
        IZCPhoneNumUtil.PhoneNum_Result result = IZCPhoneNumUtil.checkPhoneNum(phoneNum);
        if(!IZCPhoneNumUtil.PhoneNum_Result.RESULT_CORRECT.equals(result)){
            Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        if(TextUtils.isEmpty(verificationCode)){
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        tvSendVerificationCode.setEnabled(false);
        loginManager.login(phoneNum, verificationCode, new IZCLogin.IZCLoginListener() {

            @Override
            public void onSuccess() {
                tvSendVerificationCode.setEnabled(true);
                if(loginUIListener!=null){
                    loginUIListener.onSuccess();
                }
                // Only success closes the screen; on error the caller is told, but the activity
                // stays open for another try.
                finish();
            }

            @Override
            public void onError(String error) {
                tvSendVerificationCode.setEnabled(true);
                if(loginUIListener!=null){
                    loginUIListener.onError(error);
                }
            }
        });
    }



    @Override
    protected void onDestroy() {
        // Stops pending ticks before the views are released.
        time.cancel();
        super.onDestroy();
    }

    /**
     * Countdown subclass whose onTick and onFinish hooks rewrite the send-code button.
     */
    class TimeCount extends TimerUtil {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tvSendVerificationCode.setTextColor(ContextCompat.getColor(IZCLoginActivity.this,R.color.disable_cloe_btn));
            tvSendVerificationCode.setEnabled(false);
            // Integer division truncates the remaining milliseconds; for example, 59400 ms left
            // shows 59s.
            tvSendVerificationCode.setText(millisUntilFinished / 1000 + "s后可重发");
        }

        @Override
        public void onFinish() {
            // Restores the enabled colour, the enabled state and the original label once the
            // countdown ends.
            tvSendVerificationCode.setTextColor(ContextCompat.getColor(IZCLoginActivity.this,R.color.enable_color_btn));
            tvSendVerificationCode.setEnabled(true);
            tvSendVerificationCode.setText(getResources().getString(R.string.get_verification_code));
            time.cancel();
        }
    }
}
