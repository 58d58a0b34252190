package com.fendefen.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendefen.smartmetro.customview.TextImageView;
import com.fendefen.smartmetro.model.OrderDetail;

/**
 * Binding of activity_qr_metro_record_detail: the views it holds and the order detail it shows.
 * RefundApplyBinding implements the bindings.
 */
public abstract class BaseDataBinding extends ViewDataBinding {

    @NonNull
    public final Button btnPay;

    @NonNull
    public final LinearLayout linearLayout;

    @NonNull
    public final RelativeLayout layoutRoot;

    @NonNull
    public final RelativeLayout rlContact;

    @NonNull
    public final RelativeLayout rlQuestionSuggest;

    @NonNull
    public final RelativeLayout statusDetailLayout;

    @NonNull
    public final RelativeLayout rlSubmitApply;

    @NonNull
    public final TextView containerScrollView;

    @NonNull
    public final TextView text11;

    @NonNull
    public final TextView text11New;

    @NonNull
    public final TextView text21;

    @NonNull
    public final TextView text21New;

    @NonNull
    public final TextView text31;

    @NonNull
    public final TextView text41;

    @NonNull
    public final TextView text51New;

    @NonNull
    public final TextView text61New;

    @NonNull
    public final TextView applyDescriptionLabel;

    @NonNull
    public final TextView applyResultLabel;

    @NonNull
    public final TextView tradeMemoLabel;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView applyDescriptionText;

    @NonNull
    public final TextView applyResultText;

    @NonNull
    public final TextImageView tvMineDes;

    @NonNull
    public final TextView tvMineName;

    @NonNull
    public final TextView orderCodeText;

    @NonNull
    public final TextView payWayText;

    @NonNull
    public final TextView priceText;

    @NonNull
    public final TextView tvRmb;

    @NonNull
    public final TextView endText;

    @NonNull
    public final TextView applyEndText;

    @NonNull
    public final TextView startText;

    @NonNull
    public final TextView applyStartText;

    @NonNull
    public final TextView applySubmitText;

    @NonNull
    public final TextView statusTextPrimary;

    @NonNull
    public final TextView statusTextSecondary;

    @Nullable
    protected OrderDetail orderDetail;

    protected BaseDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , Button btnPay
            , LinearLayout linearLayout
            , RelativeLayout layoutRoot
            , RelativeLayout rlContact
            , RelativeLayout rlQuestionSuggest
            , RelativeLayout statusDetailLayout
            , RelativeLayout rlSubmitApply
            , TextView containerScrollView
            , TextView text11
            , TextView text11New
            , TextView text21
            , TextView text21New
            , TextView text31
            , TextView text41
            , TextView text51New
            , TextView text61New
            , TextView applyDescriptionLabel
            , TextView applyResultLabel
            , TextView tradeMemoLabel
            , Toolbar toolbar
            , TextView applyDescriptionText
            , TextView applyResultText
            , TextImageView tvMineDes
            , TextView tvMineName
            , TextView orderCodeText
            , TextView payWayText
            , TextView priceText
            , TextView tvRmb
            , TextView endText
            , TextView applyEndText
            , TextView startText
            , TextView applyStartText
            , TextView applySubmitText
            , TextView statusTextPrimary
            , TextView statusTextSecondary) {
        super(bindingComponent, root, localFieldCount);
        this.btnPay = btnPay;
        this.linearLayout = linearLayout;
        this.layoutRoot = layoutRoot;
        this.rlContact = rlContact;
        this.rlQuestionSuggest = rlQuestionSuggest;
        this.statusDetailLayout = statusDetailLayout;
        this.rlSubmitApply = rlSubmitApply;
        this.containerScrollView = containerScrollView;
        this.text11 = text11;
        this.text11New = text11New;
        this.text21 = text21;
        this.text21New = text21New;
        this.text31 = text31;
        this.text41 = text41;
        this.text51New = text51New;
        this.text61New = text61New;
        this.applyDescriptionLabel = applyDescriptionLabel;
        this.applyResultLabel = applyResultLabel;
        this.tradeMemoLabel = tradeMemoLabel;
        this.toolbar = toolbar;
        this.applyDescriptionText = applyDescriptionText;
        this.applyResultText = applyResultText;
        this.tvMineDes = tvMineDes;
        this.tvMineName = tvMineName;
        this.orderCodeText = orderCodeText;
        this.payWayText = payWayText;
        this.priceText = priceText;
        this.tvRmb = tvRmb;
        this.endText = endText;
        this.applyEndText = applyEndText;
        this.startText = startText;
        this.applyStartText = applyStartText;
        this.applySubmitText = applySubmitText;
        this.statusTextPrimary = statusTextPrimary;
        this.statusTextSecondary = statusTextSecondary;
    }

    public abstract void setOrderDetail(@Nullable OrderDetail orderDetail);
}
