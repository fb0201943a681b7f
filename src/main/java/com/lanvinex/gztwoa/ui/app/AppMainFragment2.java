/*
 * Shows apps in one ListView that swaps between two adapters: the whole catalogue and the apps the
 * user holds a privilege for. A single request in get() loads up to 1000 apps of the all type. Its
 * success listener refills dataAll and rebuilds dataMy from the entries with a non-empty
 * strMyPrivilege, so both lists hold the same App objects. Row taps and the option dialog open an
 * app's web page, its authorization screen or a remove request, each aimed at the row stored in
 * nPosition. Authorization and removal results write strMyPrivilege on those shared objects and
 * keep dataMy in step.
 */
package com.lanvinex.gztwoa.ui.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.lanvinex.gztwoa.R;
import com.lanvinex.gztwoa.model.App;
import com.lanvinex.gztwoa.model.ResultObj;
import com.lanvinex.gztwoa.net.Config;
import com.lanvinex.gztwoa.net.HttpRequest4Zun1;
import com.lanvinex.gztwoa.net.RequestFactory;
import com.lanvinex.gztwoa.ui.app.adapter.AppAdapter2;
import com.lanvinex.gztwoa.ui.base.BaseFragment;
import com.lanvinex.gztwoa.ui.gorup.FriendListFragment;
import com.lanvinex.gztwoa.ui.main.SubActivity;
import com.lanvinex.gztwoa.ui.main.fragment.SubWebFragment;
import com.lanvinex.gztwoa.util.ToastUtil;
import com.lanvinex.gztwoa.widget.LoadingDialog;
import com.lanvinex.gztwoa.widget.OptionDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * 应用主界面
 */
public class AppMainFragment2 extends BaseFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    /**
     * Request code for the authorization screen; onActivityResult acts only on this value.
     */
    private static final int REQUEST_CODE_AU = 251;

    public static final int TYPE_MY = 1;
    public static final int TYPE_ALL = 2;

    public ImageButton ibtBack;
    private TextView tvTitle;
    private RadioGroup rgp;
    private ListView lv;
    /**
     * Both adapters stay alive; onCheckedChanged puts one of them on lv, and other methods tell
     * which tab is showing by comparing lv.getAdapter() with them.
     */
    private AppAdapter2 adapterMy;
    private AppAdapter2 adapterAll;

    /**
     * get() and remove() show it, and each success or error listener dismisses it.
     */
    private LoadingDialog loadingDialog;
    private OptionDialog optionDialog;

    private RequestQueue mQueue = null;

    private TreeMap<String, String> paramsGet;
    private Response.Listener<ResultObj> succGet;
    private Response.ErrorListener errorGet;
    private HttpRequest4Zun1<ResultObj> requestGet;

    private TreeMap<String, String> paramsRemove;
    private Response.Listener<ResultObj> succRemove;
    private Response.ErrorListener errorRemove;
    private HttpRequest4Zun1<ResultObj> requestRemove;

    /**
     * dataMy holds references to objects that are also in dataAll, so a privilege change made
     * through one list shows up in the other.
     */
    private List<App> dataMy;
    private List<App> dataAll;

    private int nPage = 1;
    /**
     * Page size sent by get(); nPage never changes here, so only the first page of up to 1000 apps
     * is requested.
     */
    private int nPageSize = 1000;
    private int nType = -1;

    public static AppMainFragment2 getInstance(Bundle args) {
        AppMainFragment2 fg = new AppMainFragment2();
        fg.setArguments(args);
        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.app_main_fragment2, null);
        initViews();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    protected void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_topbar_title);
        ibtBack = (ImageButton) findViewById(R.id.ibt_back);
        ibtBack.setVisibility(View.GONE);

        rgp = (RadioGroup) findViewById(R.id.rgp);
        lv = (ListView) findViewById(R.id.lv);

        loadingDialog = new LoadingDialog(mContext);
        // Not cancelable, so the user cannot dismiss it while a request runs; only the listeners
        // close it.
        loadingDialog.setCancelable(false);
        setListener();
    }

    @Override
    protected void setListener() {
        rgp.setOnCheckedChangeListener(this);
        lv.setOnItemClickListener(this);
        succGet = new Response.Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {
                // nFlag 1 marks success; any other value shows the server's strError.
                if (response.nFlag == 1) {
                    // Both lists are rebuilt from scratch on each load.
                    dataAll.clear();
                    dataMy.clear();

                    dataAll.addAll(response.AppList);
                    // Example: three apps where only the second has a privilege string give
                    // dataAll a size of 3 and dataMy a size of 1, holding that same object.
                    for (App item : dataAll) {
                        if (!TextUtils.isEmpty(item.strMyPrivilege)) {
                            dataMy.add(item);
                        }
                    }

                    // Only the adapter on screen is notified; the other one is notified when its
                    // tab is selected in onCheckedChanged.
                    if (lv.getAdapter() == adapterMy) {
                        adapterMy.notifyDataSetChanged();
                    } else if (lv.getAdapter() == adapterAll) {
                        adapterAll.notifyDataSetChanged();
                    }
                } else {
                    ToastUtil.show(mContext, response.strError);
                }
                loadingDialog.dismiss();
            }
        };
        errorGet = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(mContext, "网络不给力!");
                loadingDialog.dismiss();
            }
        };

        succRemove = new Response.Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {
                if (response.nFlag == 1) {
                    // The privilege is cleared before the row is dropped, so the same object,
                    // still in dataAll, shows as not owned in the all tab.
                    dataMy.get(nPosition).strMyPrivilege = "";
                    dataMy.remove(nPosition);
                    adapterMy.notifyDataSetChanged();
                } else {
                    ToastUtil.show(mContext, response.strError);
                }
                loadingDialog.dismiss();
            }
        };
        errorRemove = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(mContext, "网络不给力!");
                loadingDialog.dismiss();
            }
        };
    }

    @Override
    protected void initData() {
        tvTitle.setText(R.string.application);
        mQueue = Volley.newRequestQueue(mContext);
        dataAll = new ArrayList<>();
        dataMy = new ArrayList<>();
        adapterAll = new AppAdapter2(mContext, dataAll, TYPE_ALL, this);
        adapterMy = new AppAdapter2(mContext, dataMy, TYPE_MY, this);
        // Selecting the my-apps tab goes through onCheckedChanged to put adapterMy on lv, so both
        // adapters have to exist first; get() then loads both lists.
        rgp.check(R.id.rbt_my_app);
        get();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Option-dialog buttons; each one reads dataMy at nPosition.
            case R.id.bt_open:
                Intent intentOpen = new Intent(mContext, SubActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(SubActivity.EXTRA_FRAGMENT_NAME, SubWebFragment.class.getName());
                // The URL is the app's strAppUrl followed by whatever Config.appendUrl returns for
                // this context.
                bundle.putString("url", dataMy.get(nPosition).strAppUrl + Config.appendUrl(mContext));
                intentOpen.putExtras(bundle);
                startActivity(intentOpen);
                optionDialog.dismiss();
                break;

            case R.id.bt_jurisdiction:
                Intent intentPro = new Intent(mContext, SubActivity.class);
                Bundle bundlePro = new Bundle();
                bundlePro.putString(SubActivity.EXTRA_FRAGMENT_NAME, AppAuthorizationFragment.class.getName());
                bundlePro.putSerializable(AppAuthorizationFragment.EXTRA_APP, dataMy.get(nPosition));
                intentPro.putExtras(bundlePro);
                // Started from this fragment itself, so the result comes back to its own
                // onActivityResult.
                startActivityForResult(intentPro, REQUEST_CODE_AU);
                optionDialog.dismiss();
                break;

            case R.id.bt_remove:
                // The row leaves dataMy only when succRemove runs; on failure the list is left as
                // it was.
                remove();
                optionDialog.dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbt_my_app:
                // Notified on every switch because updates made while the other tab was showing
                // did not notify this adapter.
                lv.setAdapter(adapterMy);
                adapterMy.notifyDataSetChanged();
                break;

            case R.id.rbt_all_app:
                lv.setAdapter(adapterAll);
                adapterAll.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }


    private int nPosition = -1;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both tabs share this index, which points into dataAll or dataMy depending on the checked
        // tab.
        nPosition = position;
        if (rgp.getCheckedRadioButtonId() == R.id.rbt_all_app) {
            // In the all tab, apps without a privilege go to authorization, and the rest open
            // straight in the web view.
            if (TextUtils.isEmpty(dataAll.get(nPosition).strMyPrivilege)) {
                Intent intentPro = new Intent(mContext, SubActivity.class);
                Bundle bundlePro = new Bundle();
                bundlePro.putString(SubActivity.EXTRA_FRAGMENT_NAME, AppAuthorizationFragment.class.getName());
                bundlePro.putSerializable(AppAuthorizationFragment.EXTRA_APP, dataAll.get(nPosition));
                intentPro.putExtras(bundlePro);
                startActivityForResult(intentPro, REQUEST_CODE_AU);
            } else {
                Intent intentOpen = new Intent(mContext, SubActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(SubActivity.EXTRA_FRAGMENT_NAME, SubWebFragment.class.getName());
                bundle.putString("url", dataAll.get(nPosition).strAppUrl + Config.appendUrl(mContext));
                intentOpen.putExtras(bundle);
                startActivity(intentOpen);
            }
        } else if (rgp.getCheckedRadioButtonId() == R.id.rbt_my_app) {
            // In the my-apps tab every row already has a privilege, so a tap always opens the web
            // page.
            Intent intentOpen = new Intent(mContext, SubActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(SubActivity.EXTRA_FRAGMENT_NAME, SubWebFragment.class.getName());
            bundle.putString("url", dataMy.get(nPosition).strAppUrl + Config.appendUrl(mContext));
            intentOpen.putExtras(bundle);
            startActivity(intentOpen);
        }
    }

    private void get() {
        if (paramsGet == null) {
            paramsGet = new TreeMap<String, String>();
        }
        paramsGet.clear();
        String url = Config.REQUEST_URL + "App/getapplist";
        paramsGet.put("nPage", String.valueOf(nPage));
        paramsGet.put("nPageSize", String.valueOf(nPageSize));
        // Always asks for TYPE_ALL; the my-apps list is then built on the device from
        // strMyPrivilege.
        paramsGet.put("nType", String.valueOf(TYPE_ALL));
        requestGet = RequestFactory.sendRequest(mContext, url, ResultObj.class, paramsGet,
                succGet, errorGet);
        // The tag must match the string given to cancelAll in onDestroyView.
        requestGet.setTag(FriendListFragment.class.getName());
        mQueue.add(requestGet);
        loadingDialog.show();
    }

    private void remove() {
        if (paramsRemove == null) {
            paramsRemove = new TreeMap<String, String>();
        }
        paramsRemove.clear();
        String url = Config.REQUEST_URL + "App/removeapp";
        // Removes by the app's id, taken from the my-apps row chosen in the dialog.
        paramsRemove.put("nAppID", String.valueOf(dataMy.get(nPosition).nAppID));
        requestRemove = RequestFactory.sendRequest(mContext, url, ResultObj.class, paramsRemove,
                succRemove, errorRemove);
        requestRemove.setTag(FriendListFragment.class.getName());
        mQueue.add(requestRemove);
        loadingDialog.show();
    }

    public void optionClicked(int position) {
        nPosition = position;
        if (optionDialog == null) {
            optionDialog = new OptionDialog(mContext, this);
        }
        optionDialog.show();
        Log.i("tag", "position:" + position);
    }

    /**
     * Keeps the first occurrence of each App in its original order, judging duplicates by App's
     * equals and hashCode; for example [a, b, a] becomes [a, b].
     */
    private void removeDuplicate(List<App> list) {
        Set<App> set = new HashSet<>();
        List<App> newList = new ArrayList<>();
        for (Iterator<App> iter = list.iterator(); iter.hasNext(); ) {
            App element = iter.next();
            if (set.add(element))
                newList.add(element);
        }
        list.clear();
        list.addAll(newList);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_AU) {
            if (resultCode == Activity.RESULT_OK) {
                String strMyPrivilege = data.getStringExtra(AppAuthorizationFragment.RESULT_MYAU);
                // Which list the row index refers to is decided from the adapter that is now on
                // lv.
                if (adapterAll == lv.getAdapter()) {
                    dataAll.get(nPosition).strMyPrivilege = strMyPrivilege;
                    adapterAll.notifyDataSetChanged();

                    // The shared object is added and the list then deduplicated, so an app already
                    // in dataMy is not listed twice; adapterMy is notified when its tab is next
                    // selected.
                    dataMy.add(dataAll.get(nPosition));
                    removeDuplicate(dataMy);
                } else if (adapterMy == lv.getAdapter()) {
                    // In the my-apps tab the row is already in dataMy, so only its privilege is
                    // updated.
                    dataMy.get(nPosition).strMyPrivilege = strMyPrivilege;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels the requests tagged in get() and remove(), then stops this view's queue.
     */
    @Override
    public void onDestroyView() {
        // initData makes a new queue each time the view is made again.
        mQueue.cancelAll(FriendListFragment.class.getName());
        mQueue.stop();
        super.onDestroyView();
    }
}
