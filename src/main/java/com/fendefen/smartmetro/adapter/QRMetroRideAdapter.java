/*
 * Binds a list of RideItem entries to rows of item_qr_metro_ride in a RecyclerView.
 * onCreateViewHolder and onBindViewHolder hand off to the public createHolder and bindHolder. Each
 * bound row compares its item with the item just before it to decide whether a time header is
 * shown, so the order of the list decides the grouping. The adapter keeps the list reference it
 * was given, and getItemCount reads that list's size on every call.
 */
package com.fendefen.smartmetro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.util.TimeUtils;
import com.fendefen.smartmetro.model.RideItem;

import java.util.List;

public class QRMetroRideAdapter extends RecyclerView.Adapter<QRMetroRideAdapter.QRMetroRideHolder> {

    private Context context;
    private List<RideItem> items;

    public QRMetroRideAdapter(List<RideItem> items) {
        this.items = items;
    }

    @Override
    public QRMetroRideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public QRMetroRideHolder createHolder(ViewGroup parent, int viewType) {
        // Each holder creation overwrites context with the parent's context.
        this.context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qr_metro_ride, parent, false);
        return new QRMetroRideHolder(view);
    }

    @Override
    public void onBindViewHolder(QRMetroRideHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(QRMetroRideHolder holder, int position) {
        RideItem rideItem = items.get(position);
        // A type of 7 shows imgStationIn and hides imgStationOut; every other type value does the
        // reverse.
        if (rideItem.getType() == 7) {
            holder.imgStationIn.setVisibility(View.VISIBLE);
            holder.imgStationOut.setVisibility(View.GONE);
        } else {
            holder.imgStationIn.setVisibility(View.GONE);
            holder.imgStationOut.setVisibility(View.VISIBLE);
        }
        holder.tvStation.setText(rideItem.getStationName());
        // The row and the header use two different TimeUtils formatters: formatTime for tvTime,
        // and format for both the grouping key and the header text.
        holder.tvTime.setText(TimeUtils.formatTime(rideItem.getTime()));
        // The first row has no predecessor, so both header layouts and the top connector line are
        // hidden.
        if (position == 0) {
            holder.layoutFirstTime.setVisibility(View.GONE);
            holder.layoutNoFirstTime.setVisibility(View.GONE);
            holder.viewLineTop.setVisibility(View.GONE);
            holder.tvNoFirstTime.setText(TimeUtils.format(rideItem.getTime()));
        } else {
            RideItem previousItem = items.get(position - 1);
            // Grouping compares the TimeUtils.format strings of this item and the previous one. If
            // both give the same string, the row continues the group: no header, and the top line
            // is shown. Otherwise the row starts a new group, and layoutNoFirstTime shows that
            // string. Only immediate neighbours are compared, so items with equal keys must be
            // next to each other in the list to share one header.
            if (TimeUtils.format(previousItem.getTime()).equals(TimeUtils.format(rideItem.getTime()))) {
                holder.layoutFirstTime.setVisibility(View.GONE);
                holder.layoutNoFirstTime.setVisibility(View.GONE);
                holder.viewLineTop.setVisibility(View.VISIBLE);
            } else {
                holder.layoutFirstTime.setVisibility(View.GONE);
                holder.layoutNoFirstTime.setVisibility(View.VISIBLE);
                holder.viewLineTop.setVisibility(View.GONE);
                holder.tvNoFirstTime.setText(TimeUtils.format(rideItem.getTime()));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class QRMetroRideHolder extends RecyclerView.ViewHolder {
        private LinearLayout layoutFirstTime, layoutNoFirstTime;
        private TextView tvTitle, tvNoFirstTime, tvStation, tvTime;
        private View viewLineTop;
        private ImageView imgStationIn, imgStationOut;

        public QRMetroRideHolder(View v) {
            super(v);
            layoutFirstTime = (LinearLayout) v.findViewById(R.id.layout_first_time);
            layoutNoFirstTime = (LinearLayout) v.findViewById(R.id.layout_no_first_time);
            tvTitle = (TextView) v.findViewById(R.id.tv_title);
            tvNoFirstTime = (TextView) v.findViewById(R.id.tv_no_first_time);
            tvStation = (TextView) v.findViewById(R.id.tv_station);
            tvTime = (TextView) v.findViewById(R.id.tv_time);
            viewLineTop = v.findViewById(R.id.view_line_top);
            imgStationIn = (ImageView) v.findViewById(R.id.img_station_in);
            imgStationOut = (ImageView) v.findViewById(R.id.img_station_out);
        }
    }

}
