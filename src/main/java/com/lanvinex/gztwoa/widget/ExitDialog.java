/*
 * Exit confirmation dialog; the caller's listener receives both the confirm and the cancel click
 * and tells them apart by view id.
 */
package com.lanvinex.gztwoa.widget;

import android.content.Context;
import android.view.View;

import com.lanvinex.gztwoa.R;

/**
 * 退出确认框
 */
public class ExitDialog extends ButtonDialog {

	public ExitDialog(Context context, View.OnClickListener listener) {
		super(context, R.layout.dialog_exit, listener, R.id.bt_exit_confirm, R.id.bt_exit_cancel);
	}
}
