package com.amazon.inapp.purchasing;

/** Stand-in for Amazon's answer to a purchase request; see PurchasingManager. */
public class PurchaseResponse {

	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, ALREADY_ENTITLED }

	private final PurchaseRequestStatus status;
	private final Receipt receipt;

	PurchaseResponse(PurchaseRequestStatus status, Receipt receipt) {
		this.status = status;
		this.receipt = receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
