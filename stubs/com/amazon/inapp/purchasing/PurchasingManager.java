package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for Amazon's in-app purchasing API (v1), a store that is not here. It answers
 * unpaid: the SDK is available, purchase updates come back SUCCESSFUL with no receipts and no
 * revoked SKUs, a purchase FAILED. Only a test's own call to entitle or revoke changes that.
 * Answers reach the registered observer on the main thread.
 */
public final class PurchasingManager {

	private static BasePurchasingObserver observer;
	private static final Set<String> entitled = ConcurrentHashMap.newKeySet();
	private static final Set<String> revoked = ConcurrentHashMap.newKeySet();
	private static int requests;

	/** For tests only. */
	public static void entitle(String sku) {
		revoked.remove(sku);
		entitled.add(sku);
	}

	/** For tests only. */
	public static void revoke(String sku) {
		entitled.remove(sku);
		revoked.add(sku);
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		answer(o -> o.onSdkAvailable(false));
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = "" + ++requests;
		Set<Receipt> receipts = new HashSet<Receipt>();
		for (String sku : entitled)
			receipts.add(new Receipt(sku, Receipt.ItemType.ENTITLED));
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts,
				new HashSet<String>(revoked), offset);
		answer(o -> o.onPurchaseUpdatesResponse(response));
		return requestId;
	}

	/**
	 * Answers at once from the entitled set, FAILED otherwise. The real manager asks the store,
	 * which shows its own purchase screen.
	 */
	public static String initiatePurchaseRequest(String sku) {
		final PurchaseResponse response = entitled.contains(sku)
				? new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
						new Receipt(sku, Receipt.ItemType.ENTITLED))
				: new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		answer(o -> o.onPurchaseResponse(response));
		return "" + ++requests;
	}

	private static void answer(final Consumer<BasePurchasingObserver> answer) {
		final BasePurchasingObserver o = observer;
		if (o != null)
			new Handler(Looper.getMainLooper()).post(() -> answer.accept(o));
	}
}
