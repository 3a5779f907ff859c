/*
 * Tests the activity's screen, device, launch and text-input behaviour under Robolectric. setUp
 * builds and starts the activity through one controller, and later lifecycle steps such as window
 * focus or a configuration change go through that same controller. Non-public methods are reached
 * by reflection. The name-input test calls the activity from a separate thread, as the engine
 * would, and then drives the dialog that opens on the main thread through Await.
 */
package jp.gr.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MalieActivityTest {
	/**
	 * One controller per test instance; because every lifecycle step goes through it,
	 * controller.get() must keep returning the activity under test.
	 */
	private final ActivityController<MalieActivity> controller = Robolectric.buildActivity(MalieActivity.class);
	private MalieActivity activity;

	@Before
	public void setUp() {
		activity = controller.setup().get();
	}

	private int systemUi() {
		return activity.getWindow().getDecorView().getSystemUiVisibility();
	}

	@Test
	public void launchHidesSystemUiOnceFocused() {
		// Before window focus none of the immersive flags is set; the assertion after
		// windowFocusChanged shows that gaining focus is what applies all four.
		assertEquals(0, systemUi() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		controller.windowFocusChanged(true);
		int full = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		assertEquals(full, systemUi() & full);
	}

	@Test
	public void deviceInfo() {
		assertEquals(35, activity.getAPILevel());
		assertTrue(activity.getInfo().startsWith("BRAND=" + Build.BRAND + "&CPU_ABI="));
		// Registers a path with 100 blocks, 50 free and 25 available; the expected size uses the
		// available count, 25 times BLOCK_SIZE, so a result based on free blocks would fail here.
		ShadowStatFs.registerStats("/data/game", 100, 50, 25);
		assertEquals(25L * ShadowStatFs.BLOCK_SIZE, activity.getFreeDiskSpace("/data/game"));
		assertEquals("1.0", activity.getVersionName());
	}

	@Test
	public void screenState() throws Exception {
		Rect rect = new Rect();
		activity.getWindowRect(rect);
		assertFalse(rect.isEmpty());

		// Clearing every system UI flag shows the navigation bar; the wait lets the activity
		// notice the change through the main looper before the bar is hidden again.
		activity.getWindow().getDecorView().setSystemUiVisibility(0);
		Await.until(activity::isShowNavigationBar);
		// hideNavigationBar is not public, so it is called by reflection, and afterwards the bar
		// must report hidden.
		Method hide = MalieActivity.class.getDeclaredMethod("hideNavigationBar");
		hide.setAccessible(true);
		hide.invoke(activity);
		Await.until(() -> !activity.isShowNavigationBar());

		activity.setKeepScreen(true);
		// The looper is idled before each flag check so that any window change the activity posts
		// has already run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		activity.setKeepScreen(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric recreates an activity on a configuration change unless the manifest declares
		// that the activity handles that change itself, so assertSame holds only while the
		// manifest declares orientation handling.
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
	}

	@Test
	public void startsAnotherAppForTheEngine() throws Exception {
		// The method is static and not public: it is fetched by its parameter types and invoked
		// with a null receiver.
		Method start = MalieActivity.class.getDeclaredMethod("startActivity", Activity.class, String.class, String.class);
		start.setAccessible(true);
		start.invoke(null, activity, "com.example.other", "com.example.other.Main");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.other", "com.example.other.Main"), started.getComponent());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
		// Flags are compared for equality, so adding any other flag to the started intent breaks
		// this assertion.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}

	private AlertDialog askName() throws InterruptedException {
		// inputMainName runs on its own thread, as an engine call would, and has already returned
		// with status 1 once join does; the dialog is looked up only after Await.dialog idles the
		// main looper.
		Thread engine = new Thread(() -> activity.inputMainName("ライト"));
		engine.start();
		engine.join();
		assertEquals(1, activity.getInputStatus()); // INPUT
		AlertDialog dialog = Await.dialog(activity, "InputDlg");
		assertEquals("ライト", Await.editText(dialog).getText().toString());
		return dialog;
	}

	@Test
	public void heroNameInput() throws Exception {
		AlertDialog dialog = askName();
		Await.editText(dialog).setText("カスミ");
		Await.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(5, activity.getInputStatus()); // SUCCESS
		assertEquals("カスミ", activity.getInputText());

		// A second prompt is opened for the cancel case, because the first dialog was already
		// answered with its positive button.
		Await.click(askName(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, activity.getInputStatus()); // CANCEL
	}
}
