package com.lanvinex.gztwoa.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * A dialog of one layout whose buttons all report to the caller's click listener, which tells
 * them apart by id.
 */
public class ButtonDialog extends Dialog {

	protected ButtonDialog(Context context, int nLayoutId, View.OnClickListener listener, int... buttonIds) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(nLayoutId);
		for (int id : buttonIds) {
			findViewById(id).setOnClickListener(listener);
		}
	}
}
