/*
 * Keeps a named list of drawer widgets and shows them in the drawer_section layout, under a title
 * and an optional refresh button. Adding or clearing widgets changes only the list and the
 * section's visibility, so the section stays hidden while the list is empty. Widget views are
 * rebuilt only when refresh finds the section marked invalid. Otherwise refresh asks each existing
 * widget to update itself. Creating the view marks the section invalid, so the first refresh after
 * that fills the container that onViewCreated looked up.
 */
package net.zenvevik.evo.drawer.sections;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.core.utils.Views;
import net.zenvevik.evo.R;
import net.zenvevik.evo.drawer.widgets.TextWidget;
import net.zenvevik.evo.drawer.widgets.Widget;
import net.zenvevik.evo.utility.ViewWrapper;

public abstract class WidgetSection extends ViewWrapper {

    private String name;
    private List<Widget> widgets;
    private boolean refreshable;
    private boolean invalid;
    protected ViewGroup widgetContainer;

    protected WidgetSection(String name)
    {
        // Sections built this way show the refresh button.
        this(name, true);
    }

    public WidgetSection(String name, boolean refreshable)
    {
        this.name = name;
        this.refreshable = refreshable;
        this.widgets = new ArrayList<Widget>();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.drawer_section;
    }

    @Override
    protected View onCreateView(Context context, ViewGroup parent) {
        // A freshly inflated layout has an empty container, so the next refresh must rebuild every
        // widget view rather than only refresh them.
        invalidate();
        return super.onCreateView(context, parent);
    }

    @Override
    protected void onViewCreated(View view) {
        widgetContainer = Views.findById(view, R.id.drawer_widget_container);

        Views.findById(view, R.id.drawer_section_title, TextView.class).setText(getName());

        // When the section is not refreshable, the refresh button is removed from the layout so it
        // takes no space.
        if (refreshable) {
            Views.findById(view, R.id.drawer_section_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshWidgets();
                }
            });
        } else {
            Views.findById(view, R.id.drawer_section_refresh).setVisibility(View.GONE);
        }

        checkVisibility();
    }

    protected void checkVisibility() {
        // Before the view exists there is nothing to show or hide, and the next onViewCreated call
        // applies the same check.
        if (getView() != null) {
            getView().setVisibility(widgets.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void refresh(Activity activity) {
        // The subclass hook runs first so it can change the widget list or call invalidate before
        // the render or refresh decision.
        onRefresh(activity);
        if (invalid) {
            renderWidgets();
        } else {
            refreshWidgets();
        }
    }

    protected void onRefresh(Activity activity) {

    }

    public void invalidate() {
        this.invalid = true;
    }

    protected void refreshWidgets() {
        for (Widget widget : widgets) {
            widget.refresh();
        }
    }

    protected void renderWidgets() {
        // Old views are cleared first so that a second render does not add duplicates. This needs
        // widgetContainer, which only onViewCreated sets.
        widgetContainer.removeAllViews();
        invalid = false;
        for (Widget widget : widgets) {
            widgetContainer.addView(widget.createView(widgetContainer.getContext(), widgetContainer));
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the list itself, so changes made through it skip checkVisibility.
     */
    public List<Widget> getWidgets() {
        return widgets;
    }


    public void addWidget(Widget widget){
        // The section is not marked invalid here, so an existing container keeps its old views
        // until invalidate and refresh run.
        widgets.add(widget);
        checkVisibility();
    }

    public void addTextWidget(String label, String value){
        addWidget(new TextWidget(label, value));
    }

    public void clearWidgets() {
        widgets.clear();
        checkVisibility();
    }

}
