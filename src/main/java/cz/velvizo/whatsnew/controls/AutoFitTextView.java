/*
 * Shrinks a TextView's text until it fits the view's inner area, searching integer pixel sizes
 * between a floor (12sp by default) and the largest size set. Most setters that affect layout,
 * every text change and every real size change call adjustTextSize. It measures the free space
 * inside the compound padding and runs a binary search in which each probe asks the anonymous
 * SizeTester whether the text fits at that size. The chosen size is applied through
 * super.setTextSize in pixels, so _maxTextSize keeps the requested ceiling. Nothing is adjusted
 * before the constructor finishes or while the inner width is zero or less.
 */
package cz.velvizo.whatsnew.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size so that the text fits into the available space.
 */
public class AutoFitTextView extends TextView {
	private final SizeTester _sizeTester;
	/**
	 * Inner width and height, set by adjustTextSize; left and top stay 0, so contains() compares
	 * sizes only.
	 */
	private final RectF _availableSpaceRect = new RectF();
	/**
	 * Upper bound in pixels for the search, taken from the initial text size or the last
	 * setTextSize call.
	 */
	private float _maxTextSize;
	private float _minTextSize;
	private float _spacingMult = 1.0f;
	private float _spacingAdd = 0.0f;

	/**
	 * Guards adjustTextSize, because TextView's constructor can call overridden setters before
	 * _sizeTester exists.
	 */
	private boolean _initialized = false;

	/**
	 * Inner width, also used as the wrap width of the multi-line StaticLayout.
	 */
	private int _widthLimit;
	private static final int NO_LINE_LIMIT = -1;
	/**
	 * Local line limit returned by the overridden getMaxLines; NO_LINE_LIMIT means unlimited.
	 */
	private int _maxLines;

	/**
	 * Copy of the view's paint used for probes, so test sizes never change the paint that draws.
	 */
	private TextPaint _paint;

	public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// getMaxLines is overridden, so this reads _maxLines as left by any setMaxLines, setLines
		// or setSingleLine call made during the superclass constructor; if none ran it is 0, which
		// is mapped to NO_LINE_LIMIT below.
		_maxLines = getMaxLines();
		// using the minimal recommended font size
		_minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		_maxTextSize = getTextSize();
		_paint = new TextPaint(getPaint());

		if (_maxLines == 0) {
			_maxLines = NO_LINE_LIMIT;
		}

		_sizeTester = new SizeTester() {
			final RectF textRect = new RectF();

			@SuppressWarnings("deprecation")
			@Override
			public int onTestSize(int suggestedSize, RectF availableSPace) {
				_paint.setTextSize(suggestedSize);
				TransformationMethod transformationMethod = getTransformationMethod();
				String text;
				if (transformationMethod != null) {
					text = transformationMethod.getTransformation(getText(), AutoFitTextView.this).toString();
				} else {
					text = getText().toString();
				}
				// Single-line text is measured as one run, with its width from measureText and its
				// height one font spacing, without wrapping.
				boolean singleline = getMaxLines() == 1;
				if (singleline) {
					textRect.bottom = _paint.getFontSpacing();
					textRect.right = _paint.measureText(text);
				} else {
					// Multi-line text is wrapped at _widthLimit; going over the line limit counts
					// as too big, whatever the height.
					StaticLayout layout = new StaticLayout(text, _paint, _widthLimit, Layout.Alignment.ALIGN_NORMAL,
							_spacingMult, _spacingAdd, true);
					// return early if we have more lines
					if (getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines()) {
						return 1;
					}
					textRect.bottom = layout.getHeight();
					int maxWidth = -1;
					// The widest line sets the width, with each line edge truncated to int.
					for (int i = 0; i < layout.getLineCount(); i++) {
						if (maxWidth < layout.getLineRight(i) - layout.getLineLeft(i)) {
							maxWidth = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
						}
					}
					textRect.right = maxWidth;
				}

				// Both rects start at the origin, so contains() is true only when width and height
				// each fit within the available space.
				textRect.offsetTo(0, 0);
				if (availableSPace.contains(textRect)) {
					// may be too small, don't worry we will find the best match
					return -1;
				}
				// too big
				return 1;
			}
		};

		_initialized = true;
	}

	public AutoFitTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoFitTextView(Context context) {
		this(context, null);
	}

	@Override
	public void setAllCaps(boolean allCaps) {
		super.setAllCaps(allCaps);
		adjustTextSize();
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
		adjustTextSize();
	}

	@Override
	public void setTextSize(float size) {
		// Takes the value in sp, as TextView does, and converts it to pixels like
		// setTextSize(int, float).
		_maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
		adjustTextSize();
	}

	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		_maxLines = maxlines;
		adjustTextSize();
	}

	/***** Attributes that influence from super class */
	@Override
	public int getMaxLines() {
		return _maxLines;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public void setSingleLine() {
		super.setSingleLine();
		_maxLines = 1;
		adjustTextSize();
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		if (singleLine) {
			_maxLines = 1;
		} else {
			// Leaving single-line mode removes any line limit rather than restoring an earlier
			// one.
			_maxLines = NO_LINE_LIMIT;
		}
		adjustTextSize();
	}

	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		_maxLines = lines;
		adjustTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		Context context = getContext();
		Resources r;

		if (context == null) {
			// Without a context, system resources supply the display metrics for the unit
			// conversion.
			r = Resources.getSystem();
		} else {
			r = context.getResources();
		}
		_maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
		adjustTextSize();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		// Stored for the multi-line StaticLayout probes; no refit runs here, so the new spacing
		// takes effect at the next adjustTextSize.
		_spacingMult = mult;
		_spacingAdd = add;
	}

	/**
	 * Set the lower text size limit and invalidate the view
	 * 
	 * @param minTextSize
	 */
	public void setMinTextSize(float minTextSize) {
		// The value is taken in pixels and truncated to int as the search floor.
		_minTextSize = minTextSize;
		adjustTextSize();
	}

	private void adjustTextSize() {
		if (!_initialized) {
			return;
		}
		int startSize = (int) _minTextSize;
		// The available area is the measured size minus compound padding, which also covers any
		// compound drawables.
		int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
		_widthLimit = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// The view is not measured yet, so the current size is kept until a size change calls this
		// again.
		if (_widthLimit <= 0)
			return;
		// Re-copies the paint so a new typeface set on the view reaches the probes.
		_paint = new TextPaint(getPaint());
		_availableSpaceRect.right = _widthLimit;
		_availableSpaceRect.bottom = heightLimit;
		superSetTextSize(startSize);
	}

	private void superSetTextSize(int startSize) {
		// Applied in pixels because the search works on pixel sizes. Calling the superclass
		// version bypasses the override, so _maxTextSize is not overwritten.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				binarySearch(startSize, (int) _maxTextSize, _sizeTester, _availableSpaceRect));
	}

	/**
	 * Searches start to end-1, probing the midpoint each round. Example with start 12 and end 40:
	 * lo is 12, hi is 39 and mid is 25. If 25 fits, lo becomes 26 and lastBest stays 12. If the
	 * next mid, 32, does not fit, hi and lastBest both become 31, and so on until lo passes hi.
	 */
	private int binarySearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
		int lastBest = start;
		int lo = start;
		int hi = end - 1;
		int mid;
		while (lo <= hi) {
			mid = (lo + hi) >>> 1;
			int midValCmp = sizeTester.onTestSize(mid, availableSpace);
			if (midValCmp < 0) {
				lastBest = lo;
				lo = mid + 1;
			} else if (midValCmp > 0) {
				hi = mid - 1;
				lastBest = hi;
			} else {
				// The SizeTester above returns only -1 or 1, so this exact-match exit is never
				// reached with it.
				return mid;
			}
		}
		// make sure to return last best
		// this is what should always be returned
		return lastBest;
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		adjustTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a real size change triggers a refit, so a layout pass with unchanged dimensions
		// skips the search.
		if (w != oldw || h != oldh) {
			adjustTextSize();
		}
	}

	private interface SizeTester {
		/**
		 * 
		 * @param suggestedSize
		 *            Size of text to be tested
		 * @param availableSpace
		 *            available space in which text must fit
		 * @return an integer < 0 if after applying {@code suggestedSize} to
		 *         text, it takes less space than {@code availableSpace}, > 0
		 *         otherwise
		 */
		int onTestSize(int suggestedSize, RectF availableSpace);
	}
}
