/*
 * Shows a conversation as message rows grouped under date section headers. addAll, which the
 * constructor also uses, sorts the incoming messages and keeps at most MESSAGE_LIMIT of the last
 * ones in sorted order. It walks those from last to first and inserts a header item each time the
 * formatted date changes, recording header indices in fSectionHeadersPositions. getItemViewType
 * maps each position to one of nine row types using header membership, the answer flag, attached
 * files and message text. getView then inflates or reuses the matching row class and applies the
 * ListView's checked state.
 */
package cz.velvizo.whatsnew.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.rows.QeConversationRowBase;
import cz.velvizo.whatsnew.rows.QeConversationRowImages;
import cz.velvizo.whatsnew.rows.QeConversationRowText;
import cz.velvizo.whatsnew.rows.QeConversationSectionHeader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

public class QeConversationsAdapter extends ArrayAdapter<QeConversation> {
    /**
     * These are the view type ids returned by getItemViewType. ListView needs them to lie in
     * 0..getViewTypeCount()-1, and here they span 0 to 8.
     */
    private static final int _TWO_IMAGES = 0, _IMAGE = 1, _IMAGE_TEXT = 2, _TEXT = 3; //conversation row types
    private static final int _ANSWER_TWO_IMAGES = 4, _ANSWER_IMAGE = 5, _ANSWER_IMAGE_TEXT = 6, _ANSWER_TEXT = 7; // answer row types
    private static final int _SECTION_HEADER = 8; //section header row type
    /**
     * Holds indices counted from the start of the list built by createInternalData. It is cleared
     * on every rebuild.
     */
    private TreeSet<Integer> fSectionHeadersPositions = new TreeSet<>();
    /**
     * This is static, so every instance shares it. It holds the size of the last list handed to
     * createInternalData, counting all supplied messages, not only those kept.
     */
    private static int CONTENT_SIZE;
    private Context fContext;
    /**
     * This is static and shared, so setMessageLimit changes how many messages any later addAll
     * keeps.
     */
    private static int MESSAGE_LIMIT = 15;

    public static int getContentSize() {
        return CONTENT_SIZE;
    }

    public static void setMessageLimit(int messageLimit) {
        MESSAGE_LIMIT = messageLimit;
    }

    public QeConversationsAdapter(Context context, ArrayList<QeConversation> list) {
        // The superclass gets its own empty list. It therefore stores only what createInternalData
        // builds, headers included, never the caller's list.
        super(context, R.layout.row_conversation_text, new ArrayList<QeConversation>());
        fContext = context;
        addAll(list);
    }

    //Add section header
    private Collection<? extends QeConversation> createInternalData(ArrayList<QeConversation> list) {
        ArrayList<QeConversation> workData = new ArrayList<>();
        fSectionHeadersPositions.clear();

        CONTENT_SIZE = list.size();
        // Sorts in place by QeConversation's natural ordering. The backward walk and the cut-off
        // below both rely on this order.
        Collections.sort(list);

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(fContext);

        String lastReadDate = null;
        int startIndex = 0;
        // Example: with 40 messages and a limit of 15, startIndex is 25 and indices 39 down to 25
        // are kept. With 10 messages, all of them are kept.
        if(list.size() < MESSAGE_LIMIT){
            startIndex = 0;
        }
        else {
            startIndex = list.size() - MESSAGE_LIMIT;
        }

        // Walking backwards makes the last message in sorted order the first item in the adapter.
        for (int i = list.size(); i > startIndex; i--) {
            QeConversation message = null;
            message = list.get(i - 1);
            String messageDate = dateFormat.format(message.getDate());

            // A header item carries the formatted date as its message, which getView later passes
            // to initDate. Consecutive messages with the same formatted date share one header.
            if (lastReadDate == null) {
                workData.add(new QeConversation(messageDate));
                // Records the header's own index in workData so that getItemViewType can recognise
                // it by position.
                fSectionHeadersPositions.add(workData.size() - 1);
                lastReadDate = messageDate;
            } else if (!lastReadDate.equals(messageDate)) {
                workData.add(new QeConversation(messageDate));
                fSectionHeadersPositions.add(workData.size() - 1);
                lastReadDate = messageDate;
            }

            workData.add(message);
        }

        return workData;
    }

    @Override
    public void addAll(Collection<? extends QeConversation> collection) {
        // Copies the collection so the sort does not reorder the caller's list. The built items,
        // headers included, are then appended to the adapter.
        super.addAll(createInternalData(new ArrayList<>(collection)));
    }

    @Override
    public int getViewTypeCount() {
        return 9;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are identified by position alone, not by any field of the item.
        if (fSectionHeadersPositions.contains(position)) {
            return _SECTION_HEADER;
        } else {
            QeConversation con = getItem(position);
            if (con.isAnswer()) {
                // The order of these checks matters: two files, then files with null or empty
                // text, then files with text, otherwise text only. For example, file1 set, file2
                // null and message "" gives an image-only row.
                if (con.getFile1() != null && con.getFile2() != null) {
                    return _ANSWER_TWO_IMAGES;
                } else if ((con.getFile1() != null || con.getFile2() != null) && (con.getMessage() == null || con.getMessage().isEmpty())) {
                    return _ANSWER_IMAGE;
                } else if ((con.getFile1() != null || con.getFile2() != null) && con.getMessage() != null) {
                    return _ANSWER_IMAGE_TEXT;
                } else {
                    return _ANSWER_TEXT;
                }
            } else {
                if (con.getFile1() != null && con.getFile2() != null) {
                    return _TWO_IMAGES;
                } else if ((con.getFile1() != null || con.getFile2() != null) && (con.getMessage() == null || con.getMessage().isEmpty())) {
                    return _IMAGE;
                } else if ((con.getFile1() != null || con.getFile2() != null) && con.getMessage() != null) {
                    return _IMAGE_TEXT;
                } else {
                    return _TEXT;
                }
            }
        }
    }

    /**
     * Chooses the row class using the same file and text tests as getItemViewType, so a new row
     * matches the type ListView will later recycle it under.
     */
    private QeConversationRowBase inflateConversationRow(QeConversation con, ViewGroup container) {
        if (con.getFile1() != null || con.getFile2() != null) {
            // An empty message gives an image row without text, as in getItemViewType.
            return QeConversationRowImages.inflate(container, con.isAnswer(), con.getFile1() != null && con.getFile2() != null, con.getMessage() != null && !con.getMessage().isEmpty());
        } else {
            return QeConversationRowText.inflate(container, con.isAnswer());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        Log.i("getData", "Count: " + getCount());
        Log.i("GetData", "Get " + position + ", F1: "+getItem(position).getFile1() +", F2:"+getItem(position).getFile2()+", txt:"+ getItem(position).getMessage());

        int type = getItemViewType(position);
        QeConversation con = getItem(position);

        if(type == _SECTION_HEADER)
        {
            Log.i("GetData", "is a header");
            QeConversationSectionHeader row = null;
            if (convertView == null) {
                row = QeConversationSectionHeader.inflate(container);
            } else {
                // If a recycled view cannot be cast to a header, the exception is caught and a
                // fresh header row is inflated in its place.
                try {
                    row = (QeConversationSectionHeader) convertView;
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    row = QeConversationSectionHeader.inflate(container);
                }
            }
            row.initDate(con.getMessage());
            return row;
        }

        QeConversationRowBase row = null;
        if (convertView == null) {
            row = inflateConversationRow(con, container);
        } else {
            try {

                row = (QeConversationRowBase)convertView;
            }
            catch (Exception ex){
                ex.printStackTrace();
                row = inflateConversationRow(con, container);
            }
        }
        //Always clear state
        row.clearState();
        // initConversation receives this adapter after clearState, so a recycled row is reset
        // before being filled for the new item.
        row.initConversation(con, this);

        // The container is cast to ListView and its checked positions are read. A row shows as
        // selected if its position is checked, and every row enters editing mode as soon as any
        // position is checked.
        SparseBooleanArray selectedItems = ((ListView) container).getCheckedItemPositions();
        row.setSelected(selectedItems.get(position));
        row.setEditingMode(selectedItems.size() > 0);

        Log.i("DEBUG", "getView finished");
        return row;
    }
}
