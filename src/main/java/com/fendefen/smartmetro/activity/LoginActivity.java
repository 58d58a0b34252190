/*
 * A login screen that signs a user in by phone with an SMS passcode or a password, or through
 * WeChat or Alipay authorisation. Each path ends with a Token from the server, which is stored on
 * the application object and in preferences. fetchProfile then caches the profile and role and
 * either restarts MainActivity or finishes with a result. Static fields carry the WeChat code into
 * onResume, and the Alipay auth string fetched in onCreate must arrive before authAlipay can use
 * it. A 60-second countdown with its flag stops passcode requests from repeating.
 */
package com.fendefen.smartmetro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.analytics.android.api.BrowseEvent;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;
import cn.jiguang.analytics.android.api.LoginEvent;
import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.AuthTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activitystack.ActivityStack;
import com.fendefen.smartmetro.baseactivity.FullScreenActivity;
import com.fendefen.smartmetro.customview.MobileNumberEditTextView;
import com.fendefen.smartmetro.util.AppUtils;
import com.fendefen.smartmetro.util.AuthResult;
import com.fendefen.smartmetro.util.ObserverCallback;
import com.fendefen.smartmetro.util.TimeUtils;
import com.fendefen.smartmetro.k.http.HttpRequest;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.service.GateRecordService;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FullScreenActivity {

    /**
     * True while the 60-second resend countdown runs; onTick sets it and onFinish clears it, and
     * onSendCodeClicked ignores taps while it is set.
     */
    private boolean codeCountingDown = false;
    /**
     * Time of the last successful passcode send, taken from TimeUtils.now(); zero means none was
     * sent by this instance, and the login timing event is then skipped.
     */
    private long passcodeSentTime = 0;
    /**
     * Public and static, so it can be set without an instance; onResume starts a WeChat login only
     * when this is true and wechatAuthCode is non-empty, and clears it first so a later resume
     * does not log in twice.
     */
    public static boolean wechatAuthPending;
    /**
     * WeChat authorisation code read by onResume; reset in onCreate and cleared by both outcomes
     * of loginWechat, so each code is used at most once.
     */
    public static String wechatAuthCode = "";
    /**
     * Alipay auth string filled in asynchronously by fetchAlipayAuthInfo; it stays empty until
     * that response arrives, and authAlipay passes whatever it holds at the time.
     */
    private static String alipayAuthInfo = "";
    private MobileNumberEditTextView phoneInput;
    private EditText codeInput;
    private TextView wechatLoginButton, alipayLoginButton, switchModeButton;
    private TextView forgetPassButton;
    private TextView sendCodeButton;
    private TextView registerButton, loginButton, settingButton;
    private TextView agreementText;
    private Resources resources;

    /**
     * Receives the Alipay result on the main thread, because authAlipay runs on a worker thread
     * and cannot touch views or start requests that show dialogs there.
     */
    @SuppressLint("HandlerLeak")
    private final Handler authHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what == 2 marks the message posted by authAlipay; other messages are ignored.
            if (msg.what == 2) {
                AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                String resultStatus = authResult.getResultStatus();
                authResult.getResultCode();
                // Alipay reports success with status 9000 and result code 200
                if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                    // Hands the auth code and target id to loginAlipay, which exchanges them for a
                    // Token.
                    loginAlipay(authResult.getAuthCode(), authResult.getTargetId());
                } else {
                    if (!TextUtils.isEmpty(authResult.getAuthCode())) {
                        MyApplication.showToast("授权取消");
                    } else {
                        MyApplication.showToast("授权取消");
                    }
                }
            }
        }
    };
    private ObserverCallback contentObserver;

    /**
     * Counts down 60000 ms in 1000 ms ticks; onTick shows whole seconds left, so 41999 ms
     * remaining becomes "41s" through integer division.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(1000 * 60, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Set on each tick, not on start, so the flag only becomes true once the first tick
            // fires just after start().
            codeCountingDown = true;
            sendCodeButton.setTextColor(resources.getColor(R.color.white));
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText((millisUntilFinished / 1000) + "s");
        }

        @Override
        public void onFinish() {
            // onFinish is also called directly from the send error path and from onDestroy to
            // reset the button early, not only when the minute runs out.
            codeCountingDown = false;
            sendCodeButton.setText("获取验证码");
            sendCodeButton.setTextColor(resources.getColor(R.color.white));
            sendCodeButton.setEnabled(true);
            // Stops the timer when onFinish is called by hand; without it the countdown would keep
            // ticking and disable the button again.
            cancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // An instance brought to the front by the intent flags closes at once without inflating
        // the layout, so its view fields stay null, which onDestroy allows for.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            setContentView(R.layout.activity_login);

            // Clears WeChat state left from an earlier login so onResume cannot consume a stale
            // code.
            wechatAuthPending = false;
            wechatAuthCode = "";

            resources = getResources();

            // Requested at creation so the Alipay auth string is ready by the time the user taps
            // the Alipay button.
            fetchAlipayAuthInfo();

            initViews();
        }
    }

    private void initViews() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The cast assumes the toolbar's parent is a ConstraintLayout; the top margin set to the
        // status bar height moves the toolbar below the status bar.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) toolbar
                .getLayoutParams();
        params.topMargin = getStatusBarHeight();
        toolbar.setLayoutParams(params);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_close_material_white);

        // The menu listener returns false, so menu clicks are left unhandled and go on to the
        // default handling.
        toolbar.setOnMenuItemClickListener(LoginActivity::onToolbarMenuClicked);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        phoneInput = findViewById(R.id.et_phone);
        codeInput = findViewById(R.id.et_code);
        wechatLoginButton = findViewById(R.id.tv_other_wechat);
        alipayLoginButton = findViewById(R.id.tv_other_alipay);
        switchModeButton = findViewById(R.id.tv_to_pass);
        forgetPassButton = findViewById(R.id.tv_forget_pass);
        sendCodeButton = findViewById(R.id.tiv_verification);
        registerButton = findViewById(R.id.tv_register);
        loginButton = findViewById(R.id.tv_login);
        settingButton = findViewById(R.id.tiv_setting);
        agreementText = findViewById(R.id.tv_registration_agreement);

        // 自动填充
        requestAutofill(phoneInput);
        requestAutofill(codeInput);

        // The phone number is cached after a successful passcode send and after every login
        // attempt, so the last one used is pre-filled here.
        String lastPhoneNumber = MyApplication.cacheStore.getString("userPhoneCode");
        if (!TextUtils.isEmpty(lastPhoneNumber)) {
            phoneInput.setText(lastPhoneNumber);
        }

        sendCodeButton.setOnClickListener(this::onSendCodeClicked);
        forgetPassButton.setOnClickListener(this::onForgetPassClicked);
        // "1" selects passcode mode, and any other value, including none stored, selects password
        // mode; each switch method writes its own value back, so the choice persists across
        // launches.
        if (TextUtils.equals(MyApplication.cacheStore.getString("logintype"), "1")) {
            switchToPasscodeLogin();
        } else {
            switchToPasswordLogin();
        }
        switchModeButton.setOnClickListener(this::onLoginModeToggleClicked);
        registerButton.setOnClickListener(this::onRegisterClicked);
        loginButton.setOnClickListener(this::onPhoneLoginClicked);
        phoneInput.setFocusableInTouchMode(true);
        settingButton.setOnClickListener(this::onSettingClicked);
        agreementText.setOnClickListener(this::onAgreementClicked);
        wechatLoginButton.setOnClickListener(this::onWechatLoginClicked);
        alipayLoginButton.setOnClickListener(this::onAlipayLoginClicked);
    }

    /**
     * Returns false, so the toolbar does not consume menu item clicks.
     */
    private static boolean onToolbarMenuClicked(MenuItem item) {
        item.getItemId();
        return false;
    }

    private void onNavigationClicked(View v) {
        onBackPressed();
    }

    private void onSendCodeClicked(View v) {
        if (!codeCountingDown) {
            sendPasscode(phoneInput.getText().toString());
        }
    }

    private void onForgetPassClicked(View v) {
        // Opens RegisterActivity with type 2 for the forgotten-password button; the register
        // button uses type 1.
        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class).putExtra("type", 2);
        startActivity(intent);
    }

    private void onLoginModeToggleClicked(View v) {
        // The toggle label names the mode the user would switch to, so "密码登录" (password login)
        // means passcode mode is showing now.
        if (TextUtils.equals(switchModeButton.getText(), "密码登录")) {
            switchToPasswordLogin();
        } else if (TextUtils.equals(switchModeButton.getText(), "验证码登录")) {
            switchToPasscodeLogin();
        }
    }

    private void onRegisterClicked(View v) {
        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class).putExtra("type", 1);
        startActivity(intent);
    }

    private void onPhoneLoginClicked(View v) {
        login(phoneInput.getText().toString(), codeInput.getText().toString());
    }

    private void onSettingClicked(View v) {
        onDefaultAction();
    }

    private void onAgreementClicked(View v) {
        Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
        intent.putExtra("hideMenu", true);
        // The agreement page URL carries the app version as a query parameter, and the WebView
        // screen opens with its menu hidden.
        intent.putExtra("URL",
                "https://mallstatic.transit.example/metroinfo/Agreement.html?version="
                        + AppUtils.getVersion(LoginActivity.this));
        startActivity(intent);
    }

    private void onWechatLoginClicked(View v) {
        // Without the WeChat client installed it only shows a toast and returns before any
        // progress dialog appears.
        if (!MyApplication.wxApi.isWXAppInstalled()) {
            MyApplication.showToast("您还未安装微信客户端");
            Log.e("TAG", "您还未安装微信客户端");
            return;
        }

        final SendAuth.Req req = new SendAuth.Req();
        // The dialog stays up while WeChat handles the request; onResume dismisses it when the
        // user comes back, whether or not a code arrived.
        showProgress("", "微信授权登录中...");

        req.scope = "snsapi_userinfo";
        // A fresh random state is sent with each request; the reply is not handled in this class,
        // and only the code reaches it through wechatAuthCode.
        req.state = UUID.randomUUID().toString();
        MyApplication.wxApi.sendReq(req);
    }

    private void onAlipayLoginClicked(View v) {
        // authV2 blocks until the Alipay flow ends, so it runs on a new thread and passes its
        // result back to authHandler.
        Runnable authRunnable = this::authAlipay;
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    private void authAlipay() {
        // Passes alipayAuthInfo as it is at this moment, so a tap before fetchAlipayAuthInfo
        // returns sends an empty string.
        Map<String, String> result = new AuthTask(LoginActivity.this).authV2(alipayAuthInfo, true);
        Message msg = new Message();
        msg.what = 2;
        msg.obj = result;
        authHandler.sendMessage(msg);
    }

    /**
     * Password mode shows the forgot-password link, hides the send-code button, masks the input,
     * limits it to 36 characters and clears any typed text.
     */
    private void switchToPasswordLogin() {
        MyApplication.cacheStore.put("logintype", "2");
        switchModeButton.setText("验证码登录");
        forgetPassButton.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.GONE);
        codeInput.setHint("请输入登录密码");
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(36)});
        codeInput.setText("");
    }

    /**
     * Passcode mode swaps the links, accepts digits only and limits input to 6 characters, the
     * length login() requires.
     */
    private void switchToPasscodeLogin() {
        MyApplication.cacheStore.put("logintype", "1");
        switchModeButton.setText("密码登录");
        forgetPassButton.setVisibility(View.GONE);
        sendCodeButton.setVisibility(View.VISIBLE);
        codeInput.setHint("请输入验证码");
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        codeInput.setText("");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 9998) {
            int readPermission = grantResults[0];
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the button and stops the timer so it no longer ticks after the activity is gone.
        // A brought-to-front instance finished before its views existed and has no button.
        if (sendCodeButton != null) countDownTimer.onFinish();

        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    public void onDefaultAction() {
    }

    /**
     * Only an input of exactly 11 characters is sent; anything else shows a toast and leaves the
     * countdown untouched.
     */
    private void sendPasscode(final String phone) {
        if (phone.length() != 11) {
            MyApplication.showToast("请输入正确的手机号");
            return;
        }

        // Moves focus to the code field and forces the soft keyboard open so the user can type the
        // passcode as it arrives.
        codeInput.setFocusable(true);
        codeInput.setFocusableInTouchMode(true);
        codeInput.requestFocus();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The countdown starts before the request returns, so repeat taps are blocked while it is
        // in flight; onError resets it through onFinish.
        countDownTimer.start();

        new HttpRequest(this)
                .setUrl("https://qrapi.transit.example/ucity/push/passcode/mobilephone")
                .addParam("Mobilephone", phone)
                .addParam("PasscodeType", "1")
                .setCallback(new HttpRequest.Callback() {
                    @Override
                    public void onError(int code, String msg) {
                        // runOnUiThread posts the button reset to the main thread, whichever
                        // thread the callback runs on.
                        runOnUiThread(() -> countDownTimer.onFinish());
                    }

                    @Override
                    public void onSuccess(Object data) {
                        runOnUiThread(() -> {
                            // Starts the interval that the login success handler reports as an
                            // analytics event.
                            passcodeSentTime = TimeUtils.now();
                            MyApplication.cacheStore.put("userPhoneCode", phone);
                            Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT)
                                    .show();
                        });
                    }
                })
                .executePost();
    }

    public void requestAutofill(View view) {
        // AutofillManager exists only from API 26, so older devices skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager autofillManager = context.getSystemService(AutofillManager.class);
            if (autofillManager != null) {
                autofillManager.requestAutofill(view);
            }
        }
    }

    private void login(final String phone, final String code) {
        // The phone must be exactly 11 characters; shorter or longer input stops here before any
        // dialog is shown.
        if (phone.length() != 11) {
            MyApplication.showToast("手机号长度不正确");
            return;
        }

        HttpRequest httpRequest = new HttpRequest(this)
                .setUrl("https://qrapi.transit.example/ucity/user/open/login");

        // This label is shown in password mode, so this branch sends Password, which must be at
        // least 6 characters; for example "abc12" is rejected.
        if (TextUtils.equals(switchModeButton.getText(), "验证码登录")) {

            if (code.length() == 0) {
                MyApplication.showToast("请先输入密码");
                return;
            }

            if (code.length() < 6) {
                MyApplication.showToast("密码长度不正确");
                return;
            }

            httpRequest.addParam("Password", code);
        } else {

            // Passcode mode: the code must be exactly 6 characters, so "12345" or "1234567" is
            // rejected, and the value is sent as Passcode.
            if (code.length() == 0) {
                MyApplication.showToast("请先输入验证码");
                return;
            }

            if (code.length() != 6) {
                MyApplication.showToast("验证码长度不正确");
                return;
            }

            httpRequest.addParam("Passcode", code);
        }

        httpRequest
                .addParam("LoginName", phone);
        // The progress dialog appears only after every check passes, so an early return never
        // leaves a dialog open.
        showProgress("", "登录中...");

        // Sends the JPush registration id with the login so the server can link this device to the
        // account, plus fixed DeviceType and PasscodeType values for both modes.
        httpRequest
                .addParam("RegistrationId",
                        JPushInterface.getRegistrationID(getApplicationContext()))
                .addParam("DeviceType", "7")
                .addParam("PasscodeType", 1)
                .setCallback(new HttpRequest.Callback() {
                    @Override
                    public void onError(int code, String msg) {
                        // A failed login still caches the phone number, closes the dialog and
                        // records a failure analytics event.
                        runOnUiThread(() -> {
                            MyApplication.cacheStore.put("userPhoneCode", phone);
                            dismissProgress();
                            LoginEvent loginEvent = new LoginEvent("openLoginFail", true);
                            JAnalyticsInterface.onEvent(LoginActivity.this, loginEvent);
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        runOnUiThread(() -> {
                            try {
                                // Reports the time from the passcode send to a successful login;
                                // for example, sent at 1000 and logged in at 46000 gives 45000 in
                                // TimeUtils units.
                                if (passcodeSentTime != 0) {
                                    long used = TimeUtils.now() - passcodeSentTime;
                                    BrowseEvent event =
                                            new BrowseEvent("login_id", "登录", "login", used);
                                    JAnalyticsInterface.onEvent(LoginActivity.this, event);
                                }
                                MyApplication.cacheStore.put("userPhoneCode", phone);
                                JSONObject res = (JSONObject) data;
                                // A response without Token throws JSONException, which closes the
                                // dialog and keeps the user on this screen.
                                String token = res.getString("Token");
                                ((MyApplication) getApplication()).setToken(token);
                                // The token is kept on the application object and also committed
                                // synchronously to preferences so later launches can read it.
                                MyApplication.prefsEditor.putString("token", token).commit();

                                // The progress dialog stays open here; fetchProfile closes it when
                                // the profile request ends.
                                fetchProfile();

                                LoginEvent loginEvent = new LoginEvent("openLoginSuccess", true);
                                JAnalyticsInterface.onEvent(LoginActivity.this, loginEvent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dismissProgress();
                            }
                        });
                    }
                })
                .executePost();
    }

    /**
     * Loads the signed-in user's profile using the token just stored, caches the whole JSON, and
     * saves BindCard, Extension and Role to preferences before choosing where to go next.
     */
    private void fetchProfile() {
        new HttpRequest(this)
                .setUrl("https://qrapi.transit.example/ucity/user/person/21/profile")
                .withUcityToken()
                .post(new HttpRequest.Callback() {
                    @Override
                    public void onError(int code, String msg) {
                        runOnUiThread(() -> {
                            dismissProgress();
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        runOnUiThread(() -> {
                            final JSONObject res = (JSONObject) data;
                            MyApplication.cacheStore.put("user_info_data", res);
                            int role = 0;
                            try {
                                // BindCard is committed first, so if Extension or Role is missing
                                // it is still saved, while role stays 0 and the non-staff path
                                // below is taken.
                                MyApplication.prefsEditor
                                        .putBoolean("BindCard", res.getBoolean("BindCard")).commit();
                                int ext = res.getInt("Extension");
                                int ro = res.getInt("Role");
                                MyApplication.prefsEditor.putInt("Extension", ext)
                                        .putBoolean("BindCard", res.getBoolean("BindCard"))
                                        .putInt("Role", ro).commit();
                                role = res.getInt("Role");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                // An IllegalArgumentException from dismissing the dialog is caught
                                // so the navigation below still runs.
                                dismissProgress();
                            } catch (IllegalArgumentException e) {
                            }
                            // A positive role restarts MainActivity: any existing instance is
                            // removed from ActivityStack and finished, then a new one starts and
                            // this screen closes.
                            if (role > 0) {
                                // Restart the main screen so it picks up the new role
                                Activity mainActivity = ActivityStack.getActivity(MainActivity.class);
                                ActivityStack.unregister(mainActivity);
                                if (mainActivity != null) {
                                    try {
                                        mainActivity.finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                LoginActivity.this.finish();
                            } else {
                                // With role 0, which includes a profile that failed to parse,
                                // GateRecordService starts before the screen closes.
                                startService(new Intent(LoginActivity.this, GateRecordService.class));

                                // If MainActivity is already on the stack, it gets RESULT_OK;
                                // otherwise a new one starts so the user does not land on an empty
                                // task.
                                if (ActivityStack.getActivity(MainActivity.class) != null) {
                                    setResult(RESULT_OK);
                                } else {
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(intent);
                                }
                                LoginActivity.this.finish();
                            }
                        });
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks the result as cancelled and finishes; super.onKeyDown still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no WeChat code, resume only closes any dialog, for example the one left from
        // onWechatLoginClicked when the user returns without authorising.
        if (TextUtils.isEmpty(wechatAuthCode)) {
            dismissProgress();
            return;
        }

        if (wechatAuthPending) {
            dismissProgress();
            // Cleared before the request so another resume while it runs does not start a second
            // WeChat login with the same code.
            wechatAuthPending = false;

            loginWechat(wechatAuthCode);
        } else {
            dismissProgress();
        }
    }

    /**
     * Exchanges the WeChat code for a Token; if the server reports incomplete user info, the
     * binding screen opens with request code 421, otherwise fetchProfile finishes the login.
     */
    private void loginWechat(String code) {
        showProgress("", "登录中...");
        new HttpRequest(context)
                .setUrl("https://qrapi.transit.example/ucity/user/wechat/login")
                .withUcityToken()
                .addParam("AppId", "YOUR_WECHAT_APP_ID")
                .addParam("LoginType", 3)
                .addParam("DeviceType", "9")
                .addParam("Code", code)
                .addParam("RegistrationId",
                        JPushInterface.getRegistrationID(getApplicationContext()))
                .post(new HttpRequest.Callback() {
                    @Override
                    public void onError(int code, String msg) {
                        runOnUiThread(() -> {
                            dismissProgress();
                            wechatAuthCode = "";
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        runOnUiThread(() -> {
                            try {
                                // Cleared before parsing, so even a malformed response leaves no
                                // code for a later onResume to reuse.
                                wechatAuthCode = "";

                                final JSONObject res = (JSONObject) data;
                                final String token = res.getString("Token");
                                final boolean userInfoCompleted =
                                        res.getBoolean("UserInfoCompleted");

                                ((MyApplication) getApplication()).setToken(token);
                                MyApplication.prefsEditor.putString("token", token).commit();

                                if (!userInfoCompleted) {
                                    dismissProgress();
                                    Intent intent =
                                            new Intent(LoginActivity.this,
                                                    LoginBindingWechatActivity.class);
                                    // The result comes back in onActivityResult under request code
                                    // 421, which continues the login after binding.
                                    startActivityForResult(intent, 421);
                                } else {
                                    fetchProfile();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dismissProgress();
                            }
                        });
                    }
                });
    }

    /**
     * Exchanges the Alipay auth code and target id for a Token, and then follows the same steps as
     * loginWechat: the binding screen with request code 421 when user info is incomplete, or
     * fetchProfile.
     */
    private void loginAlipay(String code, String targetId) {
        showProgress("", "登录中...");
        new HttpRequest(context)
                .setUrl("https://qrapi.transit.example/itps/user/aliapp/login")
                .withUcityToken()
                .addParam("DeviceType", "14")
                .addParam("Code", code)
                .addParam("TargetId", targetId)
                .addParam("RegistrationId",
                        JPushInterface.getRegistrationID(getApplicationContext()))
                .post(new HttpRequest.Callback() {
                    @Override
                    public void onError(int code, String msg) {
                        runOnUiThread(() -> {
                            dismissProgress();
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        runOnUiThread(() -> {
                            try {
                                final JSONObject res = (JSONObject) data;
                                final String token = res.getString("Token");
                                final boolean userInfoCompleted =
                                        res.getBoolean("UserInfoCompleted");

                                ((MyApplication) getApplication()).setToken(token);
                                MyApplication.prefsEditor.putString("token", token).commit();

                                if (!userInfoCompleted) {
                                    dismissProgress();
                                    Intent intent =
                                            new Intent(LoginActivity.this,
                                                    LoginBindingWechatActivity.class);
                                    startActivityForResult(intent, 421);
                                } else {
                                    fetchProfile();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dismissProgress();
                            }
                        });
                    }
                });
    }

    /**
     * Fetches the Alipay auth string, without a token, into the static alipayAuthInfo; on failure
     * it stays as before, empty on a fresh start.
     */
    private void fetchAlipayAuthInfo() {
        new HttpRequest(context)
                .setUrl("https://qrapi.transit.example/itps/aliapp/account/auth")
                .post(new HttpRequest.Callback() {
                    @Override
                    public void onError(int code, String msg) {
                        runOnUiThread(() -> {
                            dismissProgress();
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        runOnUiThread(() -> {
                            try {
                                final JSONObject res = (JSONObject) data;
                                // A response without AuthContent throws JSONException, which is
                                // only logged, so the previous value is kept.
                                alipayAuthInfo = res.getString("AuthContent");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 421 is the binding screen opened by the WeChat and Alipay logins; its dialog was
        // closed before that screen opened.
        if (requestCode == 421) {
            dismissProgress();

            // After a successful binding a new dialog opens and fetchProfile completes the login;
            // any other result shows a toast saying the phone binding failed.
            if (resultCode == RESULT_OK) {
                showProgress("", "登陆中...");
                fetchProfile();
            } else {
                MyApplication.showToast("绑定手机失败");
            }
        }
    }
}
