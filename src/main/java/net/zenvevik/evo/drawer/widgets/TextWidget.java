/*
 * Drawer widget that shows a fixed label and a value. The label is set once when the view is
 * built, and the value on every refresh.
 */
package net.zenvevik.evo.drawer.widgets;

import android.view.View;
import android.widget.TextView;

import net.zenvevik.core.utils.Views;
import net.zenvevik.evo.R;

/**
 * A label with a text value.
 */
public class TextWidget extends Widget {

    private String label;
    private String value;

    public TextWidget(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.drawer_widget_text;
    }

    @Override
    protected void onViewCreated(View view) {
        Views.findById(view, R.id.drawer_widget_label, TextView.class).setText(label);
        // Fills in the value straight away, so a newly built row does not start out empty.
        refresh();
    }

    @Override
    public void refresh() {
        // Refresh may be called before createView; with no view yet, it does nothing.
        if (getView() != null) {
            Views.findById(getView(), R.id.drawer_widget_text, TextView.class).setText(value);
        }
    }
}
