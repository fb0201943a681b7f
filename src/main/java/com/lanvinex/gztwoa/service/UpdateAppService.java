/*
 * Downloads an APK from a URL stored in user preferences and opens the system installer on it.
 * onStartCommand picks the target file, posts a 0% notification and starts a worker thread. The
 * worker calls downloadUpdateFile, which streams the body into the file and updates the shared
 * notification as the percentage rises. It then posts result code 1 for a non-empty download or 0
 * for failure to updateHandler, which shows the outcome and stops the service. All stages use
 * notification id 0, so each update replaces the last.
 */
package com.lanvinex.gztwoa.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateAppService extends Service{
	/**
	 * String resource id whose text names the saved APK file, taken from the "titleId" extra.
	 */
	private int titleId=0;
	/**
	 * These two files are assigned only when external storage reports MEDIA_MOUNTED.
	 */
	private File updateDir=null;
	private File updateFile=null;
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private String strAppUrl;
	
	/**
	 * Created with the service instance, so it runs on that thread and receives the result codes
	 * the worker posts.
	 */
	@SuppressLint("HandlerLeak")
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {			
			switch (msg.what) {
			case 0:
				// Failure: the progress notification is replaced by a failure notice under the
				// same id, then the service stops.
				updateNotification.setLatestEventInfo(UpdateAppService.this, "星辰应用", "下载失败", null);
				updateNotificationManager.notify(0, updateNotification);
				stopSelf();
				break;
			case 1:
				// Success: the progress notification is removed and a VIEW intent with the APK
				// MIME type is started. NEW_TASK is needed because a Service is not an Activity.
				updateNotificationManager.cancelAll();							
				Intent installIntent = new Intent();
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installIntent.setAction(Intent.ACTION_VIEW);
				// The file sits in the app's private files directory; the worker earlier granted
				// read on the file and execute on the directory to everyone.
				installIntent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
				startActivity(installIntent);
				stopSelf();
				break;
			default:
				stopSelf();
				break;
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent){
		// Returns null, so the service can only be started, not bound.
		return null;
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		titleId= intent.getIntExtra("titleId", 0);
		strAppUrl=UserInfo_SF_Util.getString(UpdateAppService.this, R.string.GZTWOA_APP_UPDATE_URL);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			updateDir = new File(getFilesDir(), "data");
			updateFile = new File(updateDir.getPath(), getResources().getString(titleId)+".apk");
		}
		
		updateNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		updateNotification.icon = R.drawable.ic_launcher;
		updateNotification.tickerText = "开始下载";
		updateNotification.setLatestEventInfo(this, "星辰应用", "0%", null);
		updateNotificationManager.notify(0, updateNotification);
		
		Thread updateThread = new Thread(new UpdateRunner());
		updateThread.start();
		// If the process is killed before stopSelf, the system restarts the service with the same
		// intent, which begins the download again.
		return START_REDELIVER_INTENT;
	}
	
	class UpdateRunner implements Runnable{
		/**
		 * The message is obtained when the runner is constructed and sent exactly once; only its
		 * what code is changed.
		 */
		Message message = updateHandler.obtainMessage();
		public void run() {
			// Success is assumed first and is switched to 0 on a zero-byte result or any
			// exception.
			message.what = 1;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				updateDir.setExecutable(true, false);
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				updateFile.setReadable(true, false);
				// A returned size of 0 (an empty body) counts as failure.
				long downloadSize = downloadUpdateFile(strAppUrl, updateFile);
				if (downloadSize > 0) {
					updateHandler.sendMessage(message);	
				} else {
					message.what = 0;
					updateHandler.sendMessage(message);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
				message.what = 0;
				updateHandler.sendMessage(message);
			}

		}
	}
	
	/**
	 * Overwrites saveFile with the body at downloadUrl and returns the number of bytes written. It
	 * throws on a 404 or on I/O errors. The connection and both streams are released in the
	 * finally block.
	 */
	public long downloadUpdateFile(String downloadUrl,File saveFile) throws Exception {
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;

		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent","PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize+ "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// getContentLength gives -1 when the length is unknown; the percentage then stays at
			// 0.
			updateTotalSize = httpConnection.getContentLength();
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			fos = new FileOutputStream(saveFile, false);
			byte[] buffer = new byte[4096];
			int readsize = 0;
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// The long arithmetic avoids int overflow; e.g. 512000 of 1024000 bytes gives
				// 51200000/1024000 = 50.
				int persent=updateTotalSize > 0 ? (int) (totalSize*100/updateTotalSize) : 0;
				// downloadCount counts posted updates. The first chunk always posts; after that an
				// update posts only when persent > downloadCount + 1, e.g. with a count of 1 the
				// next update waits for 3%. This caps updates at about one per percent.
				if(downloadCount == 0 || persent-1>downloadCount){
					updateNotification.setLatestEventInfo(UpdateAppService.this, "正在下载", persent+"%", null);
					downloadCount+=1;
					updateNotificationManager.notify(0, updateNotification); 
				}
			}
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return totalSize;
	}

}
