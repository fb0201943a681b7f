package com.lanvinex.gztwoa.ui.base;

import android.app.Activity;

/**
 * 所有Activity的基类: views are looked up in initViews, listeners set in setListener and data
 * loaded in initData.
 */
public abstract class BaseActivity extends Activity {

	protected abstract void initViews();

	protected abstract void setListener();

	protected abstract void initData();
}
