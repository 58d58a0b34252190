package com.fendefen.smartmetro.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.baseactivity.BaseActivity
import com.fendefen.smartmetro.customview.BankCardNumberEditTextView
import com.fendefen.smartmetro.customview.ClearTextEditTextView
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.k.IdCardValidator
import com.fendefen.smartmetro.k.PhoneValidator
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.myapplication.MyApplication
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Binding runs in three steps: the open-status check, the bind request, then a WebView started
 * with request code 16123. This screen returns RESULT_OK only when that WebView returns RESULT_OK.
 */
class BankCardBindNextActivity : BaseActivity() {
    private var loadingDialog: ProgressDialog? = null
    private var canSubmit = false;
    /**
     * Stays -1 until the bind response opens the WebView. It then holds that moment in epoch
     * milliseconds.
     */
    private var bindTime = -1L
    /**
     * Set only in checkCardOpenStatus from the card field. The local of the same name in onCreate
     * shadows it and never writes it.
     */
    private var bankCardNumber = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_card_bind_next)
        // Without a token the login screen is started and onCreate returns early. The toolbar,
        // listeners, prefilled fields and keyboard request are then never set up on this instance.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLoginForResult(context)
            return
        }
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        val bar = supportActionBar!!
        bar.setDisplayHomeAsUpEnabled(true)
        bar.setDisplayShowTitleEnabled(false)
        bar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_666)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
                //切换动画
                overridePendingTransition(
                    R.animator.slide_in_left,
                    R.animator.slide_right_out
                )
            }
        })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        findViewById<TextView>(R.id.tv_next).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                checkCardOpenStatus()
            }

        })

        if (intent.getStringExtra("title") != null) {
            findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("title")
        }

        // Each extra is copied in only when present and non-empty, so the layout's defaults remain
        // otherwise.
        val bankCardNumber = intent.getStringExtra("bankNumber")
        if (!bankCardNumber.isNullOrEmpty()) {
            findViewById<BankCardNumberEditTextView>(R.id.tv_bank_card).setText(bankCardNumber)
        }

        val userName = intent.getStringExtra("userName")
        if (!userName.isNullOrEmpty()) {
            findViewById<ClearTextEditTextView>(R.id.tv_name).setText(userName)
        }

        val bankName = intent.getStringExtra("bankName")
        if (!bankName.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_bank_name).setText(bankName)
        }

        val bankType = intent.getStringExtra("bankType")
        if (!bankType.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_bank_type).setText(bankType)
        }

        findViewById<ClearTextEditTextView>(R.id.tv_id_card).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Enabled look needs at least 15 characters in the ID field and a phone that
                // PhoneValidator accepts. Both watchers recompute the full rule because a change
                // in either field can flip it.
                canSubmit = findViewById<ClearTextEditTextView>(R.id.tv_id_card).text.toString().length > 14 && PhoneValidator.isValidPhone(findViewById<ClearTextEditTextView>(R.id.tv_phone).text.toString())
                if (canSubmit) {
                    findViewById<TextView>(R.id.tv_next).setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    findViewById<TextView>(R.id.tv_next).setBackgroundColor(Color.parseColor("#d8dbde"))
                }
            }
        })

        findViewById<ClearTextEditTextView>(R.id.tv_phone).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                canSubmit = findViewById<ClearTextEditTextView>(R.id.tv_id_card).text.toString().length > 14 && PhoneValidator.isValidPhone(findViewById<ClearTextEditTextView>(R.id.tv_phone).text.toString())
                if (canSubmit) {
                    findViewById<TextView>(R.id.tv_next).setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    findViewById<TextView>(R.id.tv_next).setBackgroundColor(Color.parseColor("#d8dbde"))
                }
            }
        })

        // Asks for the keyboard on the ID field once, 300 ms after onCreate, on the UI thread; the
        // Timer's thread then ends.
        val timer = Timer()
        timer.schedule(object : TimerTask(){
            override fun run() {
                runOnUiThread {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(findViewById<ClearTextEditTextView>(R.id.tv_id_card),0)
                }
                timer.cancel()
            }
        },300)

        setPaddingBar(findViewById(R.id.blank_view))
    }

    //绑定银行卡
    private fun bindBankCard(cardNumber: String) {
        val name = findViewById<ClearTextEditTextView>(R.id.tv_name).text.toString()
        if (name.isEmpty()) {
            Toast.makeText(context, "姓名不能为空", Toast.LENGTH_SHORT).show()
            loadingDialog!!.cancel()
            return
        }
        val idCard = findViewById<ClearTextEditTextView>(R.id.tv_id_card).text.toString()
        if (idCard.isEmpty()) {
            Toast.makeText(context, "身份证号码不能为空", Toast.LENGTH_SHORT).show()
            loadingDialog!!.cancel()
            return
        }
        if (!IdCardValidator.isValidIdCard(idCard)) {
            Toast.makeText(context, "不正确的身份证号码", Toast.LENGTH_SHORT).show()
            loadingDialog!!.cancel()
            return
        }
        val phoneNumber = findViewById<ClearTextEditTextView>(R.id.tv_phone).text.toString()
        if (phoneNumber.isEmpty()) {
            Toast.makeText(context, "手机号码不能为空", Toast.LENGTH_SHORT).show()
            loadingDialog!!.cancel()
            return
        }
        if (!PhoneValidator.isValidPhone(phoneNumber)) {
            Toast.makeText(context, "不正确的手机号码", Toast.LENGTH_SHORT).show()
            loadingDialog!!.cancel()
            return
        }
        // AccountNumber is the card number that passed the open-status check.
        HttpRequest(context)
            .setUrl("https://qrapi.transit.example/ucity/pay/bind/card")
            .withUcityToken()
            .addParam("CustomerName", name)
            .addParam("CertifiId", idCard)
            .addParam("CertifiTp", "01")
            .addParam("AccountNumber", cardNumber)
            .addParam("Mobilephone", phoneNumber)
            .setCallback(object : HttpRequest.Callback {
                override fun onError(errorCode: Int, message: String?) {
                    runOnUiThread {
                        MyApplication.showToast(message)
                        loadingDialog!!.cancel()
                    }
                }

                // The response "Body" becomes the WebView's htmlData. The request code here must
                // match the one checked in onActivityResult.
                override fun onSuccess(o: Any?) {
                    runOnUiThread {
                        try {
                            val result = o as JSONObject
                            val map = AppUtils.jsonToMap(result)
                            println(map["Body"])
                            val intent = Intent(context, WebViewActivity::class.java)
                            intent.putExtra("htmlData", map["Body"].toString())
                            intent.putExtra("title", "绑定银行卡")
                            intent.putExtra("bankCode", cardNumber)
                            bindTime = Date().time
                            startActivityForResult(
                                intent,
                                16123
                            )
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            })
            .executePost()
    }

    /**
     * The dialog is shown before any check, so every exit path below cancels it.
     */
    private fun checkCardOpenStatus() {
        loadingDialog = ProgressDialog.show(context, "", "加载中...")
        bankCardNumber = findViewById<BankCardNumberEditTextView>(R.id.tv_bank_card).text.toString()
        if (bankCardNumber.isEmpty()) {
            Toast.makeText(context, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
            loadingDialog!!.cancel()
            return
        }
        // With no stored token this returns silently, with no toast.
        if (MyApplication.prefs.getString("token", "") == "") {
            loadingDialog!!.cancel()
            return
        }
        HttpRequest(context)
            .setUrl("https://qrapi.transit.example/itps/user/check/open/auto/23/pay")
            .withUcityToken()
            .addParam("CheckOpenId", bankCardNumber)
            .addParam("Extension", "")
            .setCallback(object : HttpRequest.Callback {
                override fun onError(errorCode: Int, message: String?) {
                    runOnUiThread {
                        MyApplication.showToast(message)
                        loadingDialog!!.cancel()
                    }
                }

                override fun onSuccess(o: Any?) {
                    // The dialog closes as soon as the check answers, before either branch runs.
                    loadingDialog!!.cancel()
                    runOnUiThread {
                        try {
                            val result = o as JSONObject
                            // getBoolean throws if "CheckResult" is missing or not a boolean. The
                            // catch below only prints it, so nothing else is shown.
                            if (result.getBoolean("CheckResult")) {
                                bindBankCard(bankCardNumber)
                            } else {
                                // A false result only shows the explanation dialog; no bind
                                // request is made.
                                val dialog =
                                    AlertDialog.Builder(context)
                                        .setTitle("提示")
                                        .setMessage(getString(R.string.canNotBindCard))
                                        .setPositiveButton(
                                            "确定"
                                        ) { dialog, _ -> dialog.dismiss() }.create()
                                dialog.show()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }
            })
            .executePost()
    }

    /**
     * Only the WebView request with RESULT_OK closes this screen. A cancel or any other result
     * leaves the user here to retry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 16123 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
