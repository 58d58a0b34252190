/*
 * Finishes a WeChat-based login by binding a mobile number: it collects the phone number, an SMS
 * passcode and a password, posts them, and stores the token the server returns. Opening the screen
 * caches a "LoginBindingWechat" marker. A successful submit removes that marker. Leaving by back
 * press, or being destroyed before a successful submit, also removes it and clears the saved token
 * and LoginActivity.wechatAuthPending. The send-code button starts a 60-second countdown and asks
 * for a passcode, and further requests are blocked until the countdown ends or the request fails.
 */
package com.fendefen.smartmetro.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.baseactivity.BaseActivity;
import com.fendefen.smartmetro.customview.MobileNumberEditTextView;
import com.fendefen.smartmetro.util.AppUtils;
import com.fendefen.smartmetro.k.http.HttpRequest;
import com.fendefen.smartmetro.myapplication.MyApplication;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginBindingWechatActivity extends BaseActivity {


    private TextView sendCodeButton; //发送验证码按钮
    private MobileNumberEditTextView phoneInput;
    private EditText passcodeInput;
    /**
     * Set true on every tick and false in onFinish; onSendCodeClick ignores taps while it is true,
     * so only one passcode request runs per countdown.
     */
    private boolean counting = false;
    /**
     * Set only by the success handler; onDestroy reads it to decide whether to wipe the pending
     * marker and token.
     */
    private boolean submitted = false;
    private TextView backButton;
    private TextView agreementView;
    private TextView submitButton;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    /**
     * Assigned in onCreate; the timer callbacks read it, so the countdown must not start before
     * onCreate has run.
     */
    private Resources resources;
    private TextView titleView;

    /**
     * Runs 60000 ms with 1000 ms ticks, and the label shows whole seconds left, so 45300 ms
     * remaining displays "45s".
     */
    private CountDownTimer codeTimer = new CountDownTimer(60000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            counting = true;
            sendCodeButton.setTextColor(resources.getColor(R.color.bind_card_title));
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            // Also called directly from onDestroy and from a failed passcode request to reset the
            // button; the cancel() call stops a countdown that is still running in those cases.
            counting = false;
            sendCodeButton.setText("获取验证码");
            sendCodeButton.setTextColor(resources.getColor(R.color.new_select));
            sendCodeButton.setEnabled(true);
            cancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Marks a binding as pending, with a lifetime argument of 600 (10 * 60); every exit path
        // below removes it again.
        MyApplication.cacheStore.put("LoginBindingWechat", "1", 10 * 60);

        this.resources = this.getResources();

        initViews();
    }


    @Override
    public void onBackPressed() {
        // Abandoning the binding undoes the partial login, emptying the token both in preferences
        // and in memory.
        super.onBackPressed();
        MyApplication.cacheStore.remove("LoginBindingWechat");
        LoginActivity.wechatAuthPending = false;
        MyApplication.prefsEditor.putString("token", "").commit();
        MyApplication.token = "";
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        {
            // Pushes the toolbar below the status bar; the cast requires the toolbar's parent to
            // be a ConstraintLayout.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            toolbar.setLayoutParams(params);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_back);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.navWhite1));
        }

        // handleMenuItem returns false for every item, so menu clicks fall through to default
        // handling.
        toolbar.setOnMenuItemClickListener(LoginBindingWechatActivity::handleMenuItem);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // Reuses the registration layout, so the title and button texts are replaced just below.
        this.phoneInput = (MobileNumberEditTextView)findViewById(R.id.et_username);
        this.passcodeInput = (EditText)findViewById(R.id.et_sms_verification);
        this.sendCodeButton = (TextView) findViewById(R.id.tv_get_code);
        this.titleView = (TextView) findViewById(R.id.text1);
        this.backButton = (TextView) findViewById(R.id.tv_register);
        this.agreementView = (TextView) findViewById(R.id.btn_clause);
        this.submitButton = (TextView) findViewById(R.id.btn_login);
        this.passwordInput = (EditText)findViewById(R.id.et_pass1);
        this.confirmPasswordInput = (EditText)findViewById(R.id.et_pass2);

        this.titleView.setText("完善信息");
        this.backButton.setText("返回");
        this.submitButton.setText("完成");

        this.sendCodeButton.setOnClickListener(this::onSendCodeClick);
        this.backButton.setOnClickListener(this::onBackButtonClick);
        this.agreementView.setOnClickListener(this::onAgreementClick);
        this.submitButton.setOnClickListener(this::onSubmitClick);
    }

    private static boolean handleMenuItem(MenuItem item) {
        item.getItemId();
        return false;
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    private void onSendCodeClick(View v) {
        if (!this.counting) {
            this.requestPasscode(this.phoneInput.getText().toString());
        }
    }

    private void onBackButtonClick(View v) {
        this.finish();
    }

    private void onAgreementClick(View v) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("hideMenu", true);
        // Opens the agreement page in the in-app web view with the menu hidden, passing the app
        // version as a query parameter.
        intent.putExtra("URL", "https://mallstatic.citytransit.example/metroinfo/Agreement.html?version=" + AppUtils.getVersion(this));
        startActivity(intent);
    }

    private void onSubmitClick(View v) {
        String mobile = this.phoneInput.getText().toString();
        String passcode = this.passcodeInput.getText().toString();
        String password = this.passwordInput.getText().toString();
        String passwordAgain = this.confirmPasswordInput.getText().toString();

        // Disabled before validation so a second tap can't post twice; each failed check and the
        // network error callback enable it again, while success finishes the screen.
        this.submitButton.setEnabled(false);
        submitBinding(mobile, passcode, password, passwordAgain);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving without a successful submit clears the same state as a back press. The onFinish
        // call after this stops the countdown so it no longer updates the button.
        if (!this.submitted) {
            MyApplication.cacheStore.remove("LoginBindingWechat");
            LoginActivity.wechatAuthPending = false;
            MyApplication.prefsEditor.putString("token", "").commit();
            MyApplication.token = "";

        }
        codeTimer.onFinish();
    }

    private void submitBinding(String phone, String passcode, String pwd, String pwd2) {
        // Checks run in order and only the first failure is shown: an 11-character phone number, a
        // non-empty passcode, a 6-character passcode, matching passwords, then the password
        // pattern.
        if (phone.length() != 11) {
            this.submitButton.setEnabled(true);
            MyApplication.showToast("手机号长度不正确");
        } else if (passcode.length() == 0) {
            this.submitButton.setEnabled(true);
            MyApplication.showToast("请输入验证码");
        } else if (passcode.length() != 6) {
            this.submitButton.setEnabled(true);
            MyApplication.showToast("验证码不正确");
        } else if (!TextUtils.equals(pwd, pwd2)) {
            this.submitButton.setEnabled(true);
            MyApplication.showToast("两次输入密码不一致，请重试！");
        } else if (!Pattern.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,26}$", pwd)) {
            this.submitButton.setEnabled(true);
            MyApplication.showToast("设置密码至少6位英文数字组合");
        } else {
            showProgress("", "请稍等");
            // Only the first password is sent, since the confirmation was compared locally;
            // withUcityToken attaches the current token to the request.
            new HttpRequest(this.context, "https://qrapi.citytransit.example/ucity/user/mobilephone/complete")
                    .withUcityToken()
                    .addParam("DeviceType", "9")
                    .addParam("Mobilephone", phone)
                    .addParam("Passcode", passcode)
                    .addParam("Password", pwd)
                    .addParam("PasscodeType", 0)
                    .post(new HttpRequest.Callback() {
                        @Override
                        public void onError(int code, String message) {
                            // The callbacks may arrive off the main thread, so view and progress
                            // updates are posted to the UI thread.
                            runOnUiThread(this::handleError);
                        }

                        private void handleError() {
                            submitButton.setEnabled(true);
                            dismissProgress();
                        }

                        @Override
                        public void onSuccess(Object data) {
                            runOnUiThread(() -> handleSuccess(data));
                        }

                        private void handleSuccess(Object object) {
                            dismissProgress();
                            try {
                                // The marker is removed and submitted is set before the response
                                // is parsed. If reading "Token" throws, onDestroy still will not
                                // clear the login, and the screen stays open.
                                MyApplication.cacheStore.remove("LoginBindingWechat");
                                submitted = true;

                                // The cast requires onSuccess to deliver a JSONObject.
                                JSONObject json = (JSONObject) object;

                                String newToken = json.getString("Token");
                                // An empty token keeps the existing one instead of overwriting it
                                // with a blank value.
                                if (!TextUtils.isEmpty(newToken)) {
                                    MyApplication.token = newToken;
                                    MyApplication.prefsEditor.putString("token", newToken).commit();
                                }

                                // Reports RESULT_OK to the caller before closing.
                                setResult(RESULT_OK);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }

    }


    private void requestPasscode(String phone) {
        // Only the length is checked here; the content of the number is left to the server.
        if (phone.length() == 11) {
            passcodeInput.setFocusable(true);
            passcodeInput.setFocusableInTouchMode(true);
            passcodeInput.requestFocus();

            // Forces the keyboard open so the passcode can be typed into the field that just took
            // focus.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            // Started before the request so the button is disabled at once; onError calls onFinish
            // to re-enable it, while success leaves the countdown running.
            this.codeTimer.start();
            new HttpRequest(this)
                    .setUrl("https://qrapi.citytransit.example/ucity/push/passcode/mobilephone")
                    .addParam("Mobilephone", phone)
                    .addParam("PasscodeType", "0")
                    .post( new HttpRequest.Callback(){

                        @Override
                        public void onSuccess(Object data) {
                            runOnUiThread(this::showPasscodeSent);
                        }

                        @Override
                        public void onError(int code, String message) {
                            runOnUiThread(this::resetCodeTimer);
                        }

                        private void showPasscodeSent() {
                            Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show();

                        }

                        private void resetCodeTimer() {
                            codeTimer.onFinish();
                        }
                    } );

        } else {
            MyApplication.showToast("请输入正确的手机号");
        }
    }



}
