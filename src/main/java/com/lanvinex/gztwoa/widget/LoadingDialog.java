/*
 * A progress dialog whose message can be set from a string resource or from a plain string.
 */
package com.lanvinex.gztwoa.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载提示框
 */
@SuppressWarnings("deprecation")
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
	}

	public void setMsg(int nResId) {
		// Resolves the resource id through the dialog's own context before setting it.
		setMessage(getContext().getString(nResId));
	}

	public void setMsg(String strMsg) {
		setMessage(strMsg);
	}
}
