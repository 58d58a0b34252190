/*
 * Final step of changing the account's mobile number. The passcode from the earlier step arrives
 * as the "Passcode" Intent extra. The user requests an SMS code for the new number: sendPasscode
 * checks the length, focuses the code field, starts a 60-second countdown that disables the resend
 * button, and posts the request. changeMobile validates the input and posts both passcodes with
 * the new number; on success it sets RESULT_OK and finishes. The countingDown flag is shared by
 * the timer and the resend click handler.
 */
package com.fendefen.smartmetro.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.baseactivity.BaseActivity;
import com.fendefen.smartmetro.customview.MobileNumberEditTextView;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.k.http.HttpRequest;

/**
 * 更换手机号
 */

public class ChangeMobilePhoneActivity extends BaseActivity {

    private MobileNumberEditTextView mobileInput;
    private EditText passcodeInput;
    private TextView sendPasscodeButton;
    private Button submitButton;

    /**
     * Replaced in onCreate by the Intent extra, which is null if the caller did not supply it.
     */
    private String firstStepPasscode = "";

    private boolean countingDown = false;

    /**
     * Set in onCreate and read by the timer callbacks, which only run after sendPasscode starts
     * the timer.
     */
    private Resources resources;

    /**
     * Runs for 60 s with 1 s ticks. Each tick marks the countdown active and shows the seconds
     * left by integer division, e.g. 59000 ms gives "59s".
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            countingDown = true;
            sendPasscodeButton.setTextColor(resources.getColor(R.color.bind_card_title));
            sendPasscodeButton.setEnabled(false);
            sendPasscodeButton.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            countingDown = false;
            sendPasscodeButton.setText("获取验证码");
            sendPasscodeButton.setTextColor(resources.getColor(R.color.new_select));
            sendPasscodeButton.setEnabled(true);
            // onFinish is also called directly from the error callback and onDestroy. Cancelling
            // here stops any pending ticks from disabling the button again.
            cancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile_phone);
        firstStepPasscode = getIntent().getStringExtra("Passcode");
        resources = getResources();
        setPaddingBar(findViewById(R.id.toolbar_layout));
        initViews();
    }


    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_back);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mobileInput = (MobileNumberEditTextView) findViewById(R.id.change_mobile_input);
        passcodeInput = (EditText) findViewById(R.id.change_passcode);
        sendPasscodeButton = (TextView) findViewById(R.id.send_passcode);
        sendPasscodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps during the countdown are ignored; onTick also disables the button.
                if (countingDown) return;
                sendPasscode(mobileInput.getText().toString());
            }
        });

        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = mobileInput.getText().toString();
                String passcode = passcodeInput.getText().toString();
                changeMobile(mobile, passcode);
            }
        });


    }

    /**
     * 发送验证码
     */
    private void sendPasscode(final String mobile) {
        // Only the length is checked: exactly 11 characters, with no digit check.
        if (mobile.length() != 11) {
            MyApplication.showToast("请输入正确的手机号");
            return;
        }

        passcodeInput.setFocusable(true);
        passcodeInput.setFocusableInTouchMode(true);
        passcodeInput.requestFocus();
        // Keeps the soft keyboard shown so the code can be typed at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The countdown starts before the request, so the button is locked while the request is in
        // flight; on error onFinish unlocks it at once.
        countDownTimer.start();

        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest
                .setUrl("https://api.transit-app.example/ucity/push/passcode/mobilephone")
                .addParam("Mobilephone", mobile)
                .post(new HttpRequest.Callback() {
                    @Override
                    public void onError(int errorCode, String message) {
                        // UI work from the callbacks is posted to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                countDownTimer.onFinish();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });
    }

    /**
     * 更换手机号
     */
    private void changeMobile(String mobile, String passcode) {
        // Checks run in order: mobile length, then empty code, then code length 6. For example,
        // "12345" reaches the last check and shows "验证码不正确".
        if (mobile.length() != 11) {
            MyApplication.showToast("手机号长度不正确"); return;
        }
        if (passcode.length() == 0) {
            MyApplication.showToast("请输入验证码"); return;
        }
        if (passcode.length() != 6) {
            MyApplication.showToast("验证码不正确"); return;
        }

        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest
                .setUrl("https://api.transit-app.example/ucity/user/mobilephone/change")
                .withUcityToken()
                .addParam("FirstStepPasscode", firstStepPasscode)
                .addParam("Mobilephone", mobile)
                .addParam("Passcode", passcode)
                .setCallback(new HttpRequest.Callback() {
                    @Override
                    public void onSuccess(Object response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.showToast("修改成功");
                                // RESULT_OK tells the starting screen that the number was changed.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });

                    }

                    @Override
                    public void onError(int code, String message) {

                    }
                })
                .executePost();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends and cancels any running countdown so no later tick touches the views.
        countDownTimer.onFinish();
    }
}
