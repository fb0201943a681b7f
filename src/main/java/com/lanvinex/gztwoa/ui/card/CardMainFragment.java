/*
 * A web page fragment whose URL comes from Config for the friend type instead of from the url
 * argument.
 */
package com.lanvinex.gztwoa.ui.card;

import android.os.Bundle;

import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.ui.main.fragment.WebFragment;

/**
 * 名片页面: the web page of Config.TYPE_FRIEND.
 */
public class CardMainFragment extends WebFragment {

	/**
	 * Attaches args as the fragment's arguments, which BaseFragment reads in onCreate.
	 */
	public static CardMainFragment getInstance(Bundle args) {
		CardMainFragment fg = new CardMainFragment();
		fg.setArguments(args);
		return fg;
	}

	@Override
	protected String getUrl() {
		return Config.getUrl(mContext, Config.TYPE_FRIEND);
	}
}
