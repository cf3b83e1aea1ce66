package net.zenvevik.ui.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.zenvevik.ui.R;

/**
 * Loads each font from the app's assets once and sets it on views that name it with typefaceName.
 */
public class TypefaceStore {

    /**
     * Shared by every view for the life of the process. get is synchronized because HashMap is not
     * thread-safe.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static void setFromAttributes(TextView view, AttributeSet attrs, int defStyle) {
        Context context = view.getContext();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontView, defStyle, 0);
        String typefaceName = a.getString(R.styleable.CustomFontView_typefaceName);
        // The name is read before recycle, because the array must not be used after it.
        a.recycle();

        // In edit mode, views keep the default typeface instead of loading it from the assets.
        if (typefaceName != null && !view.isInEditMode())
            view.setTypeface(get(context, typefaceName));
    }

    /**
     * The name is the font's path inside the assets, e.g. "fonts/DejaVuSans.ttf".
     */
    private static synchronized Typeface get(Context context, String typefaceName) {
        Typeface typeface = typefaces.get(typefaceName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
            typefaces.put(typefaceName, typeface);
        }
        return typeface;
    }
}
