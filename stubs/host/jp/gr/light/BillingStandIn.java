// スタンドイン: ストアのアプリ内課金サービス。未購入と答える。
// カタログ (アイテム ID と価格) を与えられて答え、アイテムの所有はテスト自身の呼び出し (own) だけが決める。
// 購入画面の結果もテストだけが返す。
package jp.gr.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import jp.co.rakuten.appmarket.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class BillingStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> catalogue;
	private final ArrayList<String> owned = new ArrayList<String>();

	private BillingStandIn(Context context, Map<String, String> catalogue) {
		this.context = context;
		this.catalogue = catalogue;
	}

	// アプリの bindService にこのスタンドインを Robolectric が渡すように登録する
	public static BillingStandIn register(Map<String, String> catalogue) {
		BillingStandIn store = new BillingStandIn(RuntimeEnvironment.getApplication(), catalogue);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("jp.co.rakuten.appmarket", "BillingService"), store);
		return store;
	}

	// テストだけが呼ぶ: アイテムを所有させる
	public void own(String itemId) {
		owned.add(itemId);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only API version 3 with type "inapp" gets 0; every other version or type, subscriptions
		// included, gets 3, and packageName is never checked.
		return (apiVersion == 3 && type.equals("inapp")) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String itemId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(itemId)) {
				details.add(new JSONObject(Map.of("productId", itemId, "price", catalogue.get(itemId))).toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(0);
		// Only owned item IDs come back, in the order own was called and with duplicates kept;
		// type and continuationToken are ignored, and no purchase data or signatures are added.
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) {
			return response(4); // ITEM_UNAVAILABLE
		}
		Intent purchase = new Intent("jp.co.rakuten.appmarket.billing.PURCHASE").putExtra("ITEM_ID", sku);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
