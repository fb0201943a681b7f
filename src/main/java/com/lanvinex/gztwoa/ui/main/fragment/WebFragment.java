/*
 * Wraps a WebView with JavaScript enabled. onCreateView inflates the layout and runs initViews,
 * which finds the view and installs a WebViewClient through setListener. onActivityCreated then
 * runs initData, which loads getUrl. Each page start goes through onUrl, which either sends the
 * user to log in or shows or hides the menu through showMenu; subclasses override getUrl or
 * showMenu for their own page and host.
 */
package com.lanvinex.gztwoa.ui.main.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.ui.base.BaseFragment;
import com.lanvinex.gztwoa.ui.main.LoginActivity;
import com.lanvinex.gztwoa.ui.main.MainActivity;
import com.lanvinex.gztwoa.util.ToastUtil;

/**
 * 网页Fragment: loads the "url" argument. Each page started decides whether MainActivity's menu
 * shows (Config.isNeedShow) and whether the user must log in again (Config.isNeedReLogin).
 */
public class WebFragment extends BaseFragment {

	/**
	 * Null until onCreateView runs, which is why reload and chatGetMsg check it first.
	 */
	protected WebView webView;

	public static WebFragment newInstance(Bundle args) {
		WebFragment fg = new WebFragment();
		fg.setArguments(args);
		return fg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view itself.
		contentView = inflater.inflate(R.layout.web_fragment, null);
		initViews();
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading waits until here, when mContext and args from onCreate are set and the host
		// activity exists.
		initData();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initViews() {
		webView = (WebView) findViewById(R.id.wv);
		webView.getSettings().setJavaScriptEnabled(true);
		setListener();
	}

	@Override
	protected void setListener() {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Runs as a page starts, so a URL that calls for a new login is handled before
				// that page finishes loading.
				onUrl(url);
			}
		});
	}

	@Override
	protected void initData() {
		webView.loadUrl(getUrl());
	}

	protected String getUrl() {
		// Subclasses that override getUrl need no url argument.
		return args.getString("url");
	}

	private void onUrl(String url) {
		String strMessage = Config.isNeedReLogin(url);
		if (!TextUtils.isEmpty(strMessage)) {
			// 登录失效, 重新登录
			RequestFactory.cleanCache(mContext);
			ToastUtil.show(mContext, strMessage);
			startActivity(new Intent(mContext, LoginActivity.class));
			// Finishing the host keeps Back from returning to the page that asked for a new login.
			getActivity().finish();
			// Skips showMenu, since the host is closing.
			return;
		}
		showMenu(Config.isNeedShow(url));
	}

	protected void showMenu(boolean isShow) {
		// Only MainActivity has this menu; in any other host the base version does nothing.
		if (getActivity() instanceof MainActivity) {
			if (isShow) {
				((MainActivity) getActivity()).showMenu();
			} else {
				((MainActivity) getActivity()).hideMenu();
			}
		}
	}

	public void reload() {
		// The view is made only once the fragment is added, and the first load happens then.
		if (webView != null) {
			webView.reload();
		}
	}

	/**
	 * 刷新聊天信息: asks the chat page's own script for the new messages.
	 */
	public void chatGetMsg(String strUserId, String strFriendId) {
		if (webView != null) {
			// Runs as a javascript: URL in the current page, so that page must define chatGetMsg.
			webView.loadUrl("javascript:chatGetMsg('" + strUserId + "','" + strFriendId + "')");
		}
	}
}
