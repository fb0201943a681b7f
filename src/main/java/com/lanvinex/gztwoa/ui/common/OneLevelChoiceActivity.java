/*
 * Picks one item from a single-level table in the assets database, with all the work done in
 * initData and onItemClick. data and the adapter's names are filled in the same order, so a
 * clicked list position indexes data directly.
 */
package com.lanvinex.gztwoa.ui.common;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.lanvinex.gztwoa.data_stroage.database.AssetsDatabaseController;
import com.lanvinex.gztwoa.data_stroage.database.AssetsDatabaseManager;
import com.lanvinex.gztwoa.model.OneLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * 一级数据选择 (民族, 学历): lists the rows of the table named by TABLE_NAME that are not deleted,
 * with OneLevel_selected checked; a pick is returned as OneLevel_result.
 */
public class OneLevelChoiceActivity extends ChoiceActivity {

	/**
	 * Holds only the rows shown, in list order.
	 */
	private final List<OneLevel> data = new ArrayList<OneLevel>();

	@Override
	protected void initData() {
		SQLiteDatabase db = AssetsDatabaseManager.getManager().getDatabase(AssetsDatabaseController.DB_NAME);
		List<String> names = new ArrayList<String>();
		for (OneLevel item : AssetsDatabaseController.getOneLevelList(db, getIntent().getStringExtra("TABLE_NAME"))) {
			// Rows whose isDeleted is not 0 are skipped and cannot be picked.
			if (item.getIsDeleted() == 0) {
				data.add(item);
				names.add(item.getName());
			}
		}
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		// The default of 0 checks nothing unless a row has id 0.
		int nSelected = getIntent().getIntExtra("OneLevel_selected", 0);
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getId() == nSelected) {
				lv.setItemChecked(i, true);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns the whole OneLevel as a Serializable extra and closes the screen.
		setResult(RESULT_OK, new Intent().putExtra("OneLevel_result", data.get(position)));
		finish();
	}
}
