/*
 * Covers both ends of activation. The first test has the Ac screen post a code that the server
 * refuses. The second has the game receive result 5 from Ac. The first waits for the worker
 * thread's alert and then reads the form the server received. The second starts Ac through a touch
 * that the engine answers with 101, then feeds the result back by hand.
 */
package com.digitalillusions.ObbeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.telrozo.PVRShell.EngineStub;
import com.telrozo.PVRShell.Host;
import com.telrozo.PVRShell.PVRShell;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import server.MakerServer;

public class ActivationTest extends Host {

	@Test
	public void theLicenceServerRefusesACode() throws Exception {
		Ac ac = Robolectric.setupActivity(Ac.class);
		((EditText) ac.findViewById(R.id.username)).setText("fan@example.org");
		((EditText) ac.findViewById(R.id.password)).setText("1234-5678");

		ac.findViewById(R.id.okbutton).performClick();

		// The post runs on Ac's own thread, so awaitAlert keeps idling the main looper until the
		// refusal is shown.
		awaitAlert("The activation code was not accepted.");
		List<Map<String, String>> posted = MakerServer.received("/scgi-bin/android_activate.cgi");
		// Takes the newest entry, which is the one this click sent.
		Map<String, String> activation = posted.get(posted.size() - 1);
		assertEquals("1234-5678", activation.get("code"));
		assertTrue(activation.get("hash").matches("[0-9a-f]{32}"));
		assertFalse(ac.isFinishing());
		assertFalse(shadowOf(ac).getResultCode() == 5);
	}

	@Test
	public void aConfirmedActivationTellsTheEngineAndCloses() {
		PVRShell game = launchAndLoad().get();
		// With 101 queued as the next sTouch answer, the touch makes the game start Ac for a
		// result.
		EngineStub.queue("sTouch", 101);
		game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
		Intent request = shadowOf(game).getNextStartedActivityForResult().intent;

		shadowOf(game).receiveResult(request, 5, null);

		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Activation successful!", "" + shadowOf(thanks).getTitle());
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the thanks button posted; after that, SetString 77 has been set to "invalid".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("invalid", EngineStub.last("SetString 77"));
		// One more reading gives the game a tick, and after that tick it is finishing.
		reading(game, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
		assertTrue(game.isFinishing());
	}
}
