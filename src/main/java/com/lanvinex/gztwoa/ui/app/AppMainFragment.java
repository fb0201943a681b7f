/*
 * Hosts two child list fragments, one for my apps and one for all apps, and switches between them
 * with a radio group. Each child is created the first time its tab is checked, with its list type
 * in the arguments. After that it is kept, and hidden or shown instead of rebuilt. Activity
 * results are passed to whichever child is showing, because a child starts its authorization
 * screen through this fragment.
 */
package com.lanvinex.gztwoa.ui.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.ui.base.BaseFragment;

/**
 * 应用主界面
 */
public class AppMainFragment extends BaseFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    public ImageButton ibtBack;
    private TextView tvTitle;

    private RadioGroup rgp;

    private AppListFragment fgMyApp;
    private AppListFragment fgAllApp;

    /**
     * Child that is currently added and visible in frame_app; null until a tab is first checked.
     */
    private AppListFragment fgCurrent;

    public static AppMainFragment getInstance(Bundle args) {
        AppMainFragment fg = new AppMainFragment();
        fg.setArguments(args);
        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.app_main_fragment, null);
        initViews();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData runs after super so the views that initViews found are ready to update.
        initData();
    }

    @Override
    protected void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_topbar_title);
        ibtBack = (ImageButton) findViewById(R.id.ibt_back);

        rgp = (RadioGroup) findViewById(R.id.rgp);
        setListener();
    }

    @Override
    protected void setListener() {
        rgp.setOnCheckedChangeListener(this);
    }

    @Override
    protected void initData() {
        tvTitle.setText(R.string.application);
        // Checking the my-apps tab, when this changes the selection, goes through
        // onCheckedChanged, which creates and shows that child.
        rgp.check(R.id.rbt_my_app);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Bundle appArgs;
        switch (checkedId) {
            case R.id.rbt_my_app:
                // Created once and then reused, so its loaded list survives tab switches.
                if (fgMyApp == null) {
                    appArgs = new Bundle();
                    appArgs.putInt(AppListFragment.EXTRA_TYPE, AppListFragment.TYPE_MY);
                    fgMyApp = AppListFragment.getInstance(appArgs);
                }
                switchFragment(fgMyApp);
                break;

            case R.id.rbt_all_app:
                if (fgAllApp == null) {
                    appArgs = new Bundle();
                    appArgs.putInt(AppListFragment.EXTRA_TYPE, AppListFragment.TYPE_ALL);
                    fgAllApp = AppListFragment.getInstance(appArgs);
                }
                switchFragment(fgAllApp);
                break;

            default:
                break;
        }
    }

    private void switchFragment(AppListFragment fragment) {
        // Choosing the child that is already showing does nothing.
        if (fgCurrent == fragment) return;
        if (fgCurrent != null && fgCurrent != fragment) {
            getChildFragmentManager().beginTransaction().hide(fgCurrent).commit();
        }
        fgCurrent = fragment;
        // On first use the child is added into frame_app; after that it was hidden by an earlier
        // switch, so it is shown again.
        if (!fgCurrent.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.frame_app, fgCurrent).commit();
        } else if (fgCurrent.isHidden()) {
            getChildFragmentManager().beginTransaction().show(fgCurrent).commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards to the child that is showing; while fgCurrent is null, only the superclass sees
        // the result.
        if (fgCurrent != null) {
            fgCurrent.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
