/*
 * Shows saved-station swiper cards with a live arrival status, plus an add-station card, each
 * opening a web page in WebViewActivity when tapped. A card's status is fetched once on its first
 * bind. It is fetched again whenever a response's NextRequestTime is zero or more, through a
 * Handler that reruns requestStatus. The time view can also start a fetch through its listener.
 * Results are applied on the UI thread and stored on the StationItem. They are written to the
 * holder only if it still sits at the same position. cancelRefresh drops all scheduled fetches.
 */
package com.fendefen.smartmetro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.WebViewActivity;
import com.fendefen.smartmetro.model.StationItem;
import com.fendefen.smartmetro.customview.StationTimeTextView;
import com.fendefen.smartmetro.util.AppUtils;
import com.fendefen.smartmetro.k.http.HttpRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class IndexSwiperAdapter extends RecyclerView.Adapter<IndexSwiperAdapter.ViewHolder> implements View.OnClickListener {

    private ArrayList<StationItem> items;
    /**
     * Taken from the parent when a holder is created; the status callback casts it to Activity to
     * post work to the UI thread.
     */
    private Context context;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return inflateViewHolder(parent, i);
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    public IndexSwiperAdapter(ArrayList<StationItem> items) {
        this.items = items;
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int itemType) {
        View view;
        context = parent.getContext();
        // Type 1 gets the station card layout; every other type gets the add-station layout.
        if (itemType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_swiper, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_swiper_none, parent, false);
        }
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(@NonNull IndexSwiperAdapter.ViewHolder holder, final int position) {

        final StationItem item = items.get(position);

        ViewGroup.LayoutParams mLayoutParams = holder.mainLayout.getLayoutParams();
        // A single card fills the width; with two or more, each card is set to 320dp, converted to
        // pixels by AppUtils.dp.
        if (items.size() == 1) {
            mLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            mLayoutParams.width = AppUtils.dp(320.0F, context);
        }
        holder.mainLayout.setLayoutParams(mLayoutParams);

        if (item.getItemType() == 1) {   //btn
            holder.iconView.setOnClickListener((v) -> openStationKeep(v));
            holder.stationView.setText(item.getStationName());
            holder.subtitleView.setText(item.getSubtitle());
            if (!TextUtils.isEmpty(item.getLineName())) {
                // Line names longer than three characters are cut to their first three with
                // substring(0, 3).
                if (item.getLineName().length() > 3) {
                    holder.lineNameView.setText(item.getLineName().substring(0, 3));
                } else {
                    holder.lineNameView.setText(item.getLineName());
                }
            }

            // The time view calls back here to request a fresh status for this card's position.
            holder.stationTimeView.setListener(() -> refreshItem(item, holder, position));
            //首次绑定时请求一次到站信息
            if (!item.isRequested()) {
                item.setRequested(true);
                requestStatus(item, holder, position);
            }
        } else if (item.getItemType() == 0) {
            holder.addStationView.setOnClickListener((v) -> openAddStationKeep(v));
        }
    }

    private void openStationKeep(View v) {
        context.startActivity(new Intent(context, WebViewActivity.class)
                .putExtra("URL", "https://h5.transit-app.example:10010/app_h5/source/station-keep.html")
                .putExtra("hideMenu", true)
                .putExtra("needLogin", true)
                .putExtra("hideProgress", true)
        );
    }

    private void refreshItem(StationItem item, ViewHolder holder, int position) {
        requestStatus(item, holder, position);
    }

    private void openAddStationKeep(View v) {
        context.startActivity(new Intent(context, WebViewActivity.class)
                .putExtra("URL", "https://h5.transit-app.example:10010/app_h5/source/add-station-keep.html?action=selected")
                .putExtra("hideMenu", true)
                .putExtra("needLogin", true)
                .putExtra("hideProgress", true)
        );
    }

    /**
     * A single Handler, created on the constructing thread's looper, runs all scheduled refreshes;
     * pendingRefresh holds only the most recently scheduled runnable.
     */
    private Handler handler = new Handler();
    private Runnable pendingRefresh = null;

    /**
     * Posts StationCode and Flag. The holder and position captured here later decide whether the
     * result may touch the view.
     */
    private void requestStatus(StationItem item, ViewHolder holder, int position) {
        HttpRequest request = new HttpRequest(context);
        request.setUrl("https://pis.transit-app.example/api/app/pis")
                .addParam("StationCode", item.getStationCode())
                .addParam("Flag", item.getFlag())
                .post(new HttpRequest.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        ((Activity) context).runOnUiThread(() -> applyStatus(result, item, holder, position));
                    }

                    @Override
                    public void onError(int error, String message) {

                    }

                    private void applyStatus(Object result, StationItem item, ViewHolder holder, int position) {
                        try {
                            // A null, empty or literal "null" body clears the item's status and
                            // schedules no further refresh.
                            if (result == null || "".equals(result.toString()) || "null".equals(result.toString())) {
                                item.setStatus("");
                                return;
                            }
                            final JSONObject json = (JSONObject) result;
                            final String status = json.getString("Status");
                            final int nextRequestTime = json.getInt("NextRequestTime");
                            item.setNextRequestTime(nextRequestTime);
                            final String time = json.getString("Time");
                            // Scheduling comes before formatting, so the next fetch stays queued
                            // even if formatting or display fails afterwards.
                            scheduleRefresh(nextRequestTime, item, holder, position);
                            String text = AppUtils.formatStatus(time, status);
                            // A holder recycled for another station since the request keeps its text.
                            boolean shown = holder.getAdapterPosition() == position;
                            if (shown) holder.stationTimeView.cancelPendingUpdate();
                            if (TextUtils.equals("正在进站", text) || TextUtils.equals("列车停运", text)) {
                                SpannableString spannableString = new SpannableString(text);
                                AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(AppUtils.sp(context, 20.0F));
                                spannableString.setSpan(absoluteSizeSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                item.setStatus(spannableString.toString());
                                if (shown) holder.stationTimeView.setText(spannableString.toString());
                            } else {
                                item.setStatus(text);
                                if (shown) holder.stationTimeView.setText(text);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }


    private void scheduleRefresh(int seconds, StationItem item, ViewHolder holder, int position) {
        // A NextRequestTime below zero ends the chain; otherwise the next fetch runs one second
        // after the given delay, so 30 gives 31000 ms and 0 gives 1000 ms.
        if (seconds > -1) {
            // Each call overwrites pendingRefresh, while earlier runnables stay queued on the
            // handler.
            pendingRefresh = () -> retryItem(item, holder, position);
            handler.postDelayed(pendingRefresh, (seconds + 1) * 1000);
        }
    }

    /** Stops the scheduled status requests; the screen asks again when it resumes. */
    public void cancelRefresh() {
        // Passing null removes every callback and message on this handler, which covers every
        // card's pending refresh.
        handler.removeCallbacksAndMessages(null);
    }

    private void retryItem(StationItem item, ViewHolder holder, int position) {
        requestStatus(item, holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        Log.e("utag_click", "click");
    }

    /**
     * Holds views for both layouts; the same ids are looked up whatever the item type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout itemLayout;
        public ConstraintLayout mainLayout;
        private TextView addStationView;
        private TextView stationView;
        private TextView subtitleView;
        private ImageView iconView;
        private TextView lineNameView;
        private StationTimeTextView stationTimeView;

        public ViewHolder(View itemView) {
            super(itemView);
            addStationView = itemView.findViewById(R.id.textView);
            mainLayout = itemView.findViewById(R.id.cl_main);
            itemLayout = itemView.findViewById(R.id.item_main);
            iconView = itemView.findViewById(R.id.imageView);
            stationView = itemView.findViewById(R.id.text1);
            subtitleView = itemView.findViewById(R.id.text2);
            lineNameView = itemView.findViewById(R.id.text);
            stationTimeView = itemView.findViewById(R.id.tv_time);
        }
    }
}
