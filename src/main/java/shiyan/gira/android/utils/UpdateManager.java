/*
 * Asks the server's version endpoint both whether a newer app build exists and whether the offline
 * data version changed. Both checks fetch and validate the same JSON on a background thread. Every
 * dialog, toast and listener call is then posted to the main looper, and the UI is skipped when
 * the context is a finishing activity. The data download goes to a .part file, which is renamed to
 * DATA_FILE before the new data version is recorded.
 */
package shiyan.gira.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;

/**
 * 应用程序更新工具包: the app version check and the offline data package download. The server is
 * asked off the UI thread; dialogs, toasts and the listener run on the main thread.
 */
public class UpdateManager {

	/** The file DBManager copies into <data version>.db (its FILEPATH). */
	private final static String DATA_FILE = Constant.OFFLINE_DATA_PATH + "tmp/hbyoo_data";

	private static UpdateManager updateManager;

	/**
	 * Read once when checkDataUpdate starts, so a setListener call during a download only affects
	 * the next download.
	 */
	private DownloadListener listener;
	/**
	 * Set when checkDataUpdate starts and cleared by whichever of its posted end runnables runs;
	 * while it is true, further calls return at once.
	 */
	private boolean downloading = false;

	public interface DownloadListener {
		void onStart();

		void onFinish();

		void onCancel();

		void onError(String msg);
	}

	public static UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	public UpdateManager setListener(DownloadListener listener) {
		this.listener = listener;
		return this;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static boolean isGone(Context context) {
		return context instanceof Activity && ((Activity) context).isFinishing();
	}

	/**
	 * 版本信息 from API_URL_VERSION_CHECK; throws on a failed or incomplete answer.
	 */
	private static JSONObject getVersionInfo(Context context) throws Exception {
		AppContext appContext = (AppContext) context.getApplicationContext();
		InputStream is = HttpClientHelper.http_get(appContext, Constant.API_URL_VERSION_CHECK);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0)
			out.write(buf, 0, n);
		is.close();
		String text = out.toString("UTF-8").trim();
		if (text.length() == 0)
			throw new IOException("no answer from " + Constant.API_URL_VERSION_CHECK);
		JSONObject obj = new JSONObject(text);
		// These getters run only for their checks: each throws JSONException when its key is
		// missing or has the wrong type, so callers get either a complete object or an exception.
		obj.getInt("versionCode");
		obj.getString("versionName");
		obj.getString("downloadUrl");
		obj.getString("dataVersion");
		obj.getString("dataUrl");
		return obj;
	}

	/**
	 * 检查App更新: a newer versionCode on the server offers the download; otherwise, when showMsg,
	 * "已是最新版本".
	 */
	public void checkAppUpdate(final Context context, final boolean showMsg) {
		final ProgressDialog checking;
		if (showMsg) {
			// The user can cancel this dialog, but cancelling only hides it; the thread keeps
			// running and may still show its result.
			checking = ProgressDialog.show(context, null, "正在检测，请稍后...", true, true);
		} else {
			checking = null;
		}
		new Thread() {
			public void run() {
				JSONObject info = null;
				try {
					info = getVersionInfo(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JSONObject result = info;
				post(new Runnable() {
					public void run() {
						if (checking != null && checking.isShowing())
							checking.dismiss();
						if (isGone(context))
							return;
						// A null result means the fetch or validation failed; the toast appears
						// only for a check the user asked for (showMsg).
						if (result == null) {
							if (showMsg)
								Toast.makeText(context, "无法获取版本更新信息", Toast.LENGTH_SHORT).show();
							return;
						}
						int current = ((AppContext) context.getApplicationContext()).getPackageInfo().versionCode;
						// Only a strictly larger versionCode counts as an update. For example,
						// server 12 against installed 12 shows "已是最新版本" when showMsg is set.
						if (result.optInt("versionCode") > current) {
							showNoticeDialog(context, result);
						} else if (showMsg) {
							Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	private void showNoticeDialog(final Context context, final JSONObject info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("软件版本更新");
		builder.setMessage("发现新版本 V" + info.optString("versionName") + "\n" + info.optString("updateLog"));
		builder.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					// The URL opens in whatever app handles ACTION_VIEW. NEW_TASK lets a
					// non-activity context start it, and an unhandled URL throws
					// ActivityNotFoundException, which is caught below.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.optString("downloadUrl")));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(context, "无法打开下载地址", Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 下载离线数据包: when the server's data version differs from the current one, the package is
	 * downloaded (progress in a dialog) to the file DBManager reads, then becomes the current
	 * data version, so the next DBManager opens it.
	 */
	public void checkDataUpdate(final Context context) {
		if (downloading)
			return;
		downloading = true;
		final DownloadListener mListener = listener;
		final AppContext appContext = (AppContext) context.getApplicationContext();
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage("正在下载离线数据包...");
		progress.setMax(100);
		progress.setCancelable(false);
		new Thread() {
			public void run() {
				String version = null;
				try {
					JSONObject info = getVersionInfo(context);
					version = info.getString("dataVersion");
					// An exact string match ends the run with onCancel and no download; any
					// different version, older or newer, is downloaded.
					if (version.equals(appContext.getCurrentDataVersion())) {
						post(new Runnable() {
							public void run() {
								downloading = false;
								if (!isGone(context))
									Toast.makeText(context, "离线数据已是最新", Toast.LENGTH_SHORT).show();
								if (mListener != null)
									mListener.onCancel();
							}
						});
						return;
					}
					post(new Runnable() {
						public void run() {
							if (!isGone(context))
								progress.show();
							if (mListener != null)
								mListener.onStart();
						}
					});
					download(info.getString("dataUrl"), progress);
					// The order matters: the new file is in place before the cached <version>.db
					// is deleted and the version recorded. If download throws, neither step runs,
					// so the old version stays current.
					new File(DBManager.DB_PATH + "/" + version + ".db").delete();
					appContext.setCurrentDataVersion(version);
					post(new Runnable() {
						public void run() {
							downloading = false;
							if (progress.isShowing())
								progress.dismiss();
							if (mListener != null)
								mListener.onFinish();
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					post(new Runnable() {
						public void run() {
							downloading = false;
							if (progress.isShowing())
								progress.dismiss();
							if (!isGone(context))
								Toast.makeText(context, "离线数据包下载失败", Toast.LENGTH_SHORT).show();
							if (mListener != null)
								mListener.onError(String.valueOf(e.getMessage()));
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Streams the package to DATA_FILE (through a .part file), reporting the percentage.
	 */
	private void download(String url, final ProgressDialog progress) throws Exception {
		HttpResponse response = HttpClientHelper.getHttpClient().execute(new HttpGet(url));
		HttpEntity entity = response.getEntity();
		// Only status 200 with a body is accepted. Otherwise any body is consumed to release the
		// connection, and the status line goes into the exception.
		if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
			if (entity != null)
				entity.consumeContent();
			throw new IOException("download failed: " + response.getStatusLine());
		}
		// Negative when the server sends no length; then no percentage is posted and the bar stays
		// at 0.
		final long total = entity.getContentLength();
		File file = new File(DATA_FILE);
		file.getParentFile().mkdirs();
		File part = new File(DATA_FILE + ".part");
		InputStream is = entity.getContent();
		FileOutputStream fos = new FileOutputStream(part);
		try {
			byte[] buf = new byte[8192];
			long count = 0;
			int lastPercent = -1;
			int n;
			while ((n = is.read(buf)) > 0) {
				fos.write(buf, 0, n);
				count += n;
				if (total > 0) {
					// For example, 3,000,000 of 12,000,000 bytes gives 25. A post is made only
					// when the whole percent changes.
					final int percent = (int) (count * 100 / total);
					if (percent != lastPercent) {
						lastPercent = percent;
						post(new Runnable() {
							public void run() {
								progress.setProgress(percent);
							}
						});
					}
				}
			}
		} finally {
			fos.close();
			is.close();
		}
		// The old file is removed first because renameTo's handling of an existing target depends
		// on the platform; only a fully written .part is ever renamed to DATA_FILE.
		file.delete();
		if (!part.renameTo(file))
			throw new IOException("cannot save " + DATA_FILE);
	}
}
