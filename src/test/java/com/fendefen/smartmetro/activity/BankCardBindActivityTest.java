/*
 * Walks the two-step bank card binding against BackendTest's server. The first screen sends the
 * name and card number and, once the server recognises the card, starts the second step for a
 * result with the bank's name and type. The second step sends the ID card and phone, the server
 * marks the user bound, and a web page shows the outcome. OK results then travel back and finish
 * both screens. An unknown card shows a tip instead, and an invalid ID card is refused without
 * binding.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.testing.BackendTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class BankCardBindActivityTest extends BackendTest {

    /**
     * Logs in as the given phone, then fills the first step and presses next.
     */
    private static BankCardBindActivity enterCard(String phone, String card) {
        loginAs(phone);
        BankCardBindActivity a = buildActivity(BankCardBindActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.tv_name)).setText("张三");
        ((TextView) a.findViewById(R.id.tv_bank_card)).setText(card);
        a.findViewById(R.id.tv_next).performClick();
        return a;
    }

    /**
     * Fills the second step's ID card and phone and presses next.
     */
    private static BankCardBindNextActivity nextStep(Intent intent, String idCard) {
        BankCardBindNextActivity next = buildActivity(BankCardBindNextActivity.class, intent).setup().get();
        ((TextView) next.findViewById(R.id.tv_id_card)).setText(idCard);
        ((TextView) next.findViewById(R.id.tv_phone)).setText("13800002201");
        next.findViewById(R.id.tv_next).performClick();
        return next;
    }

    @Test
    public void bindsCardThroughBothStepsAndTheBankPage() throws Exception {
        server.addUser("13800002201", "abc123", 0, 3);
        BankCardBindActivity a = enterCard("13800002201", "6222020000000000018");
        idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toNext = shadowOf(a).getNextStartedActivityForResult();
        // The request code that the first screen uses for the second step.
        assertEquals(16123, toNext.requestCode);
        // The bank's name and type come from the server's card lookup and travel as extras.
        assertEquals("中国工商银行", toNext.intent.getStringExtra("bankName"));
        assertEquals("借记卡", toNext.intent.getStringExtra("bankType"));

        BankCardBindNextActivity next = nextStep(toNext.intent, "11010519491231002X");
        idleUntil(() -> shadowOf(next).peekNextStartedActivityForResult() != null);
        Intent web = shadowOf(next).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The page shows the card by its last four digits.
        assertTrue(web.getStringExtra("htmlData").contains("尾号0018"));
        assertTrue(server.user("13800002201").bindCard);

        // The web page's OK result finishes the second step with OK, which is then fed back to the
        // first screen.
        shadowOf(next).receiveResult(web, Activity.RESULT_OK, new Intent());
        assertTrue(next.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
        // The first screen finishes with OK even when the result carries no data.
        shadowOf(a).receiveResult(toNext.intent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void unknownCardShowsTipAndBadIdCardIsRefused() throws Exception {
        server.addUser("13800002202", "abc123", 0, 3);
        BankCardBindActivity a = enterCard("13800002202", "6222020000000000019");
        // An unrecognised card shows the tip row instead of moving on.
        idleUntil(() -> a.findViewById(R.id.layout5).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.bindCardNoExist), ((TextView) a.findViewById(R.id.tv_card_tip)).getText().toString());

        // Built by hand with the extras the first step would pass, so the second step runs on its
        // own.
        Intent intent = new Intent().putExtra("bankNumber", "6222020000000000026").putExtra("userName", "李四");
        // Differs from the accepted number above only in its last character, the check digit.
        nextStep(intent, "110105194912310021");
        idleUntil(() -> "不正确的身份证号码".equals(ShadowToast.getTextOfLatestToast()));
        // Refused before the server binds anything.
        assertFalse(server.user("13800002202").bindCard);
    }
}
