// スタンドイン: ストアのアプリ内課金サービス (version 3) のバインダーインターフェース (SDK はどのレジストリにもない)。
// アプリが呼ぶ呼び出しだけを持ち、同じプロセスのサービス (Stub) だけをつなぐ。
package jp.co.rakuten.appmarket.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "jp.co.rakuten.appmarket.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			IInterface iin = (obj == null) ? null : obj.queryLocalInterface(DESCRIPTOR);
			// A binder from another process gives null here, where an AIDL-generated asInterface
			// would wrap it in a Proxy.
			return (iin instanceof IInAppBillingService) ? (IInAppBillingService) iin : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
