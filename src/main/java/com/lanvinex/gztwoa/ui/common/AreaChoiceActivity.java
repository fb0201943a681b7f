/*
 * Lets the user pick an area from a tree in the assets database, one level per screen, on
 * ChoiceActivity's single-choice list. showAreas reloads data and names for a parent id and checks
 * the preselected area again. parents is a stack of the parent ids of the levels above: a
 * drill-down pushes onto it and Back pops it, so its size is the current depth.
 */
package com.lanvinex.gztwoa.ui.common;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.lanvinex.gztwoa.data_stroage.database.AssetsDatabaseController;
import com.lanvinex.gztwoa.data_stroage.database.AssetsDatabaseManager;
import com.lanvinex.gztwoa.model.Area;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 地区选择: starts at the top level and drills down by parent id, up to area_level levels. An area
 * on the last level, or one with no children, is returned as area_result. Back goes up a level.
 */
public class AreaChoiceActivity extends ChoiceActivity {

	private ArrayAdapter<String> adapter;
	private SQLiteDatabase db;

	private final List<Area> data = new ArrayList<Area>();
	private final List<String> names = new ArrayList<String>();
	/**
	 * Pushing the clicked area's own parent id lets Back show again the level the user came from.
	 */
	private final LinkedList<Integer> parents = new LinkedList<Integer>();

	private int nLevel;
	private int nSelected;

	@Override
	protected void initData() {
		db = AssetsDatabaseManager.getManager().getDatabase(AssetsDatabaseController.DB_NAME);
		// The depth limit, 3 by default.
		nLevel = getIntent().getIntExtra("area_level", 3);
		// Id of the area to show checked, on whichever level lists it.
		nSelected = getIntent().getIntExtra("area_selected", 0);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names);
		lv.setAdapter(adapter);
		// Parent id 0 is used as the top level.
		showAreas(0);
	}

	private void showAreas(int nParentId) {
		data.clear();
		names.clear();
		data.addAll(AssetsDatabaseController.getAreas(db, nParentId));
		// Clearing first stops the previous level's checked position from carrying over to this
		// list.
		lv.clearChoices();
		for (int i = 0; i < data.size(); i++) {
			names.add(data.get(i).getName());
			if (data.get(i).getId() == nSelected) {
				lv.setItemChecked(i, true);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Area area = data.get(position);
		// Drills down only while a deeper level is allowed. With nLevel 3, clicks at depth 0 or 1
		// (parents size 0 or 1) go down a level, but at depth 2 the area is returned even if it
		// has children.
		if (parents.size() + 1 < nLevel && area.getChildCount() > 0) {
			parents.push(area.getParentid());
			showAreas(area.getId());
		} else {
			// The clicked Area goes back whole, as a Serializable extra.
			setResult(RESULT_OK, new Intent().putExtra("area_result", area));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (parents.isEmpty()) {
			super.onBackPressed();
		} else {
			// Shows the level above; popping keeps parents in step with the depth, so the
			// drill-down limit still holds.
			showAreas(parents.pop());
		}
	}
}
