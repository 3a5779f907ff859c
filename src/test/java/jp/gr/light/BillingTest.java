/*
 * Checks the activity's billing calls against BillingStandIn, which is bound only when a test
 * registers it before the activity is built. Each test launches a fresh activity, calls a billing
 * method and reads the result back through getResponse and the item getters. Calls that finish in
 * the background are followed by Await.until on a state or response value before anything is
 * asserted.
 */
package jp.gr.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Set only by launch(true), so it stays null in tests that launch without a store.
	 */
	private BillingStandIn store;

	/**
	 * Registration must come before buildActivity, because the service binding is made while
	 * setup() starts the activity; without it isBillingConnected stays false, as
	 * notConnectedWithoutStore expects.
	 */
	private MalieActivity launch(boolean withStore) {
		if (withStore) {
			store = BillingStandIn.register(Map.of("complete", "¥1,200", "marie", "¥400"));
		}
		return Robolectric.buildActivity(MalieActivity.class).setup().get();
	}

	@Test
	public void connectionAndCheck() {
		MalieActivity activity = launch(true);
		assertTrue(activity.isBillingConnected());
		activity.check();
		assertEquals(0, activity.getResponse());
	}

	@Test
	public void notConnectedWithoutStore() throws Exception {
		MalieActivity activity = launch(false);
		assertFalse(activity.isBillingConnected());
		activity.check();
		assertEquals(MalieActivity.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, activity.getResponse());
		activity.getItems();
		// The wait ends on any state other than 1; with no store the call is expected to settle at
		// -1 rather than hang.
		Await.until(() -> activity.getItemsState() != 1);
		assertEquals(-1, activity.getItemsState());
	}

	@Test
	public void itemsForSale() throws Exception {
		MalieActivity activity = launch(true);
		activity.getItems();
		Await.until(() -> activity.getItemsState() != 1);
		assertEquals(2, activity.getItemsState());
		assertEquals(0, activity.getResponse());
		assertEquals(2, activity.getItemCount());
		// Prices come from the catalogue given to register; an id the store has no details for,
		// such as kei, reads back as an empty string, not null.
		assertEquals("¥400", activity.getItemPrice("marie"));
		assertEquals("", activity.getItemPrice("kei"));
	}

	@Test
	public void ownedItems() throws Exception {
		MalieActivity activity = launch(true);
		activity.getOwnedItems();
		Await.until(() -> activity.getResponse() == 0);
		assertEquals(0, activity.getOwnedItemCount());

		// own adds to the list that the store copies on every getPurchases call, so only the
		// second getOwnedItems sees marie.
		store.own("marie");
		activity.getOwnedItems();
		Await.until(() -> activity.getResponse() == 0);
		assertEquals(1, activity.getOwnedItemCount());
		assertEquals("marie", activity.getOwnedItem(0));
	}

	@Test
	public void buyItem() {
		MalieActivity activity = launch(true);
		activity.buyItem("complete");
		// The purchase screen is started for a result with request code 1234, and the response
		// reads -1 until onActivityResult delivers an answer.
		assertEquals(1234, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertEquals(-1, activity.getResponse());

		activity.onActivityResult(1234, Activity.RESULT_CANCELED, null);
		assertEquals(1, activity.getResponse());

		// A successful result carries the response code, the purchase JSON and a signature as
		// extras under these keys; with them and RESULT_OK the response becomes 0.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"complete\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		activity.onActivityResult(1234, Activity.RESULT_OK, data);
		assertEquals(0, activity.getResponse());
	}

	@Test
	public void dmmAndDlsiteResults() {
		// Launched without a store, which shows that these two request codes are handled without a
		// billing connection: for both, result 4590 gives 1, result 1 gives 2 and a cancelled
		// result with no data gives 0.
		MalieActivity activity = launch(false);
		for (int requestCode : new int[] { 8726, 5398 }) {
			activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("result", 4590));
			assertEquals(1, activity.getResponse());
			activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("result", 1));
			assertEquals(2, activity.getResponse());
			activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			assertEquals(0, activity.getResponse());
		}
	}
}
