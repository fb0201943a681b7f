/*
 * Edits one profile text field, either the real name or the nickname, and posts the new value to
 * the server's User/edituserinfo endpoint. onCreateView finds the views and builds the two
 * response callbacks, then onActivityCreated reads the argument bundle (initial value, title,
 * type) and creates a request queue. Confirm calls post(), which checks and trims the input, puts
 * it under one key and queues the request. On success the typed text goes back to the caller under
 * RESULT_VALUE and the host activity finishes; onDestroy cancels by the same tag that post() sets.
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
import com.lanvinex.gztwoa.model.ResultObj;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.HttpRequest4Zun1;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.ui.base.BaseFragment;
import com.lanvinex.gztwoa.util.ToastUtil;
import com.lanvinex.gztwoa.widget.ClearEditText;
import com.lanvinex.gztwoa.widget.LoadingDialog;

import java.util.TreeMap;

/**
 * 
 * 类名 修改昵称Fragment
 * 
 */
public class EditTextFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * post() sends TYPE_REALNAME as strRealName and any other type, TYPE_NICKNAME included, as
	 * strNickName.
	 */
	public static final int TYPE_REALNAME = 0, // 真实姓名
			TYPE_NICKNAME = 1;

	/**
	 * 
	 * Extra
	 */
	public static final String EXTRA_EDIT_VALUE = "EDIT_VALUE",// 修改值
			EXTRA_EDIT_TITLE = "EDIT_TITLE",// 标题
			EXTRA_EDIT_TYPE = "EDIT_TYPE",// 修改方式

			RESULT_VALUE = "RESULT_VALUE";// 修改后返回值

	/**
	 * 
	 * View
	 */
	private Button btConfirm;// 确定修改按钮

	private ImageButton ibtBack;// 返回按钮

	private TextView tvTitle;// 标题

	private ClearEditText et;// 修改文本

	private LoadingDialog loadingDialog;// 提示

	/**
	 * One map is reused for every post; it is cleared first so only the current key is sent.
	 */
	private TreeMap<String, String> paramsPost; // 传递参数
	private HttpRequest4Zun1<ResultObj> requestPost;// 修改请求
	/**
	 * Built in setListener, so both callbacks exist before any post() can use them.
	 */
	private Response.Listener<ResultObj> succPost;// 修改成功
	private Response.ErrorListener errorPost;// 修改失败

	/**
	 * 
	 * 其他
	 */
	private int nType;// 类型
	/**
	 * 定义队列
	 */
	private RequestQueue mQueue = null;

	/**
	 * 创建带参数的实例
	 * 
	 * @param args
	 *            extra
	 * @return {@link EditTextFragment}
	 */
	public EditTextFragment getInstance(Bundle args) {
		// Builds a separate fragment and reads no state from the one it is called on.
		EditTextFragment fg = new EditTextFragment();
		fg.setArguments(args);
		return fg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		contentView = inflater.inflate(R.layout.edittext_fragment, null);
		// Views are looked up here, before onActivityCreated, so initData can fill them.
		initViews();

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Runs after onCreateView in the lifecycle, so et and tvTitle are already set.
		initData();
		super.onActivityCreated(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvinex.gztwoa.ui.base.BaseFragment#initViews()
	 */
	@Override
	protected void initViews() {

		tvTitle = (TextView) findViewById(R.id.tv_topbar_title);
		ibtBack = (ImageButton) findViewById(R.id.ibt_back);
		btConfirm = (Button) findViewById(R.id.bt_confirm);

		et = (ClearEditText) findViewById(R.id.et_value);

		loadingDialog = new LoadingDialog(mContext);
		loadingDialog.setCancelable(false);

		setListener();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvinex.gztwoa.ui.base.BaseFragment#setListener()
	 */
	@Override
	protected void setListener() {

		ibtBack.setOnClickListener(this);
		btConfirm.setOnClickListener(this);

		// 修改成功回调
		succPost = new Response.Listener<ResultObj>() {

			@Override
			public void onResponse(ResultObj response) {
				loadingDialog.dismiss();
				// The returned value is re-read from the field, not the trimmed value that was
				// posted: typing " Li " posts "Li" but returns " Li ".
				if (response.nFlag == 1) {
					// 成功
					ToastUtil.show(mContext, "修改成功!");

					Intent result = new Intent();
					result.putExtra(RESULT_VALUE,
							et.getText().toString() + "");
					// The caller gets RESULT_OK only on nFlag 1; on a server or network failure
					// the screen stays open.
					getActivity().setResult(Activity.RESULT_OK, result);
					getActivity().finish();

				} else {
					// 失败
					ToastUtil.show(mContext, response.strError);
				}
			}
		};

		// 失败回调
		errorPost = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				ToastUtil.show(mContext, "网络不给力!");
				loadingDialog.dismiss();
			}
		};
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvinex.gztwoa.ui.base.BaseFragment#initData()
	 */
	@Override
	protected void initData() {

		// Each fragment has its own queue, which onDestroy stops.
		mQueue = Volley.newRequestQueue(mContext);
		// A missing extra concatenates to the text "null" instead of passing null to setText.
		et.setText(args.getString(EXTRA_EDIT_VALUE) + "");
		tvTitle.setText(args.getString(EXTRA_EDIT_TITLE) + "");
		// -1 marks an absent type; finish() then closes the screen, but the rest of this method
		// still runs.
		nType = args.getInt(EXTRA_EDIT_TYPE, -1);
		if (nType == -1) {
			ToastUtil.show(mContext, "参数错误！");
			getActivity().finish();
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
		default:
			break;
		}
	}

	/**
	 * 请求更新信息
	 */
	private void post() {

		String strValue = et.getText().toString().trim();

		// Whitespace-only input is rejected, and the prompt reuses the title extra.
		if (TextUtils.isEmpty(strValue)) {
			ToastUtil.show(mContext, "请填写" + args.getString(EXTRA_EDIT_TITLE));
			return;
		}

		if (paramsPost == null) {
			paramsPost = new TreeMap<String, String>();
		}

		paramsPost.clear();

		String strUrl = Config.REQUEST_URL + "User/edituserinfo";

		switch (nType) {
		case TYPE_REALNAME:
			paramsPost.put("strRealName", strValue);
			break;
		default:
			paramsPost.put("strNickName", strValue);
			break;
		}

		requestPost = RequestFactory.sendRequest(mContext, strUrl,
				ResultObj.class, paramsPost, succPost, errorPost);
		requestPost.setTag(ModifyInfoFragment.class.getName());
		mQueue.add(requestPost);
		// Shown after queuing; both callbacks dismiss it.
		loadingDialog.show();
	}

	@Override
	public void onDestroy() {
		if (mQueue != null) {
			// Cancels by the ModifyInfoFragment tag that post() set, so pending callbacks never
			// reach this destroyed view.
			mQueue.cancelAll(ModifyInfoFragment.class.getName());
			mQueue.stop();
		}
		super.onDestroy();
	}

}
