/*
 * Shows which user data an app requests and lets the user grant the optional items. initData reads
 * the App from the arguments and lists the required privileges as disabled checkboxes. It lists
 * the optional privileges as checkboxes pre-checked from the user's existing grants, and sets the
 * title and button text by whether any grant exists yet. The option button posts an on/off value
 * for each optional key plus nAppID to App/privilege through a Volley queue. On success the
 * granted keys go back to the host activity under RESULT_MYAU and the screen closes. The queue is
 * created in initData and cancelled and stopped in onDestroy, using the class name as the request
 * tag.
 */
package com.lanvinex.gztwoa.ui.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.model.App;
import com.lanvinex.gztwoa.model.ResultObj;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.HttpRequest4Zun1;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.ui.base.BaseFragment;
import com.lanvinex.gztwoa.util.ToastUtil;
import com.lanvinex.gztwoa.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 应用授权界面
 */
public class AppAuthorizationFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Argument key under which the caller passes the serializable App.
	 */
	public static String EXTRA_APP="EXTRA_APP"; 
	public static final  String EXTRA_TYPE="EXTRA_TYPE";
	public static final  int TYPE_MY=1;
	public static final  int TYPE_ALL=2;
	
	/**
	 * Result extra holding the granted privilege keys as a comma-separated string.
	 */
	public static final  String RESULT_MYAU="RESULT_MYAU";	
	
	private TextView tvTitle;
	private ImageButton ibtBack;
	
	private TextView tvMustPermissions;
	private TextView tvOptionalPermissions;
	
	private LinearLayout layoutMustPermissions;
	private LinearLayout layoutOptionalPermissions;
	
	private Button btOption;
	
	private LayoutInflater inflater;
	
	private LoadingDialog loadingDialog;
	
	/**
	 * Maps each privilege key to its display label; filled in initData.
	 */
	private Map<String, String> mapPermissions;
	
	/**
	 * Created once and cleared on every post, so keys from an earlier press never linger.
	 */
	private TreeMap<String, String> paramsPost;
	private HttpRequest4Zun1<ResultObj> requestPost;
	private Response.Listener<ResultObj> succPost;
	private Response.ErrorListener errorPost;
	
	private App app;
	private String strPrivilege;
	private String strOptionalPrivilege;
	private String strMyPrivilege;
	/**
	 * Rebuilt in post() from the checked optional boxes, then extended with the required keys once
	 * the server accepts.
	 */
	private String strTempMyPrivilege="";
	private RequestQueue mQueue=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// onCreateView runs before onActivityCreated, so the views initData fills already exist
		// when it runs.
		contentView = inflater.inflate(R.layout.app_authorization_fragment, null);
		initViews();
		return contentView;
	}

	/**
	 * The Bundle must carry the App under EXTRA_APP, or initData shows an error and finishes the
	 * activity.
	 */
	public static AppAuthorizationFragment getInstance(Bundle args) {
		AppAuthorizationFragment fg = new AppAuthorizationFragment();
		fg.setArguments(args);
		return fg;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		initData();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void initViews() {
		tvTitle= (TextView) findViewById(R.id.tv_topbar_title);
		loadingDialog=new LoadingDialog(mContext);
		tvMustPermissions=(TextView) findViewById(R.id.tv_must_permissions);
		tvOptionalPermissions=(TextView) findViewById(R.id.tv_optional_permissions);
		layoutMustPermissions=(LinearLayout) findViewById(R.id.layout_must_permissions);
		layoutOptionalPermissions=(LinearLayout) findViewById(R.id.layout_optional_permissions);
		btOption=(Button) findViewById(R.id.bt_option);
		ibtBack=(ImageButton) findViewById(R.id.ibt_back);
		setListener();
	}

	@Override
	protected void setListener() {
		ibtBack.setOnClickListener(this);
		btOption.setOnClickListener(this);
		succPost=new Response.Listener<ResultObj>() {
			@Override
			public void onResponse(ResultObj response) {
				// nFlag 1 means the server accepted the change; the toast text depends on whether
				// the app already had grants.
				if(response.nFlag==1){
					if(TextUtils.isEmpty(app.strMyPrivilege)){
						ToastUtil.show(mContext, "应用授权成功!");
					}else{
						ToastUtil.show(mContext, "修改成功!");
					}
					// Example: "msg,email," plus strPrivilege "nickname" gives
					// "msg,email,,nickname", and the replace turns it into "msg,email,nickname".
					// With nothing checked the result is ",nickname".
					strTempMyPrivilege+=","+strPrivilege;
					strTempMyPrivilege=strTempMyPrivilege.replace(",,", ",");
					Intent result=new Intent();
					result.putExtra(RESULT_MYAU, strTempMyPrivilege);
					getActivity().setResult(Activity.RESULT_OK, result);
					loadingDialog.dismiss();
					getActivity().finish();
				}else{
					// On rejection the server's error text is shown and the screen stays open for
					// another try.
					ToastUtil.show(mContext, response.strError);
					loadingDialog.dismiss();
				}
			}
		};
		errorPost=new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or server failures only show a toast and hide the dialog.
				ToastUtil.show(mContext, R.string.error_network);
				loadingDialog.dismiss();
			}
		};
	}

	@Override
	protected void initData() {
		mQueue = Volley.newRequestQueue(mContext);
		app=(App) args.getSerializable(EXTRA_APP);
		// Without an App there is nothing to list, so the screen is closed straight away.
		if(app==null){
			ToastUtil.show(mContext, "获取应用权限失败!");
			getActivity().finish();
		}else{
			// An empty existing grant means the app has not been authorised yet, which selects the
			// first button and title; otherwise the screen edits existing grants.
			if(TextUtils.isEmpty(app.strMyPrivilege)){
				btOption.setText("授权应用");
				tvTitle.setText("应用授权");
			}else{
				btOption.setText("确定");
				tvTitle.setText("应用权限管理");
			}
			loadingDialog.show();
			mapPermissions = new HashMap<String, String>();
			mapPermissions.put("nickname", "昵称");
			mapPermissions.put("gender", "性别");
			mapPermissions.put("realname", "真实姓名");
			mapPermissions.put("idcard", "身份证号码");
			mapPermissions.put("email", "邮箱");
			mapPermissions.put("mobile", "手机号码");
			mapPermissions.put("msg", "是否允许发信息");			

			inflater = LayoutInflater.from(mContext);

			// Nulls become "", so the contains and split calls below never see null.
			strPrivilege = app.strPrivilege == null ? "" : app.strPrivilege;
			strOptionalPrivilege = app.strOptionalPrivilege == null ? "" : app.strOptionalPrivilege;
			strMyPrivilege = app.strMyPrivilege == null ? "" : app.strMyPrivilege;
			if (!TextUtils.isEmpty(strPrivilege)) {
				String[] arrPrivilege;
				// Any occurrence of "all" expands to the fixed list of seven keys instead of
				// splitting the string.
				if (strPrivilege.contains("all")) {
					arrPrivilege = new String[] { "realname", "idcard","nickname", "gender", "email", "mobile", "msg" };
				} else {
					arrPrivilege = strPrivilege.split(",");
				}
				for (String strKey : arrPrivilege) {
					View item = inflater.inflate(R.layout.item_permissions, null);
					TextView tvKey = (TextView) item.findViewById(R.id.tv_key);
					tvKey.setText(""	+ mapPermissions.get(strKey));
					CheckBox cbValue = (CheckBox) item.findViewById(R.id.cb_value);
					// Required items are disabled, so the user cannot change them.
					cbValue.setEnabled(false);
					layoutMustPermissions.addView(item);
				}
			} else {
				tvMustPermissions.setVisibility(View.GONE);
				layoutMustPermissions.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(strOptionalPrivilege)) {
				String[] arrOptionalPrivilege;
				if (strOptionalPrivilege.contains("all")) {
					arrOptionalPrivilege = new String[] { "realname", "idcard", "nickname", "gender", "email", "mobile", "msg" };
				} else {
					arrOptionalPrivilege = strOptionalPrivilege.split(",");
				}
				for (String strKey : arrOptionalPrivilege) {
					View item = inflater.inflate(R.layout.item_permissions, null);
					TextView tvKey = (TextView) item.findViewById(R.id.tv_key);
					tvKey.setText(""+ mapPermissions.get(strKey));
					CheckBox cbValue = (CheckBox) item.findViewById(R.id.cb_value);
					// The key is stored as the tag so post() can read it back from each checkbox.
					cbValue.setTag(strKey);
					// This is a substring test on the comma-separated grants; e.g. "email,msg"
					// pre-checks the email and msg boxes.
					cbValue.setChecked(strMyPrivilege.contains(strKey));
					layoutOptionalPermissions.addView(item);
				}
				
			} else {
				tvOptionalPermissions.setVisibility(View.GONE);
				layoutOptionalPermissions.setVisibility(View.GONE);
			}
			// The dialog is shown and dismissed within this same call, after all rows are added.
			loadingDialog.dismiss();
		}
	}

	private void post(){
		if(paramsPost==null){
			paramsPost=new TreeMap<String, String>();
		}
		paramsPost.clear();
		strTempMyPrivilege="";
		String url=Config.REQUEST_URL + "App/privilege";
		// Each child of the optional layout is one inflated item holding a single cb_value
		// checkbox.
		for(int i=0;i<layoutOptionalPermissions.getChildCount();i++){
			CheckBox cb=(CheckBox) layoutOptionalPermissions.getChildAt(i).findViewById(R.id.cb_value);
			if(cb.isChecked()){
				// Checked keys are prepended with a trailing comma; ticking email then msg gives
				// "msg,email,".
				strTempMyPrivilege=cb.getTag()+","+strTempMyPrivilege;
				// Every optional key is sent, as "on" or "off", so the server gets the full state.
				paramsPost.put((String) cb.getTag(), "on");
			}else{
				paramsPost.put((String) cb.getTag(), "off");
			}
		}
		paramsPost.put("nAppID",String.valueOf(app.nAppID));
		requestPost=RequestFactory.sendRequest(mContext, url, ResultObj.class, paramsPost, succPost, errorPost);
		// The tag lets onDestroy cancel this request if it is still pending.
		requestPost.setTag(getClass().getName());
		mQueue.add(requestPost);
		loadingDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_option:
			// A post is needed when there are optional items or nothing has been granted yet; with
			// only required items already granted there is nothing to change, so the screen just
			// confirms and closes.
			if(!TextUtils.isEmpty(strOptionalPrivilege)||TextUtils.isEmpty(strMyPrivilege)){
				post();
			}else{
				ToastUtil.show(mContext, "修改成功!");
				getActivity().finish();
			}
			break;
		case R.id.ibt_back:
			getActivity().finish();
			break;
		}
	}

	@Override
	public void onDestroy() {
		if(mQueue!=null){
			// Pending tagged requests are cancelled and the queue stopped, so no listener runs
			// after the fragment is destroyed.
			mQueue.cancelAll(getClass().getName());
			mQueue.stop();
		}
		super.onDestroy();
	}
}
