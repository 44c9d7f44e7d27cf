/*
 * Downloads a file from a URL on a background thread into a per-product folder, reporting progress
 * to the caller's Handler by message code. The constructor picks the folder once. download()
 * streams the body into a file named by the current time and renames it to the requested name when
 * the stream ends. Sizes reach the handler's receiver through the totalKb and downloadedKb fields,
 * read with the getters after messages 2 and 3. cancel() sets a flag the loop checks after each
 * chunk.
 */
package com.quicksdk.c;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.quicksdk.ex.ExUtils;
import com.quicksdk.utility.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ApkDownloader {
	private static final String TAG = "BaseLib U";
	/**
	 * Blocks overlapping downloads; only the worker's finally block clears it, so a new download
	 * can start after the previous one ends in any way.
	 */
	private boolean downloading = false;
	private boolean cancelled = false;
	public String apkFileName = "";
	private String downloadDir = "";
	/**
	 * Whole kilobytes from Content-Length, rounded down; an unknown length gives -1 / 1024 = 0, so
	 * a receiver comparing progress against it sees a total of zero.
	 */
	private int totalKb = 0;
	private int downloadedKb = 0;
	private Activity activity;
	private Handler handler;

	public ApkDownloader(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		downloadDir = getDownloadDir();
	}

	public final void download(final String url, final String newName) {
		if (downloading) {
			return;
		} else {
			// Set before the thread starts, so a second call right after this one returns above. A
			// cancel() made while no download ran doesn't stop this one.
			downloading = true;
			cancelled = false;
			new Thread() {
				@Override
				public final void run() {
					HttpURLConnection connection = null;
					InputStream inputStream = null;
					FileOutputStream fos = null;
					try {
						connection = (HttpURLConnection) new URL(url).openConnection();
						// Asks for an unencoded body so that Content-Length counts the same bytes
						// the loop reads.
						connection.setRequestProperty("Accept-Encoding", "identity");
						connection.connect();
						totalKb = connection.getContentLength() / 1024;
						handler.sendMessage(handler.obtainMessage(2));
						inputStream = connection.getInputStream();
						// A time-stamped temporary name; deleteApk() finds the partial file
						// through this field, so it must be set before any write can fail.
						apkFileName = System.currentTimeMillis() + ".apk";
						File apkFile = new File(downloadDir, apkFileName);
						fos = new FileOutputStream(apkFile);
						int count = 0;
						byte[] buf = new byte[512];
						do {
							int numread = inputStream.read(buf);
							count += numread;
							downloadedKb = count / 1024;
							handler.sendMessage(handler.obtainMessage(3));
							// read() gives -1 at end of stream; that chunk still sends message 3,
							// then the file takes its final name and message 5 follows.
							if (numread <= 0) {
								File newApkFile = new File(downloadDir, newName);
								apkFile.renameTo(newApkFile);
								handler.sendEmptyMessage(5);
								break;
							} else {
								fos.write(buf, 0, numread);
							}
						} while (!cancelled);
						// Reached either by the end-of-stream break or by the flag, so the flag
						// alone decides between the cancel path and success; a cancel after the
						// last chunk is ignored.
						if (cancelled) {
							deleteApk();
							cancelled = false;
							handler.sendEmptyMessage(6);
						}
						fos.close();
						inputStream.close();
					} catch (Exception ex) {
						Log.e(TAG, "beginDownload ex");
						ExUtils.printThrowableInfo(ex);
						// Message 4 carries the exception text as its obj, then the partial file
						// is removed.
						handler.sendMessage(handler.obtainMessage(4, ex.getMessage()));
						deleteApk();
					} finally {
						Log.d(TAG, "download finish");
						// A failed read or write leaves them open above.
						try {
							if (fos != null) fos.close();
							if (inputStream != null) inputStream.close();
						} catch (IOException e) {
							ExUtils.printThrowableInfo(e);
						}
						if (connection != null) connection.disconnect();
						downloading = false;
					}
				}
			}.start();
		}
	}

	public final void cancel() {
		this.cancelled = true;
	}

	public final int getDownloadedKb() {
		return this.downloadedKb;
	}

	public final int getTotalKb() {
		return this.totalKb;
	}

	private void deleteApk() {
		File file = new File(this.downloadDir, this.apkFileName);
		// isFile: before the first download names its file, apkFileName "" names the folder itself.
		if (file.isFile()) {
			file.delete();
		}
	}

	/**
	 * External storage is used when mounted, otherwise the activity's cache folder; product code P
	 * gives <root>/gameApk/P, created with its parents if absent.
	 */
	public final String getDownloadDir() {
		String productCode = AppConfig.getInstance().getProductCode();
		String parentPath = "/gameApk/" + productCode;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			parentPath = Environment.getExternalStorageDirectory() + parentPath;
		} else {
			parentPath = activity.getCacheDir() + parentPath;
		}
		File file = new File(parentPath);
		if(!file.exists())file.mkdirs();
		return parentPath;
	}
}
