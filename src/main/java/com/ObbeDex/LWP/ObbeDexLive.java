/*
 * A live wallpaper service that loads a native rendering library, copies the APK's assets into the
 * app's files directory and gives the native side the screen size and a hashed device id. After
 * that it feeds the native side sensor readings, screen rotation and touch gestures.
 * onCreateEngine hashes the device id and builds the LiveEngine. onInitialise runs initialise with
 * that hash, then marks the engine's renderer ready, and touch handling waits for that flag. A
 * timer created in initialise polls getCmd, and values of 200 or more reach handleCommand with the
 * offset removed.
 */
package com.ObbeDex.LWP;

import wallpaper.gl.base.service.GLLiveWallpaper;

import com.telrozo.PVRShell.PVRShell;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ObbeDexLive extends GLLiveWallpaper {

	private static String logTag = "PVRShellW";

	private int frameCount = 0;

	private int lastRotation = -1;

	boolean active = true;

	/**
	 * Integer division makes this 30 ms, not 30.3.
	 */
	public long frameIntervalMs = 1000 / 33;

	private float[] lastAccel = new float[3];
	private float[] lastOrient = new float[3];
	public float[] projMatrix = new float[16];
	public float[] viewMatrix = new float[16];
	private float[] tmpVector = new float[3];
	int surfaceWidth = 0;
	int surfaceHeight = 0;
	public boolean initialised = false;
	LiveEngine engine;
	public static boolean verbose = false;

	String deviceHash;

	/**
	 * initialise calls this with 1 and treats a return of 0 as failure.
	 */
	public static native int Init(int model);

	public static native boolean SetInt(int key, int datum);

	public static native int RenderScene(int diff);

	public static native void SetOrient(float x, float y, float z);

	public static native void SetAccel(float x, float y, float z);

	public static native boolean SetWritePath(String fullPath);

	public static native boolean SetReadPath(String fullPath);

	public static native boolean InitApplication(int model, String deviceHash);

	public static native boolean QuitApplication();

	public static native boolean InitView();

	public static native boolean ReleaseView();

	public static native void SetRotation(int rot);

	public static native void SetWallpapperOrientation();

	/**
	 * Hashes the message's bytes in the platform default charset and writes each digest byte as
	 * two lowercase hex digits, so the 16-byte MD5 becomes 32 characters; for example, byte 0xA3
	 * gives high nibble (0xA3 & 0xF0) >> 4 = 10 -> 'a' and low nibble 3 -> '3'. Returns null if
	 * MD5 is unavailable, and message must be non-null.
	 */
	private String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(message.getBytes());
			byte[] resultBytes = md.digest();
			int len = resultBytes.length;
			StringBuilder result = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				result.append(Character.forDigit((resultBytes[i] & 0x0f0) >> 4,
						16));
				result.append(Character.forDigit(resultBytes[i] & 0x00f, 16));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onInitialise() {
		// initialise runs before ready is set, so touch events only reach the native touch code
		// once the library is loaded and set up.
		initialise(deviceHash);
		engine.renderer.ready = true;
	}

	/**
	 * Any failure throws a RuntimeException. Once the timer exists, each failure path cancels it
	 * before throwing, so initialised becomes true only when every step has succeeded.
	 */
	protected void initialise(String deviceHash) {
		if (verbose)
			logger.info("@ <initialise()>");
		ApplicationInfo appInfo = getApplication().getApplicationInfo();

		// This must come before the first native call below, or those calls have no implementation
		// to bind to.
		System.load(appInfo.dataDir + "/lib/libPVRShell.so");

		if (Init(1) == 0) {
			if (verbose)
				logger.info("Failed to initialise PVRShell");
			throw new RuntimeException("Failed to initialise PVRShell");
		}

		// The first poll runs 5000 ms after scheduling and then every 4000 ms, on the Timer's own
		// thread, not the UI thread.
		commandTimer = new Timer();
		commandTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				pollCommand();
			}
		}, 5000, 4 * 1000);

		byte[] buffer;
		int len;

		String datadir = appInfo.dataDir + "/files/";

		// The native side writes into the data directory root and reads from its files/
		// subdirectory, where the assets are copied below.
		SetWritePath(appInfo.dataDir + "/");
		SetReadPath(datadir);
		// Copy the APK's assets into the files directory
		try (FileInputStream zfin = new FileInputStream(appInfo.sourceDir);
				ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
						zfin))) {
			buffer = new byte[2048];

			ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {

				String name = e.getName();

				// Only entries under assets/ are extracted, with the prefix swapped for the files
				// directory; for example, "assets/a/b.png" becomes dataDir + "/files/a/b.png". The
				// pattern "assets/" has no regex metacharacters, so replaceFirst matches it
				// literally.
				if (name.startsWith("assets/")) {
					name = name.replaceFirst("assets/", datadir);
					if (verbose)
						logger.info("xCreating " + name);
					File aFile = new File(name);
					// Creates any missing intermediate directories so the file can be opened for
					// writing.
					aFile.getParentFile().mkdirs();
					aFile.createNewFile();
					try (FileOutputStream fout = new FileOutputStream(aFile);
							BufferedOutputStream o = new BufferedOutputStream(fout,
									buffer.length)) {

						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// copies exactly one entry's bytes.
						while ((len = zin.read(buffer, 0, buffer.length)) != -1) {
							o.write(buffer, 0, len);
						}
						o.flush();
					}
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Missing or partial assets fail the initialisation, as a failed Init does.
			commandTimer.cancel();
			throw new RuntimeException("Failed to copy the assets", ioe);
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displayMetrics);

		Rect rr = new Rect();
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		if (verbose)
			logger.info("DisplayMetrics " + displayMetrics.widthPixels + " "
					+ displayMetrics.heightPixels);
		if (verbose)
			logger.info("getDecorView2 " + rr.left + " " + rr.top + " " + rr.right
					+ " " + rr.bottom + " ");
		if (verbose)
			logger.info("xy " + width + " " + height);
		// prefWidth receives the shorter screen side, prefHeight the longer one
		if (width < height) {
			if (verbose)
				logger.info("O1!");
			SetInt(PVRShell.prefWidth, width);
			SetInt(PVRShell.prefHeight, height);
		} else {
			if (verbose)
				logger.info("O2!");
			// In landscape, the width and height are swapped; for example, 1920x1080 sets
			// prefHeight 1920 and prefWidth 1080, the same values a 1080x1920 portrait gives.
			SetInt(PVRShell.prefHeight, width);
			SetInt(PVRShell.prefWidth, height);
		}

		if (verbose)
			logger.info(">> InitApplication");
		if (!InitApplication(1, deviceHash)) {
			if (verbose)
				logger.info("Failed to initialise application");
			commandTimer.cancel();
			throw new RuntimeException("Failed to initialise application");
		}
		if (verbose)
			logger.info("<< InitApplication");
		if (verbose)
			logger.info("@ </initialise()>");
		initialised = true;

	}

	/**
	 * The hash is stored in a field for onInitialise to pass to initialise. The engine is also
	 * kept in a field so onInitialise can reach its renderer.
	 */
	@Override
	public WallpaperService.Engine onCreateEngine() {

		deviceHash = md5Hex(Settings.System.getString(getContentResolver(),
				Settings.System.ANDROID_ID));

		Calendar cal = Calendar.getInstance();
		int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

		engine = new LiveEngine(this, getSharedPreferences("ObbeDex",
				MODE_PRIVATE));

		Log.e("EngineW", "@ </onCreateEngine()>");
		return engine;
	}

	/**
	 * commandTimer exists only if initialise got far enough to create it, hence the null check.
	 */
	@Override
	public void onDestroy() {
		if (verbose)
			logger.info("onDestroy()0");
		super.onDestroy();
		if (commandTimer != null)
			commandTimer.cancel();
		if (verbose)
			logger.info("onDestroy()1");
	}

	/**
	 * A GL engine that owns the AquariumRenderer, listens to the accelerometer and magnetic field
	 * sensors while active, and turns touches into NONE/DRAG/ZOOM states that are passed to native
	 * code.
	 */
	class LiveEngine extends GLLiveWallpaper.GLEngine implements
			SensorEventListener {
		Sensor accelSensor;
		Sensor orientSensor;
		AquariumRenderer renderer = null;
		SensorManager sensorManager = null;
		Context context;
		Display display;

		/**
		 * touchMatrix accumulates the gesture's translate or scale. savedMatrix is its snapshot at
		 * the start of the gesture, so each move is applied from that snapshot rather than
		 * compounded.
		 */
		Matrix touchMatrix = new Matrix();
		Matrix savedMatrix = new Matrix();
		// We can be in one of 3 states
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		int touchMode = NONE;

		// Remember some things for zooming
		PointF touchStart = new PointF();
		PointF pinchCenter = new PointF();
		/**
		 * Holds the finger distance in pixels at the second pointer's down, not a scale; the zoom
		 * factor is the current distance divided by it.
		 */
		float pinchScale = 1f;

		public LiveEngine(Context context, SharedPreferences sharedPrefs) {
			super();

			this.context = context;

			renderer = new AquariumRenderer(context);
			setGLView(renderer);

			setGLVersion(1);

			display = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();

		}

		/**
		 * Needs at least two pointers; for example, fingers at (0,0) and (30,40) give 50.
		 */
		private float pinchDistance(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}

		/**
		 * Writes into point instead of returning; for the same (0,0) and (30,40), the result is
		 * (15,20).
		 */
		private void midpoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}

		/**
		 * The SensorManager is fetched lazily, and sensorsRunning makes repeat calls no-ops, so
		 * the listener is never registered twice.
		 */
		public void startSensors() {
			if (sensorManager == null) {
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			}

			if (!sensorsRunning) {
				logger.info("@ startSensors");
				accelSensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				orientSensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				sensorManager.registerListener(this, accelSensor,
						SensorManager.SENSOR_DELAY_UI);
				sensorManager.registerListener(this, orientSensor,
						SensorManager.SENSOR_DELAY_UI);
				sensorsRunning = true;
			}
		}

		@Override
		public void onActiveChanged(boolean start) {
			if (start) {
				logger.info("@ > startSensors");
				startSensors();
			} else {
				logger.info("@ > stopSensors");
				stopSensors();
			}
		}

		/**
		 * Returns quietly if the sensors were never started.
		 */
		public void stopSensors() {
			if (sensorManager == null) {
				return;
			}
			if (sensorsRunning) {
				logger.info("@ stopSensors");
				sensorManager.unregisterListener(this, accelSensor);
				sensorManager.unregisterListener(this, orientSensor);
				sensorsRunning = false;
			}
		}

		/**
		 * Returns Display.getRotation, one of the four Surface.ROTATION_* quarter turns.
		 */
		public int getScreenRotation() {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();
			return display.getRotation();
		}

		@Override
		public void onAccuracyChanged(Sensor s, int a) {
		}

		boolean sensorsRunning = false;
		boolean started = false;

		/**
		 * The renderer is released and then set to null, so it is released only once.
		 */
		@Override
		public void onDestroy() {
			logger.info("@ > onDestroy!!!!");
			super.onDestroy();
			stopSensors();
			if (renderer != null) {
				renderer.release();
			}
			renderer = null;
		}

		/**
		 * Readings are dropped while the wallpaper is not visible. Each reading sends the current
		 * rotation first, so the native side sees the rotation before the values. Magnetic field
		 * readings are passed to SetOrient.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!visible) {
				return;
			}

			int rot = getScreenRotation();

			SetRotation(rot);

			int type = event.sensor.getType();
			if (type == Sensor.TYPE_ACCELEROMETER) {
				SetAccel(event.values[0], event.values[1], event.values[2]);
			} else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
				SetOrient(event.values[0], event.values[1], event.values[2]);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
		}

		/**
		 * ACTION_MASK strips the pointer index bits, so a second finger's down or up matches the
		 * POINTER cases.
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {

			if (!renderer.ready) {
				super.onTouchEvent(event);
				return;
			}

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// Starts a drag from this point and sends the native side mode 1.
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(touchMatrix);
				touchStart.set(event.getX(), event.getY());
				touchMode = DRAG;
				sTouch(touchMode, event.getX(), event.getY());

				break;

			// Lifting any finger ends the gesture; after a zoom, the finger still down does not
			// resume dragging.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				touchMode = NONE;
				sTouch(touchMode, event.getX(), event.getY());
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				pinchScale = pinchDistance(event);
				// Fingers closer than 10 px leave the mode as it was, which avoids a near-zero
				// divisor in the ZOOM branch.
				if (pinchScale > 10f) {
					savedMatrix.set(touchMatrix);
					midpoint(pinchCenter, event);
					touchMode = ZOOM;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchMode == DRAG) {
					touchMatrix.set(savedMatrix);
					// The offset is measured from where the gesture began; for example, a start at
					// (100,200) and a move to (130,190) translate by (30,-10).
					touchMatrix.postTranslate(
							event.getX() - touchStart.x,
							event.getY() - touchStart.y);
					sTouch(touchMode, event.getX(), event.getY());
				} else if (touchMode == ZOOM) {
					float newDist = pinchDistance(event);
					if (newDist > 10f) {
						touchMatrix.set(savedMatrix);
						// For example, an initial distance of 100 and a current one of 150 give
						// 1.5, sent as both arguments of sTouch.
						float scale = newDist / pinchScale;
						sTouch(touchMode, scale, scale);
						touchMatrix.postScale(scale, scale, pinchCenter.x,
								pinchCenter.y);
					}
				}
				break;
			}

			// The raw action is compared, so only a last-finger ACTION_UP reports pressed as
			// false; a pointer-up, whose action carries index bits, still reports true.
			SetTouch(event.getX(), event.getY(), event.getAction() != MotionEvent.ACTION_UP);
			super.onTouchEvent(event);
		}

	}

	public static native int getCmd();

	public static native void SetTouch(float x, float y,boolean pressed);

	private Timer commandTimer = null;
	static int pendingCommands = 0;

	// Native commands are reported as values offset by 200
	private void pollCommand() {
		int cmd = getCmd();
		// Values below 200 are ignored; for example, 203 calls handleCommand(3).
		if (cmd < 200)
			return;

		handleCommand(cmd - 200);
	}

	/**
	 * Does nothing here. It receives the command value after the 200 offset is removed.
	 */
	public void handleCommand(int result) {
	}

	/**
	 * In DRAG or NONE, x and y are coordinates. In ZOOM, both carry the scale factor.
	 */
	public static native int  sTouch(int touchmode, float x, float y);
}
