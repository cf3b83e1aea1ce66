/*
 * Builds its screen under Robolectric in three passes: the drawer section and its two widgets,
 * then the form's title refitted for three texts, then the fields checked against sample inputs.
 * Each pass prints what it sees. Only after all three passes is the window drawn into one PNG, so
 * the image shows the final state of every part.
 */
package net.zenvevik.cokeconnections;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.zenvevik.evo.drawer.sections.WidgetSection;
import net.zenvevik.ui.views.ExtendedEditText;
import net.zenvevik.ui.views.ExtendedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The library example, not a test: a drawer section with text widgets above the form of
 * layout/library_example (an auto-fitting title in a font from the assets, three validated
 * fields); prints what they show and validate, and writes the screen to target/library.png.
 * mvn test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExample {

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start and resume, so the views added below
		// can be laid out and measured.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout screen = new LinearLayout(activity);
		screen.setOrientation(LinearLayout.VERTICAL);
		activity.setContentView(screen);

		WidgetSection section = new WidgetSection("Playlist", true) {};
		screen.addView(section.createView(activity, screen));
		// Visibility is printed once before any widget exists and once after refresh, so the two
		// lines compare the empty and filled section.
		System.out.println("section with no widgets shown: " + (section.getView().getVisibility() == View.VISIBLE));
		section.addTextWidget("Songs", "20");
		section.addTextWidget("Matches", "7");
		section.refresh(activity);
		System.out.println("section shown: " + (section.getView().getVisibility() == View.VISIBLE));
		ViewGroup container = section.getView().findViewById(net.zenvevik.evo.R.id.drawer_widget_container);
		// Each child row is read through the label and value ids that TextWidget fills in.
		for (int i = 0; i < container.getChildCount(); i++)
			System.out.println("  " + text(container.getChildAt(i), net.zenvevik.evo.R.id.drawer_widget_label) + ": "
					+ text(container.getChildAt(i), net.zenvevik.evo.R.id.drawer_widget_text));

		View form = LayoutInflater.from(activity).inflate(R.layout.library_example, screen, false);
		screen.addView(form);
		ExtendedTextView title = form.findViewById(R.id.example_title);
		// Three titles of growing length, so the printed sizes and line counts show how the
		// fitting responds as the text gets longer.
		for (String text : new String[]{"Hi", "Songs both of you like", "A title far too long to fit in one line of 200 pixels"}) {
			title.setText(text);
			// Idling the main looper lets the pending layout pass run, so the text size and line
			// count printed next reflect the new text.
			shadowOf(Looper.getMainLooper()).idle();
			// The last value is true only when "MMMM" and "iiii" measure the same, as in a
			// fixed-width font, which shows whether the asset font took effect.
			System.out.printf("title \"%s\": %.1fpx in %d line(s), monospace font: %b%n", text, title.getTextSize(),
					title.getLayout().getLineCount(), title.getPaint().measureText("MMMM") == title.getPaint().measureText("iiii"));
		}
		// Blank and padded inputs show how each field treats whitespace next to ordinary values.
		check(form, R.id.example_email, "", "   ", "a@b.c", "abcdefgh", " ana@example.com ");
		check(form, R.id.example_name, "", "ab", " a ");
		check(form, R.id.example_code, "", "x");

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the PNG holds the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// try-with-resources closes the file even if compression throws; the target directory must
		// already exist for the stream to open.
		try (FileOutputStream out = new FileOutputStream("target/library.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Reads the text of the TextView with this id inside the given row.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void check(View form, int id, String... inputs) {
		ExtendedEditText field = form.findViewById(id);
		for (String input : inputs) {
			// Clears any error left by the previous input, so the printed error comes from this
			// check alone.
			field.setError(null);
			field.setText(input);
			boolean valid = field.isValid();
			System.out.printf("%s \"%s\": value \"%s\", %s, error %s%n", form.getResources().getResourceEntryName(id), input,
					field.getValue(), valid ? "valid" : "not valid", field.getError());
		}
	}
}
