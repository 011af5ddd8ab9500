/*
 * Runs the app in one pass and prints each finding with a "[start]" prefix instead of asserting
 * anything. The game half relies on Host.launch and Host.reading. The wallpaper half calls the
 * WallpaperService.Engine callbacks in order from creation to teardown: surface created, changed,
 * visible, hidden, destroyed, then onDestroy. sayEngine summarises what EngineStub recorded after
 * each half.
 */
package com.telrozo.PVRShell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.ViewGroup;

import com.ObbeDex.LWP.ObbeDexLive;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.MakerServer;

/**
 * The README's start: installs the app's library, launches the game from its launcher, lets
 * it load and feeds it readings, then runs the live wallpaper on a surface, and prints what
 * it saw. Not a test of its own.
 */
public class StartApp extends Host {

	private static void say(String line) {
		System.out.println("[start] " + line);
	}

	private static void sayEngine(String... calls) {
		for (String call : calls)
			say("  engine " + call + " x" + EngineStub.count(call) + ": " + EngineStub.last(call));
	}

	@Test
	public void start() throws Exception {
		// The library link is made before either the game or the wallpaper service starts.
		installLibrary(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);

		PVRShell game = launch().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		say("game launched, loading dialog showing: " + loading.isShowing());
		// 600 ms of main-looper time covers the loading animation, as in launchAndLoad.
		shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
		// Five pairs of readings, with the accelerometer's x and the compass's z shifting each
		// round, so SetAccel and SetOrient see changing values.
		for (int i = 0; i < 5; i++) {
			reading(game, Sensor.TYPE_ACCELEROMETER, 0.1f * i, 0.2f, 9.8f);
			reading(game, Sensor.TYPE_MAGNETIC_FIELD, 20f, -5f, 40f - i);
		}
		say("content view: " + ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
		// Waits in real time and then on the looper before checking the loading dialog again.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		say("loading dialog showing after the textures loaded: " + loading.isShowing());
		sayEngine("SetDeviceDefOrientation", "SetFullscreen", "SetAccel", "SetOrient",
				"SetRotationIncMatrix", "getCmd2", "doneCmd");
		say("news request received by the maker's server: " + MakerServer.received("/android/news-128"));

		ObbeDexLive service = Robolectric.setupService(ObbeDexLive.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 320, 470);
		engine.onVisibilityChanged(true);
		// Gives the GL thread half a second of real time to render before the wallpaper is hidden
		// and torn down.
		Thread.sleep(500);
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		say("live wallpaper ran on a 320x470 surface:");
		sayEngine("Init", "SetInt 2", "SetInt 3", "InitApplication", "InitView", "RenderScene",
				"ReleaseView", "QuitApplication");
	}
}
