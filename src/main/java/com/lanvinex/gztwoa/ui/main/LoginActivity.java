/*
 * Logs in through two chained POSTs. The user name goes to User/getsalt, and on success the
 * password is hashed with the returned salt and a time value and sent to User/login. Both requests
 * share the tag "loginRequest", one loading dialog and one error listener, so a single cancel
 * stops whichever step is running. The raw password is kept in a field between the two
 * asynchronous steps. A login flag of 1 saves tokens and opens MainActivity, 2 forwards name, ID
 * and code to InfoConfirmActivity, and anything else shows the server error.
 */
package com.lanvinex.gztwoa.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.Default_SP_Util;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.model.ResultObj;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.HttpRequest4Zun1;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.net.encryption.Md5Encode;
import com.lanvinex.gztwoa.ui.base.BaseActivity;
import com.lanvinex.gztwoa.util.ToastUtil;
import com.lanvinex.gztwoa.widget.ClearEditText;
import com.lanvinex.gztwoa.widget.LoadingDialog;

import java.util.TreeMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private ClearEditText etUserName;// 用户名
    private ClearEditText etPsw;// 密码
    private Button btLogin;// 登录
    private Button btRegister;// 注册

    private LoadingDialog loadingDialog;// loading dialog

    /**
     * Reused between attempts and cleared before each fill.
     */
    private TreeMap<String, String> saltMap;
    private Response.Listener<ResultObj> saltSucc;
    private HttpRequest4Zun1<ResultObj> saltRequest;
    private Response.ErrorListener errorListener;

    private TreeMap<String, String> loginMap;
    private Response.Listener<ResultObj> loginSucc;
    private HttpRequest4Zun1<ResultObj> loginRequest;

    private RequestQueue mQueue = null;
    private String strUserName;
    /**
     * Raw password as typed, kept so login can hash it after the salt response arrives.
     */
    private String strPsw;

    /**
     * md5 of salt plus raw password, stored in preferences only when login succeeds.
     */
    private String psw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        initViews();
        initData();
    }

    @Override
    protected void initViews() {
        etUserName = (ClearEditText) findViewById(R.id.et_username);
        etPsw = (ClearEditText) findViewById(R.id.et_psw);
        btLogin = (Button) findViewById(R.id.bt_login);
        btRegister = (Button) findViewById(R.id.bt_register);

        loadingDialog = new LoadingDialog(this);

        setListener();
    }

    @Override
    protected void setListener() {
        btLogin.setOnClickListener(this);
        btRegister.setOnClickListener(this);

        // Because both steps use the same tag, this cancels either the salt or the login request,
        // then clears the RequestFactory cache.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mQueue.cancelAll("loginRequest");
                RequestFactory.cleanCache(LoginActivity.this);
            }
        });
        saltSucc = new Response.Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {
                if (response.nFlag == 1) {// 获取salt成功
                    login(response);
                } else {// 获取salt失败
                    loadingDialog.dismiss();
                    ToastUtil.show(LoginActivity.this, response.strError);
                }
            }
        };
        loginSucc = new Response.Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {

                // Saved whatever the outcome, so initData prefills this name on the next visit.
                Default_SP_Util.putLoginName(LoginActivity.this, etUserName.getText().toString().trim());
                if (response.nFlag == 1) {// 登陆成功
                    // String.valueOf turns a null token into the text "null" instead of storing
                    // null.
                    UserInfo_SF_Util.setInt(LoginActivity.this, R.string.GZTWOA_nTokenId, response.Data.nTokenID);
                    UserInfo_SF_Util.setString(LoginActivity.this, R.string.GZTWOA_strCoreToken,
                            String.valueOf(response.Data.strCoreToken));
                    UserInfo_SF_Util.setString(LoginActivity.this, R.string.GZTWOA_strToken,
                            String.valueOf(response.Data.strToken));
                    // Stores the salted hash, never the raw password.
                    UserInfo_SF_Util.setString(LoginActivity.this, R.string.GZTWOA_strPsw, psw);

                    loadingDialog.dismiss();

                    startActivity(new Intent(LoginActivity.this, MainActivity.class));

                    finish();

                } else if (response.nFlag == 2) {// 需要信息确定
                    loadingDialog.dismiss();
                    // Appending "" makes a missing value the text "null" rather than a null extra.
                    String strCode = response.strCode + "";
                    String strRealName = response.strRealName + "";
                    String strID = response.strIDCard + "";

                    Intent intent = new Intent(LoginActivity.this, InfoConfirmActivity.class);
                    intent.putExtra(InfoConfirmActivity.EXTRA_CODE, strCode);
                    intent.putExtra(InfoConfirmActivity.EXTRA_REALNAME, strRealName);
                    intent.putExtra(InfoConfirmActivity.EXTRA_ID, strID);
                    startActivity(intent);
                    finish();
                } else {// 登陆失败
                    // The cache is also cleared on network error, on dialog cancel and before each
                    // new attempt.
                    RequestFactory.cleanCache(LoginActivity.this);
                    loadingDialog.dismiss();
                    ToastUtil.show(LoginActivity.this, response.strError);
                }
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RequestFactory.cleanCache(LoginActivity.this);
                loadingDialog.dismiss();
                ToastUtil.show(LoginActivity.this, R.string.error_network);
            }
        };
    }

    @Override
    protected void initData() {
        mQueue = Volley.newRequestQueue(this);

        etUserName.setText(Default_SP_Util.getLoginName(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_register:// 注册
            startActivity(new Intent(this, SimpleRegisterActivity.class));
            // Finishing here means returning from registration does not come back to this screen.
            finish();
            break;
        case R.id.bt_login:// 登录
            getSalt();
            break;
        }
    }

    /*
     * 获取salt
     */
    private void getSalt() {

        // Stored in fields rather than locals because login reads strPsw after the asynchronous
        // salt step.
        strUserName = etUserName.getText().toString().trim();
        strPsw = etPsw.getText().toString().trim();

        if (TextUtils.isEmpty(strUserName)) {
            // 用户名为空
            ToastUtil.show(this, R.string.hint_username);
            return;
        }
        if (TextUtils.isEmpty(strPsw)) {
            // 密码为空
            ToastUtil.show(this, R.string.hint_password);
            return;
        }
        RequestFactory.cleanCache(this);
        if (saltMap == null) {
            saltMap = new TreeMap<String, String>();
        }
        saltMap.clear();
        saltMap.put("strUserName", strUserName);
        // Built from Config.REQUEST_URL directly; the same pattern is used for User/login.
        String url = Config.REQUEST_URL + "User/getsalt";
        saltRequest = RequestFactory.withoutEncryption(this, url, ResultObj.class, saltMap, saltSucc, errorListener);
        // Same tag as the login request, so the dialog's cancel listener and onDestroy cover both
        // steps.
        saltRequest.setTag("loginRequest");
        mQueue.add(saltRequest);

        // Shown once for both steps; it is dismissed only by a final login outcome, a salt failure
        // or a network error.
        loadingDialog.setMsg(R.string.logining);
        loadingDialog.show();

    }

    /**
     * Runs only after a salt response with flag 1, and sends the second request using values from
     * that response.
     */
    private void login(ResultObj response) {
        // 存一个userid
        UserInfo_SF_Util.setInt(LoginActivity.this, R.string.GZTWOA_nUserId, response.Data.nUserID);
        // 存一个salt
        UserInfo_SF_Util.setString(LoginActivity.this, R.string.GZTWOA_strSalt, response.Data.strSalt);
        // 存一个与服务器的时间差
        long serviceTime = response.Data.nTime;
        long localTime = System.currentTimeMillis() / 1000;

        // Server minus local seconds, e.g. server 1000 and local 995 store 5.
        long timeDif = serviceTime - localTime;
        UserInfo_SF_Util.setLong(LoginActivity.this, R.string.GZTWOA_lTime, timeDif);

        // psw = md5(strSalt + strPsw)
        psw = Md5Encode.generatePassword(response.Data.strSalt + strPsw);
        // md5Psw = md5(psw + time)
        String md5Psw = Md5Encode.generatePassword(psw + RequestFactory.getTime(this));

        if (loginMap == null) {
            loginMap = new TreeMap<String, String>();
        }
        loginMap.clear();
        // Uses the numeric id from the salt response rather than the typed user name.
        loginMap.put("nUserID", String.valueOf(response.Data.nUserID));
        loginMap.put("strPassWord", md5Psw);
        String url = Config.REQUEST_URL + "User/login";
        loginRequest = RequestFactory.withoutEncryption(this, url, ResultObj.class, loginMap, loginSucc, errorListener);
        loginRequest.setTag("loginRequest");
        mQueue.add(loginRequest);
    }

    @Override
    protected void onDestroy() {
        // mQueue is always set because onCreate calls initData, so no null check is needed here.
        mQueue.cancelAll("loginRequest");
        mQueue.stop();
        super.onDestroy();
    }
}
