/*
 * Launch screen that opens MainActivity, refreshes the cached user profile when a token exists,
 * and checks for an app update. It finishes itself once the version request returns, whether that
 * request succeeds or fails. It also obtains one location fix by registering a receiver, asking
 * for location permission where needed, and broadcasting the fix to itself. The receiver caches
 * the coordinates in DiskCache and unregisters itself, and onDestroy unregisters it if no fix
 * arrived.
 */
package com.fendefen.smartmetro.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import com.fendefen.smartmetro.R
import com.fendefen.smartmetro.data2.ExtraBundle
import com.fendefen.smartmetro.baseactivity.FullScreenActivity
import com.c.a.device.DeviceInfo
import com.fendefen.smartmetro.util.AppUtils
import com.c.a.device.DiskCache
import com.c.a.device.LocationFetcher
import com.fendefen.smartmetro.k.http.HttpRequest
import com.fendefen.smartmetro.myapplication.MyApplication
import java.io.Serializable
import org.json.JSONObject

/**
 * 应用载入界面
 */
class WelcomeActivity : FullScreenActivity() {
    /**
     * Non-null only while the receiver is registered; the receiver nulls it after unregistering
     * itself, so onDestroy does not unregister it twice.
     */
    private var locationReceiver: BroadcastReceiver?=null

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        // When this launch only brings an existing task forward, the screen closes at once without
        // starting anything.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        openActivity(MainActivity::class.java)
        //用户信息
        MyApplication.cacheStore.getJson("user_info_data")
        fetchUserProfile()
        checkAppVersion()
        //设置定位信息接收器,收到广播之后反注册
        locationReceiver = object:BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                // The action string, including its leading space, must match the filter below and
                // the broadcast in sendLocation exactly.
                if(" com.fendefen.smartmetro" + ".location_broadcast_action" == intent.action) {
                    val b:ExtraBundle? = intent.getParcelableExtra<ExtraBundle>("location")
                    if(b != null){
                        val map:Map<String?, Any?>? = b.extras
                        // The coordinate map is cached under "location" with a lifetime argument
                        // of 1 * 60.
                        DiskCache.get(context).put("location", map as Serializable?, 1 * 60)
                        try{
                            context.unregisterReceiver(locationReceiver)
                            locationReceiver = null
                        }catch(e:Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }

        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(" com.fendefen.smartmetro" + ".location_broadcast_action")
        intentFilter.priority = 1000
        registerReceiver(locationReceiver,intentFilter)
        requestLocationPermission()
    }

    private fun requestLocationPermission(){
        // Below Android M the permissions are granted at install, so the fix is requested
        // directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat
                    .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is checked in onRequestPermissionsResult; if the user denies, no
                // location is sent and the receiver stays registered until onDestroy.
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 1)
                return
            }
        }
        sendLocation()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both permissions must be granted; an empty result array, as from a cancelled request,
        // sends nothing.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            sendLocation()
        }
    }

    /** One fix, sent to the receiver above as the ExtraBundle "location" with its latitude and longitude. */
    private fun sendLocation() {
        LocationFetcher(this).requestOnce { location ->
            val bundle = ExtraBundle()
            bundle.extras["latitude"] = location.latitude
            bundle.extras["longitude"] = location.longitude
            sendBroadcast(Intent(" com.fendefen.smartmetro" + ".location_broadcast_action").putExtra("location", bundle))
        }
    }

    /**
     * 加载用户信息
     */
    private fun fetchUserProfile() {
        // Without a token the profile is not requested.
        if(!TextUtils.isEmpty(MyApplication.token)) {
            HttpRequest(this)
                .setUrl("https://api.transit.example/portal/user/person/21/profile")
                .withUcityToken()
                .post(UserInfoCallback())
        }
    }

    /**
     * 检查版本更新
     */
    private fun checkAppVersion() {
        HttpRequest(this)
            .setUrl("https://api.transit.example/portal/push/version")
            .addParam("DeviceType", "7")
            .addParam("DeviceNo", DeviceInfo.getAndroidId(this))
            .addParam("Version", AppUtils.getVersion(this))
            .setCallback(object : HttpRequest.Callback {
                // Both outcomes finish this screen, so its lifetime ends with the version check;
                // MainActivity was already opened in onCreate.
                override fun onSuccess(result: Any?) {
                    val data = result as JSONObject
                    MyApplication.cacheStore.put("ucity/push/version", data)
                    finish()
                }

                override fun onError(errCode: Int, errMsg: String?) {
                    finish()
                }
            }).executePost()
    }



    override fun onDestroy() {
        super.onDestroy()
        if(locationReceiver !== null){
            unregisterReceiver(locationReceiver!!)
        }
    }

    class UserInfoCallback : HttpRequest.Callback {
        override fun onSuccess(result: Any) {
            val userInfo = result as JSONObject
            MyApplication.cacheStore.put("user_info_data", userInfo)
            // The profile is cached before these reads, so it is saved even when either field is
            // missing.
            val extension = userInfo.getInt("Extension")
            val role = userInfo.getInt("Role")
            MyApplication.prefsEditor
                    .putInt("Extension", extension)
                    .putInt("Role", role)
                    .commit()
        }

        override fun onError(errCode: Int, errMsg: String) {

        }
    }

}
