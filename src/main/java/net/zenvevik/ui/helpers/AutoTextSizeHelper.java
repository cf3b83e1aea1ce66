package net.zenvevik.ui.helpers;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the largest text size, between the minimum and maximum, at which a text fits the width of
 * a TextView within its maximum number of lines. Sizes are in pixels and cached per text.
 */
public class AutoTextSizeHelper {

    /**
     * The search stops once the range is narrower than half a pixel.
     */
    private static final float PRECISION = 0.5f;

    private TextView textView;
    private TextPaint paint;
    /**
     * Stays -1 until setMaxLines is called, and sizes stay at the maximum until then.
     */
    private int maxLines = -1;
    private float spacingExtra = 0;
    private float spacingMultiplier = 1.0f;
    private float minTextSize;
    private float maxTextSize;
    private final Map<String, Float> sizeCache = new HashMap<String, Float>();

    /**
     * The view's current text size becomes the maximum.
     */
    public void init(TextView textView) {
        this.textView = textView;
        // A copy, so changing its size while measuring never touches the view's own paint.
        this.paint = new TextPaint(textView.getPaint());
        this.maxTextSize = textView.getTextSize();
    }

    public float getTextSize(String text) {
        int width = textView.getWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
        // Before layout there is no width to fit into.
        if (width <= 0 || maxLines <= 0)
            return maxTextSize;

        // The cache is keyed by text alone, so a width change needs clearSizeCache.
        Float cached = sizeCache.get(text);
        if (cached != null)
            return cached;

        // Capping at the maximum keeps low at or below high even when the minimum is set above it.
        float low = Math.min(minTextSize, maxTextSize);
        float high = maxTextSize;
        // Text that fits at the maximum needs no search. With min 10 and max 40, it tries 25, then
        // 17.5 or 32.5, and halves until the gap is under 0.5.
        if (!fits(text, high, width)) {
            while (high - low > PRECISION) {
                float middle = (low + high) / 2;
                if (fits(text, middle, width))
                    low = middle;
                else
                    high = middle;
            }
            // low is the largest size known to fit. When nothing fits, it is the minimum, and the
            // text may still take more lines.
            high = low;
        }
        sizeCache.put(text, high);
        return high;
    }

    private boolean fits(String text, float size, int width) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                spacingMultiplier, spacingExtra, true);
        return layout.getLineCount() <= maxLines;
    }

    /**
     * Zero or less means no line limit, so the text is never shrunk.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        clearSizeCache();
    }

    public void setLineSpacing(float add, float mult) {
        this.spacingExtra = add;
        this.spacingMultiplier = mult;
        clearSizeCache();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        clearSizeCache();
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public void clearSizeCache() {
        sizeCache.clear();
    }
}
