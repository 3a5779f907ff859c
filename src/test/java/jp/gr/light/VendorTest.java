package jp.gr.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class VendorTest {
	/**
	 * Bytes served for serial 1111; the saved file is compared with them byte for byte.
	 */
	private static final byte[] WALLPAPER = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
	private VendorServer server;
	private MalieActivity activity;

	@Before
	public void setUp() throws Exception {
		// The version answer's only data entry; the activity must report its URL, size and MD5
		// back unchanged through getDataURL, getDataSize and getDataMD5.
		JSONObject data = new JSONObject().put("URL", "https://www.vendor.example/app/data1.dat").put("size", 2048)
				.put("MD5", "d41d8cd98f00b204e9800998ecf8427e");
		// Serial 1111 serves a file, 2222 marks the session as supporter ライト, and 3333 is refused
		// with a message; any other code gets 403 from the server.
		server = new VendorServer(new JSONObject().put("versionName", "1.1").put("versionCode", 2)
				.put("appURL", "https://www.vendor.example/app/").put("data", new JSONArray().put(data)))
				.file("1111", "wallpaper1.jpg", WALLPAPER).supporter("2222", "ライト").refuse("3333", "使用済みのシリアルコードです");
		activity = Robolectric.buildActivity(MalieActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// The server holds the fixed port 443, so it must be closed after every test or the next
		// setUp cannot bind it.
		server.close();
	}

	private int versionCheck(MalieActivity activity) throws Exception {
		activity.versionCheck();
		// Status 0 is treated as no answer yet, so the wait ends at the first result, whether
		// success or error.
		Await.until(() -> activity.getVersionStatus() != 0);
		return activity.getVersionStatus();
	}

	private int serial(String code) throws Exception {
		// inputSerial only opens the dialog and sets status 1; the request starts when the
		// positive button is clicked, so the wait for the download comes after the click.
		activity.inputSerial();
		assertEquals(1, activity.getSerialStatus()); // INPUT
		AlertDialog dialog = Await.dialog(activity, "serialInputDlg");
		Await.editText(dialog).setText(code);
		Await.click(dialog, AlertDialog.BUTTON_POSITIVE);
		Await.until(() -> activity.getSerialStatus() != 2); // DOWNLOADING
		return activity.getSerialStatus();
	}

	@Test
	public void versionCheckAndAppUrl() throws Exception {
		assertEquals(1, versionCheck(activity)); // VERSION_SUCCESS
		assertEquals("1.1", activity.getUpdateVersionName());
		assertTrue(activity.isAppVersionUp());
		assertEquals(1, activity.getDataCount());
		assertEquals("https://www.vendor.example/app/data1.dat", activity.getDataURL(0));
		assertEquals(2048, activity.getDataSize(0));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", activity.getDataMD5(0));
		// The server sends a new SESSION cookie when the request carries none, and the activity
		// keeps it for getCookie.
		assertTrue(activity.getCookie().startsWith("SESSION="));

		activity.openAppURL();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://www.vendor.example/app/"), view.getData());
	}

	@Test
	public void versionCheckRefused() throws Exception {
		// The setUp server must be closed before another can bind port 443; its replacement has no
		// version data and answers 403.
		server.close();
		server = new VendorServer(null);
		assertEquals(2, versionCheck(activity)); // VERSION_ERROR
		// Maintenance makes the server answer 503 before it looks at the version data, and both
		// 403 and 503 must map to status 2.
		server.maintenance();
		assertEquals(2, versionCheck(activity)); // 503 も VERSION_ERROR
	}

	@Test
	public void serialCodeDownloadsWallpaper() throws Exception {
		assertEquals(5, serial("1111")); // SUCCESS
		// The file lands in the app's external pictures directory under the name from the server's
		// Content-disposition header, and the first media store insert records its path in the
		// DATA column.
		File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "wallpaper1.jpg");
		assertArrayEquals(WALLPAPER, Files.readAllBytes(saved.toPath()));
		ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals(saved.getPath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));

		activity.openDownloadFile();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(Uri.fromFile(saved), view.getData());
	}

	@Test
	public void supporterCodeIsKeptForTheSession() throws Exception {
		// Registered after setUp built the first activity, so only next binds to this store; the
		// empty catalogue is enough for next.getOwnedItems to reach response 0.
		BillingStandIn.register(Map.of());
		assertEquals(1, versionCheck(activity));
		assertEquals(7, serial("2222")); // SUPPORTER_SUCCESS

		// 次の起動: エンジンが保存したクッキーでバージョンチェックするとサポーターが返る
		MalieActivity next = Robolectric.buildActivity(MalieActivity.class).setup().get();
		// The server keys supporters by the whole Cookie value, so next must send the cookie of
		// the session that redeemed 2222 for its version answer to include the supporter name,
		// which is read back at index -1.
		next.setCookie(activity.getCookie());
		next.getOwnedItems();
		Await.until(() -> next.getResponse() == 0);
		assertEquals(1, versionCheck(next));
		assertEquals("ライト", next.getOwnedItem(-1));
	}

	@Test
	public void serialCodeErrors() throws Exception {
		// 9999 is not registered, so the server answers 403 and the status is 3; 3333 gets a 200
		// answer with result ng and a message, which the activity reports as status 8 and keeps
		// for getErrorMessage.
		assertEquals(3, serial("9999")); // INPUT_ERROR
		assertEquals(8, serial("3333")); // ERROR_MESSAGE
		assertEquals("使用済みのシリアルコードです", activity.getErrorMessage());

		activity.inputSerial();
		// The negative button sends no request, so the status is 4 at once, with no wait.
		Await.click(Await.dialog(activity, "serialInputDlg"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, activity.getSerialStatus()); // CANCEL
	}
}
