package com.lanvinex.gztwoa.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 所有Fragment的基类. contentView is the view made in onCreateView, mContext the host activity and
 * args the fragment's arguments.
 */
public abstract class BaseFragment extends Fragment {

	protected View contentView;

	protected Context mContext;

	protected Bundle args;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		args = getArguments();
	}

	protected View findViewById(int id) {
		return contentView.findViewById(id);
	}

	protected abstract void initViews();

	protected abstract void setListener();

	protected abstract void initData();
}
