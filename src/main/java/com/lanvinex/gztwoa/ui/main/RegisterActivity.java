/*
 * Runs the full sign-up screen: the user asks for an SMS verification code for a phone number,
 * fills in identity and political-status fields, and submits everything to the server. onCreate
 * wires the views and listeners through initViews, which calls setListener, and then initData
 * builds the Volley queue and loads the political-status labels. getVerCode and register each post
 * a tagged request and show a shared loading dialog, whose cancel listener drops that request by
 * its tag. Whichever success or error listener fires dismisses the dialog. A successful
 * registration stores the login id and token, opens MainActivity and closes this screen.
 */
package com.lanvinex.gztwoa.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.model.ResultObj;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.HttpRequest4Zun1;
import com.lanvinex.gztwoa.net.encryption.Md5Encode;
import com.lanvinex.gztwoa.ui.base.BaseActivity;
import com.lanvinex.gztwoa.util.ToastUtil;
import com.lanvinex.gztwoa.widget.ClearEditText;
import com.lanvinex.gztwoa.widget.LoadingDialog;
import com.lanvinex.gztwoa.widget.PoliticalSelectDialog;
import com.lanvinex.gztwoa.widget.TopBar;

import java.util.TreeMap;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Political-status labels from resources, indexed by the same list position that onItemClick
	 * receives.
	 */
	private String[] array;
	/**
	 * Both parameter maps are reused between attempts and cleared before each fill, so no key from
	 * an earlier attempt is sent again; TreeMap keeps the keys in sorted order.
	 */
	private TreeMap<String, String> verParams;
	private TreeMap<String, String> registerParams;
	/**
	 * Created in initData; the cancel listeners and onDestroy use it without a null check.
	 */
	private RequestQueue mQueue = null;

	private LoadingDialog loadingDialog;

	private HttpRequest4Zun1<ResultObj> verRequest;

	private Response.Listener<ResultObj> verSuccListener;

	private Response.ErrorListener errorListener;

	private DialogInterface.OnCancelListener verCancelListener;

	/**
	 * Counts down the wait before another code can be requested, showing the whole seconds left on
	 * the code button and re-enabling it at the end. For example, a tick with 45999 ms left gives
	 * 45999 / 1000 = 45, so the button reads "45" followed by the seconds label.
	 */
	private class VerTimer extends CountDownTimer {

		public VerTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btVerCode.setText(String.valueOf((int) (millisUntilFinished / 1000) + RegisterActivity.this.getString(R.string.second)));
		}

		@Override
		public void onFinish() {
			btVerCode.setText(R.string.get_vercode);
			btVerCode.setEnabled(true);
		}
	}

	private int nID;

	private DialogInterface.OnCancelListener registerCancelListener;

	private Response.Listener<ResultObj> registerSuccListener;

	private HttpRequest4Zun1<ResultObj> registerRequest;

	/**
	 * Created on the first successful code reply and reused afterwards.
	 */
	private VerTimer verTimer;

	/**
	 * Built on the first tap of the political-status button and reused for later taps.
	 */
	private PoliticalSelectDialog politicalSelectDialog;

	private ImageButton ibtBack;
	private Button btVerCode;
	private Button btRegister;
	private ClearEditText etUserName;
	private ClearEditText etEmail;
	private ClearEditText etPhone;
	private ClearEditText etPsw;
	private ClearEditText etConfirmPsw;
	private ClearEditText etIdnum;
	private Button btPoliticalStatus;
	private ClearEditText etVercode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		initViews();
		initData();
	}

	@Override
	protected void initViews() {
		TopBar.setTitle(this, R.string.title_register);
		ibtBack = TopBar.getBack(this);
		btVerCode = (Button) findViewById(R.id.bt_vercode);
		btRegister = (Button) findViewById(R.id.bt_register);
		etUserName = (ClearEditText) findViewById(R.id.et_username);
		etEmail = (ClearEditText) findViewById(R.id.et_email);
		etPhone = (ClearEditText) findViewById(R.id.et_phone);
		etPsw = (ClearEditText) findViewById(R.id.et_psw);
		etConfirmPsw = (ClearEditText) findViewById(R.id.et_confirm_psw);
		etIdnum = (ClearEditText) findViewById(R.id.et_idnum);
		btPoliticalStatus = (Button) findViewById(R.id.bt_political_status);
		// A tag of -1 means no political status has been chosen; register refuses to submit while
		// the tag holds -1, and onItemClick replaces it.
		btPoliticalStatus.setTag(-1);
		etVercode = (ClearEditText) findViewById(R.id.et_vercode);
		etRealName = (ClearEditText) findViewById(R.id.et_realname);

		loadingDialog = new LoadingDialog(this);
		// Called here, so every listener exists as soon as initViews returns.
		setListener();
	}

	@Override
	protected void setListener() {
		ibtBack.setOnClickListener(this);
		btRegister.setOnClickListener(this);
		btPoliticalStatus.setOnClickListener(this);

		btVerCode.setOnClickListener(this);

		// Cancelling the loading dialog removes the pending request by its tag, so its success
		// listener does not run later.
		verCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mQueue.cancelAll("verRequest");
			}
		};

		registerCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mQueue.cancelAll("registerRequest");
			}
		};

		verSuccListener = new Response.Listener<ResultObj>() {

			@Override
			public void onResponse(ResultObj response) {

				// A flag of 1 means the code was sent: the button is disabled and a 60-second
				// countdown starts, ticking once per second. Any other flag shows the server's
				// error text instead. The dialog is dismissed in both cases.
				if (response.nFlag == 1) {
					nID = response.nID;
					btVerCode.setEnabled(false);
					if (verTimer == null) {
						verTimer = new VerTimer(60000, 1000);
					}
					// Calling start on an existing timer begins again from the full 60 seconds;
					// the disabled button stops a second request while it runs.
					verTimer.start();

				} else {
					ToastUtil.show(RegisterActivity.this, response.strError);
				}
				loadingDialog.dismiss();
			}
		};
		registerSuccListener = new Response.Listener<ResultObj>() {

			@Override
			public void onResponse(ResultObj response) {
				if (response.nFlag == 1) {
					// The login id and token are saved before MainActivity starts and this screen
					// finishes.
					UserInfo_SF_Util.setInt(RegisterActivity.this, R.string.GZTWOA_nLoginId, response.nLoginId);
					UserInfo_SF_Util.setString(RegisterActivity.this, R.string.GZTWOA_strToken, response.strToken);
					startActivity(new Intent(RegisterActivity.this, MainActivity.class));

					loadingDialog.dismiss();
					ToastUtil.show(RegisterActivity.this, R.string.register_succ);

					finish();
				} else {
					loadingDialog.dismiss();
					ToastUtil.show(RegisterActivity.this, response.strError);
				}
			}
		};

		// Shared by both requests; a transport failure only shows a toast and closes the dialog,
		// so the code button stays enabled for a retry.
		errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.show(RegisterActivity.this, R.string.error_network);
				loadingDialog.dismiss();
			}
		};
	}

	@Override
	protected void initData() {
		array = getResources().getStringArray(R.array.political);
		// Created after initViews, yet still before any tap can reach onClick, since onCreate runs
		// to the end first.
		mQueue = Volley.newRequestQueue(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibt_back:
			onBackPressed();
			break;
		case R.id.bt_vercode:
			getVerCode();
			break;
		case R.id.bt_register:
			register();
			break;
		case R.id.bt_political_status:
			if (politicalSelectDialog == null) {
				// This activity is passed as the item-click listener, so a pick in the dialog
				// comes back to onItemClick.
				politicalSelectDialog = new PoliticalSelectDialog(this, this);
			}
			politicalSelectDialog.show();
			break;

		default:
			break;
		}
	}

	/**
	 * Only a non-empty trimmed phone number is needed. strSafeCode is Md5Encode.generatePassword
	 * applied to the phone followed by the Unix time in seconds, and nTime carries the same
	 * seconds value. Example: phone "12345" at 1700000000123 ms gives time "1700000000" and input
	 * "123451700000000".
	 */
	private void getVerCode() {
		String strPhone = etPhone.getText().toString().trim();
		if (TextUtils.isEmpty(strPhone)) {
			ToastUtil.show(this, getString(R.string.error_please_input) + getString(R.string.phone));
			return;
		}

		if (verParams == null) {
			verParams = new TreeMap<String, String>();
		}
		verParams.clear();

		verParams.put("strMobile", strPhone);
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		verParams.put("strSafeCode", Md5Encode.generatePassword(strPhone + time));
		verParams.put("strType", "register");
		verParams.put("nTime", time);

		// Any earlier code request still pending is cancelled first, so at most one is in flight.
		mQueue.cancelAll("verRequest");
		verRequest = new HttpRequest4Zun1<ResultObj>(Method.POST, Config.getRequestUrl(this, "getmobilecode"), null, verParams, ResultObj.class, verSuccListener, errorListener);
		verRequest.setTag("verRequest");

		mQueue.add(verRequest);

		loadingDialog.setMsg(getString(R.string.get_vercode) + getString(R.string.ing));
		// The dialog is shared by both requests, so its message and cancel listener are set again
		// for each one.
		loadingDialog.setOnCancelListener(verCancelListener);
		loadingDialog.show();

	}

	private ClearEditText etRealName;

	/**
	 * Checks run in a fixed order and stop at the first failure, with a toast naming the field.
	 * The two passwords must match exactly after trimming, and a tag of -1 means no status was
	 * chosen. Only then is the form posted.
	 */
	private void register() {
		String strUserName = etUserName.getText().toString().trim();
		String strRealName = etRealName.getText().toString().trim();
		String strEmail = etEmail.getText().toString().trim();
		String strPhone = etPhone.getText().toString().trim();
		String strPsw = etPsw.getText().toString().trim();
		String strConfirmPsw = etConfirmPsw.getText().toString().trim();
		String strIDnum = etIdnum.getText().toString().trim();
		// The tag is always an Integer, because initViews and onItemClick only ever set int
		// values.
		int nPoliticalId = (Integer) btPoliticalStatus.getTag();
		String strVercode = etVercode.getText().toString().trim();

		if (TextUtils.isEmpty(strUserName)) {
			ToastUtil.show(this, getString(R.string.error_please_input) + getString(R.string.username));
			return;
		}
		if (TextUtils.isEmpty(strRealName)) {
			ToastUtil.show(this, getString(R.string.error_please_input) + getString(R.string.realname));
			return;
		}
		if (TextUtils.isEmpty(strEmail)) {
			ToastUtil.show(this, getString(R.string.error_please_input) + getString(R.string.email));
			return;
		}
		if (TextUtils.isEmpty(strPhone)) {
			ToastUtil.show(this, getString(R.string.error_please_input) + getString(R.string.phone));
			return;
		}
		if (TextUtils.isEmpty(strPsw)) {
			ToastUtil.show(this, getString(R.string.error_please_input) + getString(R.string.psw));
			return;
		}
		if (TextUtils.isEmpty(strConfirmPsw)) {
			ToastUtil.show(this, getString(R.string.error_please_input) + getString(R.string.confirm_psw));
			return;
		}
		if (!strPsw.equals(strConfirmPsw)) {
			ToastUtil.show(this, getString(R.string.confirm_psw) + getString(R.string.error));
			return;
		}
		if (TextUtils.isEmpty(strIDnum)) {
			ToastUtil.show(this, getString(R.string.error_please_input) + getString(R.string.idnum));
			return;
		}
		if (nPoliticalId == -1) {
			ToastUtil.show(this, getString(R.string.error_please_selected) + getString(R.string.political_status));
			return;
		}
		if (TextUtils.isEmpty(strVercode)) {
			ToastUtil.show(this, getString(R.string.error_please_input) + getString(R.string.vercode));
			return;
		}

		if (registerParams == null) {
			registerParams = new TreeMap<String, String>();
		}
		registerParams.clear();
		registerParams.put("strNickName", strUserName);
		registerParams.put("strEmail", strEmail);
		registerParams.put("strMobile", strPhone);
		registerParams.put("strPassWord", strPsw);
		registerParams.put("strIDCard", strIDnum);
		registerParams.put("nPoliticalId", String.valueOf(nPoliticalId));
		registerParams.put("strMobileCode", strVercode);
		registerParams.put("strRealName", strRealName);

		// A repeated tap replaces any registration request still pending instead of sending two.
		mQueue.cancelAll("registerRequest");
		registerRequest = new HttpRequest4Zun1<ResultObj>(Method.POST, Config.getRequestUrl(this, "register"), null, registerParams, ResultObj.class, registerSuccListener, errorListener);
		registerRequest.setTag("registerRequest");
		mQueue.add(registerRequest);
		loadingDialog.setMsg(getString(R.string.register) + getString(R.string.ing));
		loadingDialog.setOnCancelListener(registerCancelListener);
		loadingDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Map the list position to the political status id sent to the server
		int tag = -1;
		// Example: position 0 sends 1 and position 3 sends 0; any other position keeps -1, which
		// register treats as no selection.
		switch (pos) {
		case 0:
			tag = 1;
			break;
		case 1:
			tag = 2;
			break;
		case 2:
			tag = 3;
			break;
		case 3:
			tag = 0;
			break;
		default:
			break;
		}
		btPoliticalStatus.setTag(tag);
		btPoliticalStatus.setText(array[pos]);
		politicalSelectDialog.dismiss();
	}

	@Override
	public void onBackPressed() {
		// Both the system back key and the top-bar back button come here, so leaving always
		// reopens LoginActivity rather than relying on the back stack.
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		// The countdown would otherwise keep running on the closed screen.
		if (verTimer != null) {
			verTimer.cancel();
		}
		// Stops the queue so that no further requests are dispatched once the screen is gone.
		mQueue.stop();
		super.onDestroy();
	}
}
