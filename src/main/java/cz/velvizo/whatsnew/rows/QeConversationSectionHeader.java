/*
 * A list section header row that shows one date string. Rows come from inflate, which inflates the
 * layout and binds the date TextView. initDate fills the text, and clearState blanks it so a
 * reused header shows no old date.
 */
package cz.velvizo.whatsnew.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.velvizo.whatsnew.R;

public class QeConversationSectionHeader extends RelativeLayout {
    private TextView tvDate;

    //region Initialization

    public static QeConversationSectionHeader inflate(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        QeConversationSectionHeader view = (QeConversationSectionHeader)layoutInflater.inflate(R.layout.row_conversation_section_header, parent, false);
        view.initControls();

        return view;
    }

    public QeConversationSectionHeader(Context context) {
        this(context, null);
    }

    public QeConversationSectionHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QeConversationSectionHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initControls() {
        tvDate = (TextView)findViewById(R.id.row_conversation_section_header_tv_date);
        // Passing null still marks the view clickable, so taps on the header are taken by it and
        // do nothing.
        setOnClickListener(null);
    }

    //endregion

    public void initDate(String aDate) {
        tvDate.setText(aDate);
    }

    public void clearState() {
        tvDate.setText(null);
    }
}
