/*
 * A dialog with three buttons (bt_open, bt_jurisdiction and bt_remove), each reported to the
 * caller's listener by its id.
 */
package com.lanvinex.gztwoa.widget;

import android.content.Context;
import android.view.View;

import com.lanvinex.gztwoa.R;

/**
 * 应用操作框
 */
public class OptionDialog extends ButtonDialog {

	public OptionDialog(Context context, View.OnClickListener listener) {
		super(context, R.layout.dialog_option, listener, R.id.bt_open, R.id.bt_jurisdiction, R.id.bt_remove);
	}
}
