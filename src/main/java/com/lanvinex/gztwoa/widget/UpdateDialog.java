/*
 * A ButtonDialog on the dialog_update layout whose two buttons report clicks to one listener.
 * setData fills the version and notes and, for a forced update, hides the later button and blocks
 * cancelling.
 */
package com.lanvinex.gztwoa.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanvinex.gztwoa.R;

/**
 * 版本更新框: "update now" and "later"; a forced update hides "later" and cannot be cancelled.
 */
public class UpdateDialog extends ButtonDialog {

	public UpdateDialog(Context context, View.OnClickListener listener) {
		super(context, R.layout.dialog_update, listener, R.id.bt_update_now, R.id.bt_next_time);
	}

	public void setData(String strVersion, String strUpdateInfo, int nForcedUpdate) {
		// Only the value 1 marks a forced update; 0, 2 or any other number leaves both choices
		// available.
		boolean isForced = nForcedUpdate == 1;
		((TextView) findViewById(R.id.tv_version)).setText(strVersion);
		((TextView) findViewById(R.id.tv_update_info)).setText(strUpdateInfo);
		findViewById(R.id.bt_next_time).setVisibility(isForced ? View.GONE : View.VISIBLE);
		setCancelable(!isForced);
	}
}
