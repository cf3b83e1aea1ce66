/*
 * A TextView that can shrink its text size to fit its bounds and line limit, delegating the size
 * choice to an AutoTextSizeHelper. The helper exists only while auto-fit is enabled, is built from
 * the view's tracked maxLines and line spacing, and is kept in step by the overridden line, size
 * and spacing setters. Text changes, setter changes and size changes all end in adjustTextSize,
 * which applies the helper's computed size in pixels.
 */
package net.zenvevik.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import net.zenvevik.ui.R;
import net.zenvevik.ui.helpers.AutoTextSizeHelper;
import net.zenvevik.ui.helpers.TypefaceStore;

public class ExtendedTextView extends TextView {
    //region Private members
    private int maxLines;
    private boolean autoFitTextEnabled;
    private AutoTextSizeHelper textSizeHelper;

    private float spacingExtra = 0;
    private float spacingMultiplier = 1.0f;
    //endregion

    //region Initialization
    public ExtendedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ExtendedTextView(Context context) {
        this(context, null);
    }

    public ExtendedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypefaceStore.setFromAttributes(this, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendedTextView);
        // Auto-fit must be enabled first, because setMinTextSize only forwards to an existing
        // helper; the default of 10 pixels is ignored when auto-fit is off.
        setAutoFitTextEnabled(a.getBoolean(R.styleable.ExtendedTextView_autoFitText, false));
        setMinTextSize(a.getDimensionPixelSize(R.styleable.ExtendedTextView_minTextSize, 10));
        a.recycle();
    }

    private void adjustTextSize() {
        if (null != textSizeHelper && autoFitTextEnabled)
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeHelper.getTextSize(getText().toString()));
    }
    //endregion

    //region Public methods
    public boolean isAutoFitTextEnabled() {
        return autoFitTextEnabled && null != textSizeHelper;
    }

    public void setAutoFitTextEnabled(boolean autoFitTextEnabled) {
        this.autoFitTextEnabled = autoFitTextEnabled;
        if (autoFitTextEnabled) {
            // A fresh helper is built each time, so a minimum text size set before enabling is not
            // carried over; disabling keeps whatever size was last applied.
            textSizeHelper = new AutoTextSizeHelper();
            textSizeHelper.setMaxLines(maxLines);
            textSizeHelper.setLineSpacing(spacingExtra, spacingMultiplier);
            textSizeHelper.init(this);
            adjustTextSize();
        } else
            textSizeHelper = null;
    }

    public void setMinTextSize(float minTextSize) {
        if (isAutoFitTextEnabled()) {
            textSizeHelper.setMinTextSize(minTextSize);
            adjustTextSize();
        }
    }

    public void setText(String text, Object... args) {
        // Formatted text goes through the CharSequence overload, which reaches
        // setText(CharSequence, BufferType) and refits the size.
        super.setText(String.format(text, args));
    }
    //endregion

    //region Overrides
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        adjustTextSize();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        if (null != textSizeHelper) {
            textSizeHelper.setMaxLines(maxLines);
            adjustTextSize();
        }
    }

    @Override
    public int getMaxLines() {
        // Returns the tracked value, which is 0 until a line setter runs, not the superclass's own
        // limit.
        return maxLines;
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        maxLines = singleLine ? 1 : -1;
        if (null != textSizeHelper) {
            textSizeHelper.setMaxLines(maxLines);
            adjustTextSize();
        }
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        if (isAutoFitTextEnabled()) {
            textSizeHelper.setMaxLines(maxLines);
            adjustTextSize();
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (isAutoFitTextEnabled()) {
            // A size set by the caller becomes the upper bound for fitting, and cached sizes
            // computed for the old bound are dropped.
            textSizeHelper.setMaxTextSize(getTextSize());
            textSizeHelper.clearSizeCache();
            adjustTextSize();
        }
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        spacingExtra = add;
        spacingMultiplier = mult;
        if (isAutoFitTextEnabled()) {
            // The new spacing is forwarded but the text is not refitted until the next text, size
            // or line change.
            textSizeHelper.setLineSpacing(spacingExtra, spacingMultiplier);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        adjustTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only a real change in width or height invalidates cached sizes, since fitted sizes
        // depend on the available area.
        if (isAutoFitTextEnabled() && (w != oldw || h != oldh)) {
            textSizeHelper.clearSizeCache();
            adjustTextSize();
        }
    }
    //endregion
}
