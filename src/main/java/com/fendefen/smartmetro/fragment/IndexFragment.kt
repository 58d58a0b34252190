/*
 * Builds the home screen. onCreateView inflates the layout and wires tap handlers that open
 * WebViewActivity pages, switch MainActivity tabs, start the camera scanner or open login and
 * messages. It then starts two news requests and the station-collect request. Network results
 * arrive through HttpRequest callbacks and are applied on the UI thread via runOnUiThread, filling
 * the banner, the news list and the swiper. swiperItems is the one list shared with
 * IndexSwiperAdapter; loadStationCollect rewrites it in place, notifies the adapter, and runs
 * again on every onResume.
 */
package com.fendefen.smartmetro.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.activity.CapturesActivity
import com.fendefen.smartmetro.activity.LoginActivity
import com.fendefen.smartmetro.activity.MainActivity
import com.fendefen.smartmetro.activity.MessageCenterActivity
import com.fendefen.smartmetro.activity.WebViewActivity
import com.fendefen.smartmetro.adapter.IndexNewsAdapter
import com.fendefen.smartmetro.adapter.IndexSwiperAdapter
import com.fendefen.smartmetro.customview.TextImageView
import com.c.a.device.DeviceInfo
import com.fendefen.smartmetro.util.AppUtils
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.model.StationInfo
import com.fendefen.smartmetro.model.StationItem
import com.fendefen.smartmetro.myapplication.MyApplication
import com.youth.banner.Banner
import com.youth.banner.BannerConfig
import com.youth.banner.Transformer
import com.youth.banner.listener.OnBannerListener
import io.reactivex.functions.Consumer
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

class IndexFragment : Fragment() {

    /**
     * Holds the "param1" argument stored by newInstance, read in onCreate.
     */
    private var param: String? = null
    /**
     * Nullable map emptied by clearViewCache; clearing is skipped while it is null.
     */
    private var viewCache:HashMap<Any,Any>?=null;
    /**
     * Root view inflated in onCreateView. Every later lookup, including those in network callbacks
     * and onPause, goes through it, so those paths require onCreateView to have run first.
     */
    private lateinit var viewFragment: View
    /**
     * Handed to IndexSwiperAdapter by reference and only ever cleared and refilled in place, never
     * replaced, so the adapter always sees the same object and needs just notifyDataSetChanged.
     */
    private val swiperItems = ArrayList<StationItem>()
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are optional; without them param stays null.
        arguments?.let {
            param = it.getString("param1")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        viewFragment = inflater.inflate(R.layout.fragment_index_new, container, false)

        // Toggles the second row of actions. When actionViewLayout2 is visible it is hidden and
        // the dot shows ic_index_more; otherwise it is shown and the dot shows
        // ic_index_more_active, so each tap flips both together.
        viewFragment.findViewById<ImageView>(R.id.actionView_dot).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    if (viewFragment.findViewById<ConstraintLayout>(R.id.actionViewLayout2).visibility == View.VISIBLE) {
                        viewFragment.findViewById<ConstraintLayout>(R.id.actionViewLayout2).visibility =
                            View.GONE;
                        viewFragment.findViewById<ImageView>(R.id.actionView_dot).setImageResource(
                            R.drawable.ic_index_more
                        )
                    } else {
                        viewFragment.findViewById<ConstraintLayout>(R.id.actionViewLayout2).visibility =
                            View.VISIBLE;
                        viewFragment.findViewById<ImageView>(R.id.actionView_dot).setImageResource(
                            R.drawable.ic_index_more_active
                        )
                    }
                }

            }
        )
        // The logo's top margin becomes AppUtils.statusBarHeight plus AppUtils.dp(6f); assigning
        // layoutParams back is what makes the view take the changed margin.
        val logoParams =
            viewFragment.findViewById<ImageView>(R.id.img_index_logo).layoutParams as ConstraintLayout.LayoutParams;
        logoParams.topMargin =
            AppUtils.statusBarHeight(activity) + AppUtils.dp(6f, context)
        viewFragment.findViewById<ImageView>(R.id.img_index_logo).layoutParams = logoParams;
        // Starts both news requests; their results arrive later and are applied only if the
        // fragment still has an activity.
        loadNews()

        // A blank placeholder is added before the adapter is attached, so the swiper never starts
        // with an empty list; loadStationCollect later replaces it.
        swiperItems.add(StationItem())
        viewFragment.findViewById<RecyclerView>(R.id.rl_swiper).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // Must be assigned before loadStationCollect runs, because its logged-out branch calls
        // adapter!!.notifyDataSetChanged immediately.
        viewFragment.findViewById<RecyclerView>(R.id.rl_swiper).adapter =
            IndexSwiperAdapter(swiperItems);
        // Runs here and again in onResume, which follows onCreateView, so the first display issues
        // the collect request twice when logged in.
        loadStationCollect()
        // The search bar opens the same station-list page as actionView1, passing hideMenu and
        // hideProgress as true.
        viewFragment.findViewById<TextView>(R.id.view_search).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(
                        Intent(context, WebViewActivity::class.java)
                            .putExtra(
                                "URL",
                                "https://h5.example:10010/web_app_H5/source/station-list.html"
                            )
                            .putExtra("hideMenu", true)
                            .putExtra("hideProgress", true)
                    )
                }
            }
        )
        // Bound to this fragment; the click handler below reuses this one instance for every
        // camera request.
        val rxPermissions = RxPermissions(this);
        viewFragment.findViewById<ImageView>(R.id.iv_header_action1).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // RxPermissions emits a Boolean for the requested permission; it arrives typed as
                // Any and is cast before branching.
                rxPermissions.request("android.permission.CAMERA").subscribe(object : Consumer<Any> {
                    override fun accept(t: Any) {
                        fun handleGranted(granted: Boolean) {
                            if (granted) {
                                // Request code 3265 is the one onActivityResult checks, so the
                                // scanner's result comes back to this fragment.
                                startActivityForResult(
                                    Intent(context, CapturesActivity::class.java),
                                    3265
                                )
                            } else {
                                // On refusal only a toast is shown and the scanner is not opened.
                                MyApplication.showToast("相机权限被拒绝");
                            }
                        }
                        handleGranted(t as Boolean)
                    }
                })

            }

        });
        viewFragment.findViewById<ImageView>(R.id.iv_header_action2).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // Logged-out users go to LoginActivity, started through the host activity with
                // code 422, so that result reaches the activity's onActivityResult rather than
                // this fragment's. Logged-in users open MessageCenterActivity.
                if (!MyApplication.isLoggedIn()) {
                    (context as Activity).startActivityForResult(
                        Intent(context, LoginActivity::class.java),
                        422
                    );
                } else
                    startActivity(Intent(context, MessageCenterActivity::class.java));
            }
        })

        viewFragment.findViewById<TextImageView>(R.id.actionView1).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivity(
                    Intent(context, WebViewActivity::class.java)
                        .putExtra(
                            "URL",
                            "https://h5.example:10010/web_app_H5/source/station-list.html"
                        )
                        .putExtra("hideMenu", true)
                        .putExtra("hideProgress", true)
                )
            }
        })
        // Opens the mall page with a title and with hidetoolbar set to false, extras the other
        // pages do not pass.
        viewFragment.findViewById<TextImageView>(R.id.actionView3).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivity(
                    Intent(context, WebViewActivity::class.java)
                        .putExtra(
                            "URL",
                            "https://h5.example:10010/web_app_H5/source/app-mall-goodsList.html"
                        )
                        .putExtra("hideMenu",true)
                        .putExtra("title", "商城")
                        .putExtra("hideProgress",true)
                        .putExtra("hidetoolbar",false)
                );
            }
        })
        // Passes needLogin, as actionView6 and actionView7 do, while the other pages omit it.
        viewFragment.findViewById<TextImageView>(R.id.actionView4).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivity(
                    Intent(context, WebViewActivity::class.java)
                        .putExtra(
                            "URL",
                            "https://h5.example:10010/web_app_H5/source/process-list.html"
                        )
                        .putExtra("title", " 乘车记录")
                        .putExtra("needLogin", true)
                        .putExtra("hideMenu", true)
                        .putExtra("hideProgress", true)
                );
            }
        })
        viewFragment.findViewById<TextImageView>(R.id.actionView8).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivity(
                    Intent(context, WebViewActivity::class.java)
                        .putExtra(
                            "URL",
                            "https://h5.example:10010/web_app_H5/source/mouldboard/Questions&Suggestions.html"
                        )
                        .putExtra("hideMenu", true)
                        .putExtra("hideProgress", true)
                );
            }
        })
        // Switches MainActivity to tab index 2 instead of opening a page; the cast requires the
        // host activity to be MainActivity.
        viewFragment.findViewById<TextImageView>(R.id.actionView5).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                (activity as MainActivity).selectTab(2)
            }
        })
        viewFragment.findViewById<TextImageView>(R.id.actionView2).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivity(
                    Intent(context, WebViewActivity::class.java)
                        .putExtra(
                            "URL",
                            "https://h5.example:10010/web_app_H5/source/bus-list.html"
                        )
                        .putExtra("hideMenu", true)
                        .putExtra("hideProgress", true)
                );
            }
        })
        viewFragment.findViewById<TextImageView>(R.id.actionView6).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivity(
                    Intent(context, WebViewActivity::class.java)
                        .putExtra(
                            "URL",
                            "https://h5.example:10010/web_app_H5/source/pay-list.html"
                        )
                        .putExtra("hideMenu", true)
                        .putExtra("needLogin", true)
                        .putExtra("hideProgress", true)
                );
            }
        })
        viewFragment.findViewById<TextImageView>(R.id.actionView7).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivity(
                    Intent(context, WebViewActivity::class.java)
                        .putExtra(
                            "URL",
                            "https://h5.example:10010/web_app_H5/source/buy-ticket-station.html"
                        )
                        .putExtra("hideMenu", true)
                        .putExtra("needLogin", true)
                        .putExtra("hideProgress", true)
                );
            }
        })


        // The news header switches MainActivity to tab index 3, with the same host cast
        // requirement as actionView5.
        viewFragment.findViewById<ConstraintLayout>(R.id.cl_news).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    (activity as MainActivity).selectTab(3)
                }

            }
        )
        return viewFragment

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the scanner's request code is handled; other codes get nothing beyond the super
        // call.
        if (requestCode == 3265) {
            if (resultCode == Activity.RESULT_OK) {
                // data is asserted non-null once the result is RESULT_OK.
                val result = data!!.getStringExtra("result_string")
                if (result != null && (result.startsWith("http://") || result.startsWith("https://"))) {
                    startActivity(Intent(context, WebViewActivity::class.java).putExtra("URL", result))
                }
            }
        }

    }

    /**
     * Issues two independent requests to the same news-list endpoint. The one with IsUrgent=1
     * feeds the banner, and the one with NewSite=9 feeds the news RecyclerView. Each is parsed
     * separately, so either can fail or come back empty without affecting the other.
     */
    private fun loadNews() {
        val request =
            HttpRequest(context).setUrl("https://api.example/CMS/TCMXZ/GetMetroNewsList")
                .addParam("PageIndex", "1")
                .addParam("Count", "999")
                .addParam("IsUrgent", "1")
                .addParam("Type", "2");
        request.get(object : HttpRequest.Callback {
            override fun onSuccess(data: Any?) {
                // The callback can arrive after the fragment has left its activity; with no
                // activity there is nothing to post to, so the result is dropped.
                if (activity == null)
                    return;
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        val newsObject = data as JSONObject;
                        // Banner styling is applied before the NewsList check, so even an empty
                        // response configures the banner, though it is never started.
                        viewFragment.findViewById<Banner>(R.id.banner).setBannerStyle(BannerConfig.CIRCLE_INDICATOR)
                        viewFragment.findViewById<Banner>(R.id.banner).setBannerAnimation(Transformer.Default)
                        viewFragment.findViewById<Banner>(R.id.banner).isAutoPlay(true)
                        viewFragment.findViewById<Banner>(R.id.banner).setDelayTime(5000)
                        viewFragment.findViewById<Banner>(R.id.banner).setIndicatorGravity(BannerConfig.CENTER)

                        // optJSONArray returns null when the key is absent or not an array, which
                        // ends the run without images.
                        if (newsObject.optJSONArray("NewsList") == null)
                            return;

                        val newsList = newsObject.getJSONArray("NewsList");
                        val items = ArrayList<StationInfo>()
                        // Every entry must carry Id, Name, PublishTime, Type, TypeId, IsTop, Url
                        // and Images, since getInt and getString throw JSONException when a key is
                        // missing.
                        for (i in 0 until newsList.length()) {
                            val newsItem = newsList.getJSONObject(i);
                            val stationInfo = StationInfo();
                            stationInfo.setId(newsItem.getInt("Id"));
                            stationInfo.setTitle(newsItem.getString("Name"))
                            stationInfo.setPublishTime(newsItem.getString("PublishTime"))
                            stationInfo.setCategory(newsItem.getString("Type"))
                            stationInfo.setItemType(newsItem.getInt("TypeId"))
                            stationInfo.setTop(newsItem.getInt("IsTop"))
                            stationInfo.setUrl(newsItem.getString("Url"))
                            stationInfo.setImageUrl(newsItem.getString("Images"))

                            items.add(stationInfo)
                        }

                        // The banner passes each StationInfo given to setImages back as path, so
                        // the cast holds. A failure while loading one image is caught and printed
                        // for that image only.
                        viewFragment.findViewById<Banner>(R.id.banner).setImageLoader(object :com.youth.banner.loader.ImageLoader(){
                            override fun displayImage(context: Context, path: Any, imageView: ImageView) {
                                try {
                                    val imgUrl = (path as StationInfo).imageUrl;
                                    MyApplication.dataHelper.loadImage(imageView, imgUrl);
                                    imageView.scaleType = ImageView.ScaleType.FIT_XY;
                                } catch (e: Exception) {
                                    e.printStackTrace();
                                }
                            }

                        }).setOnBannerListener(object : OnBannerListener {
                            // position indexes newsList directly, which matches the banner images
                            // because items was built from newsList in the same order; for
                            // example, position 2 reads the third entry's Url and Key.
                            override fun OnBannerClick(position: Int) {
                                val url = newsList.getJSONObject(position).getString("Url")
                                val key = newsList.getJSONObject(position).getString("Key")
                                // An empty Url ignores the click. needLogin is added only when Key
                                // equals NeedLogin exactly, and getString throws if either key is
                                // absent.
                                if (!TextUtils.isEmpty(url)) {
                                    val i = Intent(context, WebViewActivity::class.java)
                                    if (!TextUtils.isEmpty(key) && TextUtils.equals(key, "NeedLogin")) {
                                        i.putExtra("needLogin", true)
                                    }
                                    i.putExtra("URL", url)
                                    context!!.startActivity(i)
                                }
                            }

                        })
                            //设置图片集合
                            .setImages(items)
                            //banner设置方法全部调用完毕时最后调用
                            .start()
                    }
                })


            }

            // Errors are ignored, leaving the banner unstarted.
            override fun onError(type: Int, error: String) {

            }
        })
        // Differs from the banner request only in NewSite=9 replacing IsUrgent=1, and its entries
        // fill the news list instead.
        HttpRequest(context).setUrl("https://api.example/CMS/TCMXZ/GetMetroNewsList").addParam("PageIndex","1")
            .addParam("Count","999")
            .addParam("NewSite","9")
            .addParam("Type","2").get(object :HttpRequest.Callback{
                override fun onSuccess(data: Any?) {
                    if (activity == null)
                        return;
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            val newsObject = data as JSONObject;

                            if (newsObject.optJSONArray("NewsList") == null)
                                return;

                            val newsList = newsObject.getJSONArray("NewsList");
                            val items = ArrayList<StationInfo>()
                            // Entries need the same fields as in the banner parse.
                            for (i in 0 until newsList.length()) {
                                val newsItem = newsList.getJSONObject(i);
                                val stationInfo = StationInfo();
                                stationInfo.setId(newsItem.getInt("Id"));
                                stationInfo.setTitle(newsItem.getString("Name"))
                                stationInfo.setPublishTime(newsItem.getString("PublishTime"))
                                stationInfo.setCategory(newsItem.getString("Type"))
                                stationInfo.setItemType(newsItem.getInt("TypeId"))
                                stationInfo.setTop(newsItem.getInt("IsTop"))
                                stationInfo.setUrl(newsItem.getString("Url"))
                                stationInfo.setImageUrl(newsItem.getString("Images"))

                                items.add(stationInfo)
                            }
                            // Each response creates a new layout manager and adapter rather than
                            // updating an existing list.
                            viewFragment.findViewById<RecyclerView>(R.id.recycleView_news).layoutManager = LinearLayoutManager(context)
                            viewFragment.findViewById<RecyclerView>(R.id.recycleView_news).adapter = IndexNewsAdapter(items)

                        }

                    })
                }

                // Failures leave the news list as it was.
                override fun onError(type: Int, error: String?) {

                }

            })
    }

    /**
     * Reloads the collected stations each time the fragment returns to the foreground, before the
     * superclass call.
     */
    override fun onResume() {
        loadStationCollect()
        super.onResume()
    }

    /**
     * Calls cancelRefresh on the swiper adapter while paused; the cast assumes rl_swiper still
     * holds the IndexSwiperAdapter set in onCreateView.
     */
    override fun onPause() {
        (viewFragment.findViewById<RecyclerView>(R.id.rl_swiper).adapter as IndexSwiperAdapter).cancelRefresh()
        super.onPause()
    }

    /**
     * Rebuilds swiperItems. Logged-in users get their collected stations from the server; everyone
     * else gets a single blank StationItem. The list is only changed by clear-then-add within one
     * UI-thread run, so it is never left empty.
     */
    private fun loadStationCollect() {
        if (MyApplication.isLoggedIn()) {
            // The request identifies the caller by DeviceInfo.getAndroidId, the fixed type Android
            // and MyApplication.token.
            val req = HttpRequest(context).setUrl("https://api.example/SWMS/SSIM/GetStationCollectList")
                .addParam("DeviceNo", DeviceInfo.getAndroidId(context))
                .addParam("DeviceType", "Android")
                .addParam("Token", MyApplication.token)
            req.get(object : HttpRequest.Callback {
                override fun onSuccess(data: Any?) {
                    // Also checks isAdded, unlike the news callbacks, so results are dropped once
                    // the fragment is detached.
                    if (activity == null || !isAdded)
                        return;
                    activity!!.runOnUiThread(
                        object : Runnable {
                            override fun run() {
                                // The response must be a JSON array. Each element needs StationID,
                                // Flag, LineID, StationName, Remark and EndStationName.
                                val sArray = data as JSONArray;
                                val sLen = sArray.length();
                                swiperItems.clear();
                                if (sLen > 0) {
                                    for (i in 0 until sLen) {
                                        val itemObj = sArray.getJSONObject(i);
                                        // The station code comes from MyApplication.stationList
                                        // when the ID is found there; otherwise it comes from the
                                        // item's StationCode, which optString turns into an empty
                                        // string when absent.
                                        val station = MyApplication.stationList.findStationById(itemObj.getInt("StationID"))
                                        val item = StationItem(
                                            itemObj.getInt("StationID"),
                                            itemObj.getInt("Flag"),
                                            itemObj.getInt("LineID"),
                                            itemObj.getString("StationName"),
                                            itemObj.getString("Remark"),
                                            itemObj.getString("EndStationName"),
                                            station?.code ?: itemObj.optString("StationCode")
                                        )
                                        swiperItems.add(item)
                                    }
                                    // A single collected station is padded with a blank
                                    // StationItem. So 1 result gives 2 entries, 3 results stay 3,
                                    // and 0 results give 1 blank entry.
                                    if (swiperItems.size == 1) {
                                        swiperItems.add(StationItem())
                                    }
                                } else {
                                    swiperItems.add(StationItem())
                                }
                                // One full refresh after the list is rebuilt; isFocusable is set
                                // again each time.
                                viewFragment.findViewById<RecyclerView>(R.id.rl_swiper).adapter!!.notifyDataSetChanged()
                                viewFragment.findViewById<RecyclerView>(R.id.rl_swiper).isFocusable = true
                            }

                        })
                }


                // On failure swiperItems keeps its previous contents.
                override fun onError(type: Int, error: String) {

                }
            })
        } else {
            // The logged-out path runs synchronously and relies on the adapter already being
            // attached.
            swiperItems.clear()
            swiperItems.add(StationItem())
            viewFragment.findViewById<RecyclerView>(R.id.rl_swiper).adapter!!.notifyDataSetChanged()
            viewFragment.findViewById<RecyclerView>(R.id.rl_swiper).isFocusable = true
        }
    }

    /**
     * Pager adapter that builds one IndexNotificationFragment per entry of items. items is
     * lateinit and must be assigned before the pager asks for a page or the count.
     */
    inner class NotificationAdapter protected constructor() : FragmentStatePagerAdapter(null) {

        private lateinit var items: ArrayList<Any>
        override fun getItem(position: Int): Fragment {
            // Each entry must be a HashMap<String, String>; the unchecked cast fails for any other
            // type.
            return IndexNotificationFragment.newInstance(items[position] as HashMap<String, String>)
        }

        override fun getCount(): Int {
            return items.size
        }

    }

    /**
     * 清除view缓存
     */
    fun clearViewCache() {
        if (viewCache != null) viewCache!!.clear()
    };

    /**
     * View teardown clears viewCache after the superclass has done its own cleanup.
     */
    override fun onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    companion object {

        /**
         * Packs param1 into the arguments Bundle under "param1". Fragment arguments survive
         * recreation, and onCreate reads them back into param.
         */
        fun newInstance(param1: String): IndexFragment {
            val fragment = IndexFragment();
            val args = Bundle();
            args.putString("param1", param1);
            fragment.arguments = args;
            return fragment;
        }
    }


}
