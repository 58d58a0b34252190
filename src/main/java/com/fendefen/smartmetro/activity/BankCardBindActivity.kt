/*
 * Lets a logged-in user enter a card number and a name, checks the card with a server request, and
 * opens the next binding step when the check passes. Two text watchers keep the shared canSubmit
 * flag in step with both fields and recolor the next button. verifyBankCard refuses to run while
 * that flag is false. The server reply either starts BankCardBindNextActivity with the card
 * details, or shows a dialog or an inline tip and clears canSubmit. When that next screen returns
 * RESULT_OK, this screen passes the same result to its caller and closes.
 */
package com.fendefen.smartmetro.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.baseactivity.BaseActivity
import com.fendefen.smartmetro.customview.BankCardNumberEditTextView
import com.fendefen.smartmetro.customview.ClearTextEditTextView
import com.fendefen.smartmetro.util.CardTypeMapper
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.myapplication.MyApplication
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

class BankCardBindActivity : BaseActivity() {
    /**
     * Shown each time verifyBankCard passes its canSubmit check, and cancelled on every later exit
     * path of that method, including both network callbacks.
     */
    private var loadingDialog: ProgressDialog? = null
    /**
     * True only while the card field holds at least 14 characters and the name field is not empty;
     * a failed server check also resets it to false until the next edit.
     */
    private var canSubmit = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_cart_bind)
        // Without a token the activity asks for login and returns before any view is wired, so no
        // listeners and no keyboard timer are set up.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLoginForResult(context)
            return
        }
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_close_material_666)
        (findViewById<View>(R.id.toolbar) as Toolbar).setNavigationOnClickListener { v ->
            finish()
            // Runs after finish so the exit uses these slide animations instead of the default
            // ones.
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out)
        }
        // statusBarColor is only available from Lollipop (API 21) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }
        (findViewById<View>(R.id.tv_next) as TextView).setOnClickListener { v: View? ->
            verifyBankCard()
        }

        (findViewById<View>(R.id.tv_bank_card) as BankCardNumberEditTextView).addTextChangedListener(object : TextWatcher {
            // Any edit to the card field hides the error tip row shown after a failed check.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                (findViewById<View>(R.id.layout5) as LinearLayout).visibility = View.GONE
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val cardNumberLength = (findViewById<View>(R.id.tv_bank_card) as BankCardNumberEditTextView).text.toString().length
                // add find name view
                val nameLength = (findViewById<View>(R.id.tv_name) as ClearTextEditTextView).text.toString().length
                // Example: a 13-character card number keeps the button grey, and the 14th
                // character enables it once the name has at least one character.
                canSubmit = cardNumberLength > 13 && nameLength > 0
                if (canSubmit) {
                    findViewById<View>(R.id.tv_next).setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    findViewById<View>(R.id.tv_next).setBackgroundColor(Color.parseColor("#d8dbde"))
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        (findViewById<View>(R.id.tv_name) as ClearTextEditTextView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                (findViewById<View>(R.id.layout5) as LinearLayout).visibility = View.GONE
            }
            // Same rule as the card field's watcher, so an edit in either field re-evaluates both
            // lengths.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val cardNumberLength = (findViewById<View>(R.id.tv_bank_card) as BankCardNumberEditTextView).text.toString().length
                // add find name view
                val nameLength = (findViewById<View>(R.id.tv_name) as ClearTextEditTextView).text.toString().length
                canSubmit = cardNumberLength > 13 && nameLength > 0
                if (canSubmit) {
                    findViewById<View>(R.id.tv_next).setBackgroundResource(R.drawable.bg_selector_metro_ticket_comfirm)
                } else {
                    findViewById<View>(R.id.tv_next).setBackgroundColor(Color.parseColor("#d8dbde"))
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        (findViewById<View>(R.id.tv_bank_card) as BankCardNumberEditTextView).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && KeyEvent.KEYCODE_ENTER == event.keyCode && event.action == KeyEvent.ACTION_DOWN) {
                // Send, Done, or a hardware Enter key-down on the card field submits the same way
                // as the next button.
                verifyBankCard()
            }
            // Returning false leaves the action to the field's default handling as well.
            false
        }
        // Fires once after 300 ms; the keyboard is asked for on the UI thread and the Timer's
        // thread then ends.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // showSoftInput has to run on the UI thread, not on the Timer's thread.
                runOnUiThread { focusNameInput() }
                timer.cancel()
            }
        }, 300)

        setPaddingBar(findViewById(R.id.activity_bank_card_bind_ll_parent))
    }

    private fun focusNameInput() {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 asks the input method to show the keyboard for the name field with no extra
        // options.
        imm.showSoftInput(findViewById(R.id.tv_name), 0) //显示软键盘
    }

    /**
     * Does nothing unless canSubmit is true, then shows a loading dialog and posts the card number
     * to the check endpoint, handling the reply on the UI thread.
     */
    private fun verifyBankCard() {
        if (!canSubmit) {
            return
        }
        loadingDialog = ProgressDialog.show(context, "", "加载中...")
        val bankCardNumber = (findViewById<View>(R.id.tv_bank_card) as BankCardNumberEditTextView).text.toString()
        val userName = (findViewById<View>(R.id.tv_name) as ClearTextEditTextView).text.toString()
        if (bankCardNumber
                        .length == 0) {
            Toast.makeText(context, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
            loadingDialog!!.cancel()
            return
        }
        // The request is sent only when a non-empty token is stored in prefs; otherwise the dialog
        // is closed and nothing else happens.
        if ("" !=
                MyApplication.prefs.getString("token", "")) {

            HttpRequest(context).setUrl("https://qrapi.xzsmartmetro.com/itps/user/check/open/auto/23/pay")
                    .withUcityToken()
                    .addParam("CheckOpenId", bankCardNumber)
                    .addParam("Extension", "")
                    .setCallback(object : HttpRequest.Callback {
                override fun onSuccess(data: Any?) {
                    // Views and dialogs are only touched inside runOnUiThread here.
                    runOnUiThread {
                        try {
                            loadingDialog!!.cancel()
                            val myJsonObject = data as JSONObject
                            // CheckInfo arrives as a JSON string inside the reply and is parsed
                            // into its own object; a missing key or bad JSON throws JSONException
                            // after the dialog is already closed.
                            val checkinfo = JSONObject(myJsonObject.getString("CheckInfo"))
                            if (myJsonObject.getBoolean("CheckResult")) {
                                // bankName and bankType are added only if CheckInfo carries them,
                                // so the next screen can receive an Intent without those extras.
                                val intent = Intent(this@BankCardBindActivity, BankCardBindNextActivity::class.java).putExtra("bankNumber", bankCardNumber)
                                if (checkinfo.has("BankName"))
                                    intent.putExtra("bankName", checkinfo.getString("BankName"))
                                intent.putExtra("userName", userName)
                                if (checkinfo.has("CardType"))
                                    // CardType comes in as an integer and is translated by
                                    // CardTypeMapper before being passed on.
                                    intent.putExtra("bankType", CardTypeMapper.mapCardType(checkinfo.getInt("CardType")))
                                // 16123 is the request code that onActivityResult checks for.
                                startActivityForResult(intent, 16123)
                            } else {
                                // error handling
                                if (checkinfo.getInt("Extension") == 11) {
                                    // An Extension of 11 shows a modal dialog and leaves canSubmit
                                    // unchanged, so the user can resubmit at once.
                                    AlertDialog.Builder(context)
                                            .setTitle("提示")
                                            .setMessage(getString(R.string.canNotBindCard))
                                            .setPositiveButton("确定", DismissClickListener)
                                            .create()
                                            .show()
                                } else if (checkinfo.getInt("Extension") == 13) {
                                    // An Extension of 13 instead shows the tip row under the
                                    // fields, clears canSubmit and greys the button until an edit
                                    // in either field runs a text watcher again.
                                    canSubmit = false
                                    (findViewById<View>(R.id.tv_card_tip) as TextView).text = getString(R.string.isBindCardSelf)
                                    findViewById<View>(R.id.tv_next).setBackgroundColor(Color.parseColor("#d8dbde"))
                                    (findViewById<View>(R.id.layout5) as LinearLayout).visibility = View.VISIBLE
                                } else {
                                    // Any other Extension value takes the same tip path with a
                                    // different message.
                                    canSubmit = false
                                    (findViewById<View>(R.id.tv_card_tip) as TextView).text = getString(R.string.bindCardNoExist)
                                    findViewById<View>(R.id.tv_next).setBackgroundColor(Color.parseColor("#d8dbde"))
                                    (findViewById<View>(R.id.layout5) as LinearLayout).visibility = View.VISIBLE
                                }
                            }
                        } catch (e: JSONException) {
                            // Parsing errors are only printed, so the user sees the dialog close
                            // with no message.
                            e.printStackTrace()
                        }
                    }
                }

                override fun onError(codeHTTP: Int, content: String?) {
                    // An HTTP error only closes the loading dialog; the fields and the button stay
                    // as they were.
                    runOnUiThread { loadingDialog!!.cancel() }
                }
            })
                    .executePost()
        } else {
            loadingDialog!!.cancel()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful return from the next step closes this screen; any other result leaves
        // the entered data in place for another try.
        if (requestCode == 16123 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
