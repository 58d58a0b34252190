/*
 * A dialog built from update_progress_layout on a transparent window that back and outside taps
 * cannot close. setProgress forwards to its NumberProgressBar. The ok and cancel views, their
 * container and the divider are public fields that callers wire up and show or hide.
 */
package com.fendefen.smartmetro.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendefen.smartmetro.R;

public class UpdateProgressDialog extends Dialog {

    public LinearLayout chooseLayout;
    public TextView tvOk;
    public TextView tvCancel;
    public View dividerView;
    private NumberProgressBar progressBar;

    public UpdateProgressDialog(Context context) {
        super(context, R.style.Custom_Progress);
        initViews();
    }


    private void initViews() {
        // Must come before the findViewById calls, which search the content set here.
        setContentView(R.layout.update_progress_layout);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressBar = (NumberProgressBar) findViewById(R.id.number_progress);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvOk = (TextView) findViewById(R.id.tv_ok);
        chooseLayout = (LinearLayout) findViewById(R.id.ll_choose);
        dividerView = findViewById(R.id.view_divider);
        setCanceledOnTouchOutside(false);
        // Together with the line above, this leaves code as the only way to dismiss the dialog.
        setCancelable(false);
    }

    public void setProgress(int progress) {
        // progressBar is found in the constructor. The bar stores the value and redraws.
        progressBar.setProgress(progress);
    }


}
