/*
 * Builds its ListView in code and passes item clicks to the caller's listener; the dialog does not
 * dismiss itself when an item is picked.
 */
package com.lanvinex.gztwoa.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvinex.gztwoa.R;

/**
 * 政治面貌选择框: lists R.array.political; a pick goes to the caller's item listener.
 */
public class PoliticalSelectDialog extends Dialog {

	public PoliticalSelectDialog(Context context, AdapterView.OnItemClickListener listener) {
		super(context);
		setTitle(R.string.political_status);
		ListView lv = new ListView(context);
		lv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				context.getResources().getStringArray(R.array.political)));
		// Positions follow the order of the string array, so the caller can index
		// R.array.political with them.
		lv.setOnItemClickListener(listener);
		setContentView(lv);
	}
}
