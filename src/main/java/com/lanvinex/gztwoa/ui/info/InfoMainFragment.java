/*
 * Shows the signed-in user's profile and opens the screens that change it. Each onResume calls
 * get(); its callback fills the text fields, loads the avatar with rounded corners and stores the
 * user info locally. Row clicks start SubActivity, naming the fragment to host through
 * EXTRA_FRAGMENT_NAME; phone and email edits send their new value back through onActivityResult. A
 * new avatar is picked in ImageChoiceActivity, cropped by the system crop intent, then uploaded
 * off the main thread by UpLoadAvatarTask. Requests carry this class's name as their tag so
 * onDestroy can cancel them.
 */
package com.lanvinex.gztwoa.ui.info;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.data_stroage.sharedpreferences.UserInfo_SF_Util;
import com.lanvinex.gztwoa.model.ResultObj;
import com.lanvinex.gztwoa.model.UploadFile;
import com.lanvinex.gztwoa.model.UserInfo;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.HttpRequest4Zun1;
import com.lanvinex.gztwoa.net.JsonUtil;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.ui.base.BaseFragment;
import com.lanvinex.gztwoa.ui.common.ImageChoiceActivity;
import com.lanvinex.gztwoa.ui.main.MainActivity;
import com.lanvinex.gztwoa.ui.main.SubActivity;
import com.lanvinex.gztwoa.util.ImageUtil;
import com.lanvinex.gztwoa.util.ToastUtil;
import com.lanvinex.gztwoa.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * 
 * 类名 信息Fragment
 * 
 */

public class InfoMainFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Extra请求
	 */
	private static final int REQUEST_CODE_PHONE = 213,
			REQUEST_CODE_EMAIL = 214, REQUEST_CODE_AVATAR = 215,
			REQUEST_CODE_CUT_AVATAR = 216;

	/**
	 * View
	 */
	private TextView tvName, tvNickName, tvPhone, tvEmail;

	/**
	 * Profile rows; each is a click target that onClick tells apart by view id.
	 */
	private View viewRealName, viewNickName, viewPhone, viewEmail,
			viewModifyPsw, viewExit;

	private ImageButton ibtMore, ibtBack;

	private ImageView ivAvatar;

	/**
	 * 
	 * 其他
	 */
	private LoadingDialog loadingDialog;// 提示框

	private TreeMap<String, String> paramsGet;// 传递参数

	private HttpRequest4Zun1<ResultObj> requestGet;// 获取请求

	/**
	 * Shared by every get() call; set once in setListener.
	 */
	private Response.Listener<ResultObj> succGet;// 获取成功

	private Response.ErrorListener errorGet;// 获取失败

	private ImageLoader imageLoader;

	/**
	 * Built in initData and used both for the fetched avatar and after an upload.
	 */
	private DisplayImageOptions options;

	/**
	 * Held so a new upload can cancel one still running.
	 */
	private UpLoadAvatarTask upLoadAvatarTask;

	/**
	 * Set when the avatar is clicked; it is both the camera file name given to ImageChoiceActivity
	 * and the file name of the later upload.
	 */
	private String strAvatarName;
	/**
	 * 定义队列
	 */
	private RequestQueue mQueue = null;

	/**
	 * 创建带参数的实例
	 * 
	 * @param args
	 *            extra
	 * @return {@link InfoMainFragment}
	 */
	public static InfoMainFragment getInstance(Bundle args) {
		// Arguments are attached before the fragment is shown, so they are present when it starts.
		InfoMainFragment fg = new InfoMainFragment();
		fg.setArguments(args);
		return fg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		contentView = inflater.inflate(R.layout.info_fragment, null);
		// Runs before initData, so the views exist when data arrives.
		initViews();

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		initData();
		super.onActivityCreated(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvinex.gztwoa.ui.base.BaseFragment#initViews()
	 */
	@Override
	protected void initViews() {

		((TextView) findViewById(R.id.tv_topbar_title)).setText("我的资料");

		tvName = (TextView) findViewById(R.id.tv_value_realname);
		tvNickName = (TextView) findViewById(R.id.tv_value_nickname);
		tvPhone = (TextView) findViewById(R.id.tv_value_phone);
		tvEmail = (TextView) findViewById(R.id.tv_value_email);
		ivAvatar = (ImageView) findViewById(R.id.iv_avatar);

		viewRealName = findViewById(R.id.item_realname);
		viewNickName = findViewById(R.id.item_nickname);
		viewPhone = findViewById(R.id.item_phone);
		viewEmail = findViewById(R.id.item_email);
		viewModifyPsw = findViewById(R.id.item_modify_psw);
		viewExit = findViewById(R.id.item_exit);

		ibtMore = (ImageButton) findViewById(R.id.ibt_more);
		ibtBack = (ImageButton) findViewById(R.id.ibt_back);
		// The top bar shows the more button in place of back.
		ibtBack.setVisibility(View.GONE);
		ibtMore.setVisibility(View.VISIBLE);

		// Not cancelable, so the user cannot dismiss it while a fetch or upload is running.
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

		viewExit.setOnClickListener(this);
		ibtMore.setOnClickListener(this);
		ivAvatar.setOnClickListener(this);
		viewRealName.setOnClickListener(this);
		viewNickName.setOnClickListener(this);
		viewPhone.setOnClickListener(this);
		viewEmail.setOnClickListener(this);
		viewModifyPsw.setOnClickListener(this);

		succGet = new Response.Listener<ResultObj>() {

			@Override
			public void onResponse(ResultObj response) {
				// Each field is concatenated with "", so a missing value shows as "null".
				if (response.nFlag == 1) {
					// 成功
					tvEmail.setText("" + response.Data.strEmail);
					tvName.setText("" + response.Data.strRealName);
					tvNickName.setText("" + response.Data.strNickName);
					tvPhone.setText("" + response.Data.strMobile);
					String strAvatar = response.Data.strAvatar;
					// An empty avatar URL leaves the current image unchanged.
					if (!TextUtils.isEmpty(strAvatar)) {
						imageLoader.displayImage(strAvatar, ivAvatar, options);
					}
					UserInfo_SF_Util.localizeUserInfo(mContext, new UserInfo(
							response.Data));

				} else {
					// 失败
					ToastUtil.show(mContext, response.strError);
				}
				// Dismissed on both branches, matching the show() in get().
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
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvinex.gztwoa.ui.base.BaseFragment#initData()
	 */
	@Override
	protected void initData() {

		// Runs in onActivityCreated, which comes before onResume, so mQueue exists when get()
		// first runs.
		mQueue = Volley.newRequestQueue(mContext);
		imageLoader = ImageLoader.getInstance();
		// Caches in memory and on disk, honours EXIF rotation, and draws with a corner radius of
		// 90 px.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(90)).build();
	}

	/**
	 * 获取信息
	 */
	private void get() {
		String url = Config.REQUEST_URL + "User/getuserinfo";
		// Sends no parameters; the request is built here but only sent once added to the queue.
		requestGet = RequestFactory.sendRequest(mContext, url,
				ResultObj.class, null, succGet, errorGet);
		requestGet.setTag(InfoMainFragment.class.getName());
		mQueue.add(requestGet);
		loadingDialog.show();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.iv_avatar:
			// 调到图片处理界面
			Intent intentAvatar = new Intent(mContext,
					ImageChoiceActivity.class);
			// These extras set the picker's title and the camera file name.
			intentAvatar.putExtra("from_title",
					this.getString(R.string.upload_avatar));
			// 加个时间戳
			strAvatarName = "user_avatar_" + System.currentTimeMillis()
					+ ".jpg";
			intentAvatar.putExtra("camera_file_name",
					strAvatarName);
			// The picked image returns under REQUEST_CODE_AVATAR and then goes to cropping.
			startActivityForResult(intentAvatar, REQUEST_CODE_AVATAR);
			break;

		case R.id.item_realname:
		case R.id.item_nickname:
			// One branch serves both rows; tapping the nickname row sends tvNickName's text, the
			// nickname title and TYPE_NICKNAME.
			boolean isRealName = v.getId() == R.id.item_realname;
			Intent intentEdit = new Intent(mContext, SubActivity.class);
			Bundle bundleEdit = new Bundle();
			bundleEdit.putString(SubActivity.EXTRA_FRAGMENT_NAME,
					EditTextFragment.class.getName());
			bundleEdit.putString(EditTextFragment.EXTRA_EDIT_VALUE,
					(isRealName ? tvName : tvNickName).getText().toString());
			bundleEdit.putString(EditTextFragment.EXTRA_EDIT_TITLE,
					getString(isRealName ? R.string.realname : R.string.nickname));
			bundleEdit.putInt(EditTextFragment.EXTRA_EDIT_TYPE, isRealName
					? EditTextFragment.TYPE_REALNAME : EditTextFragment.TYPE_NICKNAME);
			intentEdit.putExtras(bundleEdit);
			// No result is read back here; the edited name appears because onResume calls get()
			// again after returning.
			startActivity(intentEdit);
			break;

		case R.id.item_phone:
			Intent intentPhone = new Intent(mContext, SubActivity.class);
			Bundle bundlePhone = new Bundle();
			bundlePhone.putString(SubActivity.EXTRA_FRAGMENT_NAME,
					ModifyPhoneOrEmailFragment.class.getName());
			bundlePhone.putInt(ModifyPhoneOrEmailFragment.EXTRA_MODIFY_TYPE, ModifyPhoneOrEmailFragment.TYPE_PHONE);
			intentPhone.putExtras(bundlePhone);
			// The new phone number returns under REQUEST_CODE_PHONE and is shown in tvPhone.
			startActivityForResult(intentPhone, REQUEST_CODE_PHONE);
			break;

		case R.id.item_email:
			Intent intentEmail = new Intent(mContext, SubActivity.class);
			Bundle bundleEmail = new Bundle();
			bundleEmail.putString(SubActivity.EXTRA_FRAGMENT_NAME,
					ModifyPhoneOrEmailFragment.class.getName());
			bundleEmail
					.putInt(ModifyPhoneOrEmailFragment.EXTRA_MODIFY_TYPE, ModifyPhoneOrEmailFragment.TYPE_EMAIL);
			intentEmail.putExtras(bundleEmail);
			startActivityForResult(intentEmail, REQUEST_CODE_EMAIL);
			break;

		case R.id.item_modify_psw:
			Intent intentPsw = new Intent(mContext, SubActivity.class);
			Bundle bundlePsw = new Bundle();
			bundlePsw.putString(SubActivity.EXTRA_FRAGMENT_NAME,
					ModifyPswFragment.class.getName());
			intentPsw.putExtras(bundlePsw);
			startActivityForResult(intentPsw, REQUEST_CODE_EMAIL);
			break;

		case R.id.item_exit:
			// Both push callbacks do nothing, so the outcome of unregistering is ignored.
			XGPushManager.unregisterPush(mContext, new XGIOperateCallback() {
				@Override
				public void onSuccess(Object data, int flag) {
				}

				@Override
				public void onFail(Object data, int errCode,
						String msg) {
				}
			});
			((MainActivity) getActivity()).updatePush(2, "_");
			break;

		case R.id.ibt_more:
			// Opens ModifyInfoFragment, the screen whose tag EditTextFragment's requests also use.
			Intent intent = new Intent(mContext, SubActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString(SubActivity.EXTRA_FRAGMENT_NAME,
					ModifyInfoFragment.class.getName());
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		default:
			break;

		}
	}

	/**
	 * 
	 * 类名 上传头像
	 * 
	 */
	private class UpLoadAvatarTask extends
			AsyncTask<Object, Integer, ResultObj> {
		/**
		 * Kept so onPostExecute can show the local image when the server returns no URL.
		 */
		private Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the dialog appears before the
			// upload starts.
			loadingDialog.setTitle(R.string.uploading_avatar);
			loadingDialog.show();

			super.onPreExecute();
		}

		@Override
		protected ResultObj doInBackground(Object... params) {

			// The upload sends an empty form map with just the one file.
			TreeMap<String, String> paramsMap = new TreeMap<>();
			List<UploadFile> uploadFiles = new ArrayList<>();
			// params[0] is the Bitmap passed to execute() in uploadAvatar.
			bitmap = (Bitmap) params[0];
			// The server receives the bitmap's bytes under the form field "FileAvatar", named
			// strAvatarName.
			UploadFile file = new UploadFile(strAvatarName,
					"FileAvatar", ImageUtil.bitmap2Bytes(bitmap));
			uploadFiles.add(file);
			String url = Config.REQUEST_URL + "User/updateavatar";

			// Blocks this background thread until the server replies, returning the raw JSON.
			String json = RequestFactory.upLoadFile(mContext, url, paramsMap,
					uploadFiles);

			Log.i("tag", "json:" + json);
			return JsonUtil.getSimple(json);
		}

		@Override
		protected void onPostExecute(ResultObj result) {
			if (result.nFlag == 1) {
				String url = result.Data.strAvatar;
				// With no URL the cropped bitmap is shown directly; with one it is loaded through
				// the image loader and saved to preferences.
				if (TextUtils.isEmpty(url)) {
					ivAvatar.setImageBitmap(bitmap);// 显示选择的图片
				} else {
					imageLoader.displayImage(url, ivAvatar, options);
					UserInfo_SF_Util.setString(mContext,
							R.string.GZTWOA_USER_strPhoto, url);
				}
				ToastUtil.show(mContext, "上传成功");
			} else {
				ToastUtil.show(mContext, result.strError);
			}
			// Dismissed on both branches after the toast.
			loadingDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * 提交头像
	 */
	private void uploadAvatar(Bitmap avatarBitmap) {
		// A crop that returned no bitmap stops here with a message.
		if (avatarBitmap == null) {
			ToastUtil.show(mContext, R.string.error_avatar_null);
			return;
		}
		if (upLoadAvatarTask != null) {
			// A running upload is cancelled with interruption; a cancelled AsyncTask skips
			// onPostExecute, so only the newest upload updates the avatar.
			if (upLoadAvatarTask.getStatus() != AsyncTask.Status.FINISHED) {
				upLoadAvatarTask.cancel(true);
			}
		}
		upLoadAvatarTask = new UpLoadAvatarTask();
		upLoadAvatarTask.execute(avatarBitmap);
	}

	@Override
	public void onResume() {
		// Refetches on every return to this screen, which picks up edits made in sub-screens.
		super.onResume();
		get();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A 5:5 aspect ratio means a square crop; output is 300x300, and return-data puts the
		// bitmap in the "data" extra.
		if (requestCode == REQUEST_CODE_AVATAR && resultCode == Activity.RESULT_OK) {
			// 获得返回值
			Uri uriAvatar = data.getData();
			// 调到裁剪界面
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uriAvatar, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 5);
			intent.putExtra("aspectY", 5);
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_CODE_CUT_AVATAR);
		}
		// The crop result is only handled when data is non-null, since the bitmap comes from its
		// "data" extra.
		if (requestCode == REQUEST_CODE_CUT_AVATAR	&& resultCode == Activity.RESULT_OK) { 
			// 判断requestCode是否为裁剪返回
			if (data != null) {
				Bitmap avatarBitmap = data.getParcelableExtra(
						"data");
				uploadAvatar(avatarBitmap);
			}
		}

		if (requestCode == REQUEST_CODE_PHONE && resultCode == Activity.RESULT_OK) {
			// If the extra is absent, concatenation shows "null".
			tvPhone.setText(""
					+ data.getStringExtra(ModifyPhoneOrEmailFragment.RESULT_VALUE));
		}

		// Also runs for RESULT_OK from any screen started with REQUEST_CODE_EMAIL.
		if (requestCode == REQUEST_CODE_EMAIL && resultCode == Activity.RESULT_OK) {
			tvEmail.setText(""
					+ data.getStringExtra(ModifyPhoneOrEmailFragment.RESULT_VALUE));
		}

		// The base class receives every result after these checks.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// This cancels the requests tagged with this class name, matching the tag set in get(),
		// so no callback reaches views after destroy, and ends the queue's threads.
		if (mQueue != null) {
			mQueue.cancelAll(InfoMainFragment.class.getName());
			mQueue.stop();
		}
		super.onDestroy();
	}
}
