/*
 * A list adapter for a news screen that picks one of four row layouts per position from a parallel
 * type array. The row count comes from the title array passed to the superclass. text, type and
 * imageID are read at the same index, so they must be at least as long as title.
 */
package cz.velvizo.whatsnew.rows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.velvizo.whatsnew.R;

public class QeNewsImageTextRow extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] title;
    private final String[] text;
    private String[] type;
    private int[] imageID;

    public QeNewsImageTextRow(Activity context, String[] title, String[] text, String[] type,  int[] imageID){
        super(context, R.layout.row_news_image_text, title);

        this.context = context; this.title = title; this.text = text;  this.type = type; this.imageID = imageID;
    }

    /**
     * Each call inflates a new row for the position's type. For example, "text" gives
     * row_news_text with title and text, and "imageAndText" also sets the image. "sendfeedback"
     * gives the feedback button layout with no data. Any other value, null included, gives an
     * image-only row that uses imageID alone.
     */
    public View getView(int aPosition, View aView, ViewGroup aParent) {
        LayoutInflater layoutInflater = context.getLayoutInflater();

        if("imageAndText".equals(type[aPosition]))
        {
            View rowView = layoutInflater.inflate(R.layout.row_news_image_text, null, true);

            ImageView iWNewsImageImage = (ImageView) rowView.findViewById(R.id.newsImageTextImage);
            TextView twTitle = (TextView)rowView.findViewById(R.id.twImageTextTitle);
            TextView twText = (TextView)rowView.findViewById(R.id.twImageTextText);

            twTitle.setText(title[aPosition]);
            twText.setText(text[aPosition]);
            iWNewsImageImage.setImageResource(imageID[aPosition]);

            return rowView;
        }

        else if("text".equals(type[aPosition]))
        {
            View rowView = layoutInflater.inflate(R.layout.row_news_text, null, true);

            TextView twTitle = (TextView)rowView.findViewById(R.id.twTextTitle);
            TextView twText = (TextView)rowView.findViewById(R.id.twTextText);

            twTitle.setText(title[aPosition]);
            twText.setText(text[aPosition]);

            return rowView;
        }

        else if("sendfeedback".equals(type[aPosition]))
        {
            View rowView = layoutInflater.inflate(R.layout.row_send_feedback_button, null, true);
            return rowView;
        }

        else
        {
            View rowView = layoutInflater.inflate(R.layout.row_news_image, null, true);
            ImageView iWNewsImageImage = (ImageView) rowView.findViewById(R.id.iWNewsImageImage);
            iWNewsImageImage.setImageResource(imageID[aPosition]);
            return rowView;
        }

    }
}
