/*
 * ImageView that, once it has a drawable, measures itself as a square whose side is the width from
 * the parent's measure spec; without a drawable, normal ImageView measuring applies.
 */
package cz.velvizo.whatsnew.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class QeProportionalImageView extends ImageView {

    public QeProportionalImageView(Context context) {
        super(context);
    }


    public QeProportionalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public QeProportionalImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the ImageView’s Drawable.
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            // The spec size is taken whatever its mode, so the height follows the width even when
            // the parent offers less height.
            int _parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int dWidth = drawable.getIntrinsicWidth();
            // Make the ImageView square, using the parent's width.
            setMeasuredDimension(_parentWidth, _parentWidth);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
