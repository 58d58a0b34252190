/*
 * Starts the app from the launcher intent, follows WelcomeActivity's explicit start to
 * MainActivity, and checks the five tabs. It then lays the main window out at 1080x1920, prints
 * the texts actually on screen and saves a PNG of the drawn window.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.testing.BackendTest;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher screen through MyApplication on to the main screen, with the backend
 * stand-in answering. It prints the visible texts and writes a screenshot (the README's start).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends BackendTest {

    @Test
    public void launcherOpensMainWithFiveTabs() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity welcome = buildActivity(WelcomeActivity.class, launch).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // Implicit intents, which have no component, are skipped until the explicit start of the
        // next screen.
        while (next.getComponent() == null) {
            next = shadowOf(welcome).getNextStartedActivity(); // the location permission request
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the started intent, so any extras WelcomeActivity put on it reach
        // MainActivity.
        MainActivity main = buildActivity(MainActivity.class, next).setup().get();
        // Runs work posted during setup before the pager and menu are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ((ViewPager) main.findViewById(R.id.container)).getAdapter().getCount());
        assertEquals(5, ((BottomNavigationViewEx) main.findViewById(R.id.bnve)).getMenu().size());
        // The first tab is selected at start.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());

        View screen = main.getWindow().getDecorView();
        // An explicit measure and layout gives the window a real size. Without it, drawing and the
        // visibility checks in collectTexts would see an empty window.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("Visible texts:" + texts);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A system property can redirect the output. The default is relative to the working
        // directory, and getAbsoluteFile makes the printed path complete.
        File png = new File(System.getProperty("smartmetro.screenshot", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /**
     * Walks the view tree depth first. A hidden view, or one with no visible rectangle on screen,
     * is skipped together with all its children, so off-screen pages add nothing.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
