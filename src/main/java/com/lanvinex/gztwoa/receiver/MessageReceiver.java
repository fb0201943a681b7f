/*
 * Acts on pass-through text messages from the push library; the other push callbacks shown here do
 * nothing. A message is handled only while a non-zero user id and a non-empty token are stored in
 * user preferences. If this app's task is on top, a MainActivity.ACTION_MSG broadcast is sent,
 * carrying the sender and receiver ids parsed from the message's JSON custom content when there is
 * any. Otherwise the same broadcast is sent without ids and a system notification is posted that
 * opens MainActivity or LoadingActivity, depending on the stored login state.
 */
package com.lanvinex.gztwoa.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.model.PushCustomContent;
import com.lanvinex.gztwoa.ui.main.LoadingActivity;
import com.lanvinex.gztwoa.ui.main.MainActivity;

import java.util.List;

public class MessageReceiver extends XGPushBaseReceiver {
	public static final String EXTRA_USERID="userid";//执行者ID
	public static final String EXTRA_FRIENDID="friendid";//接收者ID
	/**
	 * Fetched on the first message that passes the login check, then reused by later messages on
	 * the same receiver instance.
	 */
	private ActivityManager mActivityManager;
	
	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
	}
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}
	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
	}
	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
	}
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
	}
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// JSON string, possibly null or empty; in that case the broadcast goes out without id
		// extras.
		String messageContent=message.getCustomContent();
		try {
			int nUserId=UserInfo_SF_Util.getInt(context, R.string.GZTWOA_nUserId);
			String strUserToken=UserInfo_SF_Util.getString(context, R.string.GZTWOA_strToken);
			if(nUserId!=0&&!TextUtils.isEmpty(strUserToken)){//只有在已登录的状态下才处理
				if (mActivityManager == null) {
					mActivityManager=(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				}
				String strPackageName=context.getPackageName();
				// Only the topmost task is requested; comparing its top activity's package with
				// ours tells whether the app is in the foreground.
				List<ActivityManager.RunningTaskInfo> tasksInfo=mActivityManager.getRunningTasks(1);
				// The size check keeps get(0) from running on an empty list.
				if(tasksInfo.size()>0&&strPackageName.equals(tasksInfo.get(0).topActivity.getPackageName())){
					Intent intent=new Intent(MainActivity.ACTION_MSG);
					if(!TextUtils.isEmpty(messageContent)){
						Gson gson=new Gson();
						// Malformed JSON makes Gson throw; the catch below handles it, so no
						// broadcast is sent for that message.
						PushCustomContent pushObj=gson.fromJson(messageContent, PushCustomContent.class);
						intent.putExtra(EXTRA_USERID, pushObj.userid);
						intent.putExtra(EXTRA_FRIENDID, pushObj.fuserid);
					}
					context.sendBroadcast(intent);
				}else{
					// In the background case the broadcast is still sent, without ids, before the
					// notification.
					Intent intent=new Intent(MainActivity.ACTION_MSG);
					context.sendBroadcast(intent);
					// A fixed id means each new message replaces the previous notification instead
					// of adding another.
					showNotification(context,context.getString(R.string.app_name), context.getString(R.string.new_msg), 201492914);
				}
			}
		} catch (Exception e) {
			// Any exception during handling is only printed, and the message is dropped.
			e.printStackTrace();
		}
	}
	/**
	 * Builds the notification with the deprecated constructor and setLatestEventInfo; DEFAULT_ALL
	 * turns on default sound, vibration and lights, and FLAG_AUTO_CANCEL removes it when tapped.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(Context mContext,String title,String contentText,int nNotifyID){
		NotificationManager notificationManager=(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification=new Notification(R.drawable.inform, contentText, System.currentTimeMillis());
		notification.flags|=Notification.FLAG_AUTO_CANCEL;
		notification.flags|=Notification.FLAG_SHOW_LIGHTS;
		notification.defaults=Notification.DEFAULT_ALL;
		notification.ledARGB=Color.BLUE;
		notification.ledOnMS=1000;
		Intent intent=new Intent();
		// The target uses the nLoginId key, a different key from the nUserId checked in
		// onTextMessage, plus the token: MainActivity when both are present, LoadingActivity
		// otherwise.
		int nLoginId=UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_nLoginId);
		String strLoginToken=UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_strToken);
		if(nLoginId!=0&&!TextUtils.isEmpty(strLoginToken)){
			intent.setClass(mContext, MainActivity.class);
		}else{
			intent.setClass(mContext, LoadingActivity.class);
		}
		// NEW_TASK is required because the activity is started from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentItent=PendingIntent.getActivity(mContext, 0, intent, 0);
		notification.setLatestEventInfo(mContext, title, contentText, contentItent);
		notificationManager.notify(nNotifyID, notification);
	}
}
