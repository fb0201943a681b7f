/*
 * Collects and submits identity details for an account the server says still needs confirming.
 * Real name and ID number arrive as intent extras and fill the form, and a server code from the
 * same extras is sent back unchanged. Two tagged Volley POSTs share one queue, one error listener
 * and one loading dialog: a phone verification-code request and a final submit. Before each
 * request is shown, the dialog's cancel listener is swapped so that cancelling stops only the
 * request just started. A successful code request locks the code button behind a 60-second
 * countdown, and a successful submit stores login id and token and replaces this screen with
 * MainActivity.
 */
package com.lanvinex.gztwoa.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.Request;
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

public class InfoConfirmActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys; LoginActivity fills all three from its login response before starting
     * this screen.
     */
    public static final String EXTRA_REALNAME = "EXTRA_REALNAME";// 姓名
    /**
     * Carries the server-issued strCode, which is never shown and is only echoed back as strCode
     * in the submit request.
     */
    public static final String EXTRA_CODE = "EXTRA_CODE";
    public static final String EXTRA_ID = "EXTRA_ID";// 身份证号
    // View
    private ImageButton ibtBack;// 返回
    private EditText etName;// 姓名
    private EditText etID;// 身份证号
    private ClearEditText etPhone;// 手机号
    private ClearEditText etVer;// 验证码
    private Button btGetVer;// 获取验证码

    private Button btConfirm;// 确定

    /**
     * Reused across clicks and cleared before each fill, so no stale keys from an earlier request
     * are sent.
     */
    private TreeMap<String, String> verParams;
    private Response.Listener<ResultObj> verSuccListener;
    private HttpRequest4Zun1<ResultObj> verRequest;
    private Response.ErrorListener errorListener;

    private TreeMap<String, String> confirmParams;
    private Response.Listener<ResultObj> confirmSuccListener;
    private HttpRequest4Zun1<ResultObj> confirmRequest;

    private RequestQueue mQueue = null;
    private int nID;

    private LoadingDialog loadingDialog;// loading dialog

    private VerTimer verTimer;

    private String strRealName;

    /**
     * Holds the value from EXTRA_CODE; the edited name and ID are read from the fields, but this
     * value comes only from the intent.
     */
    private String strCode;

    private String strID;
    /**
     * Two prebuilt cancel listeners; getVerCode and confirm each install theirs on the shared
     * dialog just before showing it.
     */
    private DialogInterface.OnCancelListener verCancelListener;
    private DialogInterface.OnCancelListener confirmCancelListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_confirm_activity);

        initViews();
        initData();
    }

    @Override
    protected void initViews() {
        ibtBack = (ImageButton) findViewById(R.id.ibt_back);
        // The title bar's back button is hidden, so the only exits from this screen are a
        // successful submit or the system back action.
        ibtBack.setVisibility(View.GONE);
        TopBar.setTitle(this, "信息确认");
        btGetVer = (Button) findViewById(R.id.bt_vercode);
        btConfirm = (Button) findViewById(R.id.bt_confirm);

        etName = (EditText) findViewById(R.id.et_realname);
        etID = (EditText) findViewById(R.id.et_id);
        etPhone = (ClearEditText) findViewById(R.id.et_phone);
        etVer = (ClearEditText) findViewById(R.id.et_vercode);

        // The dialog must exist before setListener runs, because setListener attaches a cancel
        // listener to it.
        loadingDialog = new LoadingDialog(this);

        setListener();
    }

    @Override
    protected void setListener() {
        btGetVer.setOnClickListener(this);
        btConfirm.setOnClickListener(this);
        // Initial cancel listener only; it is replaced by verCancelListener or
        // confirmCancelListener before the dialog is ever shown.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // mQueue is still null while initViews runs, but onCreate calls initData right
                // after, so the queue exists before the user can cancel.
                mQueue.cancelAll("confirmRequest");
            }
        });
        verCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mQueue.cancelAll("verRequest");
            }
        };
        confirmCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mQueue.cancelAll("confirmRequest");
            }
        };

        verSuccListener = new Response.Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {
                // A flag of 1 means success; any other value shows the server's strError and
                // leaves the button enabled.
                if (response.nFlag == 1) {
                    nID = response.nID;
                    btGetVer.setEnabled(false);
                    // The timer is built once and reused; the button stays disabled until
                    // onFinish, so start is not called again while a countdown runs.
                    if (verTimer == null) {
                        // Counts down 60000 ms in 1000 ms ticks, giving about 60 label updates
                        // before onFinish re-enables the button.
                        verTimer = new VerTimer(60000, 1000);
                    }
                    verTimer.start();
                } else {
                    ToastUtil.show(InfoConfirmActivity.this, response.strError);
                }
                loadingDialog.dismiss();
            }
        };
        confirmSuccListener = new Response.Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {
                if (response.nFlag == 1) {
                    UserInfo_SF_Util.setInt(InfoConfirmActivity.this, R.string.GZTWOA_nLoginId, response.nLoginId);
                    UserInfo_SF_Util.setString(InfoConfirmActivity.this, R.string.GZTWOA_strToken, response.strToken);
                    startActivity(new Intent(InfoConfirmActivity.this, MainActivity.class));
                    // The dialog is dismissed before finish so it is not still attached when the
                    // activity goes away.
                    loadingDialog.dismiss();
                    ToastUtil.show(InfoConfirmActivity.this, "提交成功");
                    finish();
                } else {
                    loadingDialog.dismiss();
                    ToastUtil.show(InfoConfirmActivity.this, response.strError);
                }
            }
        };
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shared by both requests, so a network failure on either shows the same message
                // and closes the dialog.
                ToastUtil.show(InfoConfirmActivity.this, R.string.error_network);
                loadingDialog.dismiss();
            }
        };
    }

    @Override
    protected void initData() {
        // Missing extras come back as null, and setText then leaves the field empty.
        strRealName = getIntent().getStringExtra(EXTRA_REALNAME);
        strCode = getIntent().getStringExtra(EXTRA_CODE);
        strID = getIntent().getStringExtra(EXTRA_ID);

        // One queue per activity instance; onDestroy cancels both tags and stops it.
        mQueue = Volley.newRequestQueue(this);

        etName.setText(strRealName);
        etID.setText(strID);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_vercode:// 获取验证码
            getVerCode();
            break;
        case R.id.bt_confirm:// 确定
            confirm();
            break;
        default:
            break;
        }

    }

    /*
     * 获取验证码
     */
    private void getVerCode() {
        // Trimmed, so a phone entry of only spaces counts as empty and sends nothing.
        String strPhone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(strPhone)) {
            ToastUtil.show(InfoConfirmActivity.this,
                    getString(R.string.error_please_input) + getString(R.string.phone));
        } else {
            if (verParams == null) {
                verParams = new TreeMap<String, String>();
            }
            verParams.clear();
            verParams.put("strMobile", strPhone);
            // Seconds since the epoch as text, e.g. 1234567890123 ms becomes "1234567890"; the
            // same string goes into both the hash and nTime.
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            verParams.put("strSafeCode", Md5Encode.generatePassword(strPhone + time));
            verParams.put("strType", "register");
            verParams.put("nTime", time);

            // Drops any code request still pending, so at most one is in flight.
            mQueue.cancelAll("verRequest");
            verRequest = new HttpRequest4Zun1<ResultObj>(Request.Method.POST,
                    Config.getRequestUrl(InfoConfirmActivity.this, "getmobilecode"), null, verParams,
                    ResultObj.class, verSuccListener, errorListener);
            verRequest.setTag("verRequest");
            mQueue.add(verRequest);

            // 显示dialog
            loadingDialog.setMsg(getString(R.string.get_vercode) + getString(R.string.ing));
            loadingDialog.setOnCancelListener(verCancelListener);
            loadingDialog.show();
        }
    }

    /*
     * 确定
     */
    private void confirm() {
        // This local shadows the field of the same name, so the submitted name is whatever the
        // user left in the box, not the original extra.
        String strRealName = etName.getText().toString().trim();
        if (TextUtils.isEmpty(strRealName)) {
            ToastUtil.show(InfoConfirmActivity.this,
                    getString(R.string.error_please_input) + getString(R.string.realname));
        } else {
            String strID = etID.getText().toString().trim();
            if (TextUtils.isEmpty(strID)) {
                ToastUtil.show(InfoConfirmActivity.this, getString(R.string.error_please_input) + getString(R.string.idnum));
            } else {
                String strPhone = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(strPhone)) {
                    ToastUtil.show(InfoConfirmActivity.this,
                            getString(R.string.error_please_input) + getString(R.string.phone));
                } else {
                    String strVer = etVer.getText().toString().trim();
                    if (TextUtils.isEmpty(strVer)) {
                        ToastUtil.show(InfoConfirmActivity.this,
                                getString(R.string.error_please_input) + getString(R.string.vercode));
                    } else {
                        // Reached only after name, ID, phone and code are all non-empty, checked
                        // in that order; the first empty one shows a toast and nothing is sent.
                        if (confirmParams == null) {
                            confirmParams = new TreeMap<String, String>();
                        }
                        confirmParams.clear();
                        confirmParams.put("strCode", strCode);
                        confirmParams.put("strMobileCode", strVer);
                        confirmParams.put("strMobile", strPhone);
                        confirmParams.put("strRealName", strRealName);
                        confirmParams.put("strIDCard", strID);

                        confirmRequest = new HttpRequest4Zun1<ResultObj>(Request.Method.POST,
                                Config.getRequestUrl(InfoConfirmActivity.this, "sync_do"), null, confirmParams,
                                ResultObj.class, confirmSuccListener, errorListener);
                        confirmRequest.setTag("confirmRequest");
                        mQueue.add(confirmRequest);

                        // 显示dialog
                        loadingDialog.setMsg("信息提交中...");
                        loadingDialog.setOnCancelListener(confirmCancelListener);
                        loadingDialog.show();
                    }
                }
            }
        }
    }

    /*
     * timer
     */
    private class VerTimer extends CountDownTimer {

        public VerTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, e.g. 59999 ms gives 59, followed by the seconds label.
            btGetVer.setText(String.valueOf(millisUntilFinished / 1000) + getString(R.string.second));
        }

        @Override
        public void onFinish() {
            // Restores the original label and lets the user ask for a new code.
            btGetVer.setText(R.string.get_vercode);
            btGetVer.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks that would update the button after the activity is
        // destroyed.
        if (verTimer != null) {
            verTimer.cancel();
        }
        if (mQueue != null) {
            mQueue.cancelAll("confirmRequest");
            mQueue.cancelAll("verRequest");
            // The queue is stopped only after both tags are cancelled, so no listener of this
            // activity runs after destruction.
            mQueue.stop();
        }
        super.onDestroy();
    }
}
