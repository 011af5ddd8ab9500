/*
 * Checks how the game turns an engine purchase request into unlock strings, through BillingService
 * or, when PVRShell.Amaz is set, through PurchasingManager. Each test queues 777 as getCmd2's
 * answer and gives one tick, then reads SetString 77 and 78 from EngineStub. The @After resets
 * billing support, the fish20 state and Amaz, because these are static and would otherwise carry
 * into the next test.
 */
package com.telrozo.PVRShell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.digitalillusions.ObbeDex.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PurchaseTest extends Host {

	@After
	public void storesAnswerUnpaidAgain() {
		BillingService.setBillingSupported(true);
		BillingService.setPurchaseState("fish20", null);
		PVRShell.Amaz = false;
	}

	/** The engine asks for the full version on the next tick. */
	private static void askToBuy(PVRShell game) {
		// The reading is the tick on which the queued 777 gets read.
		EngineStub.queue("getCmd2", 777);
		reading(game, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
	}

	@Test
	public void aPurchaseTheBuyerCancelsUnlocksNothing() {
		PVRShell game = launchAndLoad().get();

		askToBuy(game);

		// With no purchase state set for fish20, the request ends without setting 77.
		assertNull(EngineStub.last("SetString 77"));
	}

	@Test
	public void aPaidPurchaseUnlocksTheFullVersionAndARefundLocksIt() {
		PVRShell game = launchAndLoad().get();
		BillingService.setPurchaseState("fish20", Consts.PurchaseState.PURCHASED);

		askToBuy(game);
		// PURCHASED sets 77 to "invalid" and leaves 78 unset. After REFUNDED, the next request
		// sets 78 to "invalid2".
		assertEquals("invalid", EngineStub.last("SetString 77"));
		assertNull(EngineStub.last("SetString 78"));

		BillingService.setPurchaseState("fish20", Consts.PurchaseState.REFUNDED);
		askToBuy(game);
		assertEquals("invalid2", EngineStub.last("SetString 78"));
	}

	@Test
	public void withoutBillingTheDialogSaysSoAndLearnMoreOpensTheHelpPage() {
		BillingService.setBillingSupported(false);
		PVRShell game = launchAndLoad().get();

		askToBuy(game);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.billing_not_supported_title), "" + shadowOf(dialog).getTitle());
		assertEquals(game.getString(R.string.billing_not_supported_message), "" + shadowOf(dialog).getMessage());
		// The negative button opens the help page instead of unlocking anything.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://app-site.example/android/help/en-us.html",
				shadowOf(game).getNextStartedActivity().getDataString());
		assertNull(EngineStub.last("SetString 77"));
	}

	@Test
	public void amazonUnlocksOnlyAnEntitledSku() {
		PVRShell.Amaz = true;
		PVRShell game = launchAndLoad().get();

		askToBuy(game);
		assertNull(EngineStub.last("SetString 77"));

		// The same request sets 77 to "anc" only after fish20 is entitled.
		PurchasingManager.entitle("fish20");
		askToBuy(game);
		assertEquals("anc", EngineStub.last("SetString 77"));
	}
}
