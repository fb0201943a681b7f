/*
 * Reuses AppAdapter's rows for AppMainFragment2 and sends option clicks to that fragment instead
 * of to an AppListFragment.
 */
package com.lanvinex.gztwoa.ui.app.adapter;

import android.content.Context;

import com.lanvinex.gztwoa.model.App;
import com.lanvinex.gztwoa.ui.app.AppMainFragment2;

import java.util.List;

/**
 * AppAdapter for AppMainFragment2's lists: the option button reports to that fragment.
 */
public class AppAdapter2 extends AppAdapter {

	private final AppMainFragment2 fragment;

	public AppAdapter2(Context mContext, List<App> data, int nType, AppMainFragment2 fragment) {
		// Passes null as the base fragment because the optionClicked override below never reads
		// it.
		super(mContext, data, nType, null);
		this.fragment = fragment;
	}

	@Override
	protected void optionClicked(int position) {
		fragment.optionClicked(position);
	}
}
