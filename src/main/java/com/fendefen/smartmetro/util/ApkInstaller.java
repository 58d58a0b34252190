/*
 * The download runs through the shared HTTP client's asynchronous call, and save streams the body
 * to the file on the callback thread. Progress changes and every dialog or toast action are sent
 * back through runOnUiThread. Any failure dismisses the dialog and shows a toast. On success the
 * dialog closes and installIntent picks the Uri and action the platform version needs.
 */
package com.fendefen.smartmetro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.fendefen.smartmetro.customview.UpdateProgressDialog;
import com.fendefen.smartmetro.myapplication.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an update APK with the app's HTTP client, shows the progress in an
 * UpdateProgressDialog, then hands the file to the platform's installer.
 */
public class ApkInstaller {

    /**
     * The folder the APKs are saved in: the app's own download folder, or its cache folder when
     * there is no external storage.
     */
    public static File getApkDir(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // fallback.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * Saves url as fileName + ".apk"; a failed download closes the dialog and shows "下载失败".
     */
    public static void install(String url, String fileName, final Activity activity) {
        final UpdateProgressDialog dialog = new UpdateProgressDialog(activity);
        dialog.chooseLayout.setVisibility(View.GONE);
        dialog.show();
        // If a file of that name already exists, save overwrites it.
        final File apk = new File(getApkDir(activity), fileName + ".apk");
        MyApplication.httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No response arrived, so nothing was written.
                fail(activity, dialog);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body whichever path leaves the block.
                try (ResponseBody body = response.body()) {
                    // An error status such as 404 is handled like a network failure, and the file
                    // is not touched.
                    if (!response.isSuccessful() || body == null) {
                        fail(activity, dialog);
                        return;
                    }
                    save(body, apk, activity, dialog);
                } catch (IOException e) {
                    // A partly written file is deleted, so a truncated package is never passed to
                    // the installer.
                    apk.delete();
                    fail(activity, dialog);
                    return;
                }
                // Reached only after save completed; dismissing the dialog and starting the
                // installer must happen on the UI thread.
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    activity.startActivity(installIntent(activity, apk));
                });
            }
        });
    }

    private static void save(ResponseBody body, File apk, Activity activity, UpdateProgressDialog dialog) throws IOException {
        // contentLength is -1 when the server sends no length.
        long total = body.contentLength();
        long done = 0;
        // Starts at -1 so the first chunk always posts its percent, even when that is 0.
        int shown = -1;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(apk)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // Without a Content-Length the bar stays at 0 until the end.
                final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                // Posts only when the whole percent changes: a 10 MB body read in 8 KB chunks
                // posts about 100 updates instead of 1280.
                if (percent != shown) {
                    shown = percent;
                    activity.runOnUiThread(() -> dialog.setProgress(percent));
                }
            }
        }
        // Fills the bar even when no length was known.
        activity.runOnUiThread(() -> dialog.setProgress(100));
    }

    private static void fail(Activity activity, UpdateProgressDialog dialog) {
        // Called on the callback thread, so the dialog and the toast go through the UI thread.
        activity.runOnUiThread(() -> {
            dialog.dismiss();
            Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * From Android 7 a file must be shared through the FileProvider of authority
     * "<package>.fileprovider" (declared in the manifest over the APK folder) and installed with
     * ACTION_INSTALL_PACKAGE; before that a file Uri and ACTION_VIEW do.
     */
    static Intent installIntent(Context context, File apk) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
            // Without this grant the installer cannot read the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        }
        // Lets the intent start from any Context, not only an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
