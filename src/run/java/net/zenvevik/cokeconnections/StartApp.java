package net.zenvevik.cokeconnections;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import net.zenvevik.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: starts the backend replacement, launches the launcher activity under
 * Robolectric as a user would, then does the steps that -Dsteps names, comma-separated: an id name
 * clicks that view, "id=text" types into it, "id#n" taps row n of that list or grid. After each
 * step it prints what the screen shows; at the end it writes the screen to target/screen.png.
 * mvn test -Dtest=StartApp -Dfacebook.user=100001 -Dsteps=btn_login
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private Activity activity;
	private ActivityController<? extends Activity> controller;
	private boolean started;
	private int toasts;

	@Test
	public void start() throws Exception {
		// Started first, so requests made while the app launches find it answering.
		BackendServer.start();
		// As a device does at install, for the normal permissions that the manifest asks for.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE");
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(launcher);
		print("start");
		String steps = System.getProperty("steps", "");
		// An empty property gives a single empty step, which is skipped.
		for (String step : steps.split(",")) {
			if (!step.trim().isEmpty()) {
				perform(step.trim());
				print(step.trim());
			}
		}
		writePng("target/screen.png");
	}

	/**
	 * Does the host's part as Android does: pauses the current screen, creates, starts and resumes
	 * the new one, then stops the old one and destroys it if it has finished.
	 */
	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		ActivityController<? extends Activity> previous = controller;
		boolean previousStarted = started;
		// On the first open there is no previous screen and previousStarted is false.
		if (previousStarted)
			previous.pause();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(type, intent).create();
		activity = controller.get();
		// Android goes no further with an activity that finishes in onCreate.
		started = !activity.isFinishing();
		if (started)
			controller.start().postCreate(null).resume().visible();
		if (previousStarted)
			previous.stop();
		// One that finished in onCreate was never started, so it is only destroyed.
		if (previous != null && previous.get().isFinishing())
			previous.destroy();
		// settle may call open again, so a chain of screens started in turn is followed until one
		// stays.
		settle();
	}

	/**
	 * Lets four seconds pass, a tenth at a time, drawing a frame each time as the display would
	 * (which also moves animations such as the drawers on), so that background answers and timers
	 * arrive, and follows the activities that are started meanwhile.
	 */
	private void settle() throws Exception {
		// 40 × 100 ms is four seconds of main-looper time. The 50 ms sleep gives the backend's
		// threads real time to answer.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// No frame is drawn before the first layout, since a zero-sized bitmap cannot be
			// created.
			if (activity.getWindow().getDecorView().getWidth() > 0)
				frame();
			Thread.sleep(50);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() == null) {
				// Another app's screen, such as a browser for ACTION_VIEW: shown, not opened.
				System.out.println("== started " + next);
			} else if (next != null) {
				open(next);
				// open has already settled the new screen, so this loop ends here.
				return;
			}
		}
	}

	private void perform(String step) throws Exception {
		// e.g. "list#2" gives the name list and row 2, and "name=Ana" gives the name name and the
		// text Ana.
		String name = step.split("[=#]")[0];
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		if (id == 0)
			id = activity.getResources().getIdentifier(name, "id", "android");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog wins when it holds the view; otherwise the view is taken from the
		// activity.
		View view = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
				? dialog.findViewById(id) : activity.findViewById(id);
		if (view == null)
			throw new IllegalArgumentException("Nothing on screen is called " + name);
		if (step.contains("=")) {
			((TextView) view).setText(step.substring(step.indexOf('=') + 1));
		} else if (step.contains("#")) {
			AdapterView<?> list = (AdapterView<?>) view;
			int position = Integer.parseInt(step.substring(step.indexOf('#') + 1));
			// The row view comes fresh from the adapter, so rows off screen can be tapped too. The
			// id passed is the position.
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		} else {
			view.performClick();
		}
		settle();
	}

	private void print(String step) {
		System.out.println("== after " + step + ": " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog:");
			printTexts(dialog.getWindow().getDecorView(), "  ");
		}
		// Only toasts shown since the last print are reported; toasts keeps the count already
		// seen.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void printTexts(View view, String indent) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String text = ((TextView) view).getText().toString().replace('\n', ' ');
			System.out.println(indent + "  " + (view instanceof Button ? "[" + text + "]" : text));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i), indent);
		}
	}

	private void writePng(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to " + path);
	}

	private Bitmap frame() {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogRoot = dialog.getWindow().getDecorView();
			// The dialog is drawn centred over the activity, as a default dialog window is placed.
			canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
			dialogRoot.draw(canvas);
		}
		return bitmap;
	}
}
