/*
 * Helpers that let Robolectric tests wait on work that runs off the test thread or is posted to
 * the main thread. Every helper idles the paused main looper, so posted work such as showing a
 * dialog fragment or running a button handler has finished before the test reads the result.
 * dialog finds a dialog by its fragment tag, and editText reads the first view of the dialog's
 * custom area.
 */
package jp.gr.light;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

// エンジンのスレッドやダイアログを待つテスト用の手伝い
final class Await {
	static void until(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times with 50 ms sleeps, about 10 seconds in all; the final assert turns
		// a timeout into a test failure instead of a silent return.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static AlertDialog dialog(Activity activity, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static EditText editText(AlertDialog dialog) {
		return (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
