/*
 * Shows one tab of paged trip records for a single order status and channel, read from the
 * fragment arguments in onCreate. The views are built in loadData, which needs rootView from
 * onCreateView; loadRecords returns at once until then. loadRecords posts a request for every
 * record from the first up to the current page, then replaces the shared records list on the UI
 * thread and sets the footer, the empty view or the card-binding prompt from the returned Count.
 * Swipe-to-refresh, scrolling to the bottom, refresh() and loadUserInfo all call loadRecords with
 * the shared page and allLoaded state.
 */
package com.fendefen.smartmetro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.BankCardBindActivity;
import com.fendefen.smartmetro.activity.QrMetroRecordDetailActivity;
import com.fendefen.smartmetro.activity.QrMetroRecordListActivity;
import com.fendefen.smartmetro.adapter.QRMetroRecordAdapter;
import com.fendefen.smartmetro.model.RouteInfo;
import com.fendefen.smartmetro.customview.BasePageFragment;
import com.fendefen.smartmetro.common.NetworkUtils;
import com.fendefen.smartmetro.util.TimeUtils;
import com.fendefen.smartmetro.k.http.HttpRequest;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 乘车记录列表
 */
public class RecordStatusFragment extends BasePageFragment {

    /**
     * Wrapped by wrapper, which adds the loading footer; the RecyclerView gets the wrapper, so
     * refreshes notify the wrapper, not this adapter.
     */
    private QRMetroRecordAdapter adapter;

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    private SwipeRefreshLayout refreshLayout;

    private ProgressBar loadingProgress;

    private HeaderAndFooterWrapper wrapper;

    private String status;
    /**
     * Passed to the adapter once and then only cleared and refilled, never reassigned.
     */
    private List<RouteInfo> records = new ArrayList<>();

    private Button bindingButton;
    /**
     * 无绑卡界面
     */
    private RelativeLayout noBindingLayout;

    /**
     * 空布局
     */
    private RelativeLayout emptyLayout;

    /**
     * 空文本描述
     */
    private TextView emptyText;
    /**
     * 加载描述
     */
    private TextView footerText;
    /**
     * 当前页
     */
    private int page = 1;

    /**
     * 分页大小
     */
    private int pageSize = 10;

    /**
     * Set after each response when fewer records came back than requested; while true, reaching
     * the bottom loads nothing more.
     */
    private boolean allLoaded = false;

    /**
     * Sent as ChannelOrder and stored in each RouteInfo; keeps 12 only if the fragment has no
     * arguments.
     */
    private int channel = 12;

    public RecordStatusFragment() {
        // Required empty public constructor
    }

    private View rootView;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static RecordStatusFragment newInstance(String param1, int param2) {
        // The status must be a numeric string, because loadData parses it with Integer.parseInt
        // and throws otherwise.
        RecordStatusFragment fragment = new RecordStatusFragment();
        Bundle args = new Bundle();
        args.putString("record.status", param1);
        args.putInt("record.channel", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            status = getArguments().getString("record.status");
            channel = getArguments().getInt("record.channel");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Loads only with a non-empty token, a connection and a bound card, and reuses the current
     * page rather than resetting it to 1.
     */
    public void refresh() {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
        if (!MyApplication.token.equals("")
                && NetworkUtils.isConnected(MyApplication.getInstance()) && MyApplication.isCardBound())
            loadRecords(page);
    }

    @Override
    public void loadData() {
        // The footer is inflated without a parent and handed to the wrapper, so the footer text
        // and spinner scroll with the list.
        View footerView = getLayoutInflater().inflate(R.layout.layout_rv_footer, null);
        footerText = (TextView) footerView.findViewById(R.id.tv_text);
        footerText.setTextColor(Color.parseColor("#8ba0bf"));
        loadingProgress = (ProgressBar) footerView.findViewById(R.id.progress);
        emptyText = (TextView) rootView.findViewById(R.id.tv_qr_empty);

        // Status 0 gets the generic empty text; any other value above 280 gets the completed
        // wording and the rest the unfinished wording, so 300 is completed and 100 is unfinished.
        if (Integer.parseInt(status) == 0) {
            emptyText.setText("暂无订单记录");
        } else {
            emptyText.setText("暂无" + ((Integer.parseInt(status) > 280) ? "已完成" : "未完成") + "的订单");
        }

        adapter = new QRMetroRecordAdapter(records);
        wrapper = new HeaderAndFooterWrapper(adapter);

        wrapper.addFootView(footerView);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_qr_metro_record);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setAdapter(wrapper);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setFocusable(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false once the list cannot move further down, which is
                // the trigger for the next page.
                if (!recyclerView.canScrollVertically(1)) {
                    if(allLoaded)
                        return;
                    else if (!NetworkUtils.isConnected(MyApplication.getInstance())) {
                        showEmpty();
                        return;
                    }
                    // The page only grows here; swipe-to-refresh sets it back to 1.
                    page++;
                    loadRecords(page);
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_record_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is dismissed at once; loadRecords shows its own progress in
                // the footer instead.
                refreshLayout.setRefreshing(false);

                // Starting again from page 1 and clearing allLoaded lets scrolling load more pages
                // after a refresh that once reached the end.
                page = 1;
                allLoaded = false;
                if (!NetworkUtils.isConnected(MyApplication.getInstance())) {
                    return;
                }
                loadRecords(page);
            }
        });

        bindingButton = (Button) rootView.findViewById(R.id.btn_binding_card);
        noBindingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_binding_card);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.rl_qr_metro_empty);

        // Offline, the list is left as it is and the empty layout is shown; online, the list is
        // revealed and no data is requested here.
        if (!NetworkUtils.isConnected(MyApplication.getInstance())) {
            noBindingLayout.setVisibility(View.GONE);
            showEmpty();
        } else {
            noBindingLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }

        bindingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the host activity, so result code 425 arrives in the activity
                // and not in this fragment.
                getActivity().startActivityForResult(new Intent(getActivity(), BankCardBindActivity.class), 425);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_record_status, container, false);
        return rootView;
    }

    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        footerText.setText("加载中……");
    }

    /**
     * Also hides the empty layout, so a successful load clears an earlier empty or offline state.
     */
    private void hideLoading() {
        loadingProgress.setVisibility(View.GONE);
        footerText.setText("");
        emptyLayout.setVisibility(View.GONE);
    }

    private void showAllLoaded() {
        loadingProgress.setVisibility(View.GONE);
        footerText.setText("已加载所有记录信息");
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the footer so the loading text does not show under the empty layout.
     */
    private void showEmpty(){
        footerText.setText("");
        loadingProgress.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    private void loadRecords(final int page) {
        // loadingProgress is set only in loadData, so a null means the views are not built yet and
        // the call is dropped.
        if (loadingProgress == null)
            return;
        showLoading();
        // Each call fetches from index 1 with Count pageSize * page, so page 3 asks for 30 records
        // and the response replaces the whole list rather than adding to it.
        new HttpRequest(getContext())
                .addHeader("ITPS_TOKEN", MyApplication.token)
                .setUrl("https://qrapi.transit.example/itps/api/qr/trade/list")
                .addParam("Index", "1")
                .addParam("Count", pageSize * page + "")
                .addParam("ChannelOrder", channel)
                .addParam("Status", status)
                .setCallback(new HttpRequest.Callback() {
                    @Override
                    public void onSuccess(final Object response) {

                        // The callback may come after the fragment has left its activity; without
                        // an activity the response is dropped and no view is touched.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject recordListJson = (JSONObject) response;
                                        final JSONArray items = recordListJson.getJSONArray("Items");
                                        int count = recordListJson.getInt("Count");
                                        // The list is cleared because each response holds every
                                        // record from the first one, not just the newest page.
                                        records.clear();
                                        for (int i = 0; i < items.length(); i++) {
                                            final JSONObject item = (JSONObject) items.get(i);

                                            String stationBeginName = item.getString("StationBeginName");
                                            String stationEndName = item.getString("StationEndName");
                                            final String timeCreate = item.getString("TimeCreate");
                                            String priceActually = item.getString("PriceActually");
                                            int status = item.getInt("Status");
                                            int refundPrice = item.getInt("PriceRefund");

                                            // A missing station can come back as an empty value or
                                            // as the text "null"; both get the placeholder.
                                            if (TextUtils.isEmpty(stationBeginName) || TextUtils.equals(stationBeginName, "null")) {
                                                stationBeginName = "无进站记录";
                                            }
                                            if (TextUtils.isEmpty(stationEndName) || TextUtils.equals(stationEndName, "null")) {
                                                stationEndName = "无出站记录";
                                            }

                                            // The price comes in hundredths, so "250" becomes 2.5
                                            // and is shown as "2.50"; the item's raw JSON is kept
                                            // for the detail screen.
                                            records.add(new RouteInfo(stationBeginName, stationEndName, TimeUtils.formatTime(timeCreate),
                                                    new DecimalFormat("0.00").format(Double.valueOf(priceActually) / 100),
                                                    item.toString(), status,
                                                    refundPrice, channel
                                            ));
                                        }
                                        // Notifies the wrapper, since the footer shifts the
                                        // positions the RecyclerView sees.
                                        wrapper.notifyDataSetChanged();

                                        // The static flag on the list activity opens the first
                                        // record's detail with Pay set to 1 and request code 426;
                                        // clearing the flag first stops later loads from opening
                                        // it again.
                                        if (records.size() > 0 && QrMetroRecordListActivity.typeSecondTab) {
                                            QrMetroRecordListActivity.typeSecondTab = false;
                                            RouteInfo routeInfo = records.get(0);
                                            Intent intent = new Intent(getContext(), QrMetroRecordDetailActivity.class);
                                            intent.putExtra("json", routeInfo.getJson());
                                            intent.putExtra("Pay", 1);
                                            ((Activity) getContext()).startActivityForResult(intent, 426);
                                        }

                                        // A zero Count shows the empty list if a card is bound and
                                        // the binding prompt if not, and returns before allLoaded
                                        // and the tab visibility are updated.
                                        if (count == 0) {
                                            if (MyApplication.isCardBound()) {
                                                noBindingLayout.setVisibility(View.GONE);
                                                refreshLayout.setVisibility(View.VISIBLE);
                                                showEmpty();
                                            } else {
                                                noBindingLayout.setVisibility(View.VISIBLE);
                                                refreshLayout.setVisibility(View.GONE);
                                            }
                                            return;
                                        }
                                        // With page 2 the request asks for 20; a Count of 15 marks
                                        // the list complete and shows the end text, while 20 or
                                        // more keeps paging open.
                                        if(count < page * pageSize){
                                            allLoaded = true;
                                            showAllLoaded();
                                        }else{
                                            allLoaded = false;
                                            hideLoading();
                                        }
                                        // Assumes the host is a QrMetroRecordListActivity; the
                                        // tabs are hidden when this response had no items.
                                        if (getActivity() != null)
                                            ((QrMetroRecordListActivity) getActivity()).setTabsHidden(items.length() == 0);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        MyApplication.showToast("数据请求失败,请检查网络");
                                    }
                                }
                            });

                        }
                    }

                    @Override
                    public void onError(int ErrCode, String ErrorMsg) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> showFailure());
                        }
                    }

                    // With nothing loaded yet, the screen falls back to the empty list or the
                    // binding prompt like an empty response; with records on screen they stay and
                    // only the loading footer is cleared.
                    private void showFailure() {
                        if (records.size() == 0) {
                            if (MyApplication.isCardBound()) {
                                noBindingLayout.setVisibility(View.GONE);
                                refreshLayout.setVisibility(View.VISIBLE);
                                showEmpty();
                            } else {
                                noBindingLayout.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                            }
                        } else {
                            hideLoading();
                        }

                        MyApplication.showToast("数据请求失败,请检查网络");

                    }
                })
                .executePost();
    }

    public void loadUserInfo() {
        // Refreshes the profile, then reloads the records at the current page on the UI thread.
        new HttpRequest(getContext())
                .setUrl("https://qrapi.transit.example/ucity/user/person/21/profile")
                .addHeader("UCITY_USER_TOKEN", MyApplication.token)
                .setCallback(new HttpRequest.Callback() {
                    @Override
                    public void onSuccess(Object response) {
                        final JSONObject r = (JSONObject) response;
                        // The whole profile response is cached under user_info_data before the
                        // activity check, so it is stored even if the fragment has since left its
                        // activity.
                        MyApplication.cacheStore.put("user_info_data", r);

                        try {
                            // commit() writes the BindCard flag before the reload; a missing
                            // BindCard field skips only this write.
                            MyApplication.prefsEditor.putBoolean("BindCard", r.getBoolean("BindCard")).commit();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Without an activity nothing after this runs and no records are reloaded.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(() -> {
                        if (!NetworkUtils.isConnected(MyApplication.getInstance())) {
                            noBindingLayout.setVisibility(View.GONE);
                            showEmpty();
                            return;
                        }
                        noBindingLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                        // Runs on the UI thread because loadRecords changes the footer views
                        // before the request starts.
                        loadRecords(page);
                        });
                    }

                    // A failed profile request changes no view and starts no record load.
                    @Override
                    public void onError(int ErrCode, String ErrorMsg) {
                    }
                })
                .executePost();
    }
}
