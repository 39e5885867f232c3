package com.zendarel.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Shrinks its text to the largest whole pixel size that fits the view's content area. The size
 * lies between a minimum (8sp by default) and the size set on the view. It is found by binary
 * search, and results are optionally cached by text.
 */
public class AutoResizeTextView extends TextView {

    /**
     * Interface for objects that can test a given text size against available space in order to
     * determine the optimal font size to use.
     */
    private interface SizeTester {
        /**
         * A {@link SizeTester} will be used by implementations to determine if a test size
         * is too big, too small, or just right.
         * <ul>
         * <li>Is the text so big that it cannot fit in the available space? Return 1</li>
         * <li>Is the text so small that it could fit in an even larger available space? Return -1</li>
         * <li>Is the text neither too big nor too small? Return 0</li>
         * </ul>
         * @param suggestedSize Size of text to be tested
         * @param availableSpace available space in which text must fit
         * @return an integer < 0 if after applying {@code suggestedSize} to
         * text, it takes less space than {@code availableSpace}, > 0 otherwise
         */
        public int onTestSize(int suggestedSize, RectF availableSpace);
    }

    /**
     * Marks "no limit" in _maxLines, so the tester skips the line-count check.
     */
    private static final int NO_LINE_LIMIT = -1;

    private final RectF _availableSpaceRect = new RectF();
    /**
     * Maps the text to the chosen size in pixels. Any change to the bounds or the available
     * space must clear it.
     */
    private final HashMap<String, Integer> _textCachedSizes = new HashMap<>();

    private final SizeTester _sizeTester;

    /**
     * A copy of the view's paint used only for measuring, so test sizes never touch the displayed
     * paint. It is created by the first setTypeface call.
     */
    private TextPaint paint;

    private float _minTextSize;

    private float _maxTextSize;

    private float _spacingMulti = 1.0f;

    private float _spacingAdd = 0.0f;

    private int _widthLimit;
    private int _maxLines;

    private boolean _enableSizeCache = true;

    /**
     * This stays false while the TextView constructor runs, and that constructor may call the
     * overridden setters. adjustTextSize does nothing until the last line of this constructor.
     */
    private final boolean _initialized;


    public AutoResizeTextView(Context frontContext, AttributeSet attrs, int defStyle) {
        super(frontContext, attrs, defStyle);

        // using the minimal recommended font size

        _minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());

        // The size from attributes, in pixels, becomes the upper bound of the search.
        _maxTextSize = getTextSize();

        // Line spacing from attributes, read back from the view.
        _spacingMulti = getLineSpacingMultiplier();
        _spacingAdd = getLineSpacingExtra();

        // _maxLines has no initializer. A value set through setMaxLines, setLines or setSingleLine
        // during the super constructor therefore survives to here.
        if (_maxLines == 0) {
            // no value was assigned during construction
            _maxLines = NO_LINE_LIMIT;
        }

        // prepare size tester:
        _sizeTester = new SizeTester() {
            final RectF textRect = new RectF();

            @Override
            public int onTestSize(int suggestedSize, RectF availableSpace) {
                paint.setTextSize(suggestedSize);
                String text = getText().toString();
                // In single-line mode the text is not wrapped: height is one line's font spacing
                // and width is the full text width.
                final boolean singlelineMode = getMaxLines() == 1;
                if (singlelineMode) {
                    textRect.bottom = paint.getFontSpacing();
                    textRect.right = paint.measureText(text);
                } else {
                    // The text is wrapped at the content width, so height is what normally decides
                    // the fit.
                    final StaticLayout layout = new StaticLayout(text, paint,
                            _widthLimit, Layout.Alignment.ALIGN_NORMAL, _spacingMulti,
                            _spacingAdd, true);

                    // return early if we have more lines:
                    if (getMaxLines() != NO_LINE_LIMIT
                            && layout.getLineCount() > getMaxLines()) {
                        // More lines than allowed counts as too big, whatever the height.
                        return 1;
                    }

                    textRect.bottom = layout.getHeight();
                    int maxWidth = -1;
                    // The measured width is the widest line, from its left edge to its right edge.
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        if (maxWidth < layout.getLineRight(i) - layout.getLineLeft(i)) {
                            maxWidth = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
                        }
                    }
                    textRect.right = maxWidth;
                }
                textRect.offsetTo(0, 0);
                // Only -1 or 1 is ever returned, never 0. The binary search therefore always runs
                // until its range is empty.
                if (availableSpace.contains(textRect)) {
                    // may be too small, don't worry we will find the best match
                    return -1;
                }
                // else, too big
                return 1;

            }
        };

        _initialized = true;
    }

    public AutoResizeTextView(Context frontContext) {
        this(frontContext, null);
    }

    public AutoResizeTextView(Context frontContext, AttributeSet attrs) {
        this(frontContext, attrs, 0);
    }

    @Override
    public void setTypeface(Typeface tf) {
        if (paint == null) {
            paint = new TextPaint(getPaint());
        }

        paint.setTypeface(tf);

        if (_initialized) _textCachedSizes.clear();
        adjustTextSize();

        super.setTypeface(tf);
    }

    @Override
    public void setTextSize(float size) {
        // The value is in scaled pixels and is converted to the pixel upper bound.
        _maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        _textCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        _maxLines = maxlines;
        if (_initialized) _textCachedSizes.clear();
        reAdjust();
    }

    @Override
    public int getMaxLines() {
        // Returns the tracked value, which is -1 when there is no limit.
        return _maxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        _maxLines = 1;
        if (_initialized) _textCachedSizes.clear();
        reAdjust();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            _maxLines = 1;
        } else {
            _maxLines = NO_LINE_LIMIT;
        }
        if (_initialized) _textCachedSizes.clear();
        reAdjust();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        _maxLines = lines;
        if (_initialized) _textCachedSizes.clear();
        reAdjust();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        // Converted to pixels, because the search and superSetTextSize work in pixels.
        _maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        _textCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setLineSpacing(float add, float multi) {
        super.setLineSpacing(add, multi);
        // Stored for the StaticLayout measurement and used from the next adjustment on.
        _spacingMulti = multi;
        _spacingAdd = add;
    }

    public void setMinTextSize(float minTextSize) {
        _minTextSize = minTextSize;
        _textCachedSizes.clear();
        reAdjust();
    }

    private void reAdjust() {
        adjustTextSize();
    }

    private void adjustTextSize() {
        if (!_initialized) {
            return;
        }
        // The minimum is truncated to whole pixels, e.g. 8sp at density 2.625 gives 21.
        int startSize = (int) _minTextSize;
        int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom()
                - getCompoundPaddingTop();
        _widthLimit = getMeasuredWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight();
        // Before the first layout the measured width is 0 and nothing is adjusted. onSizeChanged
        // runs the adjustment once a size is known.
        if (_widthLimit <= 0)
            return;
        _availableSpaceRect.right = _widthLimit;
        _availableSpaceRect.bottom = heightLimit;
        superSetTextSize(startSize);
    }

    private void superSetTextSize(int startSize) {
        // Calls the superclass setter so _maxTextSize is not overwritten by the chosen size.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                efficientTextSizeSearch(startSize, (int) _maxTextSize,
                        _sizeTester, _availableSpaceRect));
    }

    public void setEnableSizeCache(boolean enable) {
        _enableSizeCache = enable;
        _textCachedSizes.clear();
        adjustTextSize();
    }

    private int efficientTextSizeSearch(int start, int end,
                                        SizeTester sizeTester, RectF availableSpace) {
        if (!_enableSizeCache) {
            return binarySearch(start, end, sizeTester, availableSpace);
        }
        String key = getText().toString();
        Integer size = _textCachedSizes.get(key);
        if (size != null) {
            return size;
        }
        size = binarySearch(start, end, sizeTester, availableSpace);
        _textCachedSizes.put(key, size);
        return size;
    }

    /**
     * Searches start to end - 1, so end itself is never tried. Example with start 21, end 42 where
     * sizes up to 30 fit: mid 31 is too big, then 25, 28, 29 and 30 fit, and 30 is returned. If
     * even start is too big, start - 1 is returned.
     */
    private int binarySearch(int start, int end, SizeTester sizeTester,
                             RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid = 0;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            mid = (lo + hi) >>> 1;
            int midValCmp = sizeTester.onTestSize(mid, availableSpace);
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }
        }
        // make sure to return last best
        // this is what should always be returned
        return lastBest;

    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        reAdjust();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached sizes depend on the available space, so they are cleared on every size change.
        _textCachedSizes.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            reAdjust();
        }
    }

}
