/*
 * Checks the game activity against EngineStub's record of engine calls. The areas covered are
 * start-up and the content view, initialise on Robolectric's 320 x 470 screen, sensor readings,
 * touches and keys with test-queued answers, an engine error code, the news request the server
 * receives, and pause/resume. Most tests start from launchAndLoad, so the loading delay has passed
 * and one accelerometer reading has gone through before they act. EngineStub.queue sets the answer
 * that a named engine call gives next.
 */
package com.telrozo.PVRShell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.digitalillusions.ObbeDex.Ac;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.MakerServer;

public class PVRShellTest extends Host {

	@Test
	public void startingTheGameLoadsTheEngineAndShowsTheGameView() {
		PVRShell game = launchAndLoad().get();

		ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof PVRShellView);
		assertEquals("1", EngineStub.last("SetFullscreen"));
	}

	@Test
	public void initialiseHandsTheEngineTheScreenAndStartsTheApplication() {
		PVRShell game = launch().get();

		// Uses launch rather than launchAndLoad, and calls initialise directly with the known
		// ANDROID_ID.
		game.initialise(ANDROID_ID);

		// Robolectric's screen is 320 x 470 at 160 dpi, under 4 inches: the size is clamped to 1.
		assertEquals("320", EngineStub.last("SetInt " + PVRShell.prefWidth));
		assertEquals("470", EngineStub.last("SetInt " + PVRShell.prefHeight));
		assertEquals("1", EngineStub.last("SetScreenSize"));
		// The game's InitApplication starts with 0 and passes the ANDROID_ID as given, not a hash.
		// The wallpaper test sees 1 and a hash instead.
		assertEquals("0 " + ANDROID_ID, EngineStub.last("InitApplication"));
		assertEquals(30, game.limitFps);
	}

	@Test
	public void sensorReadingsReachTheEngineAndItsCodeVibrates() {
		PVRShell game = launchAndLoad().get();
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);

		reading(game, Sensor.TYPE_MAGNETIC_FIELD, 10f, 20f, 30f);
		assertEquals("10 20 30", EngineStub.last("SetOrient"));

		// Queuing 1001 as SetAccel's answer makes the game vibrate for 300 ms, which is checked
		// two lines down.
		EngineStub.queue("SetAccel", 1001);
		reading(game, Sensor.TYPE_ACCELEROMETER, 1f, 2f, 3f);
		assertEquals("1 2 3", EngineStub.last("SetAccel"));
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void touchesReachTheEngineWhichCanAskForActivationOrTheWallpaperChooser() {
		PVRShell game = launchAndLoad().get();
		ShadowActivity shadow = shadowOf(game);

		// A 101 answer makes the game start Ac with request code 10 and stay open. The 100 answer
		// further down opens the live wallpaper chooser and finishes the game.
		EngineStub.queue("sTouch", 101);
		game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40f, 50f, 0));
		assertEquals("1 40 50", EngineStub.last("sTouch"));
		ShadowActivity.IntentForResult activation = shadow.getNextStartedActivityForResult();
		assertEquals(Ac.class.getName(), activation.intent.getComponent().getClassName());
		assertEquals(10, activation.requestCode);
		assertFalse(game.isFinishing());

		EngineStub.queue("sTouch", 100);
		game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40f, 50f, 0));
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadow.getNextStartedActivity().getAction());
		assertTrue(game.isFinishing());
	}

	@Test
	public void keysReachTheEngineWhichDecidesWhetherTheyGoOn() {
		PVRShell game = launchAndLoad().get();

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		// dispatchKeyEvent hands KeyPressed the engine's KeyNameUP constant. onKeyUp below hands
		// KeyDown the raw Android key code instead.
		assertEquals("" + PVRShell.KeyNameUP, EngineStub.last("KeyPressed"));

		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, up));
		assertEquals("" + KeyEvent.KEYCODE_DPAD_UP, EngineStub.last("KeyDown"));
		// With the default answer, onKeyUp returns true. Once the engine's KeyDown answer is
		// queued as 1, onKeyUp returns false, so the engine decides whether the key goes on.
		EngineStub.queue("KeyDown", 1);
		assertFalse(game.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, up));
	}

	@Test
	public void anEngineErrorOffersTheUpdatePageAndCloses() {
		PVRShell game = launchAndLoad().get();

		// With 110 queued as isDoneCmd's answer, checkErr plus one reading as a tick brings up the
		// error dialog.
		EngineStub.queue("isDoneCmd", 110);
		game.checkErr();
		reading(game, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An Unexpected Error Has Occurred", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button starts an activity for the update page. The next tick after that
		// finishes the game.
		Intent update = shadowOf(game).getNextStartedActivity();
		assertEquals("http://app-site.example/android/update/", update.getDataString());
		reading(game, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
		assertTrue(game.isFinishing());
	}

	@Test
	public void theNewsReplyReachesTheEngineOnALaterTick() throws Exception {
		PVRShell game = launchAndLoad().get();

		// The reply arrives later, so the test feeds a reading every 50 ms, up to 100 times, until
		// doneCmd is recorded.
		for (int i = 0; i < 100 && EngineStub.count("doneCmd") == 0; i++) {
			Thread.sleep(50);
			reading(game, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
		}
		// doneCmd receives the character code of '1', which is 49.
		assertEquals("" + (int) '1', EngineStub.last("doneCmd"));
		java.util.Map<String, String> news = last(MakerServer.received("/android/news-128"));
		assertEquals(ANDROID_ID, news.get("aid"));
		// res is Robolectric's screen written as width x height.
		assertEquals("320x470", news.get("res"));
		assertTrue(news.containsKey("ver") && news.containsKey("device"));
	}

	@Test
	public void pausingSavesAndStopsTheSensorsUntilResumed() {
		ActivityController<PVRShell> controller = launchAndLoad();
		PVRShell game = controller.get();
		int saved = EngineStub.count("SaveConf");

		// Pausing records one SaveConf and unregisters the activity as a sensor listener. Resuming
		// registers it again.
		controller.pause();
		assertEquals(saved + 1, EngineStub.count("SaveConf"));
		assertFalse(shadowOf(sensorManager(game)).hasListener(game));

		controller.resume();
		assertTrue(shadowOf(sensorManager(game)).hasListener(game));
	}

	private static <T> T last(java.util.List<T> list) {
		return list.get(list.size() - 1);
	}
}
