/*
 * Binds to the Play Store billing service and offers subscription purchase and query calls on top
 * of it. attach, or the first connection check, calls init, which creates a ServiceConnection and
 * binds. The connection callback fills the shared service field, and isConnected polls that field
 * for up to 5 seconds. Purchases and queries run on new threads: PurchasesTask and SkusTask use
 * DetailsLoader against the service, then deliver results through the listener, using the Post
 * runnables on the UI thread when the listener is an Activity. onResume and onPause register and
 * unregister a purchases-updated receiver only while a PurchaseUpdateListener is set.
 */
package billing.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import billing.lifecycle.ContextLifecycle;

import com.android.vending.billing.IInAppBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class InAppBilling extends ContextLifecycle {

	private BroadcastReceiver receiver;
	private ServiceConnection connection;
	private PurchaseUpdateListener listener;
	private boolean bound;

	/**
	 * Set and cleared by the connection callbacks and read by worker threads. It is null until the
	 * service connects.
	 */
	IInAppBillingService service;

	public interface SkusListener {
		void onSkus(int requestCode, List<String> skuList);
	}

	public interface PurchasesListener {
		void onPurchases(int requestCode, Map<String, Map<String, String>> data);
	}

	public interface PurchaseUpdateListener {
		void onPurchaseUpdated();
	}

	private String startPurchase(final Activity activity, final int requestCode, final String sku, final String type) {
		// random 24-character developer payload
		String developerPayload = "";
		for (int i = 0; i < 24; i++) {
			// nextInt(27) + 64 gives codes 64 to 90, so each character is '@' or an uppercase
			// letter A to Z.
			char c = (char) (new SecureRandom().nextInt(27) + 64);
			developerPayload += String.valueOf(c);
		}
		
		final String _developerPayload = developerPayload;

		// The connection wait and the remote call block, so they run off the caller's thread. The
		// payload is returned at once, before the purchase flow starts, and even if it never
		// starts.
		new Thread (new Runnable() {

			@Override
			public void run() {
				// Gives up silently if the service does not connect within the wait.
				if (!isConnected()) return;
				try {
					Bundle buyIntentBundle = service.getBuyIntent(3, getContext().getPackageName(), sku, type, _developerPayload);
					if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						// The purchase result arrives later in the activity's onActivityResult
						// under requestCode.
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					}
				} catch (RemoteException | IntentSender.SendIntentException | NullPointerException e) {
					// A missing BUY_INTENT parcel surfaces as a NullPointerException here and is
					// only printed.
					e.printStackTrace();
				}
			}
			
		}).start();

		return developerPayload;
	}

	private void createConnection() {
		connection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				InAppBilling.this.service = IInAppBillingService.Stub.asInterface(service);
			}
		};
	}

	// waits up to 5 seconds for the billing service to connect
	final boolean isConnected() {
		if (!bound) init();
		
		long before = System.currentTimeMillis();

		// Polls every 50 ms. An interruption counts as failure to connect.
		while (service == null || connection == null) {
			if ((System.currentTimeMillis() - before) >= 5000L) return false;

			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				return false;
			}

		}
		return true;
	}

	private void bindService() {
		Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		i.setPackage("com.android.vending");

		if (getContext() != null)
			getContext().bindService(i, connection, Context.BIND_AUTO_CREATE);
	}

	public String purchaseSubscription(Activity activity, int requestCode, String sku) {
		return startPurchase(activity, requestCode, sku, "subs");
	}

	public void querySubscriptions(int requestCode, SkusListener listener) {
		new Thread(new SkusTask(this, listener, requestCode)).start();
	}

	@Override
	public void attach(Context context) {
		super.attach(context);
		// When attached through the registry, the context is already set, so binding can use it.
		init();
	}

	public void queryPurchases(PurchasesListener listener, int requestCode, List<String> skus) {
		new Thread(new PurchasesTask(this, skus, listener, requestCode)).start();
	}

	public void queryPurchases(PurchasesListener listener, int requestCode, String... skus) {
		queryPurchases(listener, requestCode, Arrays.asList(skus));
	}

	public void init() {
		// The bound flag keeps repeated calls from creating a second connection. disconnect resets
		// it so that a later init binds again.
		if (!bound) {
			createConnection();
			bindService();
			bound = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		disconnect();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (listener != null) {
			// Unregisters only when a listener exists, matching onResume, which registers only
			// then.
			getContext().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (listener != null) {
			// The receiver is created once and reused across resume cycles.
			if (receiver == null) {
				receiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context,
							Intent intent) {
						if (listener != null) {
							listener.onPurchaseUpdated();
						}
					}
				};
			}
			getContext().registerReceiver(receiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
		}
	}

	public void disconnect() {
		if (connection != null) {
			getContext().unbindService(connection);
		}

		connection = null;
		// Resetting bound lets the next init or isConnected bind again.
		bound = false;
	}

	static class PurchasesTask implements Runnable {
		final List skus;
		final PurchasesListener listener;
		final int requestCode;
		final InAppBilling outer;

		PurchasesTask(InAppBilling billing, List skus, PurchasesListener listener, int requestCode) {
			this.outer = billing;
			this.skus = skus;
			this.listener = listener;
			this.requestCode = requestCode;
		}

		@Override
		public void run() {
			// If the service does not connect in time, the listener is never called.
			if (outer.isConnected()) {
				DetailsLoader loader = new DetailsLoader(outer.service, outer.getContext().getPackageName());
				// Details are always requested as subscriptions, whatever ids are passed.
				Map data = loader.toSkuMap(loader.fetchAllDetails(skus, "subs"));

				// An Activity listener is called on its UI thread. Any other listener is called on
				// this worker thread.
				if (listener instanceof Activity) {
					((Activity) listener).runOnUiThread(new PurchasesPost(this, data));
				} else {
					listener.onPurchases(requestCode, data);
				}
			}
		}
	}

	static class PurchasesPost implements Runnable {
		final PurchasesTask task;
		final Map purchases;

		PurchasesPost(PurchasesTask task, Map purchases) {
			this.task = task;
			this.purchases = purchases;
		}

		@Override
		public void run() {
			task.listener.onPurchases(task.requestCode, purchases);
		}
	}

	static class SkusTask implements Runnable {
		final SkusListener listener;
		final int requestCode;
		final InAppBilling outer;

		SkusTask(InAppBilling billing, SkusListener listener, int requestCode) {
			this.outer = billing;
			this.listener = listener;
			this.requestCode = requestCode;
		}

		@Override
		public void run() {
			if (outer.isConnected()) {
				DetailsLoader loader = new DetailsLoader(outer.service, outer.getContext().getPackageName());
				// Collects the owned subscription ids across all result pages.
				ArrayList list = loader.getOwnedItems("subs");

				if (listener instanceof Activity) {
					((Activity) listener).runOnUiThread(new SkusPost(this, list));
				} else {
					listener.onSkus(requestCode, list);
				}
			}
		}
	}

	static class SkusPost implements Runnable {
		final SkusTask task;
		final ArrayList list;

		SkusPost(SkusTask task, ArrayList list) {
			this.task = task;
			this.list = list;
		}

		@Override
		public void run() {
			task.listener.onSkus(task.requestCode, list);
		}
	}
}
