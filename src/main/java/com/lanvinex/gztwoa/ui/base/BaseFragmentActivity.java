/*
 * Base class for FragmentActivity screens; it declares the initViews, setListener and initData
 * steps that each subclass supplies and calls itself.
 */
package com.lanvinex.gztwoa.ui.base;

import android.support.v4.app.FragmentActivity;

/**
 * 带Fragment的Activity的基类
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	protected abstract void initViews();

	protected abstract void setListener();

	protected abstract void initData();
}
