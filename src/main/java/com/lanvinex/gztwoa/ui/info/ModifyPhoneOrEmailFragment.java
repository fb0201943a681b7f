/*
 * Lets the user change the account's phone number or email in two server steps: request a
 * verification code for the new value, then submit the value with that code. The mode is read from
 * args under EXTRA_MODIFY_TYPE and picks the input hint, the title, both endpoints and the
 * parameter names. Both requests go through one Volley queue and are tagged with the class name,
 * so onDestroy can cancel whichever is still pending before it stops the queue. After a code is
 * issued, a 60-second countdown keeps the code button disabled. After a successful submit, the
 * accepted value is saved to user preferences and the hosting activity is closed.
 */
package com.lanvinex.gztwoa.ui.info;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.model.ResultObj;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.HttpRequest4Zun1;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.net.encryption.Md5Encode;
import com.lanvinex.gztwoa.ui.base.BaseFragment;
import com.lanvinex.gztwoa.util.ToastUtil;
import com.lanvinex.gztwoa.widget.ClearEditText;
import com.lanvinex.gztwoa.widget.LoadingDialog;

import java.util.TreeMap;

public class ModifyPhoneOrEmailFragment extends BaseFragment implements OnClickListener {

    public static final int TYPE_PHONE = 0;
    public static final int TYPE_EMAIL = 1;
    public static final String EXTRA_MODIFY_TYPE = "MODIFY_TYPE";

    public static final String RESULT_VALUE = "RESULT_VALUE";

    /**
     * -1 marks a mode that was not supplied; initData closes the screen in that case. nID receives
     * the id returned with a successful code response.
     */
    private int nType = -1, nID;

    private ImageButton ibtBack;
    private TextView tvTitle;
    private Button btConfirm, btCode;
    private ClearEditText etValue, etCode;

    private VerTimer verTimer;
    private LoadingDialog loadingDialog;

    /**
     * The listeners are built once in setListener. The params map is reused for every code
     * request.
     */
    private Listener<ResultObj> succGet;
    private ErrorListener errorGet;
    private HttpRequest4Zun1<ResultObj> requestGet;
    private TreeMap<String, String> paramsGet;

    /**
     * paramsPost is a field, not a local, because succPost reads the submitted value back from it
     * once the server accepts the change.
     */
    private Listener<ResultObj> succPost;
    private ErrorListener errorPost;
    private HttpRequest4Zun1<ResultObj> requestPost;
    private TreeMap<String, String> paramsPost;

    private RequestQueue mQueue = null;

    //用此方法直接传入需要的数据
    public static ModifyPhoneOrEmailFragment getInstance(Bundle args) {
        ModifyPhoneOrEmailFragment fg = new ModifyPhoneOrEmailFragment();
        fg.setArguments(args);
        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.modify_phone_emal_fragment, null);
        initViews();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initData runs before super.onActivityCreated and relies on the views that onCreateView
        // has already looked up.
        initData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_topbar_title);
        btConfirm = (Button) findViewById(R.id.bt_confirm);
        btCode = (Button) findViewById(R.id.bt_code);
        ibtBack = (ImageButton) findViewById(R.id.ibt_back);
        etCode = (ClearEditText) findViewById(R.id.et_code);
        etValue = (ClearEditText) findViewById(R.id.et_value);

        loadingDialog = new LoadingDialog(mContext);

        setListener();
    }

    @Override
    protected void setListener() {
        btConfirm.setOnClickListener(this);
        btCode.setOnClickListener(this);
        ibtBack.setOnClickListener(this);

        // An nFlag of 1 means a code was issued. Any other value shows the server's error text and
        // leaves the button usable. The dialog is dismissed in both branches.
        succGet = new Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {
                if (response.nFlag == 1) {
                    nID = response.nID;
                    btCode.setEnabled(false);
                    if (verTimer == null) {
                        // The timer is created on first use and restarted on later requests. It
                        // runs 60000 ms with a 1000 ms tick, so the button label counts down about
                        // once a second.
                        verTimer = new VerTimer(60000, 1000);
                    }
                    verTimer.start();
                } else {
                    ToastUtil.show(mContext, response.strError);
                }
                loadingDialog.dismiss();
            }
        };

        errorGet = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the code button stays enabled, so the user can simply tap
                // it again.
                ToastUtil.show(mContext, "网络不给力!");
                loadingDialog.dismiss();
            }
        };

        succPost = new Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {
                // The dialog is dismissed first so it is not left showing when the activity
                // finishes or an error toast appears.
                loadingDialog.dismiss();
                if (response.nFlag == 1) {
                    ToastUtil.show(mContext, "修改成功!");

                    // Stores the value the server accepted under the matching user key.
                    switch (nType) {
                        case TYPE_PHONE:
                            UserInfo_SF_Util.setString(mContext, R.string.GZTWOA_USER_strMobile, paramsPost.get("strMobile"));
                            break;
                        case TYPE_EMAIL:
                            UserInfo_SF_Util.setString(mContext, R.string.GZTWOA_USER_strEmail, paramsPost.get("strEmail"));
                            break;
                    }

                    // The screen closes only on success. On failure the user stays here to correct
                    // the value or the code.
                    getActivity().finish();
                } else {
                    ToastUtil.show(mContext, response.strError);
                }
            }
        };

        errorPost = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(mContext, "网络不给力!");
                loadingDialog.dismiss();
            }
        };
    }

    @Override
    protected void initData() {
        // Each fragment instance gets its own queue, which onDestroy stops.
        mQueue = Volley.newRequestQueue(mContext);

        // A missing key yields -1, which shows an error and finishes. A value other than 0 or 1
        // matches no case, so the hint keeps its layout default.
        nType = args.getInt(EXTRA_MODIFY_TYPE, -1);
        if (nType == -1) {
            ToastUtil.show(mContext, "参数错误！");
            getActivity().finish();
        } else {
            switch (nType) {
                case TYPE_PHONE:
                    etValue.setHint(R.string.phone);
                    break;
                case TYPE_EMAIL:
                    etValue.setHint(R.string.email);
                    break;
            }
            // The title reuses the mode's hint text behind a fixed prefix, so it always matches
            // the field being edited.
            tvTitle.setText("修改" + etValue.getHint().toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibt_back:
                getActivity().finish();
                break;
            case R.id.bt_confirm:
                post();
                break;
            case R.id.bt_code:
                get();
                break;
        }
    }

    private void get() {
        // The value is trimmed, so input made only of spaces counts as empty.
        String strValue = etValue.getText().toString().trim();

        if (TextUtils.isEmpty(strValue)) {
            ToastUtil.show(mContext, getString(R.string.error_please_input) + etValue.getHint().toString()
            );
        } else {
            if (paramsGet == null) {
                paramsGet = new TreeMap<>();
            }

            paramsGet.clear();

            // The url stays empty if nType matches neither mode.
            String url = "";

            switch (nType) {
                case TYPE_PHONE: {
                    url = Config.REQUEST_URL + "User/getmobilecode";
                    paramsGet.put("strMobile", strValue);
                    // The safe code is produced by Md5Encode.generatePassword over the value
                    // followed by RequestFactory.getTime. Only the phone request also sends
                    // strType "register".
                    paramsGet.put("strSafeCode", Md5Encode.generatePassword(strValue + RequestFactory.getTime(mContext)));
                    paramsGet.put("strType", "register");
                    break;
                }
                case TYPE_EMAIL: {
                    url = Config.REQUEST_URL + "User/getemailcode";
                    paramsGet.put("strEmail", strValue);
                    paramsGet.put("strSafeCode", Md5Encode.generatePassword(strValue + RequestFactory.getTime(mContext)));
                    break;
                }
            }

            // The returned request is tagged and then added to mQueue. The loading message is
            // built by joining two string resources.
            requestGet = RequestFactory.sendRequest(mContext, url, ResultObj.class, paramsGet, succGet, errorGet);

            requestGet.setTag(ModifyPhoneOrEmailFragment.class.getName());

            mQueue.add(requestGet);

            loadingDialog.setMsg(getString(R.string.get_vercode) + getString(R.string.ing));
            loadingDialog.show();
        }
    }

    /**
     * Checks run in order, value first and then code, and only the first missing field is
     * reported.
     */
    private void post() {
        String strValue = etValue.getText().toString().trim();
        String strCode = etCode.getText().toString().trim();
        if (TextUtils.isEmpty(strValue)) {
            ToastUtil.show(mContext, getString(R.string.error_please_input) + etValue.getHint().toString()
            );
        } else if (TextUtils.isEmpty(strCode)) {
            ToastUtil.show(mContext, getString(R.string.error_please_input) + etCode.getHint().toString()
            );
        } else {
            if (paramsPost == null) {
                paramsPost = new TreeMap<>();
            }

            paramsPost.clear();

            String url = "";

            switch (nType) {
                case TYPE_PHONE: {
                    url = Config.REQUEST_URL + "User/editmobile";
                    paramsPost.put("strMobile", strValue);
                    paramsPost.put("strCode", strCode);
                    break;
                }
                case TYPE_EMAIL: {
                    url = Config.REQUEST_URL + "User/editemail";
                    paramsPost.put("strEmail", strValue);
                    paramsPost.put("strCode", strCode);
                    break;
                }
            }

            requestPost = RequestFactory.sendRequest(mContext, url, ResultObj.class, paramsPost, succPost, errorPost);

            requestPost.setTag(ModifyPhoneOrEmailFragment.class.getName());

            mQueue.add(requestPost);

            loadingDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops onTick and onFinish from changing btCode after the fragment
        // is destroyed.
        if (verTimer != null) {
            verTimer.cancel();
        }
        verTimer = null;

        if (mQueue != null) {
            // cancelAll with the shared tag drops pending requests so their listeners do not run
            // on a destroyed fragment. stop then halts the queue.
            mQueue.cancelAll(ModifyPhoneOrEmailFragment.class.getName());
            mQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Shows the seconds left on the code button while it is disabled, then re-enables it.
     */
    private class VerTimer extends CountDownTimer {
        public VerTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 45999 ms left shows as 45 followed by the
            // seconds unit string.
            btCode.setText(String.valueOf(millisUntilFinished / 1000 + getString(R.string.second)));
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the label is restored and the button is enabled, allowing
            // another code request.
            btCode.setText(R.string.get_vercode);
            btCode.setEnabled(true);
        }
    }
}
