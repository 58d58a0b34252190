/*
 * Shows one OrderDetail's detail map on a refund-application screen: texts come from map entries,
 * and which sections are shown is decided by the "Status" code and the description. setOrderDetail
 * and invalidateAll set bits in dirtyFlags under the instance lock and ask for a rebind.
 * executeBindings later snapshots and clears those bits, reads every map entry, derives the
 * visibilities and gravity, and writes all the views in one pass. The constructor gets the views
 * from a 45-slot array filled by mapBindings and hands most of them to BaseDataBinding, keeping
 * ten as private fields.
 */
package com.fendefen.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.customview.TextImageView;
import com.fendefen.smartmetro.model.OrderDetail;
import com.fendefen.smartmetro.util.AppUtils;

import java.util.HashMap;

public class RefundApplyBinding extends BaseDataBinding {

    /**
     * Null because the layout has no included layouts for mapBindings to resolve.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    /**
     * Maps view ids to their slot in the bindings array for views that no expression writes;
     * mapBindings finds the other views through their layout tags.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    /**
     * Starts with every bit set; the constructor's invalidateAll then replaces it with 0x2. Bit
     * 0x1 means orderDetail changed and 0x2 means a full rebind, and executeBindings acts only
     * when one of them is set.
     */
    private long dirtyFlags = -1L;

    @NonNull
    private final TextView tradeMemoView;

    @NonNull
    private final RelativeLayout statusContainer;

    @NonNull
    private final TextView statusName;

    @NonNull
    private final View statusDivider;

    @NonNull
    private final ConstraintLayout applyContainer;

    @NonNull
    private final TextView applyTagView;

    @NonNull
    private final View applyDivider;

    @NonNull
    private final TextView priceRefundView;

    @NonNull
    private final View refundDivider;

    @NonNull
    private final RelativeLayout refundContainer;

    static {
        sIncludes = null;
        // The slots assigned here are 28 to 44. Slot 0 is the root and slots 1 to 27 are the
        // tagged, bound views, so 45 slots in all.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 28);
        sViewsWithIds.put(R.id.containerScrollView, 29);
        sViewsWithIds.put(R.id.text11, 31);
        sViewsWithIds.put(R.id.text21, 32);
        sViewsWithIds.put(R.id.text31, 33);
        sViewsWithIds.put(R.id.text41, 34);
        sViewsWithIds.put(R.id.rl_submit_apply, 35);
        sViewsWithIds.put(R.id.tv_mine_name, 36);
        sViewsWithIds.put(R.id.tv_mine_des, 37);
        sViewsWithIds.put(R.id.rl_question_suggest, 38);
        sViewsWithIds.put(R.id.rl_contact, 39);
        sViewsWithIds.put(R.id.text11_new, 40);
        sViewsWithIds.put(R.id.text21_new, 41);
        sViewsWithIds.put(R.id.text51_new, 42);
        sViewsWithIds.put(R.id.text61_new, 43);
        sViewsWithIds.put(R.id.btn_pay, 44);
        sViewsWithIds.put(R.id.tv_rmb, 30);
    }

    public RefundApplyBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 45 is the array size: the highest slot used, 44, plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 45, sIncludes, sViewsWithIds));
    }

    /**
     * Slot 0 is the root RelativeLayout. Slots 28 to 44 are id-only views (toolbar, labels,
     * btn_pay and others), and the remaining low slots are views that executeBindings writes.
     */
    private RefundApplyBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (Button) bindings[44]
                , (LinearLayout) bindings[2]
                , (RelativeLayout) bindings[0]
                , (RelativeLayout) bindings[39]
                , (RelativeLayout) bindings[38]
                , (RelativeLayout) bindings[24]
                , (RelativeLayout) bindings[35]
                , (TextView) bindings[29]
                , (TextView) bindings[31]
                , (TextView) bindings[40]
                , (TextView) bindings[32]
                , (TextView) bindings[41]
                , (TextView) bindings[33]
                , (TextView) bindings[34]
                , (TextView) bindings[42]
                , (TextView) bindings[43]
                , (TextView) bindings[19]
                , (TextView) bindings[21]
                , (TextView) bindings[9]
                , (Toolbar) bindings[28]
                , (TextView) bindings[20]
                , (TextView) bindings[22]
                , (TextImageView) bindings[37]
                , (TextView) bindings[36]
                , (TextView) bindings[7]
                , (TextView) bindings[8]
                , (TextView) bindings[1]
                , (TextView) bindings[30]
                , (TextView) bindings[6]
                , (TextView) bindings[16]
                , (TextView) bindings[5]
                , (TextView) bindings[15]
                , (TextView) bindings[17]
                , (TextView) bindings[4]
                , (TextView) bindings[3]);
        // Clears the layout tags that mapBindings used to find each bound view, so those tags do
        // not stay on the views as their view tags.
        this.btnPay.setTag(null);
        this.linearLayout.setTag(null);
        // These ten views are written only by this class, so they are kept as private fields
        // rather than passed to the superclass.
        this.tradeMemoView = (TextView) bindings[10];
        this.tradeMemoView.setTag(null);
        this.statusContainer = (RelativeLayout) bindings[11];
        this.statusContainer.setTag(null);
        this.statusName = (TextView) bindings[12];
        this.statusName.setTag(null);
        this.statusDivider = (View) bindings[13];
        this.statusDivider.setTag(null);
        this.applyContainer = (ConstraintLayout) bindings[14];
        this.applyContainer.setTag(null);
        this.applyTagView = (TextView) bindings[18];
        this.applyTagView.setTag(null);
        this.applyDivider = (View) bindings[23];
        this.applyDivider.setTag(null);
        this.priceRefundView = (TextView) bindings[25];
        this.priceRefundView.setTag(null);
        this.refundDivider = (View) bindings[26];
        this.refundDivider.setTag(null);
        this.refundContainer = (RelativeLayout) bindings[27];
        this.refundContainer.setTag(null);
        this.statusDetailLayout.setTag(null);
        this.applyDescriptionLabel.setTag(null);
        this.applyResultLabel.setTag(null);
        this.tradeMemoLabel.setTag(null);
        this.applyDescriptionText.setTag(null);
        this.applyResultText.setTag(null);
        this.orderCodeText.setTag(null);
        this.payWayText.setTag(null);
        this.priceText.setTag(null);
        this.endText.setTag(null);
        this.applyEndText.setTag(null);
        this.startText.setTag(null);
        this.applyStartText.setTag(null);
        this.applySubmitText.setTag(null);
        this.statusTextPrimary.setTag(null);
        this.statusTextSecondary.setTag(null);
        // Attaches this binding to the root view so it can be found from the root later.
        setRootTag(root);
        // Marks the whole layout dirty so the first executeBindings fills every view, even before
        // any OrderDetail is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, so any earlier bits are replaced; 0x2 alone is enough to
            // pass the 0x3 check in executeBindings.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Reads the flags under the same lock that the setters use, so a value written on
            // another thread is seen.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // 1 is the variable id for orderDetail; any other id is rejected by returning false.
        if (1 == variableId) {
            setOrderDetail((OrderDetail) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void setOrderDetail(@Nullable OrderDetail orderDetail) {
        // Stored before the flag is set, so the rebind that follows reads the new object.
        this.orderDetail = orderDetail;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // Tells listeners that property 1 changed, then schedules the rebind that runs
        // executeBindings.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // This local copy shadows the field; the bits ORed into it below only steer later steps of
        // this pass and are never written back.
        long dirtyFlags = 0;
        synchronized (this) {
            // Takes the pending bits and clears the field in one locked step, so a change made
            // during binding sets fresh bits and gets its own rebind.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        final OrderDetail orderDetail = this.orderDetail;

        String orderCode = null;
        String applyStart = null;
        String payWay = null;
        String applyEnd = null;
        String price = null;
        String statusNameValue = null;
        String start = null;
        String status = null;
        String applyResult = null;
        String tradeMemo = null;
        String applySubmit = null;
        String end = null;
        String applyTagCode = null;
        String priceRefund = null;
        String applyDescription = null;
        boolean startMissing = false;
        boolean endMissing = false;
        boolean priceMissing = false;
        boolean statusNameMissing = false;
        boolean status770 = false;
        boolean status280 = false;
        boolean status710 = false;
        int descriptionGravity = 0;
        int descriptionVisibility = 0;
        int emptyStatusVisibility = 0;
        int approvalVisibility = 0;
        int submitVisibility = 0;
        int resultVisibility = 0;
        // 0x3 is true after either setOrderDetail or invalidateAll. If neither bit is set, no view
        // is touched at all.
        if ((dirtyFlags & 0x3L) != 0) {
            HashMap<String, String> detailMap = null;
            // A null OrderDetail or a null map leaves every string null, and the views are then
            // written with null text.
            if (orderDetail != null) {
                detailMap = orderDetail.getDetailMap();
            }

            if (detailMap != null) {
                orderCode = detailMap.get("OrderCode");
                applyStart = detailMap.get("ApplyStart");
                payWay = detailMap.get("PayWay");
                applyEnd = detailMap.get("ApplyEnd");
                price = detailMap.get("Price");
                statusNameValue = detailMap.get("StatusName");
                start = detailMap.get("Start");
                status = detailMap.get("Status");
                applyResult = detailMap.get("ApplyResult");
                tradeMemo = detailMap.get("TradeMemo");
                applySubmit = detailMap.get("ApplySubmit");
                end = detailMap.get("End");
                applyTagCode = detailMap.get("ApplyTagCode");
                priceRefund = detailMap.get("PriceRefund");
                applyDescription = detailMap.get("ApplyDescription");
            }

            startMissing = start == null;
            // longDescription picks the text gravity, and hasDescription decides whether the
            // description label and text are shown; both are results of AppUtils.isLongerThan on
            // the same string.
            boolean longDescription = AppUtils.isLongerThan(applyDescription, 19);
            boolean hasDescription = AppUtils.isLongerThan(applyDescription, 0);
            endMissing = end == null;
            priceMissing = price == null;
            statusNameMissing = statusNameValue == null;
            // Only an empty status string counts as empty. A null status does not, so btnPay stays
            // visible when the map has no "Status".
            boolean emptyStatus = TextUtils.equals(status, "");
            // Decides whether the status container, the status divider and the apply container are
            // shown.
            boolean statusAbove699 = AppUtils.isGreaterThan(status, 699);
            status770 = TextUtils.equals(status, "770");
            status280 = TextUtils.equals(status, "280");
            status710 = TextUtils.equals(status, "710");
            // The bits set in these blocks record which branch each condition took. Later steps
            // read 0x2000 (status is "280"), 0x4000000 (status is not "770"), 0x40000 (status is
            // neither "710" nor "280") and 0x400 (status is none of "750" or "770") to decide
            // whether to do a further string check.
            if ((dirtyFlags & 0x3L) != 0) {
                if (startMissing) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (longDescription) {
                    dirtyFlags |= 0x20000L;
                } else {
                    dirtyFlags |= 0x10000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasDescription) {
                    dirtyFlags |= 0x8000000000L;
                } else {
                    dirtyFlags |= 0x4000000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (endMissing) {
                    dirtyFlags |= 0x800000000L;
                } else {
                    dirtyFlags |= 0x400000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (priceMissing) {
                    dirtyFlags |= 0x2000000L;
                } else {
                    dirtyFlags |= 0x1000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (statusNameMissing) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (emptyStatus) {
                    dirtyFlags |= 0x200000000L;
                } else {
                    dirtyFlags |= 0x100000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (statusAbove699) {
                    dirtyFlags |= 0x2000000000L;
                } else {
                    dirtyFlags |= 0x1000000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (status770) {
                    dirtyFlags |= 0x8000000L;
                } else {
                    dirtyFlags |= 0x4000000L;
                }
            }
            // For "280", setting 0x2000 is what later allows hasTradeMemo to be computed.
            if ((dirtyFlags & 0x3L) != 0) {
                if (status280) {
                    dirtyFlags |= 0x2000L;
                    dirtyFlags |= 0x8000L;
                    dirtyFlags |= 0x200000L;
                } else {
                    dirtyFlags |= 0x1000L;
                    dirtyFlags |= 0x4000L;
                    dirtyFlags |= 0x100000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (status710) {
                    dirtyFlags |= 0x200L;
                } else {
                    dirtyFlags |= 0x100L;
                }
            }
            // The description is left-aligned when longDescription holds and right-aligned
            // otherwise.
            descriptionGravity = longDescription ? Gravity.LEFT : Gravity.RIGHT;
            descriptionVisibility = hasDescription ? View.VISIBLE : View.GONE;
            emptyStatusVisibility = emptyStatus ? View.GONE : View.VISIBLE;
            approvalVisibility = statusAbove699 ? View.VISIBLE : View.GONE;
            submitVisibility = status280 ? View.VISIBLE : View.GONE;
            resultVisibility = status710 ? View.VISIBLE : View.GONE;
        }

        // The two status texts get "" instead of null, while the statusName view below gets the
        // raw value, which may be null.
        String statusNameOrEmpty = null;
        boolean status710Or280 = false;
        if ((dirtyFlags & 0x3L) != 0) {
            if (startMissing) {
                start = "";
            }
            if (statusNameMissing) {
                statusNameOrEmpty = "";
            } else {
                statusNameOrEmpty = statusNameValue;
            }
            // When this is false, bit 0x40000 is set and the "760" check further down is made.
            status710Or280 = status710 || status280;
            if (priceMissing) {
                price = "";
            }
            if (endMissing) {
                end = "";
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (status710Or280) {
                    dirtyFlags |= 0x80000L;
                } else {
                    dirtyFlags |= 0x40000L;
                }
            }
        } else {
            // With no 0x3 bit these stay null and are never written, because the final block is
            // skipped as well.
            start = null;
            price = null;
            end = null;
        }

        boolean hasTradeMemo = false;
        // The trade memo is shown only when the status is "280" and TradeMemo is present. For
        // example, status "710" with a memo still hides it.
        if ((dirtyFlags & 0x2000L) != 0) {
            hasTradeMemo = tradeMemo != null;
        }
        boolean status750Or770 = false;
        // Checks "750" only if the status is not "770", since "770" already decides this result.
        if ((dirtyFlags & 0x4000000L) != 0) {
            status750Or770 = TextUtils.equals(status, "750");
        }
        int tradeMemoVisibility = 0;
        if ((dirtyFlags & 0x3L) != 0) {
            // Makes hasTradeMemo false for any status other than "280", whatever the map holds.
            if (!status280) {
                hasTradeMemo = false;
            }
            if (status770) {
                status750Or770 = true;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasTradeMemo) {
                    dirtyFlags |= 0x20000000L;
                } else {
                    dirtyFlags |= 0x10000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (status750Or770) {
                    dirtyFlags |= 0x800L;
                } else {
                    dirtyFlags |= 0x400L;
                }
            }
            tradeMemoVisibility = hasTradeMemo ? View.VISIBLE : View.GONE;
        } else {
            status750Or770 = false;
        }

        // These three values build up chained OR tests from the branch bits. For status "760":
        // 0x40000 is set, so this value is true, and the primary status text is shown while the
        // secondary one is hidden.
        boolean status760Or710Or280 = false;
        if ((dirtyFlags & 0x40000L) != 0) {
            status760Or710Or280 = TextUtils.equals(status, "760");
        }
        boolean status999Or750Or770 = false;
        // Checks "999" only when the status is neither "750" nor "770". For "999", the detail
        // layout and the apply divider are shown.
        if ((dirtyFlags & 0x400L) != 0) {
            status999Or750Or770 = TextUtils.equals(status, "999");
        }

        int statusDetailVisibility = 0;
        int primaryStatusVisibility = 0;
        int secondaryStatusVisibility = 0;
        if ((dirtyFlags & 0x3L) != 0) {
            // Folds the earlier result in, so the value is true for "750", "770" or "999".
            if (status750Or770) {
                status999Or750Or770 = true;
            }
            // Folds in "710" and "280", which skipped the "760" check.
            if (status710Or280) {
                status760Or710Or280 = true;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (status999Or750Or770) {
                    dirtyFlags |= 0x80000000L;
                } else {
                    dirtyFlags |= 0x40000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (status760Or710Or280) {
                    dirtyFlags |= 0x8L;
                    dirtyFlags |= 0x800000L;
                } else {
                    dirtyFlags |= 0x4L;
                    dirtyFlags |= 0x400000L;
                }
            }
            statusDetailVisibility = status999Or750Or770 ? View.VISIBLE : View.GONE;
            primaryStatusVisibility = status760Or710Or280 ? View.VISIBLE : View.GONE;
            // Exactly one of the two status texts is visible for any status: primary for "760",
            // "710" or "280", and secondary for every other status.
            secondaryStatusVisibility = status760Or710Or280 ? View.GONE : View.VISIBLE;
        }

        // Every view is written in this one block, so a change to any value always refreshes the
        // whole screen.
        if ((dirtyFlags & 0x3L) != 0) {
            // btnPay is hidden only for an empty status string.
            this.btnPay.setVisibility(emptyStatusVisibility);
            TextViewBindingAdapter.setText(this.tradeMemoView, tradeMemo);
            this.tradeMemoView.setVisibility(tradeMemoVisibility);
            this.statusContainer.setVisibility(approvalVisibility);
            TextViewBindingAdapter.setText(this.statusName, statusNameValue);
            this.statusDivider.setVisibility(approvalVisibility);
            this.applyContainer.setVisibility(approvalVisibility);
            TextViewBindingAdapter.setText(this.applyTagView, applyTagCode);
            // applyDivider follows the same "750"/"770"/"999" rule as statusDetailLayout, not the
            // approval rule.
            this.applyDivider.setVisibility(statusDetailVisibility);
            TextViewBindingAdapter.setText(this.priceRefundView, priceRefund);
            // The refund divider and container appear only for status "280".
            this.refundDivider.setVisibility(submitVisibility);
            this.refundContainer.setVisibility(submitVisibility);
            this.statusDetailLayout.setVisibility(statusDetailVisibility);
            this.applyDescriptionLabel.setVisibility(descriptionVisibility);
            this.applyResultLabel.setVisibility(resultVisibility);
            this.tradeMemoLabel.setVisibility(tradeMemoVisibility);
            // Gravity is set before the text, so the new alignment is in place when the new
            // description appears.
            this.applyDescriptionText.setGravity(descriptionGravity);
            TextViewBindingAdapter.setText(this.applyDescriptionText, applyDescription);
            this.applyDescriptionText.setVisibility(descriptionVisibility);
            TextViewBindingAdapter.setText(this.applyResultText, applyResult);
            this.applyResultText.setVisibility(resultVisibility);
            TextViewBindingAdapter.setText(this.orderCodeText, orderCode);
            TextViewBindingAdapter.setText(this.payWayText, payWay);
            TextViewBindingAdapter.setText(this.priceText, price);
            TextViewBindingAdapter.setText(this.endText, end);
            TextViewBindingAdapter.setText(this.applyEndText, applyEnd);
            TextViewBindingAdapter.setText(this.startText, start);
            TextViewBindingAdapter.setText(this.applyStartText, applyStart);
            TextViewBindingAdapter.setText(this.applySubmitText, applySubmit);
            // Both status texts get the same string; only their visibility differs.
            TextViewBindingAdapter.setText(this.statusTextPrimary, statusNameOrEmpty);
            this.statusTextPrimary.setVisibility(primaryStatusVisibility);
            TextViewBindingAdapter.setText(this.statusTextSecondary, statusNameOrEmpty);
            this.statusTextSecondary.setVisibility(secondaryStatusVisibility);
        }
    }
}
