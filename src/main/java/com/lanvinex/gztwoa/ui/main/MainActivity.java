/*
 * Main screen that switches between tab fragments and a separate card screen, showing one fragment
 * at a time in a shared container by hiding the previous one. On start it fetches the user profile
 * behind a blocking dialog, registers a broadcast receiver for incoming chat messages, selects the
 * message tab, registers for push and reports the device token, then checks the server for a newer
 * app version. All requests share one Volley queue and are tagged so that onDestroy can cancel
 * them. The updateType field is shared between the push report and its listeners: when it is 2,
 * any response or error clears the cache and returns to the login screen.
 */
package com.lanvinex.gztwoa.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.model.ResultObj;
import com.lanvinex.gztwoa.model.UserInfo;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.HttpRequest4Zun1;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.receiver.MessageReceiver;
import com.lanvinex.gztwoa.service.UpdateAppService;
import com.lanvinex.gztwoa.ui.app.AppMainFragment2;
import com.lanvinex.gztwoa.ui.base.BaseFragment;
import com.lanvinex.gztwoa.ui.base.BaseFragmentActivity;
import com.lanvinex.gztwoa.ui.card.CardMainFragment;
import com.lanvinex.gztwoa.ui.gorup.GroupMainFragment;
import com.lanvinex.gztwoa.ui.info.InfoMainFragment;
import com.lanvinex.gztwoa.ui.main.fragment.WebFragment;
import com.lanvinex.gztwoa.util.ToastUtil;
import com.lanvinex.gztwoa.util.WidgetSizeUtil;
import com.lanvinex.gztwoa.widget.ExitDialog;
import com.lanvinex.gztwoa.widget.LoadingDialog;
import com.lanvinex.gztwoa.widget.UpdateDialog;

import java.io.File;
import java.util.TreeMap;

public class MainActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener {
	private final static String TAG="tag";		
	
	/**
	 * Broadcast action that MsgReceiver is registered for in initData.
	 */
	public static final String ACTION_MSG = "com.lanvinex.gztwoa.action_msg";
	private RadioGroup rgp;
	private ImageButton ibtInfo;
	private View viewBottom;
	
	private ImageView ivNew;
	
	/**
	 * Each tab fragment is created lazily on first selection and then reused; fgCurrent is the one
	 * currently shown and is what switchFragment hides next.
	 */
	private BaseFragment fgMsg,fgGroup,fgApp,fgMine,fgCard,fgCurrent;
	private ExitDialog exitDialog;
	private LoadingDialog loadingDialog;
	
	private MsgReceiver msgReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		initViews();
		initData();
	}
	
	@Override
	protected void initViews() {
		loadingDialog=new LoadingDialog(this);
		loadingDialog.setCancelable(false);
		loadingDialog.setMsg("获取用户资料中...");
		
		rgp=(RadioGroup) findViewById(R.id.rgp);
		ibtInfo=(ImageButton) findViewById(R.id.ibt_info);
		ivNew=(ImageView) findViewById(R.id.iv_new);
		ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams) ivNew.getLayoutParams();
		// Offsets the new-message badge by a tenth of the screen width, e.g. 108 px on a 1080 px
		// screen.
		lp.leftMargin=WidgetSizeUtil.getScreenWidth(this)/10;
		ivNew.setVisibility(View.GONE);
		
		viewBottom=findViewById(R.id.layout_bottom);
		
		setListener();
	}
	
	@Override
	protected void setListener() {
		rgp.setOnCheckedChangeListener(this);
		ibtInfo.setOnClickListener(this);
		
		// The listeners must exist before initData builds any request, because each request
		// captures the listener fields at the moment it is created.
		creatSuccListener();
	    creatErrorListener();
	    creatSuccUpdateListener();
	    creatErrorUpdateListener();
	    creatSuccUserInfoListener();
	    creatErrorUserInfoListener();
	}
	
	private RequestQueue mQueue = null;
	@Override
	protected void initData() {
		// The queue has to exist before getUserInfo, updatePush and checkNewVersion add requests
		// to it.
		mQueue=Volley.newRequestQueue(this);
		
		getUserInfo();
		
		if(msgReceiver==null)
			msgReceiver=new MsgReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_MSG);
		registerReceiver(msgReceiver, filter);
		
		// Checking the button fires onCheckedChanged, which creates and shows the message web
		// fragment as the first screen.
		rgp.check(R.id.rbt_msg);
		
		Log.i(TAG, "开始注册推送");
		XGPushManager.registerPush(this,
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {
						Log.i(TAG, "成功注册推送:"+data.toString());
						
						// If logout has already set updateType to 2, a late registration must not
						// send a type 1 report, since that would reset updateType and stop the
						// redirect to login.
						if(updateType!=2)//已选择退出账号时不再上报
							updatePush(1,data.toString());
						
					}
					@Override
					public void onFail(Object data, int errCode, String msg) {
						Log.i(TAG, "注册失败");
					}
				});
		
		checkNewVersion();
	}
	
	/**
	 * 0 before any report, 1 for a token report after push registration, 2 for the logout report;
	 * read by succListener and errorListener.
	 */
	private int updateType=0;
	private TreeMap<String, String> paramsMap;
	private HttpRequest4Zun1<ResultObj> pushRequest;
	
	/**
	 * Only the token is sent as a parameter; nType stays local and decides how the response is
	 * handled.
	 */
	public void updatePush(int nType,String strDeviceToken){
		this.updateType=nType;
		if(paramsMap == null){
			paramsMap = new TreeMap<String, String>();
		}
		paramsMap.clear();
		
		paramsMap.put("strDeviceToken", strDeviceToken);	
		
		// Cancels any earlier report still in flight, so a logout report replaces a pending
		// registration report.
		mQueue.cancelAll("pushRequest");
		
		String strUrl = Config.REQUEST_URL + "Setting/updatepush";
		pushRequest = RequestFactory.sendRequest(
				this
				, strUrl
				, ResultObj.class
				, paramsMap
				, succListener
				, errorListener);
		pushRequest.setTag("pushRequest");
		mQueue.add(pushRequest);
	}
	
	private TreeMap<String, String> updateParamsMap;
	private HttpRequest4Zun1<ResultObj> updateRequest;
	private void checkNewVersion(){
		if(updateParamsMap == null){
			updateParamsMap = new TreeMap<String, String>();
		}
		updateParamsMap.clear();
		int nVersionCode = 0;
		try {
			nVersionCode = getPackageManager().
					getPackageInfo("com.lanvinex.gztwoa", 0).versionCode;
		} catch (Exception e) {
			// If the installed version cannot be read, Integer.MAX_VALUE is sent as the version
			// code.
			nVersionCode = Integer.MAX_VALUE;
		}
		updateParamsMap.put("nVersionCode", String.valueOf(nVersionCode));	
		
		updateRequest = new HttpRequest4Zun1<ResultObj>(
				Request.Method.POST
				, Config.getRequestUrl(this, "appversion?")
				, null
				, updateParamsMap
				, ResultObj.class
				, updateSucc
				, updateError);
		updateRequest.setTag("updateRequest");
		mQueue.add(updateRequest);
		Log.i(TAG, "run");
	}
	
	private HttpRequest4Zun1<ResultObj> requestUserInfo;
	private void getUserInfo(){
		
		String strUrl = Config.REQUEST_URL + "User/getuserinfo";
		requestUserInfo = RequestFactory.sendRequest(
				this
				, strUrl
				, ResultObj.class
				, null
				, succUserInfo
				, errorUserInfo);
		// Tagged with the class name so that onDestroy can cancel it.
		requestUserInfo.setTag(getClass().getName());
		mQueue.add(requestUserInfo);
		// The dialog cannot be cancelled by the user; it closes only in succUserInfo or
		// errorUserInfo.
		loadingDialog.show();
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Selecting any tab clears the highlighted background that the card button gets in
		// onClick.
		ibtInfo.setBackgroundResource(R.drawable.selector_imagebutton_normal);
		switch (checkedId) {
		case R.id.rbt_msg:
			ivNew.setVisibility(View.GONE);
			if(fgMsg==null)
				fgMsg=getWebFragmet(Config.getUrl(this, Config.TYPE_CHAT));
			
			switchFragment(fgMsg);
			((WebFragment)fgCurrent).reload();
			break;
		case R.id.rbt_application:
			if(fgApp==null)
				fgApp=AppMainFragment2.getInstance(null);
			
			switchFragment(fgApp);
			
			break;
		case R.id.rbt_group:
			if(fgGroup==null)
				fgGroup=GroupMainFragment.getInstance(null);
			
			switchFragment(fgGroup);
			
			break;
		case R.id.rbt_mine:
			if(fgMine==null)
				fgMine=InfoMainFragment.getInstance(null);
			
			switchFragment(fgMine);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// ExitDialog and UpdateDialog are built with this activity as their click listener, so
		// their buttons are handled here.
		case R.id.bt_exit_confirm:
			finish();
			break;
		case R.id.bt_exit_cancel:
			exitDialog.dismiss();
			break;
		case R.id.ibt_info:
			ibtInfo.setBackgroundResource(R.drawable.bg_imagebutton_circular_darkred);
			// Unchecks every tab so that no tab looks selected while the card screen is shown.
			for(int i=0;i<rgp.getChildCount();i++){
				((RadioButton)rgp.getChildAt(i)).setChecked(false);
			}
			if(fgCard==null){
				fgCard=CardMainFragment.getInstance(null);
			}
			switchFragment(fgCard);
			break;
		case R.id.bt_next_time://稍后更新
			updateDialog.dismiss();
			break;
		case R.id.bt_update_now://马上更新
			updateDialog.dismiss();
			Intent updateIntent = new Intent(this,UpdateAppService.class);
			updateIntent.putExtra("titleId",R.string.app_name);
			// The download URL was saved to preferences by updateSucc before this dialog was
			// shown.
			startService(updateIntent);
			break;
		default:
			break;
		}
	}
	
	private WebFragment getWebFragmet(String url){
		Bundle bundle=new Bundle();
		bundle.putString("url", url);
		
		return WebFragment.newInstance(bundle);
	}
	
	/**
	 * 切换fragment
	 * @param to
	 * 要切换的fragment
	 */
	private void switchFragment(BaseFragment to) {
		// Does nothing when the target is already current. Otherwise it hides the old fragment,
		// then adds the target on its first use or shows it again if it is hidden, each in its own
		// commit.
		if (fgCurrent != to) {
			if (null != fgCurrent &&  fgCurrent!=to){
				getSupportFragmentManager().beginTransaction().hide(fgCurrent).commit();
			}
			fgCurrent = to;
			if (!fgCurrent.isAdded()) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.frame_content, fgCurrent).commit();
			} else if (fgCurrent.isHidden()) {
				getSupportFragmentManager().beginTransaction()
						.show(fgCurrent).commit();
			}
		}
	}
	
	/**
	 * Hides the bottom tab bar together with the card button; showMenu restores both.
	 */
	public void hideMenu(){
		ibtInfo.setVisibility(View.GONE);
		viewBottom.setVisibility(View.GONE);
	}
	
	
	public void showMenu(){
		viewBottom.setVisibility(View.VISIBLE);
		ibtInfo.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		// Back never closes the activity directly; only the exit dialog's confirm button calls
		// finish.
		if(exitDialog==null){
			exitDialog=new ExitDialog(this ,this);
		}
		exitDialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2 and 3 are matched in onOptionsItemSelected.
		menu.add(0, 2, 1, R.string.exit_app);
		menu.add(0, 3, 2, R.string.exit_account);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			if(exitDialog==null){
				exitDialog=new ExitDialog(this ,this);
			}
			exitDialog.show();
			
			break;
		case 3:
			// Logout runs along two paths: this unregister callback redirects to login only on
			// failure, while updatePush(2, "_") redirects on any outcome. The isFinishing checks
			// keep the second path to arrive from starting login again.
			XGPushManager.unregisterPush(this,
	                new XGIOperateCallback() {
	                    @Override
	                    public void onSuccess(Object data, int flag) {
	                    	
	                    }
	                    @Override
	                    public void onFail(Object data, int errCode, String msg) {
	                    	if(isFinishing()) return;
	                    	RequestFactory.cleanCache(MainActivity.this);
	        				startActivity(new Intent(MainActivity.this,LoginActivity.class));
	        				finish();
	                    }
	                });
			updatePush(2,"_");
			
			
			break;
		default:
			break;
		}
				
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when the message tab is the checked radio button.
	 */
	private boolean isMsgShowing(){
		return rgp!=null&&rgp.getCheckedRadioButtonId()==R.id.rbt_msg;
	}
	
	/**
	 * When the message tab is visible, hides the badge and passes the sender ids to the chat page;
	 * otherwise it shows the badge.
	 */
	private class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			
			if(isMsgShowing()){
				if(fgMsg!=null){
					ivNew.setVisibility(View.GONE);
					String strUserId=intent.getStringExtra(MessageReceiver.EXTRA_USERID);
					String strFriendId=intent.getStringExtra(MessageReceiver.EXTRA_FRIENDID);
					if(fgMsg!=null)
					((WebFragment)fgMsg).chatGetMsg(strUserId, strFriendId);
				}
			}else{
				ivNew.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancels all three request tags before stopping the queue, so no listener runs after the
		// activity is gone.
		if(mQueue!=null){
			mQueue.cancelAll("updateRequest");
			mQueue.cancelAll(getClass().getName());
			mQueue.cancelAll("pushRequest");
			mQueue.stop();
		}
		
		if(msgReceiver!=null)
			unregisterReceiver(msgReceiver);
		
		super.onDestroy();
	}
	
	
	@SuppressWarnings("unused")
	private int clearCacheFolder(File dir, long numDays) {
	    int deletedFiles = 0;
	    if (dir!= null && dir.isDirectory()) {
	        try {
	            for (File child:dir.listFiles()) {
	                if (child.isDirectory()) {
	                    deletedFiles += clearCacheFolder(child, numDays);
	                }
	                if (child.lastModified() < numDays)
	                {
	                    if (child.delete()) {
	                        deletedFiles++;
	                    }
	                }
	            }
	        }catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    return deletedFiles;
	}
	
	private Response.Listener<ResultObj> succListener;
	private void creatSuccListener(){
		succListener = new Response.Listener<ResultObj>() {
			@Override
			public void onResponse(ResultObj response) {
				// Both branches do the same thing: with updateType 2 the user is logged out
				// whatever nFlag the server returns.
				if(response.nFlag==1){
					Log.i(TAG, "更新推送状态成功");
					if(updateType==2&&!isFinishing()){//退出
						RequestFactory.cleanCache(MainActivity.this);
						startActivity(new Intent(MainActivity.this,LoginActivity.class));
						finish();
					}
				}else{
					if(updateType==2&&!isFinishing()){//退出
						RequestFactory.cleanCache(MainActivity.this);
						startActivity(new Intent(MainActivity.this,LoginActivity.class));
						finish();
					}
				}
			}
		};
	}
	
	private Response.ErrorListener errorListener;
	private void creatErrorListener(){
		errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure during the logout report still completes the logout, so logout
				// never depends on the server.
				if(updateType==2&&!isFinishing()){//退出
					RequestFactory.cleanCache(MainActivity.this);
					startActivity(new Intent(MainActivity.this,LoginActivity.class));
					finish();
				}
			}
		};
	}
	

	private UpdateDialog updateDialog;
	private Response.Listener<ResultObj> updateSucc;
	private void creatSuccUpdateListener(){
		updateSucc = new Response.Listener<ResultObj>() {
			@Override
			public void onResponse(ResultObj response) {
				// nFlag 1 means a newer version exists. The download URL is saved, and a single
				// dialog is reused and filled with the version, the notes and the forced-update
				// flag.
				if(response.nFlag==1){
					UserInfo_SF_Util.setString(MainActivity.this
							, R.string.GZTWOA_APP_UPDATE_URL, response.strDownUrl);
					if(updateDialog==null){
						updateDialog = new UpdateDialog(MainActivity.this, MainActivity.this);
					}
					updateDialog.setData(response.strVersion,response.strUpdateInfo,response.nForcedUpdate);
					updateDialog.show();
				}
			}
		};
	}
	
	private Response.ErrorListener updateError;
	private void creatErrorUpdateListener(){
		updateError = new Response.ErrorListener() {
			// A failed version check is ignored and shows nothing to the user.
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
	}
	
	private Response.Listener<ResultObj> succUserInfo;
	private void creatSuccUserInfoListener(){
		succUserInfo = new Response.Listener<ResultObj>() {
			@Override
			public void onResponse(ResultObj response) {
				// On success the profile is stored locally; otherwise the server's error text is
				// shown. The loading dialog closes in both cases.
				if(response.nFlag==1){
					UserInfo_SF_Util.localizeUserInfo(MainActivity.this, new UserInfo(response.Data));
				}else{
					ToastUtil.show(MainActivity.this, response.strError);
				}
				
				loadingDialog.dismiss();
			}
		};
	}
	
	private Response.ErrorListener errorUserInfo;
	private void creatErrorUserInfoListener(){
		errorUserInfo = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Shows a fixed failure message and closes the loading dialog so the screen is not
				// left blocked.
				ToastUtil.show(MainActivity.this, "获取用户资料失败");
				loadingDialog.dismiss();
			}
		};
	}
	
}
