/*
 * Tests QrMetroRecordDetailActivity, the detail of one ride order, opened with the record JSON the
 * order list passes and a Pay extra of 1. The first test checks the order and its appeal, then
 * repays for a user with a bound card; the order status moves from 280 to 290 and the activity
 * result becomes RESULT_OK. The second repays without a card and gets a failure dialog whose
 * positive button opens BankCardBindActivity, then opens the appeal, suggestion and phone pages.
 * Views are read through the data binding attached to the status bar view.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Looper;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.backend.BackendServer;
import com.fendefen.smartmetro.data.Station;
import com.fendefen.smartmetro.databinding.BaseDataBinding;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class QrMetroRecordDetailActivityTest extends BackendTest {

    /** Opens the detail as the order list does, with the list's record json. */
    private static QrMetroRecordDetailActivity open(BackendServer.Order o) throws Exception {
        // Logs in as the order's owner before the activity is built.
        loginAs(o.phone);
        // Station names are fixed in the JSON, while price, code, channel, status and refund are
        // copied from the server's order.
        JSONObject json = new JSONObject().put("StationBeginName", "南站").put("StationEndName", "北站")
                .put("PriceActually", o.priceActually).put("OrderCode", o.orderCode).put("ChannelPay", o.channelPay)
                .put("Status", o.status).put("PriceRefund", o.priceRefund);
        Intent intent = new Intent().putExtra("json", json.toString()).putExtra("Pay", 1);
        return buildActivity(QrMetroRecordDetailActivity.class, intent).setup().get();
    }

    private static BaseDataBinding binding(Activity a) {
        // The layout's binding is found through the status_bar_bg view, so tests can read fields
        // like priceText by name.
        return DataBindingUtil.getBinding(a.findViewById(R.id.status_bar_bg));
    }

    private static AlertDialog dialogSaying(String message) {
        // Searches every dialog shown during the test rather than only the latest. Only a showing
        // AlertDialog with exactly this message counts; none gives null, which the waits poll on.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void showsOrderAndAppealThenRepaysUntilPaid() throws Exception {
        server.addStation(2001, "2001", "南站", 20);
        // The station is added both to the server and to MyApplication.stationList; the start
        // texts asserted below begin with its name and 20.
        MyApplication.stationList.add(new Station(2001, "南站", 20, 1, "2001"));
        // With a bound card the repay below succeeds; the second test's user has none and fails.
        server.addUser("13800002001", "abc123", 0, 3).bindCard = true;
        server.user("13800002001").payChannel = 23;
        // Status 280 and price 450. The price shows as 4.50, and a paid repay turns the status
        // into 290.
        BackendServer.Order o = server.addOrder("13800002001", 280, 450, "2001", "0242");
        o.applyTagCode = "3";
        o.applyDescription = "扣了两次";
        QrMetroRecordDetailActivity a = open(o);
        // Waits until both the appeal description and the start text have been filled in.
        idleUntil(() -> binding(a).applyDescriptionText.getText().length() > 0
                && binding(a).startText.getText().length() > 2);

        BaseDataBinding b = binding(a);
        assertTrue(b.startText.getText().toString().startsWith("南站 20"));
        assertEquals("无出站信息", b.applyEndText.getText().toString());
        assertEquals("4.50", b.priceText.getText().toString());
        assertEquals("银联交通出行", b.payWayText.getText().toString());
        assertEquals(o.orderCode, b.orderCodeText.getText().toString());
        assertTrue(b.applyStartText.getText().toString().startsWith("南站 20"));
        assertEquals("扣了两次", b.applyDescriptionText.getText().toString());

        // A successful repay shows the success dialog, sets the order to 290 and makes the
        // activity result RESULT_OK.
        b.btnPay.performClick();
        idleUntil(() -> dialogSaying("支付成功") != null);
        assertEquals(290, o.status);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void repayWithoutCardFailsAndHelpPagesOpen() throws Exception {
        server.addUser("13800002002", "abc123", 0, 3);
        // This user has no bound card and the order's last argument is null.
        BackendServer.Order o = server.addOrder("13800002002", 280, 300, "2001", null);
        QrMetroRecordDetailActivity a = open(o);
        binding(a).btnPay.performClick();
        idleUntil(() -> dialogSaying("支付失败") != null);
        // A failed repay leaves the status at 280.
        assertEquals(280, o.status);
        // The failure dialog's positive button leads to binding a card.
        dialogSaying("支付失败").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BankCardBindActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The appeal page gets the order code as an extra.
        a.findViewById(R.id.rl_submit_apply).performClick();
        Intent appeal = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), appeal.getComponent().getClassName());
        assertEquals(o.orderCode, appeal.getStringExtra("OrderCode"));
        a.findViewById(R.id.rl_question_suggest).performClick();
        assertEquals("问题及建议", shadowOf(a).getNextStartedActivity().getStringExtra("title"));
        a.findViewById(R.id.rl_contact).performClick();
        // The contact row starts a dial intent.
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
    }
}
