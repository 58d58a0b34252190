/*
 * Drives AboutActivity against BackendTest's server. A newer version opens an update dialog whose
 * update button downloads an APK into ApkInstaller's directory and starts the package installer.
 * The installed version gets a toast and no dialog, and a failing version endpoint gets an error
 * toast. Seven quick taps on the logo open the info web page. Server replies arrive
 * asynchronously, so the checks wait with idleUntil.
 */
package com.fendefen.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.testing.BackendTest;
import com.fendefen.smartmetro.util.ApkInstaller;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.zip.ZipFile;

/** Version, update check against the stand-in, download and install, the logo's info page. */
public class AboutActivityTest extends BackendTest {

    /**
     * Taps the check row. The answer arrives later, so callers wait for the dialog or toast.
     */
    private static AboutActivity checkUpdate() {
        AboutActivity activity = buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(R.id.tv_check_update).performClick();
        return activity;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // The server advertises 2.0.0 with that note, which is newer than the 1.0 the screen shows
        // as installed.
        server.setVersion(0, 2, "2.0.0", "修复已知问题");
        // The download flow needs storage write permission.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AboutActivity activity = checkUpdate();
        assertEquals("版本 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2.0.0", text(dialog, R.id.tv_update_version));
        assertEquals("修复已知问题", text(dialog, R.id.tv_update_info));
        assertEquals("忽略", text(dialog, R.id.tv_update_cancel));
        // The file name follows the version code the server was given.
        installs(activity, dialog, "2.apk");
    }

    /** The dialog's update downloads the apk from the stand-in and hands it to the installer. */
    private static void installs(AboutActivity activity, Dialog dialog, String file) throws Exception {
        // Pressing update downloads the APK and then starts the installer.
        dialog.findViewById(R.id.tv_update).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The installer is started with ACTION_INSTALL_PACKAGE.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).getNextStartedActivity().getAction());
        // Opening the saved file as a zip with a version.txt entry shows the download finished and
        // holds a real archive.
        try (ZipFile apk = new ZipFile(new File(ApkInstaller.getApkDir(activity), file))) {
            assertNotNull(apk.getEntry("version.txt"));
        }
    }

    @Test
    public void testUpdateRowDownloadsItsApk() throws Exception {
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AboutActivity activity = buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(R.id.tv_check_update_test).performClick();
        // The test row shows its dialog straight from the click, so no wait comes before reading
        // it.
        installs(activity, ShadowDialog.getLatestDialog(), "3.0.0.apk");
    }

    @Test
    public void noNewerVersionSaysSoAndEndsTheCall() throws Exception {
        // Same version as installed, so no update is offered.
        server.setVersion(0, 1, "1.0", "");
        checkUpdate();
        idleUntil(() -> "您当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
        // Waits for the request to finish so it cannot spill into another test.
        idleUntil(() -> !requestsRunning());
    }

    @Test
    public void serverErrorShowsNoDialog() throws Exception {
        server.setFailing("/ucity/push/version", true);
        checkUpdate();
        // The server's error text is shown after the fixed "unknown error" prefix.
        idleUntil(() -> ShadowToast.showedToast("未知错误: 服务器繁忙"));
        // Restored once the toast has appeared, and the assertion then checks that no dialog was
        // opened.
        server.setFailing("/ucity/push/version", false);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sevenLogoTapsWithinTwoSecondsOpenInfoPage() {
        AboutActivity activity = buildActivity(AboutActivity.class).setup().get();
        // Advances the clock 10 seconds before any tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < 6; i++) activity.findViewById(R.id.imageView).performClick();
        // Three seconds passes the two-second window, so the first six taps no longer count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 6; i++) activity.findViewById(R.id.imageView).performClick();
        // Six taps inside the window are not enough.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The seventh tap within two seconds opens the info page.
        activity.findViewById(R.id.imageView).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("https://info.transit-portal.example/appInfo.html", info.getStringExtra("URL"));
    }
}
