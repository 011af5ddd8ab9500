package com.telrozo.PVRShell;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Market in-app billing service, a store that is not here. It answers unpaid:
 * billing is supported, a purchase request is accepted and the buyer cancels, restoring finds
 * nothing owned. Only a test's own call to setBillingSupported or setPurchaseState changes that.
 */
public class BillingService {

	private static volatile boolean supported = true;
	private static final Map<String, Consts.PurchaseState> states = new ConcurrentHashMap<>();

	/** For tests only. */
	public static void setBillingSupported(boolean isSupported) {
		supported = isSupported;
	}

	/** For tests only: the store's state of a product from now on; null for not bought. */
	public static void setPurchaseState(String productId, Consts.PurchaseState state) {
		if (state == null)
			states.remove(productId);
		else
			states.put(productId, state);
	}

	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}

	/**
	 * The context is ignored, while the sample's service binds to Market with it.
	 */
	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		final boolean answer = supported;
		ResponseHandler.answer(o -> o.onBillingSupported(answer));
		return answer;
	}

	public boolean requestPurchase(final String productId, final String developerPayload) {
		if (!supported)
			return false;
		final RequestPurchase request = new RequestPurchase(productId);
		final Consts.PurchaseState state = states.get(productId);
		if (state == null) {
			ResponseHandler.answer(o -> o.onRequestPurchaseResponse(request, Consts.ResponseCode.RESULT_USER_CANCELED));
			return true;
		}
		ResponseHandler.answer(o -> o.onRequestPurchaseResponse(request, Consts.ResponseCode.RESULT_OK));
		ResponseHandler.answer(o -> o.onPurchaseStateChange(state, productId, 1, System.currentTimeMillis(), developerPayload));
		return true;
	}

	public boolean restoreTransactions() {
		if (!supported)
			return false;
		for (final Map.Entry<String, Consts.PurchaseState> item : states.entrySet())
			ResponseHandler.answer(o -> o.onPurchaseStateChange(item.getValue(), item.getKey(), 1, System.currentTimeMillis(), null));
		ResponseHandler.answer(o -> o.onRestoreTransactionsResponse(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK));
		return true;
	}

	/**
	 * This does nothing, as there is no Market connection to release.
	 */
	public void unbind() {
	}
}
