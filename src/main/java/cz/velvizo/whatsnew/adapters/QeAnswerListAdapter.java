/*
 * Displays a list of questions, one row per question, showing the asking contact's name and, when
 * image bytes are present, their decoded profile picture. Every getView call inflates a new
 * row_answerlist view and ignores convertView, then fills that row from the question at the
 * requested position.
 */
package cz.velvizo.whatsnew.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeQuestion;

import java.util.ArrayList;

public class QeAnswerListAdapter extends ArrayAdapter<QeQuestion>
{
    private final Context fContext;
    private final ArrayList<QeQuestion> fQuestions;

    public QeAnswerListAdapter(Context context,  ArrayList<QeQuestion> questions)
    {
        // The superclass is given row_contacts, but getView is overridden and inflates
        // row_answerlist itself. As a result, the layout passed here does not shape the rows
        // shown.
        super(context, R.layout.row_contacts, questions);
        fContext = context;
        // This is the same list object the superclass stores, so items added or removed through
        // ArrayAdapter are what getView reads by position.
        fQuestions = questions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) fContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_answerlist, parent, false);

        QeContact contact = fQuestions.get(position).getContact();

        TextView tvName = (TextView) rowView.findViewById(R.id.row_answerlist_name);
        tvName.setText(contact.getName());

        ImageView img = (ImageView) rowView.findViewById(R.id.row_answerlist_imgv_profile_image);
        // Without image bytes the ImageView keeps whatever the freshly inflated layout defines.
        if(contact.getProfileImageData() != null){
            Bitmap bitmap = BitmapFactory.decodeByteArray(contact.getProfileImageData() , 0, contact.getProfileImageData() .length);
            img.setImageBitmap(bitmap);
        }

        return rowView;
    }
}
