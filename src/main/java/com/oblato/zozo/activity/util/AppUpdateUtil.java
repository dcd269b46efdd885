/*
 * Checks for and installs a newer build of the app. checkVersion downloads a small text file to
 * APP_LOCAL_URL, reads it as GBK, takes the server version code and package file name from its
 * fields and, if the server code is higher than the installed one, asks the user and reports the
 * answer through the caller's Handler. downloadFile, called on an instance, fetches the package
 * named by appName to the same path behind a progress dialog, and install checks that the
 * archive's package name and signatures match the running app before opening the system installer.
 * The version strings and appName are static and shared by all callers.
 */
package com.oblato.zozo.activity.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.oblato.zozo.interf.DownloadCompletion;
import com.oblato.zozo.manager.WebMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * App在线更新
 */
public class AppUpdateUtil {

	public static final String APP_NAME = "jnApp.apk"; // APP壳名称
	/**
	 * Single path used for both the version file and the downloaded package.
	 */
	public static String APP_LOCAL_URL = Environment.getExternalStorageDirectory() + "/" + APP_NAME; // 存放路径
	public static final String APP_VERSION_FILE = "androidversion";
	/**
	 * Installed version code as text, filled lazily by initVersion; empty means not yet read.
	 */
	public static String CURRENT_APP_VERSION = "";
	/**
	 * Server version code; equals CURRENT_APP_VERSION until a version file is parsed.
	 */
	public static String LAST_APP_VERSION = CURRENT_APP_VERSION;
	public static String appName = null; // APP文件名称
	/**
	 * Handler() binds to the constructing thread's Looper, so instances must be created on such a
	 * thread; download results are posted here.
	 */
	private final Handler handler = new Handler();
	private boolean exception = false;

	/**
	 * The context argument is not used.
	 */
	public static AppUpdateUtil newInstance(Context context) {
		AppUpdateUtil appUpdateUtil = new AppUpdateUtil();
		return appUpdateUtil;
	}

	/**
	 * 当前版本是否是最新版本
	 */
	public static boolean isLastVersion(Context context) {
		initVersion(context);
		// Stays true until checkVersion parses a version file, because initVersion sets both
		// strings to the same value.
		return CURRENT_APP_VERSION.equals(LAST_APP_VERSION);
	}

	/**
	 * 检查所属系统更新
	 */
	public static void checkVersion(final Context context, final Handler mHandler, final int what, final boolean isMain) {
		initVersion(context);
		// Removes any earlier download at the shared path before the version file is fetched
		// there.
		File f = new File(APP_LOCAL_URL);
		if (f.exists()) {
			f.delete();
		}
		// 构建URL
		String versionUrl = WebMgr.instance().composeVersionPath(APP_VERSION_FILE);
		Log.e("checkVersion", "versionUrl---->" + versionUrl);
		WebMgr.instance().download_fileWithBlock(versionUrl, APP_LOCAL_URL, new DownloadCompletion() {

			@Override
			public void onSuccess(String url, String localFile) {
				Log.e("checkVersion", "onSuccess url---->" + url + "    localFile----->" + localFile);
				try {
					InputStream inputStream = new FileInputStream(new File(localFile)); // 使用流读取   
					String msg = getString(inputStream);
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e("checkVersion", "e---->" + e.toString());
					}
					Log.e("checkVersion", "msg---->" + msg);
					if (msg != null) {
						// Fields are split on ';'; for example "versionCode:12;x;app:new.apk"
						// gives LAST_APP_VERSION "12" and appName "new.apk", and the second field
						// is not read.
						String[] texts = msg.trim().split(";");
						if (texts.length > 0) {
							String version = texts[0];
							if (version.startsWith("versionCode")) {
								LAST_APP_VERSION = version.substring(version.indexOf(":") + 1);
								Log.e("checkVersion", "LAST_APP_VERSION---->" + LAST_APP_VERSION);
							}
							// Comparison and dialog run only when a third field starting with
							// "app" exists; otherwise the check ends with no message.
							String app = texts.length > 2 ? texts[2] : "";
							if (app.startsWith("app")) {
								appName = app.substring(app.indexOf(":") + 1);
								Log.e("checkVersion", "appName---->" + appName);

								// Both versions are compared as integers through DataUtil.getInt,
								// not as strings.
								int currentVersionCode = DataUtil.getInt(CURRENT_APP_VERSION);
								int serviceVersionCode = DataUtil.getInt(LAST_APP_VERSION);

								// 比对版本号做更新操作
								if (serviceVersionCode > currentVersionCode) {
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.create();
									builder.setTitle("有新版本是否升级？");
									builder.setCancelable(false);
									// Yes sends the caller's what code to mHandler; No sends 0.
									builder.setPositiveButton("是", 
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (mHandler != null) {
												mHandler.sendEmptyMessage(what);
											}
											dialog.dismiss();
										}
									});
									builder.setNegativeButton("否",
											new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											if (mHandler != null) {
												mHandler.sendEmptyMessage(0);
											}
										}
									});
									builder.show();
								} else {
									// An up-to-date result is announced only when isMain is false.
									if (!isMain)
										Toast.makeText(context, "已经是最新版本", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				} catch (FileNotFoundException e) {
					Log.e("checkVersion", "e---->" + e.toString());
				}
			}

			@Override
			public void onFailed(String url, int error) {
				Log.e("[ZOZO]", "onFailed :" + url + ";error:" + error);
			}
		});
	}

	public static String getString (InputStream inputStream) {
		InputStreamReader inputStreamReader = null;
		try {
			// Decodes as GBK; readLine drops the line breaks, so a multi-line file is parsed as
			// one joined string.
			inputStreamReader = new InputStreamReader(inputStream, "gbk");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		BufferedReader reader = new BufferedReader(inputStreamReader);
		StringBuffer sb = new StringBuffer("");
		String line; 
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Reads the installed versionCode only while it is empty; after a lookup failure both strings
	 * stay empty and the next call tries again.
	 */
	private static void initVersion(Context context) {
		if ("".equals(CURRENT_APP_VERSION)) {
			try {
				CURRENT_APP_VERSION = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0).versionCode
						+ "";
			} catch (PackageManager.NameNotFoundException e) {
				CURRENT_APP_VERSION = "";
			} finally {
				LAST_APP_VERSION = CURRENT_APP_VERSION;
			}
		}
	}


	public static void showErrorToast(Context context) {
		Toast.makeText(context, "系统或者网络不给力呀,歇着吧!", Toast.LENGTH_LONG).show();
	}

	/**
	 * 下载APP
	 */
	public void downloadFile(final Context context) {
		// appName must already be set by checkVersion. A failed download closes the dialog with
		// the error toast.
		final ProgressDialog pBar = new ProgressDialog(context);
		pBar.setMessage("正在下载最新APP，请稍候...");
		pBar.setCancelable(false);
		pBar.show();
		// Cleared so a failure from an earlier call does not mark this one as failed.
		exception = false;
		// 构建URL
		String apkUrl = WebMgr.instance().composeVersionPath(appName);
		WebMgr.instance().download_fileWithBlock(apkUrl, APP_LOCAL_URL, new DownloadCompletion() {

			@Override
			public void onSuccess(String url, String localFile) {
				Log.e("checkVersion", "downloadFile onSuccess url---->" + url + ";localFile:" + localFile);
				// Dialog and toast work is posted to handler so it runs on that handler's thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						pBar.cancel();
						pBar.dismiss();
						if (exception)
							showErrorToast(context);
						else
							install(context);
					}
				});
			}

			@Override
			public void onFailed(String url, int error) {
				Log.e("checkVersion", "downloadFile onFailed url---->" + url + ";error:" + error);
				// Recorded so that an onSuccess for this call shows the error toast instead of
				// installing.
				exception = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						pBar.dismiss();
						showErrorToast(context);
					}
				});
			}
		});
	}

	// 安装
	private void install(Context context) {
		// Nothing is launched unless the downloaded archive passes isSignedAsApp.
		File apk = new File(APP_LOCAL_URL);
		if (!isSignedAsApp(context, apk)) {
			showErrorToast(context);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a non-Activity context start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	// 校验安装包的包名和签名与当前APP一致
	private static boolean isSignedAsApp(Context context, File apk) {
		PackageManager pm = context.getPackageManager();
		// A missing or unreadable archive, one without signatures, or one with another package
		// name fails here.
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals requires the same signatures in the same order.
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
