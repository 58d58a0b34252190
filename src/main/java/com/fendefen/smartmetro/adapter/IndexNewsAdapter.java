/*
 * Binds news entries, held as StationInfo items, into RecyclerView cards with title, category,
 * publish time and image. Tapping a card opens the item's URL in WebViewActivity. The adapter
 * keeps the caller's list as passed, so the caller notifies it after changing that list. The
 * Context used for binding and navigation is captured in inflateViewHolder, so bindItem relies on
 * at least one holder having been created first.
 */
package com.fendefen.smartmetro.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.WebViewActivity;
import com.fendefen.smartmetro.model.StationInfo;
import com.fendefen.smartmetro.util.AppUtils;
import com.fendefen.smartmetro.myapplication.MyApplication;

import java.util.ArrayList;

public class IndexNewsAdapter extends RecyclerView.Adapter<IndexNewsAdapter.ViewHolder> {

    private ArrayList<StationInfo> items;
    private Context context;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return inflateViewHolder(parent, i);
    }


    @Override
    public int getItemViewType(int position) {
        // The view type comes from each item, but inflateViewHolder inflates the same layout for
        // every type.
        return items.get(position).getItemType();
    }

    public IndexNewsAdapter(ArrayList<StationInfo> items) {
        this.items = items;
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int itemType) {
        // Captured here for the dp conversion in bindItem and for starting activities in openNews.
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_index_new, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(@NonNull ViewHolder holder, int position) {

        //bind view
        final StationInfo stationInfo = items.get(position);
        holder.titleView.setText(stationInfo.getTitle());
        holder.publishTimeView.setText(stationInfo.getPublishTime());
        MyApplication.dataHelper.loadImage(holder.imageView, stationInfo.getImageUrl(), AppUtils.dp(6.0F, context));
        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // A null or empty category falls back to a fixed default label.
        holder.categoryView.setText(TextUtils.isEmpty(stationInfo.getCategory()) ? "规划建设" : stationInfo.getCategory());

        holder.itemLayout.setOnClickListener(v -> openNews(stationInfo, v));
    }


    private void openNews(StationInfo item, View v) {
        // Only a Flag exactly equal to NeedLogin adds needLogin=true to the intent; any other
        // flag, or none, opens the URL without it.
        if (!TextUtils.isEmpty(item.getFlag()) && TextUtils.equals(item.getFlag(), "NeedLogin")) {
            context.startActivity(new Intent(context, WebViewActivity.class)
                    .putExtra("URL", item.getUrl())
                    .putExtra("needLogin", true)
            );
        } else {
            context.startActivity(new Intent(context, WebViewActivity.class)
                    .putExtra("URL", item.getUrl())
            );
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Looks up the card's views once per inflated row, so binding only sets their content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout itemLayout;
        public TextView titleView;
        public TextView categoryView;
        public TextView publishTimeView;
        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text1);
            categoryView = itemView.findViewById(R.id.text2);
            publishTimeView = itemView.findViewById(R.id.text);
            imageView = itemView.findViewById(R.id.imageView);
            itemLayout = itemView.findViewById(R.id.cl_layout);
        }
    }
}
