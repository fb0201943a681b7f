/*
 * Binds a list of App objects to ListView rows and reuses the row views the list hands back. Each
 * row shows the name, the description and an image loaded through Universal Image Loader. Only on
 * the TYPE_MY list does it also show an option button; that button's click goes through
 * optionClicked to the owning AppListFragment, and subclasses override optionClicked to send it
 * elsewhere.
 */
package com.lanvinex.gztwoa.ui.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.model.App;
import com.lanvinex.gztwoa.ui.app.AppListFragment;

import java.util.List;

/**
 * 应用列表适配器: a row shows the app's image, name and description. Rows of the My list
 * (TYPE_MY) have an option button that reports the row's position through optionClicked.
 */
public class AppAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<App> data;
	private final int nType;
	/**
	 * May be null when a subclass overrides optionClicked, as AppAdapter2 does.
	 */
	private final AppListFragment fragment;

	public AppAdapter(Context mContext, List<App> data, int nType, AppListFragment fragment) {
		this.mContext = mContext;
		this.data = data;
		this.nType = nType;
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against parent but not attached, so the row gets the parent's layout
			// params.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_app, parent, false);
		}
		App app = data.get(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(app.strName);
		((TextView) convertView.findViewById(R.id.tv_desc)).setText(app.strDesc);
		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
		// Sets the placeholder first so a reused row does not show the previous app's image while
		// the new one loads.
		ivIcon.setImageResource(R.drawable.ic_launcher);
		ImageLoader.getInstance().displayImage(app.strImgUrl, ivIcon);
		View ibtOption = convertView.findViewById(R.id.ibt_option);
		// Set on every bind, because a reused row keeps whatever visibility it had before.
		ibtOption.setVisibility(nType == AppListFragment.TYPE_MY ? View.VISIBLE : View.GONE);
		// A new listener on each bind captures this row's position; an old listener would report
		// the position the row showed before.
		ibtOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optionClicked(position);
			}
		});
		return convertView;
	}

	protected void optionClicked(int position) {
		fragment.optionClicked(position);
	}
}
