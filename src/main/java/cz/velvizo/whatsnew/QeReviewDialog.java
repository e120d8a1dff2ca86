/*
 * Asks the user to rate the app with three choices. The positive choice opens the store page and
 * the negative choice opens an email chooser for feedback; both then tell QeReviewHelper to stop
 * showing the prompt. The postpone choice instead records a reminder interval and closes the
 * dialog.
 */
package cz.velvizo.whatsnew;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import cz.velvizo.whatsnew.utils.QeReviewHelper;

public class QeReviewDialog extends Dialog {
    /**
     * Passed to QeReviewHelper.saveRemindLaterTime when the user picks the maybe-later choice.
     */
    private long INCREASE_INTERVAL_IN_SECONDS = 100000;
    private Context mContext;

    public QeReviewDialog(Context context) {
        super(context, R.style.HeyYouRoundedDialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_review);
        TextView tvAwesome = (TextView) findViewById(R.id.review_awesome_tv);
        TextView tvNeedImprovement = (TextView) findViewById(R.id.review_improvement_tv);
        TextView tvMaybeLater = (TextView) findViewById(R.id.review_later_tv);

        tvAwesome.setOnClickListener(v -> {
            // Opens this app's own store page, looked up by package name; without a store app
            // nothing opens.
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
            } catch (ActivityNotFoundException e) {
            }
            QeReviewHelper.stopShowingReview(mContext);
        });

        tvNeedImprovement.setOnClickListener(v -> {
            sendEmail();
            QeReviewHelper.stopShowingReview(mContext);
        });

        tvMaybeLater.setOnClickListener(v -> {
            QeReviewHelper.saveRemindLaterTime(mContext, INCREASE_INTERVAL_IN_SECONDS);
            dismiss();
        });
    }

    private void sendEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto. The
        // subject is prefilled and the body is left empty.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Need impovement");
        mContext.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
}
