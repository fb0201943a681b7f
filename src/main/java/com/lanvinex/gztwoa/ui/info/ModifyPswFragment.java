/*
 * Changes the account password with a single server request. post checks the three fields in order
 * and reports only the first problem. It also requires the new password and its confirmation to
 * match after trimming, then sends the old and new password to the edit endpoint. The loading
 * dialog is not cancelable, so it stays up until the success or error listener dismisses it.
 * Pending requests carry the runtime class name as a tag and are cancelled in onDestroy, and a
 * successful change closes the hosting activity.
 */
package com.lanvinex.gztwoa.ui.info;

import android.os.Bundle;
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
import com.lanvinex.gztwoa.model.ResultObj;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.HttpRequest4Zun1;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.ui.base.BaseFragment;
import com.lanvinex.gztwoa.util.ToastUtil;
import com.lanvinex.gztwoa.widget.ClearEditText;
import com.lanvinex.gztwoa.widget.LoadingDialog;

import java.util.TreeMap;

public class ModifyPswFragment extends BaseFragment implements OnClickListener {

    private Button btConfirm;
    private ClearEditText etOldPsw, etNewPsw, etCoNewPsw;

    private ImageButton ibtBack;
    private TextView tvTitle;

    private LoadingDialog loadingDialog;

    private Listener<ResultObj> succPost;
    private ErrorListener errorPost;
    private HttpRequest4Zun1<ResultObj> requestPost;
    private TreeMap<String, String> paramsPost;

    private RequestQueue mQueue = null;

    public static ModifyPswFragment getInstance(Bundle args) {
        ModifyPswFragment fg = new ModifyPswFragment();
        fg.setArguments(args);
        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.modify_psw_fragment, null);
        initViews();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initData runs before super.onActivityCreated; it sets tvTitle, which initViews has
        // already looked up during onCreateView.
        initData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initViews() {
        etOldPsw = (ClearEditText) findViewById(R.id.et_old_psw);
        etNewPsw = (ClearEditText) findViewById(R.id.et_new_psw);
        etCoNewPsw = (ClearEditText) findViewById(R.id.et_confirm_new_psw);
        btConfirm = (Button) findViewById(R.id.bt_confirm);
        tvTitle = (TextView) findViewById(R.id.tv_topbar_title);
        ibtBack = (ImageButton) findViewById(R.id.ibt_back);
        loadingDialog = new LoadingDialog(mContext);
        // Without this, the user could dismiss the dialog while the request is still running and
        // tap confirm again.
        loadingDialog.setCancelable(false);

        setListener();
    }

    @Override
    protected void setListener() {
        btConfirm.setOnClickListener(this);
        ibtBack.setOnClickListener(this);

        succPost = new Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {
                // Dismissed before the branch so the dialog is gone whether the activity finishes
                // or an error toast is shown.
                loadingDialog.dismiss();
                if (response.nFlag == 1) {
                    ToastUtil.show(mContext, "修改成功!");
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
        tvTitle.setText("修改密码");

        // Each instance has its own queue, which onDestroy stops.
        mQueue = Volley.newRequestQueue(mContext);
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
        }
    }

    private void post() {
        // All three fields are trimmed, so leading and trailing spaces are dropped from the
        // passwords, and "abc " matches "abc" in the equality check.
        String strOld = etOldPsw.getText().toString().trim();
        String strNew = etNewPsw.getText().toString().trim();
        String strCoNew = etCoNewPsw.getText().toString().trim();
        if (TextUtils.isEmpty(strOld)) {
            ToastUtil.show(mContext, "请填写旧密码");
        } else if (TextUtils.isEmpty(strNew)) {
            ToastUtil.show(mContext, "请填写新密码");
        } else if (TextUtils.isEmpty(strCoNew)) {
            ToastUtil.show(mContext, "请填写确定新密码");
        } else if (!strNew.equals(strCoNew)) {
            ToastUtil.show(mContext, "两次输入的新密码不一样");
        } else {
            if (paramsPost == null) {
                paramsPost = new TreeMap<>();
            }
            // The reused map is cleared so entries from an earlier attempt are not sent again.
            paramsPost.clear();
            // Only the old and new password are sent. The confirmation is checked locally and
            // never leaves the device.
            paramsPost.put("strOldPwd", strOld);
            paramsPost.put("strNewPwd", strNew);

            String url = Config.REQUEST_URL + "User/editpassword";

            requestPost = RequestFactory.sendRequest(mContext, url, ResultObj.class, paramsPost, succPost, errorPost);

            // The tag is the runtime class name, the same value onDestroy passes to cancelAll.
            requestPost.setTag(getClass().getName());

            mQueue.add(requestPost);

            loadingDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        if (mQueue != null) {
            // Cancelling by tag drops an unanswered password request so its listeners do not run
            // after destruction. stop then halts the queue.
            mQueue.cancelAll(getClass().getName());
            mQueue.stop();
        }

        super.onDestroy();
    }
}
