package net.zenvevik.evo.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Owns one view inflated from getLayoutId(); subclasses bind it in onViewCreated.
 */
public abstract class ViewWrapper {

    private View view;

    protected abstract int getLayoutId();

    public View createView(Context context, ViewGroup parent) {
        // view is assigned before onViewCreated, so subclasses can already use getView there.
        view = onCreateView(context, parent);
        onViewCreated(view);
        return view;
    }

    protected View onCreateView(Context context, ViewGroup parent) {
        // attachToRoot is false; parent only supplies the layout params, and the caller adds the
        // view itself.
        return LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
    }

    protected void onViewCreated(View view) {
    }

    /**
     * Null until createView has run.
     */
    public View getView() {
        return view;
    }
}
