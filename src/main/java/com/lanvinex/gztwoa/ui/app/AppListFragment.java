/*
 * Shows one list of apps, loaded page by page, inside a parent fragment, and reads the list kind
 * (mine or all) from the EXTRA_TYPE argument. Pulling the header reloads from the first page and
 * pulling the footer fetches the next one. Both go through get(), which posts a Volley request
 * whose success listener fills data and advances nPage. Tapping a row in the all-apps list, or the
 * permission button in the option dialog, opens the authorization screen through the parent
 * fragment. Its result comes back through the parent's onActivityResult and updates the privilege
 * of the row at nPosition.
 */
package com.lanvinex.gztwoa.ui.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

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
import com.lanvinex.gztwoa.ui.app.adapter.AppAdapter;
import com.lanvinex.gztwoa.ui.base.BaseFragment;
import com.lanvinex.gztwoa.ui.gorup.FriendListFragment;
import com.lanvinex.gztwoa.ui.main.SubActivity;
import com.lanvinex.gztwoa.util.ToastUtil;
import com.lanvinex.gztwoa.widget.OptionDialog;
import com.lanvinex.gztwoa.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * 应用列表
 */
public class AppListFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Request code for the authorization screen; onActivityResult ignores results carrying any
     * other code.
     */
    private static final int REQUEST_CODE_AU = 251;

    private PullToRefreshView p2rv;
    private ListView lv;
    private AppAdapter adapter;

    private OptionDialog optionDialog;

    /**
     * Reused by every call to get(): it is cleared and refilled, so only the current page, page
     * size and type are sent.
     */
    private TreeMap<String, String> paramsGet;
    private Response.Listener<ResultObj> succGet;
    private Response.ErrorListener errorGet;
    private RequestQueue mQueue = null;
    private HttpRequest4Zun1<ResultObj> requestGet;

    /**
     * The adapter is built on this same list object, so the listeners change it in place and then
     * call notifyDataSetChanged instead of replacing it.
     */
    private List<App> data;

    /**
     * Next page to ask for: it starts at 1, a header refresh resets it to 1, and each successful
     * page raises it by one.
     */
    private int nPage = 1;
    private int nPageSize = 20;
    /**
     * List kind, TYPE_MY or TYPE_ALL once initData has read the arguments; -1 before then.
     */
    private int nType = -1;

    public static final String EXTRA_TYPE = "EXTRA_TYPE";

    public static final int TYPE_MY = 1;
    public static final int TYPE_ALL = 2;

    public static AppListFragment getInstance(Bundle args) {
        AppListFragment fg = new AppListFragment();
        fg.setArguments(args);
        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.app_list_fragment, null);
        initViews();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initData reads the arguments and attaches the adapter to lv, which initViews found in
        // onCreateView, so it has to run after the view exists.
        initData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initViews() {
        p2rv = (PullToRefreshView) findViewById(R.id.p2rv);
        lv = (ListView) findViewById(R.id.lv);
        setListener();
    }

    @Override
    protected void setListener() {
        lv.setOnItemClickListener(this);
        // A header pull means refresh, and get(false) restarts at page 1.
        p2rv.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                get(false);
            }
        });
        // A footer pull means load more, and get(true) keeps the current nPage.
        p2rv.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                get(true);
            }
        });
        succGet = new Response.Listener<ResultObj>() {
            @Override
            public void onResponse(ResultObj response) {
                // nFlag 1 marks success; any other value shows the server's strError.
                if (response.nFlag == 1) {
                    // Page 1 replaces the list instead of appending to it, so a refresh does not
                    // duplicate rows.
                    if (nPage == 1) {
                        data.clear();
                    }
                    data.addAll(response.AppList);
                    adapter.notifyDataSetChanged();
                    nPage++;
                    // Example: with nMaxPage 3, the third success makes nPage 4, and 4 > 3 turns
                    // footer loading off until the next header refresh turns it back on.
                    if (nPage > response.nMaxPage) {
                        p2rv.setEnablePullLoadMoreDataStatus(false);
                    }
                } else {
                    ToastUtil.show(mContext, response.strError);
                }
                // Reached on both branches here and also in errorGet, so the pull indicator stops
                // whatever the outcome.
                p2rv.setRefreshComplete();
            }
        };
        errorGet = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(mContext, "网络不给力!");
                p2rv.setRefreshComplete();
            }
        };
    }


    @Override
    protected void initData() {
        // This fragment has its own queue; onDestroy cancels the tagged requests on it and stops
        // it.
        mQueue = Volley.newRequestQueue(mContext);
        // Falls back to TYPE_ALL when the argument is missing.
        nType = args.getInt(EXTRA_TYPE, TYPE_ALL);
        data = new ArrayList<App>();
        adapter = new AppAdapter(mContext, data, nType, this);
        lv.setAdapter(adapter);
    }

    /**
     * Row last tapped or whose options were opened; onClick and onActivityResult both work on the
     * row at this index.
     */
    private int nPosition = -1;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        nPosition = position;
        // Only the all-apps list reacts to a tap; in TYPE_MY a tap does nothing.
        switch (nType) {
            case TYPE_ALL:
                Intent intentPro = new Intent(mContext, SubActivity.class);
                Bundle bundlePro = new Bundle();
                bundlePro.putString(SubActivity.EXTRA_FRAGMENT_NAME, AppAuthorizationFragment.class.getName());
                bundlePro.putSerializable(AppAuthorizationFragment.EXTRA_APP, data.get(position));
                intentPro.putExtras(bundlePro);
                // Started through the parent fragment, so the result arrives in the parent's
                // onActivityResult, which passes it on to the child fragment that is showing.
                getParentFragment().startActivityForResult(intentPro, REQUEST_CODE_AU);
                break;

            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // Buttons of the option dialog opened by optionClicked; every case dismisses the dialog.
        switch (v.getId()) {
            case R.id.bt_open:
                optionDialog.dismiss();
                break;

            case R.id.bt_jurisdiction:
                Intent intentPro = new Intent(mContext, SubActivity.class);
                Bundle bundlePro = new Bundle();
                bundlePro.putString(SubActivity.EXTRA_FRAGMENT_NAME, AppAuthorizationFragment.class.getName());
                // Uses the row that optionClicked saved.
                bundlePro.putSerializable(AppAuthorizationFragment.EXTRA_APP, data.get(nPosition));
                intentPro.putExtras(bundlePro);
                getParentFragment().startActivityForResult(intentPro, REQUEST_CODE_AU);
                optionDialog.dismiss();
                break;

            case R.id.bt_remove:

                optionDialog.dismiss();
                break;

            default:
                break;
        }
    }

    private void get(boolean isLoadMore) {
        // A refresh restarts at page 1 and turns load-more back on; load-more keeps nPage as the
        // last success left it.
        if (!isLoadMore) {
            nPage = 1;
            p2rv.setEnablePullLoadMoreDataStatus(true);
        }

        if (paramsGet == null) {
            paramsGet = new TreeMap<String, String>();
        }
        paramsGet.clear();
        String url = Config.REQUEST_URL + "App/getapplist";
        paramsGet.put("nPage", String.valueOf(nPage));
        paramsGet.put("nPageSize", String.valueOf(nPageSize));
        paramsGet.put("nType", String.valueOf(nType));
        // The outcome is handled by succGet or errorGet, which setListener built.
        requestGet = RequestFactory.sendRequest(mContext, url, ResultObj.class, paramsGet,
                succGet, errorGet);
        // The tag must match the string passed to cancelAll in onDestroy, or the request outlives
        // the fragment's cancel.
        requestGet.setTag(FriendListFragment.class.getName());
        mQueue.add(requestGet);
    }

    /**
     * Remembers the row, then shows the option dialog, which is created on first use and reused
     * after that.
     */
    public void optionClicked(int position) {
        nPosition = position;
        if (optionDialog == null) {
            optionDialog = new OptionDialog(mContext, this);
        }
        optionDialog.show();
        Log.i("tag", "position:" + position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_AU) {
            if (resultCode == Activity.RESULT_OK) {
                String strMyPrivilege = data.getStringExtra(AppAuthorizationFragment.RESULT_MYAU);
                Log.i("tag", "strMyPrivilege:" + strMyPrivilege);
                // The Intent parameter hides the data field, so the list is reached through
                // this.data; nPosition is the row that started the authorization screen.
                this.data.get(nPosition).strMyPrivilege = strMyPrivilege;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the requests carrying the tag set in get(), then stops the queue's dispatchers.
        mQueue.cancelAll(FriendListFragment.class.getName());
        mQueue.stop();
        super.onDestroy();
    }
}
