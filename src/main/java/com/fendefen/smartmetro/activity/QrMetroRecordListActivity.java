/*
 * Shows the QR trip records as three tabs, each a RecordStatusFragment built from one status code
 * ("0", "290", "280") and the channel from the intent. setupViews links the TabLayout and
 * MyViewPager in both directions and chooses the first page from the intent extras.
 * onActivityResult passes results on to the fragment on the page being shown.
 */
package com.fendefen.smartmetro.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.baseactivity.BaseActivity;
import com.fendefen.smartmetro.customview.MyViewPager;
import com.fendefen.smartmetro.fragment.RecordStatusFragment;
import com.fendefen.smartmetro.model.RouteInfo;
import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.util.TabUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QrMetroRecordListActivity extends BaseActivity {

    private TabLayout tabLayout;
    private MyViewPager viewPager;
    private RecordStatusAdapter pagerAdapter;
    private List<RouteInfo> records = new ArrayList<>();
    private int pageIndex = 1;
    private int pageSize = 10;
    private boolean refreshing = false;
    private int channel = 12;
    /**
     * Static, so its value is shared by all instances and stays after this activity closes, until
     * setupViews runs again. It is true only when the "type" extra is 2.
     */
    public static boolean typeSecondTab = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login no layout is set and tabLayout and pagerAdapter stay null.
        if (!MyApplication.isLoggedIn()) {
            MyApplication.startLoginActivity(context);
        } else {
            setContentView(R.layout.activity_qrmetro_record);

            View statusBarBg = findViewById(R.id.status_bar_bg);
            setPaddingBar(statusBarBg);
            setupViews();
        }

    }

    private void setupViews() {
        Intent intent = getIntent();
        channel = intent.getIntExtra("channel", 12);

        //头部bar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_back);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //白色
            getWindow().setStatusBarColor(Color.WHITE);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });

        //返回上一页
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        tabLayout = (TabLayout) findViewById(R.id.record_tabs);

        TabUtils.setIndicator(tabLayout, 15, 15);

        //设置当前页面需要加载的页面fragment
        pagerAdapter = new RecordStatusAdapter(getSupportFragmentManager(), new ArrayList<String>(Arrays.asList(
                "0", "290", "280")));

        viewPager = (MyViewPager) findViewById(R.id.record_container);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 covers every other page, so all three fragments stay alive.
        viewPager.setOffscreenPageLimit(3);

        int current = intent.getIntExtra("type", 0);
        if (current == 2) {
            typeSecondTab = true;
        } else {
            typeSecondTab = false;
        }

        // The page is first set from "type" and then overridden below by "index", which defaults
        // to 0. For example, type 2 with no index ends on page 0 while typeSecondTab stays true.
        viewPager.setCurrentItem(current);
        // These listeners are added after the first setCurrentItem, so the tab strip only follows
        // the later "index" call.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        viewPager.setCurrentItem(intent.getIntExtra("index", 0));
    }

    /**
     * Public so that code outside this activity can hide or show the tab strip.
     */
    public void setTabsHidden(boolean hidden) {
        tabLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 426 with RESULT_OK finishes the activity, but the forwarding below still runs for
        // this result.
        if (requestCode == 426 && resultCode == RESULT_OK) {
            this.finish();
        }

        // FragmentPagerAdapter's instantiateItem returns the fragment already attached for the
        // current page and only creates a new one if none exists.
        RecordStatusFragment target = (RecordStatusFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());

        if (requestCode == 425 && resultCode == RESULT_OK) {
            target.loadUserInfo();
        } else if (requestCode == 12308) {
            target.refresh();
        }
    }

    public class RecordStatusAdapter extends FragmentPagerAdapter {
        ArrayList<String> statusCodes;

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        public RecordStatusAdapter(FragmentManager fm, ArrayList<String> statusCodes) {
            super(fm);
            this.statusCodes = statusCodes;
        }


        public RecordStatusFragment createFragment(int position) {
            RecordStatusFragment fragment;
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position,
            // so each page gets its status code and channel once.
            fragment = RecordStatusFragment.newInstance(statusCodes.get(position), channel);
            return fragment;
        }

        @Override
        public int getCount() {
            return statusCodes.size();
        }
    }

}
