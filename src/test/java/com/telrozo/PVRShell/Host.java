package com.telrozo.PVRShell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import server.MakerServer;

/**
 * Does the host's part for the tests and the start: the device's ANDROID_ID, a fresh engine
 * stand-in, the maker's server stand-in, sensors and their readings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	/**
	 * A fixed id, so the tests can compare what the engine and the server receive.
	 */
	public static final String ANDROID_ID = "9774d56d682e549c";

	@Before
	public void setUpDevice() throws IOException {
		ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
		// Set under both Secure and System; Ac reads the System one.
		Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, ANDROID_ID);
		Settings.System.putString(settings, Settings.System.ANDROID_ID, ANDROID_ID);
		// Drops the engine calls and queued answers left over from the last test.
		EngineStub.reset();
		MakerServer.start();
	}

	/** A process starts ACRA once; each test makes its own application, so it starts again. */
	@After
	public void forgetAcra() throws ReflectiveOperationException {
		// ACRA's own private static field; getDeclaredField throws if it is absent.
		Field application = ACRA.class.getDeclaredField("mApplication");
		application.setAccessible(true);
		application.set(null, null);
	}

	/** Launches the game on a device with an accelerometer and a compass. */
	public static ActivityController<PVRShell> launch() {
		ActivityController<PVRShell> controller = Robolectric.buildActivity(PVRShell.class).create();
		// Sensors go in after create and before resume, where the game registers its listeners.
		ShadowSensorManager sensors = shadowOf(sensorManager(controller.get()));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		return controller.start().postCreate(null).resume().visible();
	}

	/** Launches the game, lets the loading animation end and delivers the first reading. */
	public static ActivityController<PVRShell> launchAndLoad() {
		ActivityController<PVRShell> controller = launch();
		// 600 ms of main-looper time lets the loading animation end without any real wait.
		shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
		reading(controller.get(), Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
		return controller;
	}

	/** Delivers one reading to the listeners registered with the activity's SensorManager. */
	public static void reading(Activity activity, int type, float x, float y, float z) {
		SensorManager manager = sensorManager(activity);
		SensorEvent event = SensorEventBuilder.newBuilder(manager.getDefaultSensor(type),
				new float[] {x, y, z}).build();
		shadowOf(manager).sendSensorEventToListeners(event);
		// Idles so that work the reading posts to the main looper runs before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * What Android's installer does: the application's lib folder links to the folder that holds
	 * its native libraries, so the wallpaper and the game share one loaded engine.
	 */
	public static void installLibrary(String dataDir) throws IOException {
		// createSymbolicLink throws if lib already exists, so call this once per application.
		Files.createSymbolicLink(new File(dataDir, "lib").toPath(),
				new File(System.getProperty("java.library.path")).getAbsoluteFile().toPath());
	}

	/** Waits for an alert with that message, shown on the main thread or a worker's. */
	public static AlertDialog awaitAlert(String message) throws InterruptedException {
		// Up to 400 x 25 ms = 10 s. Idling first runs what a worker posted to the main thread.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// "" + turns a CharSequence, or null, into a String to compare.
			if (dialog != null && message.equals("" + shadowOf(dialog).getMessage()))
				return dialog;
			Thread.sleep(25);
		}
		throw new AssertionError("no alert: " + message);
	}

	public static SensorManager sensorManager(Context context) {
		return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
}
