/*
 * Hosts native code, since this is a NativeActivity with its library loaded in the static block,
 * and gives it Java-side services: window and system-UI control, device and storage queries,
 * in-app billing through a bound billing service, serial-code downloads and a version check over
 * HTTPS, and two text-input dialogs. Most long operations start a worker thread or a dialog and
 * return at once. Their outcome lands in status fields (_response, _getItemsState, downloadStatus,
 * inputStatus, versionStatus) that callers read back through getters and must poll. onCreate binds
 * the billing service and starts a once-per-second window-frame refresh that runs until onDestroy
 * sets _destroyed. The cookie and the owned-item list feed the headers of later HTTPS requests, so
 * makeInApp only reports purchases once getOwnedItems has stored them.
 */
package jp.gr.light;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.co.rakuten.appmarket.billing.IInAppBillingService;
import jp.co.rakuten.appmarket.billing.util.Security;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class MalieActivity extends NativeActivity {
	static {
		// Runs once when the class is initialized, so the native library is loaded before any
		// activity instance exists.
		System.loadLibrary("malie");
	}

	// NOTE:ここにBase64公開鍵を入れること
	private final String publicKey = "";
	private boolean _enableCheckout = true;
	private final int apiVersion = 3;
	/**
	 * Refreshed every second by updateWindowRect from the decor view's visibility flags; false
	 * until the first refresh runs.
	 */
	private boolean _bShowNavigationBar = false;
	/**
	 * Set when the billing service connects and cleared on disconnect; every billing call has to
	 * cope with null here, and check() and isBillingConnected() test for it.
	 */
	private IInAppBillingService mService;

	/**
	 * Callbacks arrive on the main thread after bindService in onCreate; the binding is released
	 * in onDestroy.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the AIDL proxy so later calls such as getSkuDetails and
			// getBuyIntent go through it.
			mService = IInAppBillingService.Stub.asInterface(service);
			if (_enableCheckout) {
			}
			log("enableCheckout:" + _enableCheckout);
		}
	};

	public boolean isEnableCheckout() {
		return _enableCheckout;
	}

	public static void print(String text) {
	}

	/**
	 * Serial status for a rejected code (HTTP 403), used alongside the download status codes
	 * further down.
	 */
	private final static int INPUT_ERROR = 3;

	private void log(String text) {
	}

	// ==================================================================================================
	// + 空き容量の確認
	// ==================================================================================================
	public long getFreeDiskSpace(String path) {
		// Example: 1,000 available blocks of 4,096 bytes give 4,096,000 bytes; both counts are
		// held as long before multiplying, so large volumes do not overflow int.
		StatFs stat = new StatFs(path);
		long availableBlocks = stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize();
		return availableBlocks * blockSize;
	}

	// ==================================================================================================
	// + API レベルの取得
	// ==================================================================================================
	public int getAPILevel() {
		return android.os.Build.VERSION.SDK_INT;
	}

	// ==================================================================================================
	// + デバイス情報の取得
	// ==================================================================================================
	public String getInfo() {
		// Builds a query-string style list, e.g. BRAND=x&CPU_ABI=y&...; the Build values are
		// inserted as they are, without encoding.
		return "BRAND=" + Build.BRAND + "&CPU_ABI=" + Build.CPU_ABI + "&MANUFACTURER=" + Build.MANUFACTURER + "&MODEL="
				+ Build.MODEL + "&VERSION.RELEASE=" + android.os.Build.VERSION.RELEASE;
	}

	// ==================================================================================================
	// + Configurationの変化
	// ==================================================================================================
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Portrait changes return without calling super, so they are not passed on; every other
		// orientation goes to NativeActivity as usual.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// 縦向きへの変化は無視する
			break;
		default:
			super.onConfigurationChanged(newConfig);
		}
	}
	// ----------------------------------------------------------------
	// ナビゲーションバーの表示／非表示

	// + ナビゲーションバーの状態取得
	public boolean isShowNavigationBar() {
		return _bShowNavigationBar;
	}
	/**
	 * On API 19+ applies sticky immersive mode, hiding both status and navigation bars with a
	 * stable layout; older versions only get FLAG_FULLSCREEN, which hides the status bar. Must run
	 * on the UI thread, which is why hideNavigationBar posts it.
	 */
	private static void hideSystemUI(final Window window) {
			if (android.os.Build.VERSION.SDK_INT >= 19) {
				final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						;
				window.getDecorView().setSystemUiVisibility(flags);
			} else {
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
	}
	/**
	 * Wraps hideSystemUI in runOnUiThread so it can be called from a worker or native thread.
	 */
	private void hideNavigationBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideSystemUI(getWindow());
			}
		});
	}

	//  ウインドウのフォーカス変化
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplied on every focus gain, so the bars are hidden again after a dialog or another
		// window has held focus.
		if (hasFocus) {
			// フルスクリーンモード
			hideSystemUI(getWindow());

		}
	}

	//  アクティビティの再開
	@Override
	protected void onResume() {
		super.onResume();

		// Sets a shorter flag set than hideSystemUI, without the layout flags.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	// ----------------------------------------------------------------
	// ウインドウの大きさ取得

	private Rect _windowVisibleDisplayFrame;
	/**
	 * Volatile because the refresh thread reads it while onDestroy writes it on the main thread;
	 * it is never reset, so once set the loop stops for good.
	 */
	private volatile boolean _destroyed = false;
	/**
	 * Polls on a background thread once per second and posts each read to the UI thread, since
	 * window views may only be touched there; the results feed getWindowRect and
	 * isShowNavigationBar. The loop exits only after onDestroy sets _destroyed, and interrupts are
	 * ignored.
	 */
	private void updateWindowRect() {
		log("updateWindowRect: ");
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!_destroyed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 現在のウインドウの情報を取得
							int visibility = getWindow()
									.getDecorView().getSystemUiVisibility();
							// ナビゲーションバーを表示しているか？
							_bShowNavigationBar = ((visibility& View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
							// フレームを取得
							getWindow()
									.getDecorView()
									.getWindowVisibleDisplayFrame(
											_windowVisibleDisplayFrame);
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Do nothing
					}
				}
			}
		}).start();
	}

	/**
	 * Copies the latest frame into the caller's Rect instead of handing out the shared field,
	 * which the UI thread keeps rewriting. Requires onCreate to have run, since the frame is
	 * allocated there.
	 */
	public void getWindowRect(Rect rect) {
		rect.left = _windowVisibleDisplayFrame.left;
		rect.top = _windowVisibleDisplayFrame.top;
		rect.right = _windowVisibleDisplayFrame.right;
		rect.bottom = _windowVisibleDisplayFrame.bottom;
	}

	public boolean isBillingConnected() {
		return mService != null;
	}

	// ==================================================================================================
	// + onCreate
	// ==================================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		log("MalieActivity.onCreate");

		super.onCreate(savedInstanceState);
		// Allocated and filled before the refresh thread starts, so getWindowRect never sees null
		// once onCreate has run.
		_windowVisibleDisplayFrame= new Rect();

		getWindow().getDecorView().getWindowVisibleDisplayFrame(_windowVisibleDisplayFrame);
		updateWindowRect();

		log("MalieActivity.onCreate - bindService");
		// Binding is asynchronous: mService stays null until onServiceConnected, so billing calls
		// made right after onCreate see no service. The explicit package restricts the bind to
		// that one billing app.
		Intent serviceIntent = new Intent("jp.co.rakuten.appmarket.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("jp.co.rakuten.appmarket");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

	}

	// ==================================================================================================
	// + Activityの起動
	// ==================================================================================================
	@SuppressWarnings("unused")
	private static void startActivity(Activity parent, String packageName, String className) {
		// Launches another app's launcher activity by explicit component; NEW_TASK starts it in
		// its own task.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(packageName, className));
		intent.removeCategory(Intent.CATEGORY_DEFAULT);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		parent.startActivity(intent);
	}

	// ==================================================================================================
	// + onDestroy
	// ==================================================================================================
	@Override
	public void onDestroy() {
		// Set before unbinding so the refresh loop ends at its next check; unbindService pairs
		// with bindService in onCreate.
		_destroyed = true;
		unbindService(mServiceConn);

		super.onDestroy();

	}

	// ==================================================================================================
	// + checkout
	// ==================================================================================================
	private int _response;

	/**
	 * Synchronous: _response becomes isBillingSupported's result, or 3 (unavailable) when no
	 * service is bound or the remote call fails; it stays -1 only if an unchecked exception
	 * escapes.
	 */
	public void check() {
		_response = -1;
		try {
			_response = (mService == null) ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
					: mService.isBillingSupported(apiVersion, getPackageName(), "inapp");
		} catch (RemoteException e) {
			_response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
	}

	/**
	 * Shared by check, getItems, getOwnedItems, buyItem and onActivityResult; each start
	 * overwrites it, so only one of these operations can be tracked at a time.
	 */
	public int getResponse() {
		return _response;
	}

	// ==================================================================================================
	// + アイテム情報の取得
	// ==================================================================================================

	public int getItemsState() {
		return _getItemsState;
	}

	/**
	 * Set to 1 when getItems starts, then to 2 or -1 by its worker thread; stays 0 until getItems
	 * is first called.
	 */
	private int _getItemsState = 0; // 0:none, 1:busy, 2:success, -1:error
	public int getItemCount() {
		// Gives 0 both before any successful query and when the query returned no products.
		return (_detailsList == null) ? 0 : _detailsList.size();
	}
	private ArrayList<JSONObject> _detailsList = null;

	/**
	 * Linear search of the last product-detail list by productId. Returns "" when no list is
	 * loaded, no entry matches, or an entry lacks productId or price, because the JSONException
	 * ends the search.
	 */
	public String getItemPrice(String itemId) {
		log("getItemPrice: " + itemId);
		if (_detailsList != null) {
			try {
				for (JSONObject skuDetails : _detailsList) {
					String productId = skuDetails.getString("productId");
					log("getItemPrice2: " + productId);
					if (productId.equals(itemId)) {
						log("getItemPrice3: " + skuDetails.getString("price"));
						return skuDetails.getString("price");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Clears the previous result, then queries five fixed product IDs on a worker thread. Outcome:
	 * state 2 with _detailsList filled and _response 0; state -1 with the service's code in
	 * _response; or state -1 and _response 9 when parsing fails, the remote call fails or mService
	 * is null (the NullPointerException is caught).
	 */
	public void getItems() {
		_response = -1;
		_getItemsState = 1;
		_detailsList = null;

		log("getItems - 1");

		new Thread(new Runnable() {
			public void run() {
				try {
					// InApp Billingで販売中の商品のリスト
					final ArrayList<String> skuList = new ArrayList<String>();

					// 販売中の商品のリストに追加
					skuList.add("complete");
					skuList.add("marie");
					skuList.add("kasumi");
					skuList.add("kei");
					skuList.add("rea");

					// Bundleにアイテムリストを追加
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

					Bundle skuDetails = mService.getSkuDetails(apiVersion, getPackageName(), "inapp", querySkus);

					// 商品詳細の取得に成功した場合
					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
						String str = "";
						// 商品の詳細が格納されたArrayListを取り出す
						_detailsList = new ArrayList<JSONObject>();
						List<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

						// 商品のそれぞれの詳細を取り出す
						for (String thisResponse : responseList) {
							// 商品に関する情報をJSONObjectとして読み込む
							JSONObject skuData = new JSONObject(thisResponse);
							_detailsList.add(skuData);

							// 商品のID
							String itemId = skuData.getString("productId");
							// 商品の価格
							String itemPrice = skuData.getString("price");
							str += itemId + ":" + itemPrice + "\n";
						}

						_getItemsState = 2;
						log("getItems - OK");
						log(str);
					} else {
						_getItemsState = -1;
						log("getItems - ERR 1 (" + String.valueOf(response) + ")");
					}

					// Holds the service's RESPONSE_CODE in both branches, where 0 is the success
					// case.
					_response = response;
				} catch (JSONException | RemoteException | NullPointerException e) {
					_getItemsState = -1;
					e.printStackTrace();
					log("getItems - ERR 3");
					_response = 9;
				}

			}
		}).start();
	}

	// ==================================================================================================
	// + 所有しているアイテム情報の取得
	// ==================================================================================================
	private List<String> _ownedItems;
	public int getOwnedItemCount() {
		return (_ownedItems == null) ? 0 : _ownedItems.size();
	}
	public String getOwnedItem(int index) {
		// Index -1 returns the supporter name instead of a list entry, but only once an owned-item
		// list exists; with no list every index gives "". Other indexes go to List.get and throw
		// when out of range.
		return (_ownedItems == null) ? "" : ((index == -1) ? supporter : _ownedItems.get(index));
	}
	/**
	 * Fetches purchased product IDs on a worker thread and keeps the service's list as it is.
	 * _response gets the RESPONSE_CODE of a completed call; any exception, including a null
	 * mService, is swallowed, leaving _response at -1 and _ownedItems null.
	 */
	public void getOwnedItems() {
		_response = -1;
		_ownedItems = null;

		new Thread(new Runnable() {
			public void run() {
				Bundle ownedItems = null;
				try {
					ownedItems = mService.getPurchases(apiVersion, getPackageName(), "inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
						// 購入済みの商品IDリストを取り出す
						log("getOwnedItems:1");
						List<String> ownedSkus =
								ownedItems.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
						log("getOwnedItems:2");
						_ownedItems = ownedSkus;
						log("getOwnedItems:3");
						int n = ownedSkus.size();
						String str = "";
						for (int i = 0; i < n; i++) {
							str += String.valueOf(i + 1) + "/" + String.valueOf(n)
									+ ") " + ownedSkus.get(0) + "\n";
						}
						log(str);

					}
					_response = response;
				} catch (Exception e) {
				}
			}
		}).start();
	}

	// ==================================================================================================
	// + アイテムの購入状態
	// ==================================================================================================
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// ==================================================================================================
	// + アイテムの購入
	// ==================================================================================================
	private final static int REQUEST_CODE = 1234;
	private final static int REQUEST_CODE_DMM = 8726; // dmm reqCode.
	private final static int REQUEST_CODE_DLSITE = 5398; // dlsite reqCode.

	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	private static Boolean dlsite = false;

	/**
	 * Starts the purchase flow and returns; the outcome arrives later in onActivityResult under
	 * REQUEST_CODE. _response becomes 1 at once if the buy intent cannot be obtained or sent,
	 * including when mService is null or the bundle has no BUY_INTENT, both of which surface as
	 * NullPointerException.
	 */
	public void buyItem(String itemId) {
		_response = -1;
		log("MalieActivity - buyItem: " + itemId);
		Bundle bundle = null;
		try {
			bundle = mService.getBuyIntent(apiVersion, getPackageName(), itemId, "inapp", "");
			PendingIntent pendingIntent = bundle.getParcelable(BUY_INTENT);
			// Empty fill-in intent and zero flag mask and values, so the pending intent is sent as
			// the service built it.
			startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException | RemoteException e) {
			_response = 1;
			e.printStackTrace();
		} catch (NullPointerException e) {
			_response = 1;
			e.printStackTrace();
		}

	}

	// ==================================================================================================
	// + アクティビティから戻る
	// ==================================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		log("MalieActivity - buyItem: requestCode: " + String.valueOf(requestCode) + " resultCode: "
				+ String.valueOf(resultCode));

		// For the two other request codes, RESULT_OK maps the extra "result" 4590 to 1 and any
		// other value to 2, and RESULT_CANCELED gives 0; these map cancel to 0, while the purchase
		// flow below maps it to 1.
		if (requestCode == REQUEST_CODE_DMM) {
			if (resultCode == RESULT_OK) {
				int result = intent.getExtras().getInt("result");
				_response = (result == 4590) ? 1 : 2;
			} else if (resultCode == RESULT_CANCELED) {
				_response = 0;
			}
			// DLSite
		} else if (requestCode == REQUEST_CODE_DLSITE) {
			if (resultCode == RESULT_OK) {
				int result = intent.getExtras().getInt("result");
				_response = (result == 4590) ? 1 : 2;
			} else if (resultCode == RESULT_CANCELED) {
				_response = 0;
			}
		} else if (requestCode == REQUEST_CODE) {
			// For the purchase flow, cancel gives 1 and OK gives the returned RESPONSE_CODE, which
			// defaults to 0 when the extra is absent; any other resultCode leaves _response as
			// buyItem left it.
			if (resultCode == RESULT_CANCELED) {
				_response = 1;
			} else if (resultCode == RESULT_OK) {
				// 購入の可否を確認

				_response = intent.getIntExtra("RESPONSE_CODE", 0);
				log("MalieActivity - buyItem: response: " + String.valueOf(_response));

				if (_response == 0) {
					String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
					String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
					// 購入データの署名を検証
					if (Security.verifyPurchase(publicKey, purchaseData,dataSignature)) {
						_response = 0;
					}
					try {
						log("MalieActivity - buyItem: purchaseDatta: " + purchaseData);
						// 購入に使用されたアイテムIDを取り出す
						String itemId = (new JSONObject(purchaseData)).getString("productId");
						log("MalieActivity - buyItem: productId = " + itemId);
						itemId.equals("complete");
					} catch (JSONException e) {
					}

				}
			}
		}
	}

	// ==================================================================================================
	// + Keep Screen
	// ==================================================================================================
	public void setKeepScreen(boolean keep) {
		// Window flags may only be changed on the UI thread, so both branches post their change
		// there; the last posted call wins.
		if (keep) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	}


	// ==================================================================================================
	// ダウンロード
	// ==================================================================================================

	private static final int NONE = 0;
	/**
	 * Status codes shared by downloadStatus and inputStatus, with INPUT_ERROR taking 3. Flow:
	 * INPUT while a dialog is open, DOWNLOADING while the request runs, then one final code.
	 */
	private static final int INPUT = 1;
	private static final int DOWNLOADING = 2;
	private static final int CANCEL = 4;
	private static final int SUCCESS = 5;
	private static final int ERROR = 6;
	private static final int SUPPORTER_SUCCESS = 7;
	private static final int ERROR_MESSAGE = 8;

	/**
	 * Set by SerialInputDialog just before downloadSerial runs, and appended to the request URL as
	 * typed.
	 */
	public String serialCode;
	/**
	 * Sent as the Cookie header when non-empty; versionCheck replaces it from Set-Cookie response
	 * headers.
	 */
	private String cookie = "";
	/**
	 * Filled from the "supporter" field of either server reply; getOwnedItem(-1) returns it.
	 */
	private String supporter = "";

	// ダウンロードステータス
	private int downloadStatus = NONE;

	/**
	 * Holds the last saved image until openDownloadFile consumes it.
	 */
	private File downloadFile = null;

	public int getSerialStatus() {
		return downloadStatus;
	}

	/**
	 * Written from the download thread as well as from the dialogs on the UI thread;
	 * getSerialStatus returns whatever was written last.
	 */
	public void setSerialStatus(int status) {
		print("status: " + status);
		downloadStatus = status;
	}

	/**
	 * Only set when a serial reply carries "message"; it is never cleared, so an earlier message
	 * remains after later requests.
	 */
	String _errorMessage = "";
	public String getErrorMessage() {
		return _errorMessage;
	}

	// ==================================================================================================
	// + シリアルコードを入力
	// ==================================================================================================
	public void inputSerial() {
		// INPUT is set before the dialog shows; the dialog's buttons then move the status to
		// DOWNLOADING through downloadSerial, or to CANCEL.
		setSerialStatus(INPUT);

		// ダイアログを起動
	   	SerialInputDialog.show(this,"シリアルコード入力","お手持ちのシリアルコードを入力して下さい。");

	}

	// ==================================================================================================
	// + 主人公の名前を入力
	// ==================================================================================================
	String mainName = "";
	/**
	 * mainName seeds the dialog's text field; inputText receives the confirmed text and only holds
	 * new input once inputStatus is SUCCESS.
	 */
	String inputText = "";

	// 入力ステータス
	private int inputStatus = NONE;

	/**
	 * Returns immediately; inputStatus is INPUT now, then becomes SUCCESS (5) with inputText set,
	 * or CANCEL (4), when a dialog button is pressed.
	 */
	public void inputMainName(String name) {
		mainName = name;
		setInputStatus(INPUT);

		// ダイアログを起動
		runOnUiThread(new InputDialogRunnable(this));
	}

	public void setInputStatus(int status) {
		inputStatus = status;
	}

	public int getInputStatus() {
		return inputStatus;
	}

	public String getInputText() {
		return inputText;
	}
	
	// ==================================================================================================
	// + ダウンロード
	// ==================================================================================================
	public void downloadSerial() {
	   	// Runs the serial request on a worker thread and reports only through downloadStatus: 7
	   	// when the JSON reply is ok with a supporter name, 8 when it is not ok, 5 when a file was
	   	// saved, 3 for HTTP 403, and 6 for everything else, including any exception.
	   	log("download");
		setSerialStatus(DOWNLOADING);

		new Thread(new Runnable() {
			@Override
			public void run() {
				print("Thread: " + serialCode);
				print("Cookie: " + cookie);

				HttpsURLConnection c = null;
				try {
					String req = "https://www.vendor.example/app/serial2.php?code=" + serialCode;
					// httpConnect either returns a connected instance or throws, so the null check
					// never skips; its failures reach the outer catch.
					c = httpConnect("jp.gr.light.dcs.appichiba", cookie, "", req);
					if (c != null) {
						int response = c.getResponseCode();
						print("response: " + response);
						if (response == HttpsURLConnection.HTTP_OK) {
							// レスポンスヘッダを取得
							String contentType = c.getHeaderField("Content-type");
							print("contentType = " + contentType);
							// Exact string match: a JSON reply with any other Content-type
							// spelling is handled as a file below, and a missing header throws
							// NullPointerException, which ends in ERROR.
							if (contentType.equals("application/json; charset=utf-8")) {
								// Json
								byte[] data = http2data(c);
								print(new String(data,"UTF-8"));
								JSONObject json = new JSONObject(new String(data,"UTF-8"));
								// The message is read before result is checked, so the text is
								// kept both for ERROR_MESSAGE and on success.
								if (json.has("message")) {
									// エラーメッセージ
									_errorMessage = json.getString("message");
									print("message = " + _errorMessage);
								}
								if (json.getString("result").equals("ok")) {
									// 成功
									if (json.has("supporter")) {
										// サポーター名
										supporter = json.getString("supporter");
										print(">>> suppoter = " + supporter);
										setSerialStatus(SUPPORTER_SUCCESS);
									} else {
										setSerialStatus(ERROR);
									}
								} else {
									setSerialStatus(ERROR_MESSAGE);
								}
							} else {
								String filename = "";
								String disposition = c.getHeaderField("Content-disposition");
								final String attachment_filename = "attachment; filename=";
								int n = disposition.indexOf(attachment_filename);
								if (n != -1) {
									// Takes everything after "attachment; filename=" to the end of
									// the header; e.g. attachment; filename=wall.jpg gives
									// wall.jpg. A missing header throws and ends in ERROR.
									filename = disposition.substring(n + attachment_filename.length(), disposition.length());
								}
		
								byte[] data = http2data(c);
								
								print("filename: '" + filename + "'");
								print("disposition: " + disposition);
								print("download: " + data.length);

								// An empty name, meaning the attachment prefix was not found,
								// discards the body and gives ERROR.
								if (filename.length() > 0) {
									// ダウンロード終了
									try {
										// 外部ストレージにファイルの保存
										File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
										// Saves under the app's external pictures directory. The
										// canonical-path check rejects names that resolve outside
										// it, e.g. ../x.jpg, by throwing IOException, which gives
										// ERROR; a null directory throws NullPointerException and
										// reaches the outer catch instead.
										path.mkdirs();
										File f = new File(path, filename);
										String basePath = path.getCanonicalPath() + File.separator;
										if (!f.getCanonicalPath().startsWith(basePath)) {
											throw new IOException("invalid filename: " + filename);
										}
										OutputStream os = new FileOutputStream(f);
										try {
											os.write(data);
										} finally {
											// Closed in finally so a failed write still releases
											// the file.
											os.close();
										}
		
										print("save: " + f.getAbsolutePath());
		
										// The MediaStore entry and downloadFile are both set
										// before the status becomes SUCCESS.
										insertImage(f);
										downloadFile = f;
		
										setSerialStatus(SUCCESS);
									} catch (IOException e) {
										// エラー
										print("error: ioexception");
										setSerialStatus(ERROR);
									}
								} else {
									// エラー
									print("error: file size");
									setSerialStatus(ERROR);
								}
							}
						} else if (response == HttpsURLConnection.HTTP_FORBIDDEN) {
							// シリアルコードが違う
							setSerialStatus(INPUT_ERROR);
						} else {
							// システムエラー
							setSerialStatus(ERROR);
						}
					}
				} catch (Exception e) {
					print("error: exception");
					setSerialStatus(ERROR);
				} finally {
					// Runs on every path, exceptions included, so a created connection is always
					// released.
					if (c != null) {
						c.disconnect();
					}
				}
			}
		}).start();

	}

	// ==================================================================================================
	// + downlodしたファイルを表示
	// ==================================================================================================
	public void openDownloadFile() {
		// Does nothing unless a download has succeeded since the last call; clearing downloadFile
		// means each file is opened at most once through here.
		if (downloadFile != null) {
			Uri uri = Uri.fromFile(downloadFile);
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "image/*");

			startActivity(intent);
			downloadFile = null;
		}
	}

	// ==================================================================================================
	// + バージョンチェック
	// ==================================================================================================
	private int versionCode = 0;
	private final int VERSION_NONE = -1;
	private final int VERSION_RUN = 0;
	private final int VERSION_SUCCESS = 1;
	private final int VERSION_ERROR = 2;
	private String versionName = "";
	String appURL = "";
	/**
	 * -1 before any check, 0 while the thread runs, then 1 or 2; every failure path maps to 2.
	 */
	private int versionStatus = VERSION_NONE;

	public int getVersionStatus() {
		return versionStatus;
	}

	/**
	 * Download entries from the last successful version check, each with URL, size and MD5 fields
	 * read by the getters below.
	 */
	private JSONArray _dataList = null;

	public int getDataCount() {
		return (_dataList != null) ? _dataList.length() : 0;
	}

	/**
	 * Returns -1 when entry n has no integer size or n is out of range (both JSONException). With
	 * no list loaded, _dataList is null and the NullPointerException is not caught, so check
	 * getDataCount first.
	 */
	public int getDataSize(int n) {
		int value = -1;
		try {
			value = _dataList.getJSONObject(n).getInt("size");
		} catch (JSONException e) {
		}
		return value;
	}

	/**
	 * Same pattern as getDataSize: "" for a missing field or bad index.
	 */
	public String getDataURL(int n) {
		String s = "";
		try {
			s = _dataList.getJSONObject(n).getString("URL");
		} catch (JSONException e) {
		}
		return s;
	}

	/**
	 * Same pattern as getDataURL, for the MD5 field.
	 */
	public String getDataMD5(int n) {
		String s = "";
		try {
			s = _dataList.getJSONObject(n).getString("MD5");
		} catch (JSONException e) {
		}
		return s;
	}

	// バージョン名の取得
	public String getVersionName() {
		// Falls back to "1.0" if the package cannot be found.
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "1.0";
		}
	}

	// バージョンが新しいかどうかを判定
	public boolean isAppVersionUp() {
		// Compares the server's versionCode with the installed one, e.g. server 12 against
		// installed 10 gives true and equal codes give false; versionCode stays 0 until
		// versionCheck succeeds, so this is false before that.
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			return (versionCode > packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// アップデートするバージョン名
	public String getUpdateVersionName() {
		return versionName;
	}

	// クッキーを設定
	public void setCookie(String c) {
		// Also called from the versionCheck thread for each Set-Cookie header.
		cookie = c;
		log(cookie);
	}

	// クッキーを取得
	public String getCookie() {
		return cookie;
	}

	/**
	 * Joins owned product IDs with commas, e.g. [complete, marie] gives complete,marie; gives ""
	 * when getOwnedItems has stored no list, and then httpConnect sends no InApp header.
	 */
	private String makeInApp() {
		String inapp = "";
		int ownedItemCount = getOwnedItemCount();

		for (int i = 0; i < ownedItemCount; i++) {
			String item = getOwnedItem(i);
			if (i > 0) {
				inapp += ",";
			}
			inapp += item;
		}
		return inapp;
	}

	public void versionCheck() {
		// Sends the package name, cookie and owned items, then fills versionName, versionCode,
		// appURL, supporter and _dataList from the JSON reply on a worker thread; versionStatus is
		// the only completion signal.
		versionStatus = VERSION_RUN;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpsURLConnection c = null;
				try {
					String inapp = makeInApp() ; 
					String myPackageName = getPackageName();
					
					c = httpConnect(myPackageName, cookie, inapp, "https://www.vendor.example/app/version6.php");
					if (c != null) {
						int response = c.getResponseCode();
						print("versionCheck response: " + response);
						if (response == HttpsURLConnection.HTTP_OK) {
							Map<String, List<String>> map = c.getHeaderFields();
							Iterator<String> i = map.keySet().iterator();
							print("headers : " + map.size());
							while (i.hasNext()) {
								String key = i.next();
								// Skips the null key that HttpURLConnection uses for the status
								// line.
								if (key != null) {
									int n = map.get(key).size();
									for (int ii = 0; ii < n; ii++) {
										String value = map.get(key).get(ii);
										// Each Set-Cookie value containing '=' is stored whole
										// through setCookie, e.g. a=b; path=/ is kept as a=b;
										// path=/. With several such headers only the last is kept
										// and sent next time; values without '=' are ignored.
										if (key.equals("Set-Cookie")) {
											// クッキーの設定
											int index = value.indexOf("=");
											if (index != -1) {
												String cookieName = value.substring(0, index);
												String cookieValue = value.substring(index + 1);
												print(">>> " + cookieName + "=" + cookieValue);
												setCookie(cookieName + "=" + cookieValue);
											}
										}
										print("header " + key + "(" + ii + ") " + value);
									}
								}
							}
							// The body is read after the headers; the getString and getInt calls
							// below throw on any missing required field, which ends in
							// VERSION_ERROR through the generic catch.
							byte[] data = http2data(c);
		
							print(new String(data));
							
							JSONObject json = new JSONObject(new String(data, "UTF-8"));
		
							versionName = json.getString("versionName");
							versionCode = json.getInt("versionCode");
							appURL = json.getString("appURL");
		
							print("versionCode: " + versionCode);
							print("versionName: " + versionName);
							print("appURL: " + appURL);
		
							// サポーター
							if (json.has("supporter")) {
								supporter = json.getString("supporter");
								print("supporter: " + supporter);
							}
		
							// ダウンロードデータの情報
							JSONArray jdata = json.getJSONArray("data");
		
							// Every entry must have URL and size or the whole check fails;
							// _dataList is replaced only after this loop, so a bad reply keeps the
							// previous list.
							for (int i1 = 0; i1 < jdata.length(); i1++) {
								JSONObject j = jdata.getJSONObject(i1);
								print(i1 + ") " + j.getString("URL") + " : " + j.getInt("size"));
		
							}
							_dataList = jdata;
		
							print("version:1");
							versionStatus = VERSION_SUCCESS;
						} else if (response == HttpsURLConnection.HTTP_FORBIDDEN) {
							print("version:2");
							versionStatus = VERSION_ERROR;
						} else {
							versionStatus = VERSION_ERROR;
						}
					}
				} catch (SocketTimeoutException e) {
					print("version:5");
					versionStatus = VERSION_ERROR;
				} catch (IOException e) {
					print("version:3");
					versionStatus = VERSION_ERROR;
				} catch (Exception e) {
					print("version:4");
					versionStatus = VERSION_ERROR;
				} finally {
					if (c != null) {
						c.disconnect();
					}
				}
			}
		}).start();
	}

	// ==================================================================================================
	// + URLの起動
	// ==================================================================================================
	public void openURL(String url) {
		// IntentでURLを開く
		Uri uri = Uri.parse(url);
		// Throws ActivityNotFoundException to the caller if no app handles the URI; openAppURL
		// passes "" until versionCheck has set appURL.
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	// ==================================================================================================
	// + アプリのURLを開く
	// ==================================================================================================
	public void openAppURL() {
		openURL(appURL);
	}

	// ==================================================================================================
	// + httpコネクション
	// ==================================================================================================
	private static HttpsURLConnection httpConnect(String myPackageName, String cookie, String inapp, String req)
			throws Exception {
		// Builds and opens a GET with From, User-Agent and the optional Cookie and InApp headers,
		// which are skipped when empty. The connect timeout is 10 s; the 60 s read timeout is set
		// after connect(). On any failure the connection is disconnected before the exception is
		// rethrown, so it never returns null.
		HttpsURLConnection c = null;
		try {
			// サーバーへ接続
			URL url = new URL(req);
			c = (HttpsURLConnection) url.openConnection();
			c.setRequestProperty("From", myPackageName);
			c.setRequestProperty("User-Agent", android.os.Build.MODEL);
			if (!cookie.equals("")) {
				c.setRequestProperty("Cookie", cookie);
			}
			if (!inapp.equals("")) {
				c.setRequestProperty("InApp", inapp);
			}
			c.setRequestMethod("GET");
			c.setConnectTimeout(10000); // 10sec
			c.connect();
			c.setReadTimeout(60000); // 60sec
			print("connectTimeout: " + c.getConnectTimeout());
			print("readTimeout: " + c.getReadTimeout());
			return c;
		} catch (Exception e) {
			if (c != null) {
				c.disconnect();
			}
			throw e;
		}
	}

	// ==================================================================================================
	// + データを受信する
	// ==================================================================================================
	private static byte[] http2data(HttpsURLConnection c) throws Exception {
		// Reads the whole response body into memory in 1 KB chunks; e.g. a 2,500-byte body takes
		// reads of 1024, 1024 and 452 bytes before read returns -1. On failure both streams are
		// closed and the original exception is rethrown.
		byte[] buffer = new byte[1024];
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = c.getInputStream();

			out = new ByteArrayOutputStream();
			int size = 0;
			while (true) {
				size = in.read(buffer);
				if (size <= 0)
					break;
				out.write(buffer, 0, size);
			}
			out.close();
			in.close();
			// ダウンロードデータ
			return out.toByteArray();
		} catch (Exception e) {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception ee) {
			}
			throw e;
		}
	}

	// ==================================================================================================
	// + ダウンロードしたイメージをMediaStoreに追加
	// ==================================================================================================
	public void insertImage(File f) {
		// Adds a MediaStore image row that points at the saved file's path; the MIME type is
		// always image/jpeg and the time taken is now, whatever the file holds.
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.fromFile(f);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, "壁紙");
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "壁紙");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, uri.getPath());
		values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	// =======================================================
	// 文字入力ダイアログ
	// =======================================================

	public static class InputDialog extends DialogFragment {
		/**
		 * Set in onCreateDialog and cast to MalieActivity by the button handlers, so the host must
		 * be a MalieActivity.
		 */
		private Activity parent;

		private EditText editText;
		private String text;

		/**
		 * Passes title, message and default text as arguments rather than fields, so they survive
		 * the fragment being recreated.
		 */
		static public void show(Activity parent, String title, String text, String defaultText) {
			InputDialog f = new InputDialog();

			// 引数にtext追加
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("text", text);
			args.putString("editText", defaultText);
			f.setArguments(args);

			f.show(parent.getFragmentManager(), "InputDlg");
		}

		/**
		 * Copies the text before setting SUCCESS, so inputText is already in place when the status
		 * changes.
		 */
		private void onPositive() {
			// OK
			((MalieActivity)parent).inputText = editText.getText().toString();
			((MalieActivity)parent).setInputStatus(MalieActivity.SUCCESS);
		}
		private void onNegative() {
			// Cancel
			((MalieActivity)parent).setInputStatus(MalieActivity.CANCEL);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Hides the host window's bars again when the fragment's activity is created;
			// hideSystemUI repeats the same API check.
			if (android.os.Build.VERSION.SDK_INT >= 19) {
				MalieActivity.hideSystemUI(getActivity().getWindow());
			}
			Log.i("Dialog", "onActivityCreated");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			print("InputDialog onCreateDialog");
			// Not cancelable, so back and outside taps cannot dismiss it; the only exits are the
			// two buttons, and each sets a final status.
			this.setCancelable(false);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == AlertDialog.BUTTON_POSITIVE) {
						// [OK]
						onPositive();
					} else {
						// [Cancel]
						onNegative();
					}
				}
			};
			parent = getActivity();
			editText = new EditText(getActivity());
			editText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
			// Returning false leaves editor actions such as Enter to the default handling; they do
			// not press OK.
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return false;
				}
			});
			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setTitle(getArguments().getString("title"));
			ad.setMessage(getArguments().getString("text"));
			ad.setView(editText);
			ad.setPositiveButton("OK", listener);
			ad.setNegativeButton("Cancel", listener);
			// On recreation the saved text and selection win over the default; on first creation
			// the default is preselected so typing replaces it.
			if (savedInstanceState != null) {
				// 入力中の文字列と選択範囲を復元
				editText.setText(savedInstanceState.getString("editText", ""));
				editText.setSelection(savedInstanceState.getInt("selectionStart", 0),
						savedInstanceState.getInt("selectionEnd", 0));
			} else {
				editText.setText(getArguments().getString("editText"));
				editText.selectAll();
			}
			return ad.create();
		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
			// Saved so onCreateDialog can restore the text and selection after the fragment is
			// recreated.
			savedInstanceState.putString("editText", editText.getText().toString());
			savedInstanceState.putInt("selectionStart", editText.getSelectionStart());
			savedInstanceState.putInt("selectionEnd", editText.getSelectionEnd());
		}
	}

	// =======================================================
	// シリアルコード入力ダイアログ
	// =======================================================

	public static class SerialInputDialog extends DialogFragment {
	   	/**
	   	 * Set in onCreateDialog and cast to MalieActivity by the button handlers, so the host must
	   	 * be a MalieActivity.
	   	 */
	   	private Activity parent;
	   			
    	private EditText editText;
    	private String text;
    	

    	/**
    	 * Unlike InputDialog there is no default text; the field starts empty.
    	 */
    	static public void show(Activity parent,String title,String text) {
			SerialInputDialog f = new SerialInputDialog();
	    	
	    	// 引数にtext追加
	    	Bundle args = new Bundle();  
	        args.putString("title", title);
	        args.putString("text", text);
	    	f.setArguments(args);
	    	
	        f.show(parent.getFragmentManager(), "serialInputDlg");
       }
	    
	    /**
	     * Stores the typed code and starts the download right away; downloadSerial switches the
	     * status to DOWNLOADING.
	     */
	    private void onPositive() {
	    	// OK
	    	print("送信 : " + editText.getText().toString());
	    	((MalieActivity)parent).serialCode  = editText.getText().toString();
	    	((MalieActivity)parent).downloadSerial();
        }
        private void onNegative() {
        	// Cancel
        	print("キャンセル");
        	((MalieActivity)parent).setSerialStatus(MalieActivity.CANCEL);
        }
	    	
       @Override
       public Dialog onCreateDialog(Bundle savedInstanceState) {
                this.setCancelable(false); 
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						print(which + " : " + editText.getText().toString());
						if (which == AlertDialog.BUTTON_POSITIVE) {
							// [OK]
							onPositive();
                        } else {
                        	// [Cancel]
                        	onNegative();
                        }
					}
                };
                parent = getActivity();
                editText = new EditText(getActivity());
                // Phone-style input with suggestions off, so the keyboard offers digits and phone
                // symbols.
                editText.setInputType(EditorInfo.TYPE_CLASS_PHONE | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    return false;
                }
 
        });
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(getArguments().getString("title"));
        ad.setMessage(getArguments().getString("text"));
        ad.setView(editText);
        ad.setPositiveButton("送信", listener);
        ad.setNegativeButton("キャンセル", listener);
       	// Only the text is restored after recreation; onSaveInstanceState does not save the
       	// selection.
       	if (savedInstanceState != null) {
       		editText.setText(savedInstanceState.getString("editText", ""));
       	}
               return ad.create();

		}           
      	@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			 super.onSaveInstanceState(savedInstanceState);
			 savedInstanceState.putString("editText", editText.getText().toString());
		}
} 
}
