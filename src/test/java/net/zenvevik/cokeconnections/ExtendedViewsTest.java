/*
 * Checks the extended text views as inflated from an example layout in a blank activity: edit-text
 * validation with its error messages and trimmed value, and a title that fits its text size
 * between limits and uses the layout's font. Native graphics mode gives real font metrics, so
 * measured widths and line counts mean something. The field helper clears any earlier error before
 * setting text, so each check sees only the error from its own validation.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.time.Duration;

import net.zenvevik.ui.views.ExtendedEditText;
import net.zenvevik.ui.views.ExtendedTextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtendedViewsTest extends AppTestCase {

	private Activity activity;

	@Before
	public void showForm() {
		// The plain activity has no content; the layout is set after launch and idled so it is
		// measured before any fitting.
		activity = launch(Activity.class);
		activity.setContentView(R.layout.library_example);
		idle();
	}

	private ExtendedTextView fit(String text) {
		ExtendedTextView title = activity.findViewById(R.id.example_title);
		title.setText(text);
		// Idling lets the fit that follows the text change finish before the size is read.
		idle();
		return title;
	}

	private boolean valid(int id, String text) {
		ExtendedEditText field = activity.findViewById(id);
		field.setError(null);
		field.setText(text);
		// isValid also sets or leaves the field's error, which error() reads back.
		return field.isValid();
	}

	private String error(int id) {
		CharSequence error = ((ExtendedEditText) activity.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void formFromXmlValidatesFitsAndSetsTheFont() {
		assertFalse(valid(R.id.example_email, ""));
		assertEquals("Enter a valid e-mail", error(R.id.example_email));
		assertTrue(valid(R.id.example_email, " ana@example.com "));
		assertEquals("ana@example.com", ((ExtendedEditText) activity.findViewById(R.id.example_email)).getValue());

		ExtendedTextView title = fit("Songs both of you like");
		assertTrue(title.getTextSize() < 40 && title.getTextSize() > 12);
		assertEquals(1, title.getLayout().getLineCount());
		// the layout's font is DejaVu Sans Mono: every letter is as wide as any other
		assertEquals(title.getPaint().measureText("MMMM"), title.getPaint().measureText("iiii"), 0.01);
	}

	@Test
	public void validationGoesEmptyThenLengthThenValidatorOnTheTrimmedValue() {
		// Whitespace alone fails as empty after trimming; the name field accepts empty and one
		// character but rejects "ab" with the generic message, and the code field rejects empty
		// without setting an error.
		assertFalse(valid(R.id.example_email, "   "));
		assertFalse(valid(R.id.example_email, "a@b.c"));
		assertTrue(valid(R.id.example_email, "a@b.cd"));
		assertFalse(valid(R.id.example_email, "abcdefgh"));
		assertTrue(valid(R.id.example_name, ""));
		assertTrue(valid(R.id.example_name, " a "));
		assertNull(error(R.id.example_name));
		assertFalse(valid(R.id.example_name, "ab"));
		assertEquals("Value not valid", error(R.id.example_name));
		assertFalse(valid(R.id.example_code, ""));
		assertNull(error(R.id.example_code));
	}

	@Test
	public void autoFitNeverGoesBelowTheMinimum() {
		// Long text shrinks only to the 12 px floor and short text returns to the 40 px ceiling;
		// after setMinTextSize(30) the same long text stops at 30.
		assertEquals(12, fit("A title far too long to fit in one line of two hundred pixels").getTextSize(), 0);
		assertEquals(40, fit("Hi").getTextSize(), 0);
		fit("A title far too long").setMinTextSize(30);
		assertEquals(30, fit("A title far too long to fit in one line of two hundred pixels").getTextSize(), 0);
	}
}
