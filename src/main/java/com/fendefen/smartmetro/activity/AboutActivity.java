/*
 * About screen that shows the app version and offers an update check, a test update dialog and a
 * hidden seven-tap link to a web page. checkUpdate posts device and version data and, when the
 * server reports a newer InsideVersion, shows the update dialog on the UI thread. The dialog's
 * update button calls requestInstall, which asks for storage write permission through
 * RxPermissions before ApkInstaller is given the download url. messageHandler takes progress
 * messages and passes the percentage to progressView.
 */
package com.fendefen.smartmetro.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.baseactivity.BaseActivity;
import com.fendefen.smartmetro.customview.UpdateProgressDialog;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.c.a.device.DeviceInfo;
import com.fendefen.smartmetro.util.ApkInstaller;
import com.fendefen.smartmetro.util.AppUtils;
import com.fendefen.smartmetro.k.http.HttpRequest;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

	private TextView tvCheckUpdate;
	private TextView tvVersion;
	private ImageView logoImage;

	private String version;
	private String downloadUrl;

	private UpdateProgressDialog progressView=null;

	private TextView tvCheckUpdateTest;

	/**
	 * Uptime stamps of the last seven logo taps, oldest at index 0; all entries start at 0.
	 */
	private long[] clickTimes = new long[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setPaddingBar(findViewById(R.id.toolbar_layout));
		initViews();
	}



   /**
    * Created during field initialisation, so it is bound to the main thread's looper. Only what ==
    * 100 is handled, and obj must be a boxed Integer percentage or the cast fails.
    */
   Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if( msg.what == 100){//如果是传过来的100
                int result_percent = (int)msg.obj;
                progressView.setProgress(result_percent);
            }
        }
    };

	private void initViews() {

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_back);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

		tvCheckUpdate = findViewById(R.id.tv_check_update);
		tvCheckUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkUpdate();
			}
		});

		// 测试更新
		tvCheckUpdateTest = findViewById(R.id.tv_check_update_test);
		tvCheckUpdateTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTestUpdate();
			}
		});

		tvVersion = findViewById(R.id.tv_version);
		tvVersion.setText("版本 " + AppUtils.getVersion(this));

		logoImage = findViewById(R.id.imageView);
		logoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("" + SystemClock.uptimeMillis());
				// Shifts the window left by one, dropping the oldest tap, and the newest stamp
				// then goes in the last slot.
				System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
				System.out.println(Arrays.toString(clickTimes));
				clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
				// 两秒内连续点击七次时打开应用信息页
				if (clickTimes[0] >= (SystemClock.uptimeMillis() - 2000)) {
					startActivity(new Intent(AboutActivity.this, WebViewActivity.class)
							.putExtra("URL", "https://info.transit-portal.example/appInfo.html").putExtra("hideMenu", true));
					clickTimes = null;
					// A fresh array means the next opening needs seven new taps.
					clickTimes = new long[7];
				}
			}
		});
	}

	/**
	 * 请求写入权限,并安装APK
	 *
	 * @param url      下载地址
	 * @param fileName 文件名
	 */
	public void requestInstall(String url, String fileName) {

		// The request emits the user's answer as a Boolean, and installApk acts on it; the file
		// name passed on is the version code string from the dialog.
		RxPermissions rxPermission = new RxPermissions(this);
		rxPermission.request(
				Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
			installApk(url, fileName, granted);
		});

	}


	/**
	 * 安装APK
	 */
	private void installApk(String url, String fileName, Boolean granted) {
		// The Boolean is unboxed here.
		if (granted) {
			ApkInstaller.install(url, fileName, AboutActivity.this);
		} else {
			MyApplication.showToast("权限被拒绝");
		}
	}

	/**
	 * 权限请求
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			                               @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// For request code 12309 only the first grant result is read, and a grant retries the
			// install with the downloadUrl and version fields.
			case 12309:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestInstall(downloadUrl, version);
				} else {
					MyApplication.showToast("获取存储权限失败，无法下载更新");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 显示更新提示
	 *
	 * @param force       是否强制更新
	 * @param title       版本号
	 * @param description 版本描述
	 */
	private void showUpdateDialog(final String url,final boolean force, String title, String description,final String versionCode) {
		// The dialog cannot be dismissed with back or an outside tap, so the user must use one of
		// its buttons. In both branches the separate force button is hidden and the two-button
		// layout is shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_update, null);
		builder.setView(dialogView);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		dialog.show();

		LinearLayout mDialogLayout=(LinearLayout)dialogView.findViewById(R.id.layout_update_no_force);
		TextView mDialogTitle = (TextView) dialogView.findViewById(R.id.tv_update_version);
		TextView mDialogDescription = (TextView) dialogView.findViewById(R.id.tv_update_info);
		mDialogTitle.setText(title);
		mDialogDescription.setText(description);



		TextView forceUpdateButton = (TextView) dialogView.findViewById(R.id.tv_update_force);


		// A forced update replaces the left button with an exit, while a normal one lets the user
		// ignore it. In both cases the update button dismisses the dialog and starts
		// requestInstall.
		if (force) {
			forceUpdateButton.setVisibility(View.GONE);
			mDialogLayout.setVisibility(View.VISIBLE);
			TextView mDialogExit = (TextView) dialogView.findViewById(R.id.tv_update_cancel);
			TextView updateButton = (TextView) dialogView.findViewById(R.id.tv_update);
			mDialogExit.setText("退出");
			mDialogExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ends the whole process, so a forced update cannot be skipped.
					System.exit(0);
				}
			});
			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					requestInstall(url, versionCode);
				}
			});
		} else {
			forceUpdateButton.setVisibility(View.GONE);

			mDialogLayout.setVisibility(View.VISIBLE);

			TextView mDialogExit = (TextView) dialogView.findViewById(R.id.tv_update_cancel);
			TextView updateButton = (TextView) dialogView.findViewById(R.id.tv_update);
			mDialogExit.setText("忽略");
			mDialogExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});


			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					requestInstall(url, versionCode);
				}
			});
		}
	}

	/**
	 * Shows a fixed, non-forced dialog titled "test3.0.0" so the dialog and install flow can be
	 * run without a server reply.
	 */
	private void showTestUpdate() {
		String url = "https://192.168.1.135:9090/release-3.0.0.apk";
		String version = "3.0.0";
		String description = "这个是一个测试更新";
		boolean force = false;
		showUpdateDialog(url, force, "test" + version, description, version);
	}

	/**
	 * 检查软件更新
	 */
	private void checkUpdate() {
		// Device type is always sent as "7". The response is cast to JSONObject.
		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest
				.setUrl("https://api.transit-app.example/ucity/push/version")
				.addParam("DeviceType", "7")
				.addParam("DeviceNo", DeviceInfo.getAndroidId(this))
				.addParam("Version", AppUtils.getVersion(this))
				.setCallback(new HttpRequest.Callback() {
					@Override
					public void onSuccess(Object response) {
						JSONObject jsonObject = (JSONObject) response;
						try {
							final int insideVersion = jsonObject.getInt("InsideVersion");
							// Compares integers: a server InsideVersion of 42 against an installed
							// code of 41 shows the dialog, while equal or lower values show the
							// up-to-date toast. Updates found here are never forced.
							if (insideVersion > DeviceInfo.getVersionCode(AboutActivity.this)) {
								// 版本不相同
								final String downloadUrl=jsonObject.getString("DownloadUrl");
								final String versionName=jsonObject.getString("Version");
								final String memo=jsonObject.getString("Memo");
								// The dialog is posted to the UI thread, while the else branch
								// calls showToast directly.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {

										// The inside version is turned into a string and later
										// used as the APK file name.
										showUpdateDialog(downloadUrl,false,versionName,memo,""+insideVersion);
									}
								});
							}
							else {
								MyApplication.showToast("您当前已是最新版本");
							}
						} catch (JSONException e) {
							// A missing key throws JSONException, which is only logged, so the
							// user sees nothing.
							e.printStackTrace();
						}
					}

					@Override
					public void onError(int code, String message) {
					}
				})
				.executePost();
	}
}
