/*
 * Shows the signed-in user's QR metro ride records in a paged, pull-to-refresh list. When there
 * are no rides, it shows an empty view or a bind-card prompt instead. onCreate sends logged-out
 * users to login and returns before any layout is set, so setupViews and all view fields exist
 * only for logged-in users. Reaching the list bottom or pulling to refresh calls loadRides. Its
 * callback rebuilds the shared rides list, then updates the adapter, footer and layouts on the UI
 * thread. After the bind-card screen returns OK, the profile is fetched again and the rides are
 * reloaded.
 */
package com.fendefen.smartmetro.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.adapter.QRMetroRideAdapter;
import com.fendefen.smartmetro.baseactivity.BaseActivity;
import com.fendefen.smartmetro.model.RideItem;
import com.fendefen.smartmetro.common.NetworkUtils;
import com.fendefen.smartmetro.util.TimeUtils;
import com.fendefen.smartmetro.k.http.HttpRequest;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrMetroRideListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private TextView footerText;
    private LinearLayoutManager layoutManager;
    private HeaderAndFooterWrapper wrapperAdapter;
    private QRMetroRideAdapter rideAdapter;
    /**
     * Backing list shared by rideAdapter and the scroll listener; each successful loadRides
     * response clears and refills it rather than appending.
     */
    private List<RideItem> rides = new ArrayList<>();
    /**
     * Number of pages currently requested; it starts at 0, so the first bottom-reached scroll
     * raises it to 1, and a pull-to-refresh resets it to 1.
     */
    private int page = 0;
    private int pageSize = 20;
    /**
     * Set from each response; while true, the scroll listener stops raising page and requesting
     * more rows.
     */
    private boolean allLoaded = false;//是否已加载所有的乘车记录
    private SwipeRefreshLayout refreshLayout;
    private Button bindingCardButton;
    private RelativeLayout emptyLayout;
    private LinearLayout firstTimeLayout;//初次乘车提示
    private TextView dateText;//时间提示标识,置于页面顶部
    private RelativeLayout noBindingCardLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves the activity without a content view, so none of the view lookups
        // in setupViews run for a logged-out user.
        if (!MyApplication.isLoggedIn()) {
            MyApplication.startLoginActivity(context);
            return;
        }
        setContentView(R.layout.activity_qr_metro_ride_list);
        setPaddingBar(findViewById(R.id.statusBar));
        setupViews();
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_back);


        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
        }

        //点击事件
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                }
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //RecyclerView
        View footerView = getLayoutInflater().inflate(R.layout.layout_rv_footer, null);
        footerText = footerView.findViewById(R.id.tv_text);
        footerText.setTextColor(Color.parseColor("#8ba0bf"));
        loadingBar = footerView.findViewById(R.id.progress);
        rideAdapter = new QRMetroRideAdapter(rides);
        // Wrapping rideAdapter appends the footer row after the rides, so data changes are
        // notified on wrapperAdapter rather than rideAdapter.
        wrapperAdapter = new HeaderAndFooterWrapper(rideAdapter);
        wrapperAdapter.addFootView(footerView);

        firstTimeLayout = findViewById(R.id.layout_first_time);
        // Hidden until a response with rides arrives for page 1.
        firstTimeLayout.setVisibility(View.GONE);
        dateText = findViewById(R.id.tv_date);
        recyclerView = findViewById(R.id.rv_qr_metro_ride);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setFocusable(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false when nothing lies below, which also holds for a
                // list too short to scroll.
                if (!recyclerView.canScrollVertically(1)) {//滑动到底部
                    if (!allLoaded) {//如果没有全部加载完,就执行加载操作
                        if (NetworkUtils.isConnected(MyApplication.getInstance())) {
                            // Raising page before the call makes loadRides ask for one more page
                            // of rows; for example, page 2 requests Count 40.
                            page++;
                            loadRides(page);
                        } else {
                            // Offline, no request is made and the empty view is shown instead.
                            showEmptyState();
                        }
                    }
                }

                //更新时间标签
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    int firstItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    // At position 0 the date label keeps the text loadRides set from the first
                    // ride.
                    if (firstItem == 0) {
                        return;
                    }
                    // Adapter positions map straight into rides because the wrapper adds only a
                    // footer and no header before them.
                    RideItem first = rides.get(firstItem);
                    dateText.setText(TimeUtils.format(first.getTime()));
                    Log.e("TAG", TimeUtils.format(first.getTime()));
                }
            }
        });

        //Refresh layout
        refreshLayout = findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is dismissed at once; progress shows in the footer through
                // showLoading instead.
                refreshLayout.setRefreshing(false);

                page = 1;
                allLoaded = false;
                // Offline, a refresh only resets page and allLoaded, and the current rows stay in
                // place.
                if (NetworkUtils.isConnected(MyApplication.getInstance())) {
                    loadRides(page);//下拉刷新操作后,重置page和allLoaded
                }
            }
        });

        //未绑定卡时的布局
        bindingCardButton = findViewById(R.id.btn_binding_card);
        noBindingCardLayout = findViewById(R.id.rl_no_binding_card);

        emptyLayout = findViewById(R.id.ll_empty);
        // No ride request is made here; loading starts from the scroll listener or a refresh.
        // Offline, only the empty view is shown.
        if (!NetworkUtils.isConnected(MyApplication.getInstance())) {
            noBindingCardLayout.setVisibility(View.GONE);
            showEmptyState();
        } else {
            noBindingCardLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);

        }
        bindingCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This request code is matched in onActivityResult to reload the profile after a
                // card is bound.
                startActivityForResult(new Intent(context, BankCardBindActivity.class), 0x1a9);
            }
        });
    }

    /**
     * The footer helpers set the spinner, the footer text and the empty view together, so the
     * footer always shows exactly one of loading, cleared, all-loaded or empty.
     */
    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        footerText.setText("加载中……");
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        footerText.setText("");

        emptyLayout.setVisibility(View.GONE);
    }

    private void showAllLoaded() {
        loadingBar.setVisibility(View.GONE);
        footerText.setText("已加载所有记录信息");
        emptyLayout.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        loadingBar.setVisibility(View.GONE);
        footerText.setText("");

        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Requests rows from Index 1 with Count pageSize * page, so each call fetches every page up to
     * this one; page 3 asks for 60 rows. The parameter shadows the page field, so the callbacks
     * see the value passed at call time.
     */
    private void loadRides(final int page) {
        showLoading();

        new HttpRequest(context).setUrl("https://qr.transit-app.example/itps/api/qr/across/list")
                .addHeader("ITPS_TOKEN", MyApplication.token)
                .addParam("Index", "1")
                .addParam("Count", pageSize * page + "")
                .setCallback(new HttpRequest.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        try {
                            JSONObject object = (JSONObject) result;
                            JSONArray items = object.getJSONArray("Items");
                            // The response's Count, not items.length(), drives the empty-state and
                            // all-loaded checks below.
                            final int count = object.getInt("Count");

                            //清空历史数据,以便重新添加数据
                            rides.clear();

                            // The list was just cleared because each response holds all rows from
                            // the first one. Each row becomes a RideItem, with its station code
                            // turned into a name through stationList.
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = (JSONObject) items.get(i);
                                int type = item.getInt("Type");
                                String station = item.getString("Station");
                                String time = item.getString("TimeAcross");

                                RideItem ride = new RideItem(type, MyApplication.stationList.getStationName(station), time);
                                rides.add(ride);


                            }
                            // runOnUiThread keeps the adapter and view updates on the main thread,
                            // whatever thread the callback runs on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    wrapperAdapter.notifyDataSetChanged();
                                    if (count == 0) {//无乘车数据,显示空状态页面
                                        firstTimeLayout.setVisibility(View.GONE);
                                        // With no rides, a bound card shows the empty view inside
                                        // the list area, while an unbound card hides the list area
                                        // and shows the bind-card prompt.
                                        if (MyApplication.isCardBound()) {
                                            noBindingCardLayout.setVisibility(View.GONE);
                                            refreshLayout.setVisibility(View.VISIBLE);

                                            showEmptyState();
                                        } else {//未绑定卡
                                            noBindingCardLayout.setVisibility(View.VISIBLE);
                                            refreshLayout.setVisibility(View.GONE);

                                        }
                                    } else {//有乘车数据
                                        // Only a page-1 response shows the first-ride hint and
                                        // sets the date label from the first ride's time.
                                        if (page == 1) {
                                            firstTimeLayout.setVisibility(View.VISIBLE);
                                            dateText.setText(TimeUtils.format(rides.get(0).getTime()));
                                        }

                                        // Fewer rows than requested means no more remain. With
                                        // page 2 (40 requested), a Count of 33 sets allLoaded,
                                        // while a Count of exactly 40 keeps further loading
                                        // enabled.
                                        if (count < page * pageSize) {//全部加载完
                                            allLoaded = true;
                                            showAllLoaded();
                                        }else {
                                            allLoaded = false;
                                            hideLoading();
                                        }
                                    }

                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure only shows a toast; none of the footer or layout
                            // states are changed here.
                            MyApplication.showToast("数据请求失败,请检查网络");
                        }
                    }

                    @Override
                    public void onError(int error, String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (rides.size() == 0) {//用户无乘车数据
                                    firstTimeLayout.setVisibility(View.GONE);
                                    if (MyApplication.isCardBound()) {
                                        noBindingCardLayout.setVisibility(View.GONE);
                                        refreshLayout.setVisibility(View.VISIBLE);

                                        showEmptyState();
                                    } else {//未绑定卡
                                        noBindingCardLayout.setVisibility(View.VISIBLE);
                                        refreshLayout.setVisibility(View.GONE);
                                    }
                                } else {//加载出错,但列表中已有数据
                                    // The previous response's rows remain because rides is cleared
                                    // only on success, so only the footer is reset.
                                    hideLoading();
                                }

                            }
                        });
                    }
                }).
                executePost();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the bind-card request's result is handled; other request codes and non-OK results
        // are ignored.
        if (requestCode == 0x1a9) {
            if (resultCode == RESULT_OK) {//刷新成功,重新加载乘车记录
                loadUserProfile();
            }
        }
    }

    /**
     * 重新加载用户信息
     */
    private void loadUserProfile() {
        // Caches the fresh profile and stores BindCard and Extension in preferences before
        // reloading rides, so later reads of those preferences see the new binding.
        new HttpRequest(context)
                .setUrl("https://qr.transit-app.example/ucity/user/person/21/profile")
                .addHeader("UCITY_USER_TOKEN", MyApplication.token)
                .setCallback(new HttpRequest.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        try {
                            JSONObject object = (JSONObject) result;
                            MyApplication.cacheStore.put("user_info_data", object);
                            // commit() writes synchronously, so the values are saved before the UI
                            // step below is posted.
                            MyApplication.prefsEditor.putBoolean("BindCard", object.getBoolean("BindCard")).commit();
                            int active = object.getInt("Extension");
                            MyApplication.prefsEditor.putInt("Extension", active).commit();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!NetworkUtils.isConnected(MyApplication.getInstance())) {
                                        noBindingCardLayout.setVisibility(View.GONE);
                                        showEmptyState();
                                    } else {
                                        noBindingCardLayout.setVisibility(View.GONE);
                                        refreshLayout.setVisibility(View.VISIBLE);
                                        // Uses the page field as it stands; if nothing has been
                                        // loaded yet it is 0, and the request sends Count 0.
                                        loadRides(page);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int error, String message) {

                    }
                }).executePost();
    }
}
