/*
 * Drives the live wallpaper service from start to teardown under Robolectric. The test links the
 * native library into the app's data folder, gives the device an accelerometer, and creates a 320
 * x 470 surface. It then waits for the first rendered frame and checks what EngineStub recorded
 * for initialisation, a touch, a sensor reading and destruction.
 */
package com.ObbeDex.LWP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.telrozo.PVRShell.EngineStub;
import com.telrozo.PVRShell.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class ObbeDexLiveTest extends Host {

	@Test
	public void theWallpaperInitialisesTheEngineRendersAndTakesInput() throws Exception {
		ObbeDexLive service = Robolectric.setupService(ObbeDexLive.class);
		// Runs before onCreateEngine, so the app's data folder already has the lib link that
		// Host.installLibrary makes.
		installLibrary(service.getApplicationInfo().dataDir);
		SensorManager sensors = sensorManager(service);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 320, 470);
		engine.onVisibilityChanged(true);
		// Frames are rendered on the GL thread, so the test polls up to 200 times at 25 ms, about
		// 5 seconds, and stops at the first RenderScene.
		for (int i = 0; i < 200 && EngineStub.count("RenderScene") == 0; i++)
			Thread.sleep(25);

		AquariumRenderer renderer = service.engine.renderer;
		assertTrue(renderer.ready);
		// The wallpaper's InitApplication starts with 1 and then a 32-hex-digit hash. PVRShellTest
		// expects 0 and the raw ANDROID_ID from the game.
		assertTrue(EngineStub.last("InitApplication").matches("1 [0-9a-f]{32}"));
		// SetInt 2 carries the surface width given to onSurfaceChanged, 320.
		assertEquals("320", EngineStub.last("SetInt 2"));
		assertTrue(EngineStub.count("RenderScene") > 0);

		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 6f, 0));
		assertEquals("1 5 6", EngineStub.last("sTouch"));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {1f, 2f, 3f}).build());
		assertEquals("1 2 3", EngineStub.last("SetAccel"));

		// The renderer's ready flag must drop and QuitApplication must be recorded exactly once.
		engine.onDestroy();
		assertFalse(renderer.ready);
		assertEquals(1, EngineStub.count("QuitApplication"));
	}
}
