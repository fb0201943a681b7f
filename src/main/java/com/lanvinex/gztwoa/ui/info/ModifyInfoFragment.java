/*
 * Shows the signed-in user's profile as stored in UserInfo_SF_Util, lets them edit it, and submits
 * it to the server's User/edituserinfo endpoint through a Volley queue. onCreateView binds the
 * views and builds the listeners, then onActivityCreated fills the form from preferences and
 * creates the queue. Nation and education are picked in OneLevelChoiceActivity, and native place
 * and area in AreaChoiceActivity. onActivityResult copies each pick's name to a label and its id
 * to a field. On a successful submit the same preference keys are rewritten from the form and the
 * host activity is finished, so the next load shows the saved values.
 */
package com.lanvinex.gztwoa.ui.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.data_stroage.database.AssetsDatabaseController;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.model.Area;
import com.lanvinex.gztwoa.model.OneLevel;
import com.lanvinex.gztwoa.model.ResultObj;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.HttpRequest4Zun1;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.ui.base.BaseFragment;
import com.lanvinex.gztwoa.ui.common.AreaChoiceActivity;
import com.lanvinex.gztwoa.ui.common.OneLevelChoiceActivity;
import com.lanvinex.gztwoa.util.ToastUtil;
import com.lanvinex.gztwoa.widget.ClearEditText;
import com.lanvinex.gztwoa.widget.LoadingDialog;

import java.util.TreeMap;

public class ModifyInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Created in initData rather than initViews, so it stays null until onActivityCreated has run;
     * onDestroy checks for null before cancelling.
     */
    private RequestQueue mQueue = null;
    private View viewNation = null;
    private View viewEdu = null;
    private View viewNative = null;
    private View viewArea = null;
    private TextView tvNation = null;
    private TextView tvEdu = null;
    private TextView tvNative = null;
    private TextView tvArea = null;
    private TextView tvRealNameKey = null;
    private TextView tvIDKey = null;
    private ImageButton ibtBack = null;
    private Button btPost = null;
    private ClearEditText etRealName = null;
    private ClearEditText etNickName = null;
    private ClearEditText etID = null;
    private ClearEditText etCompany = null;
    private ClearEditText etVocation = null;
    private ClearEditText etAddress = null;
    /**
     * Reused by every submit and cleared first, so keys from an earlier attempt never carry into
     * the next request.
     */
    private TreeMap<String, String> paramsPost = null;
    private TreeMap<String, String> paramsGet = null;
    private HttpRequest4Zun1<ResultObj> requestPost = null;
    private HttpRequest4Zun1<ResultObj> requestGet = null;
    /**
     * Built once in setListener and shared by every request the fragment sends; both success and
     * error paths dismiss loadingDialog.
     */
    private Response.Listener<ResultObj> succPost = null;
    private Response.ErrorListener errorPost = null;
    private Response.Listener<ResultObj> succGet = null;
    private Response.ErrorListener errorGet = null;
    private LoadingDialog loadingDialog = null;

    /**
     * Distinct request codes let onActivityResult route each returned pick to the right label and
     * id; REQUEST_CODE_EDU is 115 and REQUEST_CODE_AREA is 114, so the numbers do not follow
     * declaration order.
     */
    private static final int REQUEST_CODE_NATION = 111;
    private static final int REQUEST_CODE_NATIVE = 112;
    private static final int REQUEST_CODE_EDU = 115;
    private static final int REQUEST_CODE_AREA = 114;
    /**
     * Ids of the current selections, loaded from preferences and replaced by onActivityResult.
     * post treats 0 as not chosen for nation, education and native place, while nAreaID may stay 0
     * and is then sent as "0".
     */
    private int nNationID = 0;
    private int nNativeID = 0;
    private int nAreaID = 0;
    private int nEduID = 0;

    /**
     * Attaches the given arguments through setArguments, which keeps them available if the system
     * recreates the fragment.
     */
    public static ModifyInfoFragment getInstance(Bundle args) {
        ModifyInfoFragment fg = new ModifyInfoFragment();
        fg.setArguments(args);

        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // initViews must run after contentView is assigned, since it resolves every view that the
        // later callbacks and initData use.
        contentView = inflater.inflate(R.layout.modify_info_fragment, null);
        initViews();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initData reads the views bound in onCreateView and creates the request queue, so it must
        // follow onCreateView and precede any submit.
        initData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initViews() {
        TextView title = (TextView) findViewById(R.id.tv_topbar_title);
        title.setText("修改个人资料");

        ibtBack = (ImageButton) findViewById(R.id.ibt_back);

        btPost = (Button) findViewById(R.id.bt_post);
        viewNation = findViewById(R.id.item_nation);
        viewEdu = findViewById(R.id.item_education);
        viewNative = findViewById(R.id.item_native);
        viewArea = findViewById(R.id.item_area);

        tvNation = (TextView) findViewById(R.id.tv_value_nation);
        tvEdu = (TextView) findViewById(R.id.tv_value_education);
        tvNative = (TextView) findViewById(R.id.tv_value_native);
        tvArea = (TextView) findViewById(R.id.tv_value_area);

        tvRealNameKey = (TextView) findViewById(R.id.tv_key_realname);
        tvIDKey = (TextView) findViewById(R.id.tv_key_idnum);
        etRealName = (ClearEditText) findViewById(R.id.et_value_realname);
        etNickName = (ClearEditText) findViewById(R.id.et_value_nickname);
        etID = (ClearEditText) findViewById(R.id.et_value_idnum);
        etAddress = (ClearEditText) findViewById(R.id.et_value_address);
        etCompany = (ClearEditText) findViewById(R.id.et_value_company);
        etVocation = (ClearEditText) findViewById(R.id.et_value_vocation);

        // Non-cancelable, so the user cannot dismiss the dialog and tap again while a request is
        // in flight; only the response listeners close it.
        loadingDialog = new LoadingDialog(mContext);
        loadingDialog.setCancelable(false);
        // Called from here so every click handler and response listener exists before initData
        // runs or any click arrives.
        setListener();
    }

    @Override
    protected void setListener() {
        btPost.setOnClickListener(this);
        viewNation.setOnClickListener(this);
        viewEdu.setOnClickListener(this);
        viewNative.setOnClickListener(this);
        viewArea.setOnClickListener(this);
        ibtBack.setOnClickListener(this);
        succGet = new Response.Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {
                if (response.nFlag == 1) {
                    tvEdu.setText("");
                    tvArea.setText("");
                    tvNation.setText("");
                    tvNative.setText("");
                    nEduID = 0;
                    nAreaID = 0;
                    nNationID = 0;
                    nNativeID = 0;
                    etAddress.setText("");
                    etCompany.setText("");
                    etID.setText("");
                    etVocation.setText("");
                } else {
                    ToastUtil.show(mContext, response.strError);
                }
                loadingDialog.dismiss();
            }
        };

        errorGet = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(mContext, "网络不给力!");
                loadingDialog.dismiss();
            }
        };

        succPost = new Response.Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {
                // nFlag 1 marks success; any other value shows the server's strError and leaves
                // the form and the stored values untouched.
                if (response.nFlag == 1) {
                    // Only a field that is still enabled was editable, which means it was empty
                    // when the form loaded; a locked real name or ID number already matches the
                    // stored value and is not rewritten.
                    if (etRealName.isEnabled()) {
                        UserInfo_SF_Util.setString(mContext, R.string.GZTWOA_USER_strRealName, etRealName.getText().toString().trim());
                    }
                    if (etID.isEnabled()) {
                        UserInfo_SF_Util.setString(mContext, R.string.GZTWOA_USER_strIdNum, etID.getText().toString().trim());
                    }

                    // Labels are stored as display text alongside the ids below, so initData can
                    // refill both without a lookup; each choice's text and id must be saved
                    // together or they drift apart.
                    UserInfo_SF_Util.setString(mContext, R.string.GZTWOA_USER_strNationlity, tvNation.getText().toString().trim());
                    UserInfo_SF_Util.setString(mContext, R.string.GZTWOA_USER_strEducation, tvEdu.getText().toString().trim());
                    UserInfo_SF_Util.setString(mContext, R.string.GZTWOA_USER_strHometown, tvNative.getText().toString().trim());
                    UserInfo_SF_Util.setString(mContext, R.string.GZTWOA_USER_strArea, tvArea.getText().toString().trim());
                    UserInfo_SF_Util.setString(mContext, R.string.GZTWOA_USER_strAddress, etAddress.getText().toString().trim());
                    UserInfo_SF_Util.setString(mContext, R.string.GZTWOA_USER_strUnit, etCompany.getText().toString().trim());
                    UserInfo_SF_Util.setString(mContext, R.string.GZTWOA_USER_strProfession, etVocation.getText().toString().trim());

                    UserInfo_SF_Util.setInt(mContext, R.string.GZTWOA_USER_nAreaId, nAreaID);
                    UserInfo_SF_Util.setInt(mContext, R.string.GZTWOA_USER_nEducationId, nEduID);
                    UserInfo_SF_Util.setInt(mContext, R.string.GZTWOA_USER_nNationlityId, nNationID);
                    UserInfo_SF_Util.setInt(mContext, R.string.GZTWOA_USER_nHometown, nNativeID);

                    ToastUtil.show(mContext, "修改成功!");
                    // Closes the host activity after saving; the listener keeps running after
                    // finish() returns, so the dialog is still dismissed below.
                    getActivity().finish();
                } else {
                    ToastUtil.show(mContext, response.strError);
                }
                loadingDialog.dismiss();
            }
        };

        // Any Volley failure shows the same generic network message, and the form keeps its input
        // so the user can retry.
        errorPost = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(mContext, "网络不给力!");
                loadingDialog.dismiss();
            }
        };
    }

    @Override
    protected void initData() {
        // A new queue is made each time initData runs, and onDestroy stops it.
        mQueue = Volley.newRequestQueue(mContext);
        etRealName.setText("" + UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_USER_strRealName));
        etNickName.setText("" + UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_USER_strNickName));
        etID.setText("" + UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_USER_strIdNum));

        tvNation.setText("" + UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_USER_strNationlity));
        tvEdu.setText("" + UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_USER_strEducation));
        tvNative.setText("" + UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_USER_strHometown));
        tvArea.setText("" + UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_USER_strArea));
        etAddress.setText("" + UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_USER_strAddress));
        etCompany.setText("" + UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_USER_strUnit));
        etVocation.setText("" + UserInfo_SF_Util.getString(mContext, R.string.GZTWOA_USER_strProfession));
        // Ids are read alongside their labels, so a submit with no new picks still sends the
        // stored ids.
        nAreaID = UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_USER_nAreaId);
        nEduID = UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_USER_nEducationId);
        nNationID = UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_USER_nNationlityId);
        nNativeID = UserInfo_SF_Util.getInt(mContext, R.string.GZTWOA_USER_nHometown);

        // Real name and ID number may only be set once; lock them when already present
        if ("".equals(etRealName.getText().toString())) {
            etRealName.setEnabled(true);
        } else {
            // A present value is disabled and made non-focusable, and both its key label and value
            // are greyed; the success listener reads isEnabled to decide whether to save the
            // field.
            etRealName.setEnabled(false);
            etRealName.setFocusable(false);
            tvRealNameKey.setTextColor(mContext.getResources().getColor(R.color.text_color_grey));
            etRealName.setTextColor(mContext.getResources().getColor(R.color.text_color_grey));
        }

        // The same rule is applied to the ID number independently. For example, a stored name with
        // an empty ID gives a grey, locked name field and an editable ID field.
        if ("".equals(etID.getText().toString())) {
            etID.setEnabled(true);
        } else {
            etID.setEnabled(false);
            etID.setFocusable(false);
            tvIDKey.setTextColor(mContext.getResources().getColor(R.color.text_color_grey));
            etID.setTextColor(mContext.getResources().getColor(R.color.text_color_grey));
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, matching the views registered in setListener. Nation and
        // education share starOneLevelChoiceActivity with different table names, and native place
        // and area share starAreaChoiceActivity with levels 2 and 3; each chooser receives the
        // current id as its existing selection.
        switch (v.getId()) {
        case R.id.ibt_back:
            getActivity().finish();
            break;
        case R.id.item_nation:
            starOneLevelChoiceActivity(AssetsDatabaseController.TABLE_NAME_NATION, nNationID, getString(R.string.nation), REQUEST_CODE_NATION);
            break;
        case R.id.item_education:
            starOneLevelChoiceActivity(AssetsDatabaseController.TABLE_NAME_DEGREE, nEduID, getString(R.string.education), REQUEST_CODE_EDU);
            break;
        case R.id.item_native:
            starAreaChoiceActivity(2, nNativeID, getString(R.string.native_place), REQUEST_CODE_NATIVE);
            break;
        case R.id.item_area:
            starAreaChoiceActivity(3, nAreaID, getString(R.string.area), REQUEST_CODE_AREA);
            break;
        case R.id.bt_post:
            post();
            break;
        default:
            break;
        }
    }

    /**
     * Sends the table name, current id and title as extras; the chooser's answer returns to
     * onActivityResult under nRequestCode in the "OneLevel_result" extra.
     */
    private void starOneLevelChoiceActivity(String tableName, int nSelectedID, String title, int nRequestCode) {
        Intent intent = new Intent(mContext, OneLevelChoiceActivity.class);
        intent.putExtra("TABLE_NAME", tableName);
        intent.putExtra("OneLevel_selected", nSelectedID);
        intent.putExtra("TITLE", title);
        startActivityForResult(intent, nRequestCode);
    }

    /**
     * Works like starOneLevelChoiceActivity but passes the level as "area_level"; the answer
     * returns in the "area_result" extra.
     */
    private void starAreaChoiceActivity(int nLevel, int nSelectedID, String title, int nRequestCode) {
        Intent intent = new Intent(mContext, AreaChoiceActivity.class);
        intent.putExtra("area_selected", nSelectedID);
        intent.putExtra("TITLE", title);
        intent.putExtra("area_level", nLevel);
        startActivityForResult(intent, nRequestCode);
    }

    private void get() {
        if (null == paramsGet) {
            paramsGet = new TreeMap<String, String>();
        }
        paramsGet.clear();

        requestGet = RequestFactory.sendRequest(mContext, "url", ResultObj.class, paramsGet,
                succGet, errorGet);
        requestGet.setTag(ModifyInfoFragment.class.getName());
        mQueue.add(requestGet);
        loadingDialog.show();
    }

    /**
     * Checks fields in a fixed order and shows only the first problem. For example, with the real
     * name filled but nickname and address empty, the user sees only the nickname prompt. Text is
     * trimmed, so input of only spaces counts as empty, and the area is not checked.
     */
    private void post() {
        String strAddress = etAddress.getText().toString().trim();
        String strCompany = etCompany.getText().toString().trim();
        String strVocation = etVocation.getText().toString().trim();
        String strNickName = etNickName.getText().toString().trim();
        String strRealName = etRealName.getText().toString().trim();
        String strID = etID.getText().toString().trim();
        // Real name and ID are checked even when locked, since a locked field still holds its
        // stored text.
        if (TextUtils.isEmpty(strRealName)) {
            ToastUtil.show(mContext, "请填写真实姓名");
        } else if (TextUtils.isEmpty(strNickName)) {
            ToastUtil.show(mContext, "请填写昵称");
        } else if (TextUtils.isEmpty(strID)) {
            ToastUtil.show(mContext, "请填写身份证");
        }  else if (0 == nNationID) {
            ToastUtil.show(mContext, "请选择民族");
        }  else if (0 == nEduID) {
            ToastUtil.show(mContext, "请选择学历");
        } else if (0 == nNativeID) {
            ToastUtil.show(mContext, "请选择籍贯");
        }   else if (TextUtils.isEmpty(strAddress)) {
            ToastUtil.show(mContext, "请填写地址");
        } else if (TextUtils.isEmpty(strCompany)) {
            ToastUtil.show(mContext, "请填写单位");
        } else if (TextUtils.isEmpty (strVocation)) {
            ToastUtil.show(mContext, "请填写职业");
        } else {
            if (paramsPost == null) {
                paramsPost = new TreeMap<String, String>();
            }
            paramsPost.clear();
            paramsPost.put("strRealName", strRealName);
            paramsPost.put("strNickName", strNickName);
            paramsPost.put("strIDCard", strID);
            paramsPost.put("strPosition", strVocation);
            paramsPost.put("strAddress", strAddress);
            paramsPost.put("strWorkUnit", strCompany);
            // Ids are sent as decimal strings, so an unpicked area goes out as "0".
            paramsPost.put("nAreaID", String.valueOf(nAreaID));
            paramsPost.put("nDegreeID", String.valueOf(nEduID));
            paramsPost.put("nNationalityID", String.valueOf(nNationID));
            paramsPost.put("nHomeTownID", String.valueOf(nNativeID));

            String url = Config.REQUEST_URL + "User/edituserinfo";
            requestPost = RequestFactory.sendRequest(mContext, url, ResultObj.class, paramsPost, succPost, errorPost);
            // Tagged with the class name so onDestroy can cancel it; the loading dialog then
            // blocks the screen until a listener answers.
            requestPost.setTag(ModifyInfoFragment.class.getName());
            mQueue.add(requestPost);
            loadingDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each block checks both its own request code and RESULT_OK, so a cancelled chooser leaves
        // the previous label and id in place; a null result extra is ignored the same way.
        if (REQUEST_CODE_NATION == requestCode && Activity.RESULT_OK == resultCode) {
            OneLevel result = (OneLevel) data.getSerializableExtra("OneLevel_result");
            if (null != result) {
                tvNation.setText(result.getName());
                nNationID = result.getId();
            }
        }
        if (REQUEST_CODE_EDU == requestCode && Activity.RESULT_OK == resultCode) {
            OneLevel result = (OneLevel) data.getSerializableExtra("OneLevel_result");
            if (null != result) {
                tvEdu.setText(result.getName());
                nEduID = result.getId();
            }
        }
        if (REQUEST_CODE_NATIVE == requestCode && Activity.RESULT_OK == resultCode) {
            Area result = (Area) data.getSerializableExtra("area_result");
            if (null != result) {
                tvNative.setText(result.getName());
                nNativeID = result.getId();
            }
        }
        if (REQUEST_CODE_AREA == requestCode && Activity.RESULT_OK == resultCode) {
            Area result = (Area) data.getSerializableExtra("area_result");
            if (null != result) {
                tvArea.setText(result.getName());
                nAreaID = result.getId();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy before onActivityCreated created the queue. Cancelling
        // by the class-name tag drops pending requests so their listeners are not called on a
        // destroyed fragment, and stop then halts the queue's dispatch threads.
        if (null != mQueue) {
            mQueue.cancelAll(ModifyInfoFragment.class.getName());
            mQueue.stop();
        }
        super.onDestroy();
    }
}
