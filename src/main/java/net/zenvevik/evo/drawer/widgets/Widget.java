package net.zenvevik.evo.drawer.widgets;

import net.zenvevik.evo.utility.ViewWrapper;

/**
 * One row of a drawer section; refresh shows its current value in the view it created.
 */
public abstract class Widget extends ViewWrapper {

    /**
     * Must cope with getView being null before createView has run.
     */
    public abstract void refresh();
}
