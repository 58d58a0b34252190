/*
 * Builds GET and POST requests against the shared OkHttp client in MyApplication and turns the
 * JSON reply, with its "Code", "Message" and "Data" fields, into calls on a Callback plus toasts,
 * dialogs or screen changes. A caller makes one instance with a Context, chains header, token, URL
 * and parameter setters, then calls get or post, which stores the callback and enqueues the call.
 * OkHttp later delivers the result to responseCallback, which hands successful HTTP replies to
 * handleResponse. The request builder and the parameter object persist on the instance, so
 * everything added before sending goes into the request. Most error paths call
 * MyApplication.initHttpClient before reporting to the callback.
 */
package com.fendefen.smartmetro.k.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.constant.ErrorCodes;
import com.fendefen.smartmetro.util.AppUtils;
import com.fendefen.smartmetro.myapplication.MyApplication;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    private String url;
    /**
     * One JSON object serves both verbs: executeGet turns it into a query string and executePost
     * sends its text as the body; putting the same key twice keeps only the last value.
     */
    private JSONObject params = new JSONObject();
    /**
     * Set by the three token methods, but only executeGet checks it.
     */
    private boolean tokenRequired = false;
    private Context context;
    /**
     * Kept for the life of the instance, so headers from addHeader and the token methods
     * accumulate until the request is built.
     */
    private Request.Builder requestBuilder = new Request.Builder();
    public HttpRequest(Context context){
        this.context = context;
    }
    public HttpRequest(Context context,String url){
        this.context = context;
        this.url = url;
    }
    /**
     * The token is read from MyApplication.token when this runs, so a token stored afterwards is
     * not sent; the sibling methods differ only in header name.
     */
    public HttpRequest withItpsToken(){
        addHeader("ITPS_TOKEN", MyApplication.token);
        tokenRequired = true;
        return this;
    }
    public HttpRequest withItpsDashToken(){
        addHeader("ITPS-TOKEN", MyApplication.token);
        tokenRequired = true;
        return this;
    }
    public HttpRequest withUcityToken(){
        addHeader("UCITY_USER_TOKEN", MyApplication.token);
        tokenRequired = true;
        return this;
    }
    /**
     * 设置请求的URL
     */
    public HttpRequest setUrl(final String url) {
        this.url = url;
        return this;
    }

    /**
     * 设置请求的header
     */
    public HttpRequest addHeader(String key, String value) {
        requestBuilder.addHeader(key,value);
        return this;
    }

    private Callback callback;
    public HttpRequest setCallback(Callback callback){
        this.callback = callback;
        return this;
    }
    /**
     * Replaces any callback given earlier through setCallback.
     */
    public void get(Callback callback){
        this.callback = callback;
        executeGet();
    }
    public void post(Callback callback){
        this.callback = callback;
        executePost();
    }

    /**
     * JSONObject.put throws JSONException for a null key or a non-finite number such as NaN; the
     * error is then reported through the callback.
     */
    public HttpRequest addParam(String key, Object value) {
        try{
            params.put(key,value);
        }catch (JSONException e){
            MyApplication.initHttpClient();
                // The callback must already be set with setCallback when a parameter fails, since
                // get and post assign it only later.
                callback.onError(-2,e.getMessage());
                e.printStackTrace();
        }
        return this;
    }

    //get 需要一个url 一个参数
    public void executeGet() {
        // TextUtils.isEmpty treats null and "" alike, so either one stops the GET before anything
        // is sent.
        if (tokenRequired && TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.initHttpClient();
            callback.onError(-2,"add token but token is empty");
            return;
        }

        try {
            // The query string is always added after a literal "?", so a URL that already carries
            // a query would end up with a second "?".
            requestBuilder.url(url + "?" + AppUtils.toQueryString(params));
            // enqueue returns at once; the outcome arrives on responseCallback.
            MyApplication.httpClient.newCall(requestBuilder.build()).enqueue(responseCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            MyApplication.initHttpClient();
            callback.onError(-2,e.getMessage());
        }
    }

    public void executePost() {

        try{
            requestBuilder.url(url);
            // The body is the parameters' JSON text with media type application/json; no token
            // check is done for POST.
            Request request = requestBuilder.post(RequestBody.create(MediaType.parse("application/json"),params.toString())).build();
            MyApplication.httpClient.newCall(request).enqueue(responseCallback);
        }
        catch (Exception e){
            e.printStackTrace();

        }


    }


    /**
     * These callbacks run off the main thread, which is why UI work goes through runOnUiThread;
     * MyApplication.showToast posts its toast to the main thread.
     */
    private okhttp3.Callback responseCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, final IOException err) {
            Log.e("UTAG_onFailure", "\nurl:" + url + "\nerr:" + err.getMessage());
            String errMsg = err.getMessage();
            // A null or empty message is passed on unchanged; any other text than "timeout"
            // becomes the generic network message.
            if (!TextUtils.isEmpty(errMsg)) {
                switch (errMsg) {
                    case "timeout":
                        errMsg = "超时";
                        break;
                    default:
                        errMsg = "数据请求失败，请检查网络";
                        break;
                }
            }
            MyApplication.showToast(errMsg);

            // The client is reset before the caller hears of the error.
            MyApplication.initHttpClient();
            callback.onError(-1, errMsg);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            handleResponse(response);
        }
    };

    private void handleResponse(Response response) throws IOException {

        // Only status 200 is parsed; every other status, other 2xx codes included, goes to the
        // else branch with the HTTP code and reason.
        if(response.code() == 200){
            try {
                // The body can be read only once, so the string is kept for logging and parsing.
                final String string = response.body().string();
                Log.e("UTAG_onResponse", url + params + string);
                final JSONObject jsonObject = new JSONObject(string);
                // A reply without "Code" produces no callback at all.
                if(jsonObject.has("Code")){
                    int itpsCode = jsonObject.getInt("Code");
                    // Only envelope code 200 counts as success, and "Data" is passed as it is; a
                    // missing "Data" or a JSONException thrown by onSuccess lands in the catch
                    // below and becomes onError(-3).
                    if(itpsCode == 200){
                        //请求成功
                        callback.onSuccess(jsonObject.get("Data"));
                    }else {
                        MyApplication.initHttpClient();

                        // A missing "Message" throws here, so the caller gets -3 instead of the
                        // server code.
                        String itpsMsg = jsonObject.getString("Message");
                        String errMessage = ErrorCodes.getMessage(itpsCode);
                        // Code 101 ignores the ErrorCodes lookup and always reports the
                        // login-expired text.
                        if(itpsCode == 101){
                            errMessage = "用户登陆过期";
                        }
                        // The callback hears of the error first; the UI reactions below follow it.
                        callback.onError(itpsCode,errMessage);
                        // Dialogs and screen changes run only when the context is an Activity, and
                        // are posted to its UI thread.
                        switch (itpsCode){
                            case 4220: {
                                //账号未找到
                                if(context != null && context instanceof Activity){
                                    ((Activity)context).runOnUiThread(()-> {
                                        showAccountNotFound();
                                    });
                                }
                                break;
                            }
                            case 4221:{
                                //账号已经被使用
                                if(context != null && context instanceof Activity){
                                    ((Activity)context).runOnUiThread(()-> {
                                        showAccountUsed();
                                    });
                                }

                                break;
                            }
                            // Code 4800 shows nothing beyond the callback.
                            case 4800:
                                break;

                            case 4142:
                                //需要先绑定卡
                                if(context != null && context instanceof Activity){
                                    ((Activity)context).runOnUiThread(()-> {
                                        showBindCardTip();
                                    });
                                }
                                break;
                            case 4123:
                                if(context != null && context instanceof Activity){
                                    ((Activity)context).runOnUiThread(()-> {
                                        handleTokenExpired();
                                    });
                                }
                                break;

                            case 4206:
                                if(context != null && context instanceof Activity){
                                    ((Activity)context).runOnUiThread(()-> {
                                        closePage();
                                    });
                                }
                                break;

                            // Any other code ends in a toast unless the early return below
                            // applies.
                            default:
                                // Matched against the raw server "Message"; the dialog is shown
                                // and the toast below still follows.
                                if(TextUtils.equals(itpsMsg,"GETLISTQRCODEORDER FAILD!ORDER NOT EXISTS")){
                                    ((Activity) context).runOnUiThread(()->{
                                        showOrderNotFound();
                                    });

                                }
                                // For that shop host a 400 code returns without a toast; the
                                // callback has already been told.
                                if (url.contains("https://shop.transit.example")
                                    && itpsCode == 400) {
                                    return;
                                }
                                // When ErrorCodes gives the generic "未知错误", the server text is
                                // added, so a Message "X" yields "未知错误: X".
                                if (errMessage.equals("未知错误")) {
                                    errMessage += ": " + itpsMsg;
                                }
                                MyApplication.showToast(errMessage);
                                break;
                        }
                    }
                }
            } catch (JSONException e) {
                // Parse failures, and exceptions from onSuccess, are reported as -3.
                e.printStackTrace();
                MyApplication.initHttpClient();
                callback.onError(-3, e.getMessage());
            }
        }else{
            MyApplication.initHttpClient();
            callback.onError(response.code(), response.message());
            Log.e("UTAG_onFailure", "\nurl:" + url + "\nerr:" + response.code()+","+ response.message());

        }
    }

    /**
     * Opens the login screen and then closes the current activity.
     */
    private void closePage(){
        MyApplication.startLoginActivity(context);
        ((Activity)context).finish();
    }
    private void handleTokenExpired(){
        // The token sent is read before it is cleared: a request without one asks for a login.
        boolean hadToken = !MyApplication.prefs.getString("token", "").equals("");
        // The token is overwritten with an empty string, not removed, and commit writes it
        // synchronously.
        MyApplication.prefsEditor.putString("token", "").commit();
        MyApplication.startLoginActivity(context);
        if (!hadToken) {
            MyApplication.showToast("请先登录或注册账号");
        } else {
            MyApplication.showToast("登录状态已过期，请重新登录");
        }
    }
    private void showBindCardTip(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示")
                .setMessage(context.getString(R.string.bindCardTip1))
                .setPositiveButton("确定",(dialog, which) -> {
                    dialog.dismiss();
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Confirming leads to the register screen; cancelling just closes the dialog.
     */
    private void showAccountNotFound(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示")
                .setMessage("未找到该账号！请注册后再试。")
                .setPositiveButton("确定",(dialog, which)->{
                    dialog.dismiss();
                    MyApplication.startRegisterActivity(context);
                })
                .setNegativeButton("取消",(dialog, which) ->{
                    dialog.dismiss();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns a button only once the dialog is shown, so the colour is set after
        // show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.black_content_color));
    }
    private void showAccountUsed(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示")
                .setMessage("该账号已被使用！不能重复注册。")
                .setPositiveButton("确定",(dialog, which)->{
                    // Confirming also finishes the calling activity.
                    dialog.dismiss();
                    ((Activity)context).finish();
                })
                .setNegativeButton("取消",(dialog, which) ->{
                    dialog.dismiss();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.black_content_color));
    }
    /**
     * The only button closes the dialog and finishes the activity.
     */
    private void showOrderNotFound(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示")
                .setMessage("该订单不存在")
                .setPositiveButton("返回",(dialog, which)->{
                    dialog.dismiss();
                    ((Activity) context).finish();
                });

        builder.create().show();
    }
    /**
     * onSuccess may throw JSONException; handleResponse turns that into onError(-3).
     */
    public interface Callback {
        /**
         * 请求成功
         * @param response 返回的json object data字段
         */
        void onSuccess(Object response) throws JSONException;
        /**
         * 请求失败
         * @param errCode 错误代码
         * @param errMsg 错误代码对相应的文字信息
         */
        void onError(int errCode, String errMsg);
    }

}
