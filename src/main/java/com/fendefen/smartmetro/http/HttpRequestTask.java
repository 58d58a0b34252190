/*
 * AsyncTask that runs a GET against the shop host and hands back the JSON reply. The first HashMap
 * carries a "url" path plus the query parameters. doInBackground runs the call synchronously
 * through the shared MyApplication.httpClient and parses the body. onPostExecute then passes the
 * result to the listener on the main thread. The listener gets an empty JSONObject when the call
 * fails.
 */
package com.fendefen.smartmetro.http;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.fendefen.smartmetro.myapplication.MyApplication;
import com.fendefen.smartmetro.util.AppUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<HashMap,Integer,JSONObject> {

    public ResultCallback listener = null ;

    public HttpRequestTask(ResultCallback listener ) {
        this.listener = listener ;
    }

    public interface ResultCallback{
        void onResult(JSONObject jsonObj);
    }

    /**
     * 执行请求
     */
    @Override
    protected JSONObject doInBackground(HashMap[] params) {
        return  requestJson(params);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        deliverResult(jsonObject);
    }


    protected JSONObject requestJson(HashMap [] params) {

        JSONObject resObj = new JSONObject();
        if(params==null){
            return resObj;
        }

        HashMap hash = params[0];
        // The map must contain "url"; only params[0] is used.
        String url = hash.get("url").toString();

        if(TextUtils.isEmpty(url)){
            return resObj;
        }

        // Adds a leading slash, e.g. "goods/list" becomes "/goods/list".
        if(!url.startsWith("/")){
            url="/"+url;
        }

        //为了计算执行时间
        long start = new Date().getTime();
        Log.e("httprequest",url+"start = " + start);


        // Removed so the path is not repeated in the query string; this changes the caller's map.
        hash.remove("url");

        Response response=null;


        try {
            // The remaining entries become the query string.
            Request request = new Request.Builder().url("https://shop.transit-app.example" + url + "?" + AppUtils.toQueryString(new JSONObject(hash))).build();

            response = MyApplication.httpClient.newCall(request).execute();

            long end = new Date().getTime();

            Log.e("httprequest",url+"end = " + (end-start));

            if(response!=null&&response.isSuccessful()){

                resObj = new JSONObject(response.body().string());
                // A Code other than 200 is only logged, and the object is still returned, so
                // callers must check Code themselves.
                if(resObj.getInt("Code")!=200){
                    Log.e("Error",resObj.getString("Message"));
                }

                return resObj;

            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("Error",e.getMessage());
            e.printStackTrace();
        } finally {
            // Closes the response in every path to release the connection.
            if (response != null) response.close();
        }


        // Reached on a failed HTTP status or an exception. The object is empty unless the body was
        // parsed before the exception.
        return resObj;
    }


    protected void deliverResult(JSONObject jsonObject) {
        // listener must not be null.
        listener.onResult(jsonObject);
    }



}
