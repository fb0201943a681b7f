/*
 * A web page fragment whose URL comes from Config for the league type instead of from the url
 * argument.
 */
package com.lanvinex.gztwoa.ui.gorup;

import android.os.Bundle;

import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.ui.main.fragment.WebFragment;

/**
 * 组织页面: the web page of Config.TYPE_LEAGUE.
 */
public class GroupMainFragment extends WebFragment {

	/**
	 * Attaches args as the fragment's arguments, which BaseFragment reads in onCreate.
	 */
	public static GroupMainFragment getInstance(Bundle args) {
		GroupMainFragment fg = new GroupMainFragment();
		fg.setArguments(args);
		return fg;
	}

	@Override
	protected String getUrl() {
		return Config.getUrl(mContext, Config.TYPE_LEAGUE);
	}
}
