package com.telrozo.PVRShell;

import java.util.function.Consumer;

/**
 * Stand-in for the Market billing service's response handler; see BillingService. It hands
 * each answer to the registered observer; with none registered the answer is dropped.
 */
public class ResponseHandler {

	private static PurchaseObserver sObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sObserver == observer)
			sObserver = null;
	}

	static synchronized void answer(final Consumer<PurchaseObserver> answer) {
		final PurchaseObserver observer = sObserver;
		if (observer != null)
			observer.mHandler.post(() -> answer.accept(observer));
	}
}
