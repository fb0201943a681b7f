/*
 * Runs a shorter sign-up screen that asks only for a user name, a phone number, a password twice
 * and an SMS verification code. onCreate wires the views and listeners through initViews and
 * setListener, and then initData creates the Volley queue. getVerCode and register each post a
 * tagged request while a shared loading dialog is shown; cancelling that dialog drops the request.
 * On success the login id and token are stored, MainActivity opens and this screen closes.
 */
package com.lanvinex.gztwoa.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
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
import com.lanvinex.gztwoa.widget.TopBar;

import java.util.TreeMap;

public class SimpleRegisterActivity extends BaseActivity implements View.OnClickListener {

	private String[] array;
	/**
	 * Parameter maps are reused and cleared before each fill, so only the current form's keys are
	 * sent.
	 */
	private TreeMap<String, String> verParams;
	private TreeMap<String, String> registerParams;
	/**
	 * Set in initData; the cancel listeners and onDestroy use it without a null check.
	 */
	private RequestQueue mQueue = null;

	private LoadingDialog loadingDialog;

	private HttpRequest4Zun1<ResultObj> verRequest;

	private Response.Listener<ResultObj> verSuccListener;

	private Response.ErrorListener errorListener;

	private DialogInterface.OnCancelListener verCancelListener;

	/**
	 * Shows the seconds left on the code button. For example, 12500 ms left gives 12500 / 1000 =
	 * 12, and the button is enabled again in onFinish.
	 */
	private class VerTimer extends CountDownTimer {

		public VerTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btVerCode.setText(String.valueOf((int) (millisUntilFinished / 1000) + SimpleRegisterActivity.this.getString(R.string.second)));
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
	 * Built on the first successful code reply and then reused; start restarts it from 60 seconds.
	 */
	private VerTimer verTimer;

	private ImageButton ibtBack;
	private Button btVerCode;
	private Button btRegister;
	private ClearEditText etUserName;
	private ClearEditText etPhone;
	private ClearEditText etPsw;
	private ClearEditText etConfirmPsw;
	private ClearEditText etVercode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_register_activity);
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
		etPhone = (ClearEditText) findViewById(R.id.et_phone);
		etPsw = (ClearEditText) findViewById(R.id.et_psw);
		etConfirmPsw = (ClearEditText) findViewById(R.id.et_confirm_psw);
		etVercode = (ClearEditText) findViewById(R.id.et_vercode);

		loadingDialog = new LoadingDialog(this);
		// setListener runs from here, before initData creates the queue; the listeners reach
		// mQueue only when they fire.
		setListener();
	}

	@Override
	protected void setListener() {
		ibtBack.setOnClickListener(this);
		btRegister.setOnClickListener(this);
		btVerCode.setOnClickListener(this);

		// Each cancel listener removes only the requests carrying its own tag.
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

				// Only a flag of 1 disables the code button and starts the 60-second countdown;
				// otherwise the server's error text is shown. The dialog closes either way.
				if (response.nFlag == 1) {
					nID = response.nID;
					btVerCode.setEnabled(false);
					if (verTimer == null) {
						verTimer = new VerTimer(60000, 1000);
					}
					verTimer.start();

				} else {
					ToastUtil.show(SimpleRegisterActivity.this, response.strError);
				}
				loadingDialog.dismiss();
			}
		};
		registerSuccListener = new Response.Listener<ResultObj>() {

			@Override
			public void onResponse(ResultObj response) {
				// On success the login id and token are written before MainActivity starts, and
				// finish removes this screen.
				if (response.nFlag == 1) {
					UserInfo_SF_Util.setInt(SimpleRegisterActivity.this, R.string.GZTWOA_nLoginId, response.nLoginId);
					UserInfo_SF_Util.setString(SimpleRegisterActivity.this, R.string.GZTWOA_strToken, response.strToken);
					startActivity(new Intent(SimpleRegisterActivity.this, MainActivity.class));

					loadingDialog.dismiss();
					ToastUtil.show(SimpleRegisterActivity.this, R.string.register_succ);

					finish();
				} else {
					loadingDialog.dismiss();
					ToastUtil.show(SimpleRegisterActivity.this, response.strError);
				}
			}
		};

		// Used by both requests; it leaves the code button as it was, so a failed code request can
		// be tried again at once.
		errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.show(SimpleRegisterActivity.this, R.string.error_network);
				loadingDialog.dismiss();
			}
		};
	}

	@Override
	protected void initData() {
		array = getResources().getStringArray(R.array.political);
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
		default:
			break;
		}
	}

	/**
	 * Needs only a non-empty trimmed phone number. strSafeCode hashes the phone followed by the
	 * current Unix seconds, and nTime sends the same seconds; for example, "12345" at 1700000000 s
	 * hashes "123451700000000".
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

		// Cancelling by tag first keeps at most one code request pending.
		mQueue.cancelAll("verRequest");
		verRequest = new HttpRequest4Zun1<ResultObj>(Method.POST, Config.getRequestUrl(this, "getmobilecode"), null, verParams, ResultObj.class, verSuccListener, errorListener);
		verRequest.setTag("verRequest");

		mQueue.add(verRequest);

		loadingDialog.setMsg(getString(R.string.get_vercode) + getString(R.string.ing));
		loadingDialog.setOnCancelListener(verCancelListener);
		loadingDialog.show();
	}

	/**
	 * The fields are checked in order and the first empty one, or a password mismatch after
	 * trimming, stops with a toast. Only four keys are sent, so no e-mail, ID number or political
	 * status goes to the server.
	 */
	private void register() {
		String strUserName = etUserName.getText().toString().trim();
		String strPhone = etPhone.getText().toString().trim();
		String strPsw = etPsw.getText().toString().trim();
		String strConfirmPsw = etConfirmPsw.getText().toString().trim();
		String strVercode = etVercode.getText().toString().trim();

		if (TextUtils.isEmpty(strUserName)) {
			ToastUtil.show(this, getString(R.string.error_please_input) + getString(R.string.username));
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
		if (TextUtils.isEmpty(strVercode)) {
			ToastUtil.show(this, getString(R.string.error_please_input) + getString(R.string.vercode));
			return;
		}

		if (registerParams == null) {
			registerParams = new TreeMap<String, String>();
		}
		registerParams.clear();
		registerParams.put("strNickName", strUserName);
		registerParams.put("strMobile", strPhone);
		registerParams.put("strPassWord", strPsw);
		registerParams.put("strMobileCode", strVercode);

		// A request that is still pending is cancelled so repeated taps do not post twice.
		mQueue.cancelAll("registerRequest");
		registerRequest = new HttpRequest4Zun1<ResultObj>(Method.POST, Config.getRequestUrl(this, "register"), null, registerParams, ResultObj.class, registerSuccListener, errorListener);
		registerRequest.setTag("registerRequest");
		mQueue.add(registerRequest);
		loadingDialog.setMsg(getString(R.string.register) + getString(R.string.ing));
		loadingDialog.setOnCancelListener(registerCancelListener);
		loadingDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Both back paths reopen LoginActivity explicitly and close this screen.
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		// The countdown would otherwise keep running on the closed screen.
		if (verTimer != null) {
			verTimer.cancel();
		}
		mQueue.stop();
		super.onDestroy();
	}
}
