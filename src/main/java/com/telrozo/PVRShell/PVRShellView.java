/*
 * A GLSurfaceView that queues PVRShell.ReleaseView onto the GL thread before
 * super.surfaceDestroyed runs, so the engine releases its view on the same thread where InitView
 * created it.
 */
package com.telrozo.PVRShell;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The game's view: its renderer hands the native engine the view and each frame to draw. */
public class PVRShellView extends GLSurfaceView {

	public PVRShellView(Context context) {
		super(context);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				PVRShell.InitView();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				// Always passes 0 as the elapsed time, whereas AquariumRenderer passes the
				// measured milliseconds since the last frame.
				PVRShell.RenderScene(0);
			}
		});
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				PVRShell.ReleaseView();
			}
		});
		super.surfaceDestroyed(holder);
	}
}
