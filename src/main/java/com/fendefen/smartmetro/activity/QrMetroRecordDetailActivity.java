/*
 * Shows the details of one QR metro trip order and lets the user pay it again. onCreate reads the
 * intent extras, and initViews fills the detailFields map, either from a record JSON or from just
 * an order code, then binds it through an OrderDetail. Each onResume posts the order code to the
 * trade-detail endpoint, and each successful reply refreshes the map and then asks for the newest
 * abnormal-apply entry. The repay button posts a repay request and then starts a Timer that, every
 * 2 seconds, makes the handler fetch the trade detail again. Polling ends with a success dialog
 * when the status changes to 300, 550 or 290, or with a timeout after five polls.
 */
package com.fendefen.smartmetro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.baseactivity.BaseActivity;
import com.fendefen.smartmetro.common.ChannelPayType;
import com.fendefen.smartmetro.common.OrderStatus;
import com.fendefen.smartmetro.common.TagCodeUtils;
import com.fendefen.smartmetro.databinding.BaseDataBinding;
import com.fendefen.smartmetro.model.OrderDetail;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.util.TimeUtils;
import com.fendefen.smartmetro.k.http.HttpRequest;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrMetroRecordDetailActivity extends BaseActivity {

    private BaseDataBinding binding;
    private String recordJson;

    private OrderDetail detailData;
    /**
     * Every response merges its values into this one map, and OrderDetail is rebuilt from the
     * whole map each time, so keys from earlier replies (ApplyStart, TradeMemo and so on) stay
     * until they are overwritten.
     */
    private HashMap<String, String> detailFields = new HashMap<>();
    private String startStationName;
    private String endStationName;
    private TextView typeErrorText;
    private LinearLayout infoLayout;
    private TextView tipText;
    private Button payButton;
    private RelativeLayout submitApplyLayout, questionSuggestLayout, contactLayout;
    /**
     * Stays empty when neither the "json" nor the "OrderCode" extra is given, and loadTradeDetail
     * then sends an empty order code.
     */
    private String orderCode = "";
    /**
     * The change check in loadTradeDetail needs an earlier, different, non-empty status, so while
     * this is still "" the first reply only records its status.
     */
    private String status = "";
    private RelativeLayout refundLayout;

    /**
     * Set to null once polling ends, and onDestroy cancels whatever timer is still set.
     */
    private Timer pollTimer = new Timer();  //轮询定时器
    /**
     * Counts polling ticks. Ticks at 0, 2, 4, 6 and 8 s raise it from 0 to 5 and each send message
     * 1, and the tick at 10 s sees 5 and ends polling.
     */
    private int counter = 0;                //定时器计数
    private ProgressDialog payProgressDialog; //支付动画
    /**
     * Taken from the "Pay" extra. When it is 1, showPaySuccess sets RESULT_OK for the calling
     * activity.
     */
    private int payRequested = 0;           //是否触发支付操作
    private int channel;                    //渠道
    /**
     * True only when onCreate got past the login check, so onResume never queries for an activity
     * that only started the login screen.
     */
    private boolean dataLoaded = false;

    /**
     * 定时器监听轮询结果
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The polling TimerTask sends what 1 on each tick, and sends 2 when the count reaches
            // 5. What 3 shows the success dialog directly.
            switch (msg.what) {
                case 1:
                    //正在支付
                    loadTradeDetail(orderCode);
                    break;
                case 2:
                    //超时
                    if ("260".equals(status)) {
                        MyApplication.showToast("订单补款中,请稍后查看补款结果。");
                    } else {
                        showPayFailure();
                    }
                    break;
                case 3:
                    showPaySuccess();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login the layout is never set, so binding stays null and dataLoaded stays
        // false.
        if (!MyApplication.isLoggedIn()) {
            MyApplication.startLoginActivity(context);
        } else {
            dataLoaded = true;
            binding = DataBindingUtil.setContentView(this, R.layout.activity_qr_metro_record_detail);

            recordJson = getIntent().getStringExtra("json");
            payRequested = getIntent().getIntExtra("Pay", 0);
            // Defaults to 12. Channels 15 and 16 change the tip text and hide the appeal row in
            // initViews.
            channel = getIntent().getIntExtra("channel", 12);

            View statusBarBg = findViewById(R.id.status_bar_bg);
            setPaddingBar(statusBarBg);

            initViews();
        }

    }

    /**
     * Must run after binding is set, because seeding the order calls binding.setOrderDetail.
     */
    private void initViews() {
        //头部bar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_back);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //白色
            getWindow().setStatusBarColor(Color.WHITE);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });

        //返回上一页
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        infoLayout = (LinearLayout) findViewById(R.id.layout1);

        typeErrorText = (TextView) findViewById(R.id.tv_type_error);

        //重新支付按钮
        payButton = (Button) findViewById(R.id.btn_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRepay();
            }
        });

        //申请提交按钮
        submitApplyLayout = (RelativeLayout) findViewById(R.id.rl_submit_apply);
        questionSuggestLayout = (RelativeLayout) findViewById(R.id.rl_question_suggest);
        contactLayout = (RelativeLayout) findViewById(R.id.rl_contact);

        submitApplyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads orderCode at click time, so the appeal page gets any code that
                // loadTradeDetail has stored since.
                Intent i = new Intent(QrMetroRecordDetailActivity.this, WebViewActivity.class).putExtra("URL", "https://static.transit.example/metroinfo/Appeal.html").putExtra("hideMenu", true).putExtra("title", "订单申诉").putExtra("OrderCode", orderCode);
                startActivity(i);
            }
        });

        tipText = (TextView) findViewById(R.id.tv_tip);
        if (channel == 15 || channel == 16) {
            submitApplyLayout.setVisibility(View.GONE);
            tipText.setText("上海地铁二维码乘车");
        }

        questionSuggestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(QrMetroRecordDetailActivity.this, WebViewActivity.class).putExtra("URL", "https://static.transit.example/metroinfo/Questions&Suggestions.html").putExtra("hideMenu", true).putExtra("title", "问题及建议");
                startActivity(i);
            }
        });

        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                startActivity(dialIntent);
            }
        });

        // A record JSON takes priority, and the "OrderCode" extra is used only when there is no
        // JSON, in which case just the code is shown until the first trade-detail reply.
        if (!TextUtils.isEmpty(recordJson)) {
            JSONObject record;
            // Every key is read before anything is put, so one missing key throws and leaves the
            // map empty and nothing bound until loadTradeDetail answers.
            try {
                record = new JSONObject(recordJson);
                startStationName = record.getString("StationBeginName");
                endStationName = record.getString("StationEndName");
                String amount = record.getString("PriceActually");
                orderCode = record.getString("OrderCode");
                int payWay = record.getInt("ChannelPay");
                status = record.getString("Status");
                String statusName = OrderStatus.getStatusName(record.getString("Status"));
                String refundAmount = record.getString("PriceRefund");

                detailFields.put("StatusName", statusName);
                // org.json returns a JSON null as the text "null" through getString, so that text
                // is treated like an empty name and shown as the placeholder.
                detailFields.put("Start", !TextUtils.isEmpty(startStationName) && !TextUtils.equals(startStationName, "null") ? startStationName : "无进站信息");
                detailFields.put("End", !TextUtils.isEmpty(endStationName) && !TextUtils.equals(endStationName, "null") ? endStationName : "无出站信息");
                detailFields.put("Status", status);
                // Amounts arrive in cents. For example "1250" gives 12.5, which formats as
                // "12.50".
                detailFields.put("Price", new DecimalFormat("0.00").format(Double.valueOf(amount) / 100));
                detailFields.put("PayWay", ChannelPayType.getPayWayName(payWay));
                detailFields.put("OrderCode", orderCode);
                // Only the refund amount is prefixed with the currency string resource, not Price.
                detailFields.put("PriceRefund", getString(R.string.rmb) + new DecimalFormat("0.00").format(Double.valueOf(refundAmount) / 100));

                detailData = new OrderDetail(detailFields);
                binding.setOrderDetail(detailData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!TextUtils.isEmpty(getIntent().getStringExtra("OrderCode"))) {
            orderCode = getIntent().getStringExtra("OrderCode");
            detailFields.put("OrderCode", orderCode);
            detailData = new OrderDetail(detailFields);
            binding.setOrderDetail(detailData);
        }

        refundLayout = (RelativeLayout) findViewById(R.id.rl_refund);
        refundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying on every resume refreshes the order after the user returns from the appeal
        // page, the bank card screen or the dialer.
        if (dataLoaded) {
            loadTradeDetail(orderCode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pollTimer != null) pollTimer.cancel();
    }

    private void loadTradeDetail(String orderCode) {
        new HttpRequest(context).setUrl("https://api.transit.example/itps/api/qr/trade/detail").addHeader("ITPS_TOKEN", MyApplication.token).addParam("OrderCode", orderCode).post(new HttpRequest.Callback() {
            @Override
            public void onSuccess(final Object result) {
                // Parsing runs on the UI thread because it writes the binding and the status and
                // orderCode fields that the poll check compares.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject o = (JSONObject) result;

                            String beginTimeAcross = o.getString("BeginTimeAcross");
                            String endTimeAcross = o.getString("EndTimeAcross");
                            int matchType = o.getInt("MatchType");
                            String entrance = o.getString("BeginStation");
                            String exit = o.getString("EndStation");

                            // Entries opened from "message_center" resolve station names from the
                            // reply's station codes through stationList. Others reuse the names
                            // from the record JSON and only append the formatted crossing time,
                            // for example "A" plus BeginTimeAcross gives "A <time>".
                            if (!TextUtils.equals(getIntent().getStringExtra("from"), "message_center")) {
                                if (!TextUtils.isEmpty(startStationName) && !TextUtils.equals(startStationName, "null")) {
                                    detailFields.put("Start", startStationName + " " + TimeUtils.formatTime(beginTimeAcross));
                                } else {
                                    detailFields.put("Start", "无进站信息");
                                }

                                if (!TextUtils.isEmpty(endStationName) && !TextUtils.equals(endStationName, "null")) {
                                    detailFields.put("End", endStationName + " " + TimeUtils.formatTime(endTimeAcross));
                                } else {
                                    detailFields.put("End", "无出站信息");
                                }
                            } else {
                                String startName = MyApplication.stationList.getStationName(entrance);
                                // An empty lookup result means the code has no known station, so
                                // the placeholder is shown instead.
                                if (startName.equals("")) {
                                    detailFields.put("Start", "无进站信息");
                                } else {
                                    detailFields.put("Start", MyApplication.stationList.getStationName(entrance) + " " + TimeUtils.formatTime(beginTimeAcross));
                                }
                                String endName = MyApplication.stationList.getStationName(exit);
                                if (endName.equals("")) {
                                    detailFields.put("End", "无出站信息");
                                } else {
                                    detailFields.put("End", MyApplication.stationList.getStationName(exit) + " " + TimeUtils.formatTime(endTimeAcross));
                                }
                            }
                            QrMetroRecordDetailActivity.this.orderCode = o.getString("OrderCode");
                            int payWay = o.getInt("ChannelPay");
                            String newStatus = o.getString("Status");

                            // Needs an earlier non-empty status that differs from the new one,
                            // which must be 300, 550 or 290. pollTimer starts as a non-null Timer,
                            // so a change seen on a plain refresh also shows the dialog, and once
                            // the timer is nulled no later change does.
                            if (!QrMetroRecordDetailActivity.this.status.equals(newStatus) && !QrMetroRecordDetailActivity.this.status.equals("") && (newStatus.equals("300") || newStatus.equals("550") || newStatus
                                    .equals("290"))) {
                                //订单状态发生变化
                                if (QrMetroRecordDetailActivity.this.pollTimer != null) {
                                    if (payProgressDialog != null) {
                                        //检测订单状态结束
                                        payProgressDialog.dismiss();

                                    }
                                    showPaySuccess();

                                    QrMetroRecordDetailActivity.this.pollTimer.cancel();
                                    QrMetroRecordDetailActivity.this.pollTimer = null;
                                }
                            }
                            // Stored only after the comparison, so the next poll compares against
                            // this reply.
                            status = newStatus;
                            String statusName = OrderStatus.getStatusName(o.getString("Status"));
                            String refundAmount = o.getString("PriceRefund");

                            detailFields.put("PriceRefund", getString(R.string.rmb) + new DecimalFormat("0.00").format(Double.valueOf(refundAmount) / 100));
                            detailFields.put("StatusName", statusName);
                            detailFields.put("Status", newStatus);
                            detailFields.put("PayWay", ChannelPayType.getPayWayName(payWay));
                            detailFields.put("OrderCode", QrMetroRecordDetailActivity.this.orderCode);

                            // TradeMemo is copied only for status "280". An older memo stays in
                            // the map if the status later changes.
                            if ("280".equals(newStatus)) {
                                if (o.has("TradeMemo")) {
                                    detailFields.put("TradeMemo", o.getString("TradeMemo"));
                                }
                            }

                            // Price is replaced only when the reply carries PriceActually,
                            // otherwise the seeded value stays.
                            if (o.has("PriceActually")) {
                                detailFields.put("Price", new DecimalFormat("0.00").format(Double.valueOf(o.getString("PriceActually")) / 100));
                            }

                            detailData = new OrderDetail(detailFields);
                            binding.setOrderDetail(detailData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyApplication.showToast("数据请求失败,请检查网络");
                        }
                    }
                });
                // Called after every successful reply, even when parsing it failed, and runs on
                // the callback thread rather than inside the posted Runnable.
                loadAbnormalApply();
            }

            @Override
            public void onError(int code, String msg) {

            }
        });
    }

    private void loadAbnormalApply() {
        // Index 1 with Count 1 asks for only the first entry the server returns.
        new HttpRequest(context).setUrl("https://api.transit.example/itps/api/qr/trade/abnormal/apply/list").addHeader("ITPS_TOKEN", MyApplication.token).addParam("OrderCode", orderCode).addParam("Index", "1").addParam("Count", "1").setCallback(new HttpRequest.Callback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    JSONObject o = (JSONObject) result;
                    JSONArray items = o.getJSONArray("Items");
                    // An empty Items array leaves the map and binding unchanged.
                    if (items.length() > 0) {
                        JSONObject item = items.getJSONObject(0);

                        String entrance = item.getString("StationBegin");
                        String entranceTime = item.getString("TimeBegin");
                        if (MyApplication.stationList.getStationName(entrance).equals("")) {
                            detailFields.put("ApplyStart", "无进站信息");
                        } else {
                            detailFields.put("ApplyStart", MyApplication.stationList.getStationName(entrance) + " " + TimeUtils.formatTime(entranceTime));
                        }
                        String exit = item.getString("StationEnd");
                        String exitTime = item.getString("TimeEnd");
                        if (MyApplication.stationList.getStationName(exit).equals("")) {
                            detailFields.put("ApplyEnd", "无出站信息");
                        } else {
                            detailFields.put("ApplyEnd", MyApplication.stationList.getStationName(exit) + " " + TimeUtils.formatTime(exitTime));
                        }
                        detailFields.put("ApplySubmit", item.getString("TimeCreate"));
                        detailFields.put("ApplyTagCode", TagCodeUtils.getTagName(item.getString("TagCode")));
                        String description = item.getString("Description");
                        detailFields.put("ApplyDescription", description);

                        // ApplyResult is added only while the stored status is "710".
                        if (QrMetroRecordDetailActivity.this.status.equals("710")) {
                            detailFields.put("ApplyResult", item.getString("ApplyResult"));
                        }
                        // Built on the callback thread, but handed to the binding on the UI
                        // thread.
                        detailData = new OrderDetail(detailFields);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                binding.setOrderDetail(detailData);
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {

            }
        }).executePost();
    }

    private void startRepay() {
        // Created before the request so the poll check and the timeout branch can dismiss it. It
        // can't be closed by touching outside it.
        payProgressDialog = ProgressDialog.show(QrMetroRecordDetailActivity.this, "", "支付中...");
        payProgressDialog.setCanceledOnTouchOutside(false);

        new HttpRequest(context).setUrl("https://api.transit.example/itps/api/qr/trade/repay").addHeader("ITPS_TOKEN", MyApplication.token).addParam("OrderCode", orderCode).setCallback(new HttpRequest.Callback() {
            @Override
            public void onSuccess(Object result) {
                counter = 0;
                // The count is reset and any earlier timer is cancelled so that a second tap
                // doesn't leave two polling loops running.
                if (pollTimer != null) pollTimer.cancel();
                pollTimer = new Timer();
                // With a delay of 0 the first poll runs at once, and further polls follow every
                // 2000 ms.
                pollTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (counter == 5) {
                            // Read once: the UI thread may null the field meanwhile.
                            Timer timer = QrMetroRecordDetailActivity.this.pollTimer;
                            if (timer != null) {

                                // startRepay always sets payProgressDialog before the request, so
                                // on this path the timeout message is sent.
                                if (payProgressDialog != null) {
                                    //检测订单状态结束
                                    payProgressDialog.dismiss();
                                    handler.sendEmptyMessage(2);
                                }

                                // Cancelling from inside the task stops any further runs after
                                // this one.
                                timer.cancel();
                                QrMetroRecordDetailActivity.this.pollTimer = null;
                            }
                        } else {
                            counter++;
                            handler.sendEmptyMessage(1);
                        }
                    }
                }, 0, 2000);
            }

            @Override
            public void onError(int code, String msg) {
                // On a failed repay no timer is started, and the dialog is dismissed and the
                // failure shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        payProgressDialog.dismiss();
                        showPayFailure();
                    }
                });
            }
        }).executePost();
    }

    //支付失败后弹窗
    public void showPayFailure() {

        // Runs on the UI thread, since it is reached through the handler, which is created on that
        // thread, or from runOnUiThread. "更换银行卡" opens the bank card binding screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示").setMessage("支付失败").setPositiveButton("更换银行卡", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(context, BankCardBindActivity.class));
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //支付成功后弹窗
    public void showPaySuccess() {

        // Posting to the UI thread lets both the handler and the trade-detail callback call this.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a screen opened with Pay set to 1 returns RESULT_OK, and the result is set
                // before the dialog appears.
                if (payRequested == 1) {
                    setResult(RESULT_OK);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示").setMessage("支付成功").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }
}
