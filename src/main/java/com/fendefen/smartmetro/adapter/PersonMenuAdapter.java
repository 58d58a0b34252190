/*
 * Builds the personal menu list from ResultAction items, with layouts chosen by each item's view
 * type. Type 2 rows are empty spacer rows. Type 1 rows show a title with an icon on the left, a
 * red dot while the unread count is above zero, and a divider. A tap starts the item's own intent.
 * The exception is the "我的消息" row when the user is not logged in, which starts LoginActivity for
 * result with request code 422 instead.
 */
package com.fendefen.smartmetro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.activity.LoginActivity;
import com.fendefen.smartmetro.model.ResultAction;
import com.fendefen.smartmetro.customview.TextImageView;
import com.fendefen.smartmetro.myapplication.MyApplication;

import java.util.ArrayList;

public class PersonMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //数据源
    private ArrayList<ResultAction> items;
    private Context context;

    public PersonMenuAdapter(ArrayList<ResultAction> items) {
        this.items = items;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Saved for the click handler, which starts activities from it.
        context = viewGroup.getContext();
        View view =  LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_fragment_person, viewGroup, false);
        RecyclerView.ViewHolder viewHolder = new ViewHolder(view);
        // Only 2 swaps in the blank layout; every other type keeps the data row holder.
        if (viewType == 2){
            View blankView =LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_fragment_person_blank, viewGroup, false);
            viewHolder = new BlankViewHolder(blankView);
        }
        return viewHolder;
    }
    @Override
    public int getItemViewType(int position) {
        // The type comes from each item, so the same item always gets the same layout.
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position) {
        final ResultAction item = items.get(position);
        // Only type 1 rows are filled in; other types keep their inflated layout as is.
        if (holder.getItemViewType() == 1) {
            ViewHolder dataHolder = (ViewHolder)holder;
            dataHolder.titleView.setText(item.getTitle());
            // The zeros leave the top, right and bottom drawables empty; the icon sits left of the
            // text.
            dataHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
            dataHolder.dot.setVisibility(item.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            dataHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This row is picked by its exact title text; when logged in it starts its own
                    // intent like the other rows.
                    if ((TextUtils.equals(item.getTitle(),"我的消息")) && !MyApplication.isLoggedIn()){
                        ((Activity)context).startActivityForResult(new Intent(context, LoginActivity.class),422);
                    }else{
                        context.startActivity(item.getIntent());
                    }
                }
            });
            // The last row never shows a divider; with 5 items, position 4 hides it. An item can
            // also hide its own divider.
            dataHolder.divider.setVisibility(position == items.size() - 1 || item.isDividerHidden() ? View.GONE : View.VISIBLE);
        }
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Static, so it keeps no reference to the adapter.
     */
    public  static  class ViewHolder extends  RecyclerView.ViewHolder{
        public TextView titleView;
        public ImageView dot;
        public TextImageView descView;
        public ConstraintLayout container;
        public View divider;
        public ViewHolder(View view){
            super(view);
            titleView =  view.findViewById(R.id.tv_title);
            dot = view.findViewById(R.id.iv_dot_red);
            descView = view.findViewById(R.id.tv_mine_des);
            container = view.findViewById(R.id.cl_personal_list_item);
            divider = view.findViewById(R.id.tv_person_split_line);
        }
    }
    /**
     * Holds nothing; the row is only spacing.
     */
    public class BlankViewHolder extends RecyclerView.ViewHolder {
        public  BlankViewHolder(View view){
            super(view);
        }
    }
}
