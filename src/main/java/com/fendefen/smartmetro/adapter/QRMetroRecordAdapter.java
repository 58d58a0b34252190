/*
 * Shows QR metro trip records, each with price, time, a status label, and start and end stations
 * or their placeholder text. The status label gets a refund amount for some codes and an error
 * style for others. Tapping a record opens QrMetroRecordDetailActivity for result with request
 * code 12308, passing the record's json and channel. context is captured when a holder is created
 * and used during binds and clicks.
 */
package com.fendefen.smartmetro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.QrMetroRecordDetailActivity;
import com.fendefen.smartmetro.model.RouteInfo;
import com.fendefen.smartmetro.common.OrderStatus;
import com.fendefen.smartmetro.util.AppUtils;

import java.text.DecimalFormat;
import java.util.List;

public class QRMetroRecordAdapter extends RecyclerView.Adapter {
    //数据源
    private List<RouteInfo> items;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((QRMetroRecordHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public QRMetroRecordAdapter(List<RouteInfo> items) {
        this.items = items;
    }

    public QRMetroRecordHolder createHolder(ViewGroup viewGroup, final int viewType) {
        context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_qr_car_record_new, viewGroup, false);
        QRMetroRecordHolder holder = new QRMetroRecordHolder(view);

        return holder;
    }

    public void bindHolder(QRMetroRecordHolder holder, final int position) {
        final RouteInfo route = items.get(position);
        // The cast holds only while the layout view is the row root that RecyclerView lays out.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.layout.getLayoutParams();

        // Set on every bind because a recycled row keeps its old margin; the first row gets 12dp,
        // the rest 6dp.
        layoutParams.topMargin = AppUtils.dp(position < 1 ? 12.0F : 6.0F, context);
        holder.layout.setLayoutParams(layoutParams);

        holder.price.setText(route.getPrice());
        holder.time.setText(route.getTime());

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActivityForResult needs context to be an Activity for the cast below.
                Intent intent = new Intent(context, QrMetroRecordDetailActivity.class);
                intent.putExtra("json", route.getJson());
                intent.putExtra("channel", route.getChannel());
                ((Activity) context).startActivityForResult(intent, 12308);
            }
        });

        int status = route.getStatus();
        // The amount is in cents: 250 becomes 2.5 and is printed as "2.50".
        int fee = route.getRefundAmount();
        // Status names are looked up by the status code as a string.
        String type = OrderStatus.getStatusName("" + status);
        // Only these three codes append the refund, giving for example "<name>｜退款 ¥2.50".
        if (status == 750 || status == 770 || status == 999) {
            type += "｜退款 ¥" + new DecimalFormat("0.00").format(Double.valueOf(fee) / 100);
        }
        holder.type.setText(type);
        // Codes 280 and 710 get the red error style; every other code gets the default style,
        // which also resets recycled rows.
        if (status == 280 || status == 710) {
            holder.type.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_metro_qr_order_status3));
            holder.type.setTextColor(ContextCompat.getColor(context, R.color.orderErrorRed));
        } else {
            holder.type.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_metro_qr_order_status1));
            holder.type.setTextColor(ContextCompat.getColor(context, R.color.tabTextSelect));
        }

        // Compares against the placeholder text; getStartStation must not be null. Each branch
        // sets both visibilities so a recycled row never shows both views.
        if(route.getStartStation().equals("无进站记录")){
            holder.noStartStation.setVisibility(View.VISIBLE);
            holder.startStation.setVisibility(View.GONE);
            holder.startColor.setBackgroundResource(R.drawable.gray_shap);
            holder.noStartStation.setText(route.getStartStation());
        }else{
            holder.noStartStation.setVisibility(View.GONE);
            holder.startStation.setVisibility(View.VISIBLE);
            holder.startColor.setBackgroundResource(R.drawable.blue_shap);
            holder.startStation.setText(route.getStartStation());
        }

        // Same scheme for the exit station, with a green marker when a station exists.
        if(route.getEndStation().equals("无出站记录")){
            holder.noEndStation.setVisibility(View.VISIBLE);
            holder.endStation.setVisibility(View.GONE);
            holder.endColor.setBackgroundResource(R.drawable.gray_shap);
            holder.noEndStation.setText(route.getEndStation());
        }else{
            holder.noEndStation.setVisibility(View.GONE);
            holder.endStation.setVisibility(View.VISIBLE);
            holder.endColor.setBackgroundResource(R.drawable.green_shap);
            holder.endStation.setText(route.getEndStation());

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The private fields are reachable from bindHolder because this class is nested in the
     * adapter.
     */
    public class QRMetroRecordHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout layout;
        public TextView startStation;
        public TextView endStation;
        private TextView noStartStation;
        private TextView noEndStation;
        public TextView price;
        public TextView time;
        private TextView type;
        private TextView startColor;
        private TextView endColor;


        public QRMetroRecordHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.layout_qr_record);
            startStation = view.findViewById(R.id.tv_station_start);
            endStation = view.findViewById(R.id.tv_station_end);
            price = view.findViewById(R.id.tv_price);
            time = view.findViewById(R.id.tv_time);
            type = view.findViewById(R.id.tv_type);
            noStartStation = view.findViewById(R.id.tv_no_station_start);
            noEndStation = view.findViewById(R.id.tv_no_station_end);
            startColor = view.findViewById(R.id.tv_start_color);
            endColor = view.findViewById(R.id.tv_end_color);
        }
}
}
