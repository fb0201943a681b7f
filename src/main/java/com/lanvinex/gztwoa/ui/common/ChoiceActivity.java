/*
 * Base screen for list pickers. onCreate sets the layout and runs initViews, which titles the top
 * bar, makes the list single-choice and wires listeners; it then runs initData, which each
 * subclass fills in to load its list. Item clicks go to the subclass's onItemClick.
 */
package com.lanvinex.gztwoa.ui.common;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.ui.base.BaseActivity;
import com.lanvinex.gztwoa.widget.TopBar;

/**
 * 选择界面: a single-choice list under a top bar titled by the extra TITLE; its back button goes
 * back.
 */
public abstract class ChoiceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Set in initViews, so it is ready for subclasses by the time initData runs.
	 */
	protected ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choice_activity);
		initViews();
		initData();
	}

	@Override
	protected void initViews() {
		TopBar.setTitle(this, getIntent().getStringExtra("TITLE"));
		lv = (ListView) findViewById(R.id.lv);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setListener();
	}

	@Override
	protected void setListener() {
		TopBar.getBack(this).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routes the top bar's back through onBackPressed, so subclasses that override it,
				// such as AreaChoiceActivity, handle this button too.
				onBackPressed();
			}
		});
		lv.setOnItemClickListener(this);
	}
}
