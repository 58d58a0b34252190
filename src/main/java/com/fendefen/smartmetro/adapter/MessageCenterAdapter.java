/*
 * Builds the top message-center list, with rows for events (活动), order messages (订单相关) and notices
 * (通知). Binding an order or notice row stores that holder and requests the first page of its
 * category. The reply is used to count unread items and then, on the UI thread, to rewrite the
 * row's title with the count, its text, time and red dot. The same values are cached under the URL
 * plus "tmpText". refreshPending repeats those requests for the stored holders. Event rows grey
 * out once expired, and a tap opens their jump URL and records a local "eventRead" mark. Order and
 * notice rows open MessageCenterAboutActivity with the category's load URL.
 */
package com.fendefen.smartmetro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.MessageCenterAboutActivity;
import com.fendefen.smartmetro.activity.WebViewActivity;
import com.fendefen.smartmetro.model.NotificationItem;
import com.fendefen.smartmetro.enums.MessageType;
import com.fendefen.smartmetro.k.http.HttpRequest;
import com.fendefen.smartmetro.util.TimeUtils;
import com.fendefen.smartmetro.util.AppUtils;
import com.fendefen.smartmetro.myapplication.MyApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCenterAdapter extends RecyclerView.Adapter {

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

    public MessageCenterAdapter(List<NotificationItem> items) {
        this.items = items;
    }

    public MessageCenterHolder createHolder(ViewGroup viewGroup, final int viewType) {
        // Stored for bindHolder, the click handler and loadLatest, which all run after at least
        // one row has been created.
        context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_message_center, viewGroup, false);
        MessageCenterHolder holder = new MessageCenterHolder(view);
        return holder;
    }

    public void bindHolder(MessageCenterHolder holder, final int position) {
        final NotificationItem notification = items.get(position);
        MyApplication.dataHelper.displayImage(holder.icon, notification.getImageUrl(), "drawable://" + R.drawable.ic_message_placeholder);
        holder.titleView.setText(notification.getTitle());
        holder.textView.setText(notification.getText());
        // Raw time from the item; for order and notice rows loadLatest later replaces it with the
        // formatted time of the newest entry.
        holder.timeView.setText(notification.getTime());
        holder.divider.setVisibility(View.VISIBLE);
        // Only event rows can be greyed; getExpireTime is unboxed in isEventExpired, so an event
        // with no expire time throws there.
        if (notification.getType() == MessageType.活动 && isEventExpired(notification.getExpireTime())) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.message_about_expire));
            holder.textView.setTextColor(context.getResources().getColor(R.color.message_about_expire));
            holder.timeView.setTextColor(context.getResources().getColor(R.color.message_about_expire));
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.message_about_title));
            holder.textView.setTextColor(context.getResources().getColor(R.color.message_about_text));
            holder.timeView.setTextColor(context.getResources().getColor(R.color.message_about_time));
        }
        // Events never show a dot; order and notice rows start from the item's own dot value until
        // their request answers.
        if (notification.getType() == MessageType.活动) {
            holder.dot.setVisibility(View.GONE);
        } else if (notification.getType() == MessageType.订单相关) {
            // Only the most recently bound order holder is kept, so refreshPending updates that
            // one row.
            orderHolder = holder;
            loadLatest(holder, "itps/message/order", "订单相关");
            // getDot must not be null here; only the exact string "1" shows the dot.
            holder.dot.setVisibility(notification.getDot().equals("1") ? View.VISIBLE : View.GONE);
        } else if (notification.getType() == MessageType.通知) {
            noticeHolder = holder;
            loadLatest(holder, "itps/message/notice", "通知");
            holder.dot.setVisibility(notification.getDot().equals("1") ? View.VISIBLE : View.GONE);
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (notification.getType()) {
                    case 订单相关:
                        // The extras carry the screen title, the MessageType value and the URL the
                        // next screen loads from.
                        context.startActivity(new Intent(context, MessageCenterAboutActivity.class).putExtra("title", context.getString(R.string.orderabout)).putExtra("EnumMessageType", notification.getType()).putExtra("loadUrl", "itps/message/order"));
                        break;
                    case 活动:
                        String jumpUrl = notification.getJumpUrl();
                        if (!TextUtils.isEmpty(jumpUrl)) {
                            context.startActivity(new Intent(context, WebViewActivity.class).putExtra("title", context.getString(R.string.eventdetail)).putExtra("URL", jumpUrl));
                        }
                        // The event is marked read even when it has no jump URL and nothing opens.
                        markEventRead(notification.getId());
                        break;
                    case 通知:
                        context.startActivity(new Intent(context, MessageCenterAboutActivity.class).putExtra("title", context.getString(R.string.noticeabout)).putExtra("EnumMessageType", notification.getType()).putExtra("loadUrl", "itps/message/notice"));
                        break;
                }
            }
        });
    }

    /**
     * Both are null until a row of that type is bound; refreshPending checks for that.
     */
    private MessageCenterHolder orderHolder;
    private MessageCenterHolder noticeHolder;

    /**
     * Re-runs the unread lookup for the order and notice rows that have been bound so far,
     * skipping any category not yet seen.
     */
    public void refreshPending() {
        if (orderHolder != null) {
            loadLatest(orderHolder, "itps/message/order", "订单相关");
        }
        if (noticeHolder != null) {
            loadLatest(noticeHolder, "itps/message/notice", "通知");
        }
    }

    /**
     * Posts for page 1 with 20 items, so at most 20 unread items are counted; the title argument
     * becomes the row's title text.
     */
    private void loadLatest(final MessageCenterHolder holder, final String url, final String title) {
        new HttpRequest(context)
                .setUrl("https://api.transit.example/" + url)
                .addParam("ITPS_TOKEN", MyApplication.token)
                .addParam("PageIndex", 1)
                .addParam("PageSize", 20)
                .setCallback(new HttpRequest.Callback() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            // Fails with JSONException when the reply has no "Items" array, which
                            // skips the UI update and the cache write.
                            List<HashMap<String, Object>> list = AppUtils.parseItems(((JSONObject) response).getJSONArray("Items"));
                            int unreadNumber = 0;
                            for (HashMap<String, Object> item : list) {
                                // Each item needs "IsRead" as a boolean and "Id" as an int; a
                                // missing key fails on unboxing. The local noticeRead mark is
                                // checked for notices alone, the only items it is written for.
                                if (!(boolean) item.get("IsRead") && !(url.endsWith("notice") && isNoticeRead((int) item.get("Id")))) { ++unreadNumber; }
                            }
                            String pending;
                            String dot;
                            String time;
                            String text;
                            // With 3 unread notices the title becomes "通知 (3)". Time and text come
                            // from list.get(0), the first item of the page, whether or not that
                            // item is unread. list is non-empty here because unreadNumber is above
                            // 0.
                            if (unreadNumber > 0) {
                                pending = title + " (" + unreadNumber + ")";
                                dot = "1";
                                HashMap<String, Object> map = list.get(0);
                                time = TimeUtils.formatTime(map.get("TimeCreate").toString());
                                text = map.get("Content").toString();
                            } else {
                                // No unread items: plain title, no dot, empty time and the
                                // no_new_message string; an empty page also lands here.
                                pending = title;
                                dot = "0";
                                time = "";
                                text = context.getString(R.string.no_new_message);
                            }
                            // Final copies are needed by the Runnable; the view update is posted
                            // to the UI thread, and that cast only works when context is an
                            // Activity.
                            final String fdot = dot;
                            final String fpending = pending;
                            final String ftext = text;
                            final String ftime = time;
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.dot.setVisibility(fdot.equals("1") ? View.VISIBLE : View.GONE);
                                    holder.titleView.setText(fpending);
                                    holder.textView.setText(ftext);
                                    holder.timeView.setText(ftime);
                                }
                            });
                            // Caches the same four values under url + "tmpText", for example
                            // "itps/message/ordertmpText".
                            JSONObject jObj = new JSONObject();
                            jObj.put("title", pending);
                            jObj.put("text", text);
                            jObj.put("time", time);
                            jObj.put("dot", dot);
                            MyApplication.cacheStore.put(url + "tmpText", jObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Errors are ignored, so the row keeps whatever it showed before.
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                })
                .executePost();
    }

    private void markEventRead(int id) {
        // Same scheme as the notice mark: the key "eventRead" + id with value "1".
        MyApplication.prefsEditor.putString("eventRead" + id, "1").apply();
    }

    private boolean isEventExpired(Long expire) {
        Log.e("EventInvalid", "" + expire + new Date().getTime());
        // expire is in seconds and is scaled to milliseconds; expire 100 means expired once the
        // clock passes 100000 ms. A null expire throws on unboxing.
        return new Date().getTime() - expire * 1000L > 0L;
    }

    /**
     * Static so MessageCenterAboutAdapter can check the same mark; only the presence of the key is
     * checked.
     */
    public static boolean isNoticeRead(int id) {
        return MyApplication.prefs.getString("noticeRead" + id, null) != null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Binds refer to dot, icon and divider, so a layout lacking any of these ids would fail at
     * bind time.
     */
    public class MessageCenterHolder extends RecyclerView.ViewHolder {
        public ImageView dot;
        public ImageView icon;
        public TextView titleView;
        public TextView textView;
        public TextView timeView;
        public ConstraintLayout container;
        public View divider;

        public MessageCenterHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.tv_title);
            textView = view.findViewById(R.id.tv_content);
            timeView = view.findViewById(R.id.tv_time);
            container = view.findViewById(R.id.ll_holder);
            divider = view.findViewById(R.id.view_divider);
            dot = view.findViewById(R.id.dot);
        }

    }
}
