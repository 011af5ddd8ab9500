package com.amazon.inapp.purchasing;

import java.util.Set;

/** Stand-in for Amazon's answer to a purchase-updates request; see PurchasingManager. */
public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String requestId;
	private final PurchaseUpdatesRequestStatus status;
	private final Set<Receipt> receipts;
	private final Set<String> revokedSkus;
	private final Offset offset;

	PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status,
			Set<Receipt> receipts, Set<String> revokedSkus, Offset offset) {
		this.requestId = requestId;
		this.status = status;
		this.receipts = receipts;
		this.revokedSkus = revokedSkus;
		this.offset = offset;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public String getRequestId() {
		return requestId;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Set<String> getRevokedSkus() {
		return revokedSkus;
	}

	public Offset getOffset() {
		return offset;
	}

	/** All updates come in one answer. */
	public boolean isMore() {
		// This stub always returns false, while Amazon's SDK returns true when more updates remain
		// to fetch from the returned offset.
		return false;
	}
}
