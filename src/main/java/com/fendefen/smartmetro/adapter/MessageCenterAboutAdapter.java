/*
 * Lists notifications of one category, each with a title, text and formatted time, and greys out
 * the ones already read. An item counts as read when its flag is set or when a local "noticeRead"
 * mark exists. That mark is shared with MessageCenterAdapter.isNoticeRead. Tapping an order item
 * posts its read state to the server. Tapping a notice opens its jump URL if one exists, writes
 * the local mark, posts the read state and greys the row at once. context is captured in
 * createHolder and then used by bindHolder, the click handler and postReadState.
 */
package com.fendefen.smartmetro.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.WebViewActivity;
import com.fendefen.smartmetro.model.NotificationItem;
import com.fendefen.smartmetro.k.http.HttpRequest;
import com.fendefen.smartmetro.util.TimeUtils;
import com.fendefen.smartmetro.myapplication.MyApplication;

import java.util.List;

public class MessageCenterAboutAdapter extends RecyclerView.Adapter {

    //数据源
    private List<NotificationItem> items;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MessageCenterHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public MessageCenterAboutAdapter(List<NotificationItem> items) {
        this.items = items;
    }

    public MessageCenterHolder createHolder(ViewGroup viewGroup, int viewType) {
        context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_message_center_about, viewGroup, false);
        MessageCenterAboutAdapter.MessageCenterHolder holder = new MessageCenterAboutAdapter.MessageCenterHolder(view);
        return holder;
    }

    public void bindHolder(final MessageCenterAboutAdapter.MessageCenterHolder holder, final int position) {
        final NotificationItem notification = items.get(position);
        holder.titleView.setText(notification.getTitle());
        holder.textView.setText(notification.getText());
        holder.timeView.setText(TimeUtils.formatTime(notification.getTime()));
        // Either source marks the row read: the server flag or the mark this device wrote when the
        // notice was tapped.
        if (notification.getFlag() || MessageCenterAdapter.isNoticeRead(notification.getId())) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.message_about_expire));
            holder.textView.setTextColor(context.getResources().getColor(R.color.message_about_expire));
            holder.timeView.setTextColor(context.getResources().getColor(R.color.message_about_expire));
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.message_about_title));
            holder.textView.setTextColor(context.getResources().getColor(R.color.message_about_text));
            holder.timeView.setTextColor(context.getResources().getColor(R.color.message_about_time));
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types other than these two cases do nothing on tap.
                switch (notification.getType()) {
                    case 订单相关:
                        // Order items only post the state; their colours stay as they are until
                        // the row is bound again with a set flag.
                        postReadState("itps/message/orders/changeread", notification.getId(), true);
                        break;
                    case 通知:
                        String jumpUrl = notification.getJumpUrl();
                        if (!TextUtils.isEmpty(jumpUrl)) {
                            context.startActivity(new Intent(context, WebViewActivity.class).putExtra("URL", jumpUrl));
                        }
                        // The local mark is written before the request, so the row shows as read
                        // on the next bind even though a failed request is ignored.
                        markNoticeRead(notification.getId());
                        postReadState("itps/message/notice/changeread", notification.getId(), true);
                        // Recolours the row directly because no notify call follows and the row
                        // would otherwise keep its unread colours.
                        holder.titleView.setTextColor(context.getResources().getColor(R.color.message_about_expire));
                        holder.textView.setTextColor(context.getResources().getColor(R.color.message_about_expire));
                        holder.timeView.setTextColor(context.getResources().getColor(R.color.message_about_expire));
                        break;
                }
            }
        });
    }

    private void markNoticeRead(int id) {
        // Only the key's presence matters to isNoticeRead; id 42 gives the key "noticeRead42".
        MyApplication.prefsEditor.putString("noticeRead" + id, "1").apply();
    }

    private void postReadState(String url, int id, boolean isRead) {
        // Ids of 0 or below send no request.
        if (id < 1) {
            return;
        }
        // Sends a POST with Id, IsRead and the session token; both callbacks are empty, so success
        // and failure look the same to the user.
        new HttpRequest(context)
                .setUrl("https://api.transit.example/" + url)
                .addParam("Id", id)
                .addParam("IsRead", isRead)
                .addParam("ITPS_TOKEN", MyApplication.token)
                .setCallback(new HttpRequest.Callback() {
                    @Override
                    public void onSuccess(Object response) {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                })
                .executePost();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner class, so each holder keeps a reference to its adapter.
     */
    public class MessageCenterHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView textView;
        public TextView timeView;

        public ConstraintLayout container;

        public MessageCenterHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_title);
            textView = view.findViewById(R.id.tv_content);
            timeView = view.findViewById(R.id.tv_time);
            container = view.findViewById(R.id.ll_holder);
        }

    }
}
