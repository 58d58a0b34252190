/*
 * Shows a list of Ticket items, each row with a title, the ticket time, a rounded image and a tap
 * that opens WebViewActivity on the ticket's URL. RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which hand off to createHolder and bindHolder. createHolder inflates the row
 * and stores the parent's context. bindHolder later uses that context for the dp conversion and
 * for the click.
 */
package com.fendefen.smartmetro.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.WebViewActivity;
import com.fendefen.smartmetro.model.Ticket;
import com.fendefen.smartmetro.util.AppUtils;
import com.fendefen.smartmetro.myapplication.MyApplication;

import java.util.ArrayList;

public class LockRemindAdapter extends RecyclerView.Adapter {

    //数据源
    private ArrayList<Ticket> items;
    private Context context;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int i) {
        // The cast holds because onCreateViewHolder only ever returns this adapter's ViewHolder.
        bindHolder((ViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public LockRemindAdapter(ArrayList<Ticket> items) {
        this.items = items;
    }


    /**
     * Stores the parent's context for later binds and clicks, so bindHolder needs this to have run
     * first.
     */
    public LockRemindAdapter.ViewHolder createHolder(ViewGroup viewGroup, final int viewType) {
        context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_fragment_index_new, viewGroup, false);
        LockRemindAdapter.ViewHolder viewHolder = new LockRemindAdapter.ViewHolder(view);

        return viewHolder;
    }

    public void bindHolder(@NonNull LockRemindAdapter.ViewHolder holder, final int position) {
        // position comes from RecyclerView and stays within 0..getItemCount()-1, so get never runs
        // past the list.
        final Ticket ticket = items.get(position);
        holder.titleView.setText(ticket.getTitle());
        holder.timeView.setText(ticket.getTime());
        // Corner radius is 6dp turned into pixels for the current screen density.
        MyApplication.dataHelper.displayRoundImage(holder.image, ticket.getImageUrl(), AppUtils.dp(6.0F, context));
        holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        // The subtitle gets the same time text as timeView.
        holder.subtitleView.setText(ticket.getTime());
        // A new listener replaces the old one on every bind, so a recycled row opens the URL of
        // the ticket it was last bound to.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, WebViewActivity.class).putExtra("URL", ticket.getUrl()));
            }
        });

    }

    @Override
    public int getItemCount() {
        // The count reads the same list object the constructor received, so changes the caller
        // makes to that list show up here after a notify call.
        return items.size();
    }


    /**
     * Looks up each child view once per inflated row so binds can reuse the references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public TextView timeView;
        public ImageView image;
        public ConstraintLayout container;

        public ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text1);
            subtitleView = view.findViewById(R.id.text2);
            timeView = view.findViewById(R.id.text3);
            image = view.findViewById(R.id.imageView);
            container = view.findViewById(R.id.cl_holder);
        }
    }
}
