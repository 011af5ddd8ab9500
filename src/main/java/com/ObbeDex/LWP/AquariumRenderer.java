package com.ObbeDex.LWP;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The live wallpaper's renderer: the native engine draws each frame, handed the milliseconds
 * since the last one, and frames are paced to the service's frameIntervalMs.
 */
public class AquariumRenderer implements GLSurfaceView.Renderer {

	/** Set once the service has loaded and initialised the engine. */
	public volatile boolean ready = false;

	private final ObbeDexLive service;
	private long lastFrame;

	public AquariumRenderer(Context context) {
		service = (ObbeDexLive) context;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		ObbeDexLive.InitView();
		lastFrame = now();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Sleeps off the rest of the interval. At 33 ms with 10 ms gone it waits 23; a late frame
		// waits none.
		long wait = service.frameIntervalMs - (now() - lastFrame);
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				// Skips the frame. lastFrame stays, so the next frame is handed the whole gap.
				return;
			}
		}
		long frame = now();
		ObbeDexLive.RenderScene((int) (frame - lastFrame));
		lastFrame = frame;
	}

	/** Releases the engine's view and application; nothing to release before it was ready. */
	public void release() {
		if (!ready)
			return;
		ready = false;
		ObbeDexLive.ReleaseView();
		ObbeDexLive.QuitApplication();
	}

	private static long now() {
		// Monotonic, so wall-clock changes can't skew frame times.
		return System.nanoTime() / 1000000;
	}
}
