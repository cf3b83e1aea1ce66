/*
 * Checks the drawer WidgetSection lifecycle. Its view stays hidden while it holds no widgets,
 * added widgets enter the container only on refresh, and later refreshes reuse their views.
 * invalidate forces a rebuild without duplicating children. Plays counts refresh calls, so the
 * section refresh, the refresh button and invalidate can each be seen to refresh it.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.zenvevik.evo.R;
import net.zenvevik.evo.drawer.sections.WidgetSection;
import net.zenvevik.evo.drawer.widgets.TextWidget;

import org.junit.Test;

public class WidgetSectionTest extends AppTestCase {

	static class Plays extends TextWidget {
		int refreshes;

		Plays() {
			super("Plays", "7");
		}

		@Override
		public void refresh() {
			refreshes++;
			super.refresh();
		}
	}

	@Test
	public void sectionRendersThenRefreshesItsWidgets() {
		Activity activity = launch(Activity.class);
		// The second argument governs the refresh button: true here, while false hides it, as the
		// last check shows.
		WidgetSection section = new WidgetSection("Stats", true) {};
		View view = section.createView(activity, null);
		activity.setContentView(view);
		ViewGroup container = view.findViewById(R.id.drawer_widget_container);
		assertEquals(View.GONE, view.getVisibility());
		assertEquals("Stats", ((TextView) view.findViewById(R.id.drawer_section_title)).getText().toString());

		Plays plays = new Plays();
		section.addTextWidget("Songs", "20");
		section.addWidget(plays);
		assertEquals(View.VISIBLE, view.getVisibility());
		// Adding shows the section but leaves the container empty until refresh.
		assertEquals(0, container.getChildCount());
		section.refresh(activity);
		assertEquals(2, container.getChildCount());
		View songs = container.getChildAt(0);
		assertEquals("Songs", ((TextView) songs.findViewById(R.id.drawer_widget_label)).getText().toString());
		assertEquals("20", ((TextView) songs.findViewById(R.id.drawer_widget_text)).getText().toString());
		assertSame(plays.getView(), container.getChildAt(1));
		assertEquals(1, plays.refreshes);

		// Another refresh refreshes the widget again and keeps its view in place instead of adding
		// it twice.
		section.refresh(activity);
		assertEquals(2, plays.refreshes);
		assertSame(plays.getView(), container.getChildAt(1));
		view.findViewById(R.id.drawer_section_refresh).performClick();
		assertEquals(3, plays.refreshes);
		// After invalidate, refresh rebuilds the container, which still holds two children, and
		// refreshes the widget once.
		section.invalidate();
		section.refresh(activity);
		assertEquals(2, container.getChildCount());
		assertEquals(4, plays.refreshes);

		section.clearWidgets();
		assertEquals(View.GONE, view.getVisibility());
		View fixed = new WidgetSection("Fixed", false) {}.createView(activity, null);
		assertEquals(View.GONE, fixed.findViewById(R.id.drawer_section_refresh).getVisibility());
	}
}
