/*
 * Lists user search results, one QeFoundContactRow per QeUserInfo, passing each row its user
 * together with this adapter. Every getView call inflates a new row and ignores convertView.
 */
package cz.velvizo.whatsnew.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.model.QeUserInfo;
import cz.velvizo.whatsnew.rows.QeFoundContactRow;

import java.util.ArrayList;

public class QeFoundContactsAdapter extends ArrayAdapter<QeUserInfo> {
    private final Context fContext;
    /**
     * This is the same list object the superclass holds, and getView reads it by position.
     */
    private final ArrayList<QeUserInfo> fFoundContacts;

    public QeFoundContactsAdapter(Context context, ArrayList<QeUserInfo> questions) {
        super(context, R.layout.row_questions, questions);
        fContext = context;
        fFoundContacts = questions;
    }

    @Override
    public int getViewTypeCount(){
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        QeUserInfo userInfo = fFoundContacts.get(position);
        QeFoundContactRow row = QeFoundContactRow.inflate(container);
        row.initUser(userInfo, this);

        return row;
    }
}
