package com.fendefen.smartmetro.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.adapter.LockRemindAdapter
import com.fendefen.smartmetro.baseactivity.BaseActivity
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.model.Ticket
import org.json.JSONObject

class LockRemindActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_remind)

        // The cast requires cl_remind's parent to be a FrameLayout. The top margin equals the
        // status bar height so the content starts below the bar.
        val params = findViewById<ConstraintLayout>(R.id.cl_remind).layoutParams as FrameLayout.LayoutParams
        params.topMargin = getStatusBarHeight()
        findViewById<ConstraintLayout>(R.id.cl_remind).layoutParams = params

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.WHITE
        }

        // A missing "station" extra leaves the name empty, since TextView shows null as "".
        findViewById<TextView>(R.id.tv_station_name).text = intent.getStringExtra("station")

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        loadAdvertisements()
    }

    /**
     * Asks for a single item (Count 1, PageIndex 1).
     */
    private fun loadAdvertisements() {
        HttpRequest(context)
            .setUrl("https://mallapi.transit.example/CMS/TCMXZ/GetAdvertisement")
            .withUcityToken()
            .addParam("Count", "1")
            .addParam("PageIndex", "1")
            .addParam("NewSite", "15")
            .addParam("Key", "")
            .addParam("CrossType", "")
            .addParam("NewID", "")
            .get(object : HttpRequest.Callback {
                // Errors are ignored, so the list keeps no adapter and shows nothing.
                override fun onError(errorCode: Int, message: String?) {

                }

                override fun onSuccess(o: Any?) {
                    runOnUiThread {
                        val jsonObject = o as JSONObject
                        val jsonArray = jsonObject.getJSONArray("NewsList")
                        val data = ArrayList<Ticket>()
                        // Any missing key makes getInt or getString throw here, uncaught.
                        for (i in 0 until jsonArray.length()) {
                            val innerObject = jsonArray.getJSONObject(i)
                            val ticket = Ticket()
                            ticket.id = innerObject.getInt("Id")
                            ticket.title = innerObject.getString("TiTle")
                            ticket.time = innerObject.getString("SendTime")
                            ticket.newsId = innerObject.getInt("NewsId")
                            ticket.typeId = innerObject.getInt("TypeId")
                            ticket.url = innerObject.getString("LinkUrl")
                            ticket.key = innerObject.getString("Key")
                            ticket.imageUrl = innerObject.getString("Pictures")
                            data.add(ticket)
                        }

                        // The layout manager and adapter are set only after a successful parse. An
                        // empty NewsList yields an empty adapter.
                        findViewById<RecyclerView>(R.id.recycleView_recommend).layoutManager =
                            LinearLayoutManager(context)
                        findViewById<RecyclerView>(R.id.recycleView_recommend).adapter =
                            LockRemindAdapter(data)

                    }
                }
            })
    }
}
