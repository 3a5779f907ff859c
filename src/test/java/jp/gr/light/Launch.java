// スタート: Android と同じように、マニフェストのランチャーアクティビティを Robolectric で起動する。
// ストアの課金サービスにはスタンドインを登録する。テストではない (surefire の既定の実行は含めない)。
package jp.gr.light;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		// Registered before the activity is built, because the billing connection is made while
		// setup() starts it.
		BillingStandIn.register(Map.of("complete", "¥1,200", "marie", "¥400"));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("jp.gr.light");
		// Robolectric's package manager resolves the MAIN/LAUNCHER intent from the app manifest,
		// so this starts whichever activity the manifest names; with no match resolveActivity
		// gives null and this line throws.
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		Class<? extends Activity> launcher = Class.forName(info.name).asSubclass(Activity.class);
		// windowFocusChanged(true) runs the focus handling before the window rect is read; the
		// cast fails unless the launcher is MalieActivity or a subclass of it.
		MalieActivity activity = (MalieActivity) Robolectric.buildActivity(launcher, intent).setup().windowFocusChanged(true).get();
		Rect rect = new Rect();
		activity.getWindowRect(rect);
		System.out.println(info.name + " runs: package " + activity.getPackageName() + ", version "
				+ activity.getVersionName() + ", window " + rect.toShortString() + ", billing connected "
				+ activity.isBillingConnected());
	}
}
