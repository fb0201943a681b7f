/*
 * Hosts one fragment chosen at run time: the intent names its class, and all of the intent's
 * extras become its arguments.
 */
package com.lanvinex.gztwoa.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.ui.base.BaseFragmentActivity;

/**
 * 二级界面: shows the fragment whose class name is in EXTRA_FRAGMENT_NAME, with the intent's extras
 * as its arguments.
 */
public class SubActivity extends BaseFragmentActivity {

	public static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_activity);
		// When the activity is re-created, the fragment manager restores the fragment it already
		// added; adding it again would stack a second copy.
		if (savedInstanceState == null) {
			initViews();
		}
	}

	@Override
	protected void initViews() {
		Bundle extras = getIntent().getExtras();
		// Fragment.instantiate needs a public no-argument constructor on the named class.
		Fragment fragment = Fragment.instantiate(this, extras.getString(EXTRA_FRAGMENT_NAME), extras);
		getSupportFragmentManager().beginTransaction().add(R.id.frame_content, fragment).commit();
	}

	@Override
	protected void setListener() {
	}

	@Override
	protected void initData() {
	}
}
