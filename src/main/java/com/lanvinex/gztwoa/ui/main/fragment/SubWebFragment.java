package com.lanvinex.gztwoa.ui.main.fragment;

import android.view.View;

import com.lanvinex.gztwoa.R;

/**
 * 二级网页Fragment, shown in SubActivity: its top bar with the back button takes the place of
 * MainActivity's menu.
 */
public class SubWebFragment extends WebFragment {

	@Override
	protected void setListener() {
		super.setListener();
		findViewById(R.id.ibt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	@Override
	protected void showMenu(boolean isShow) {
		findViewById(R.id.layout_topbar).setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
}
