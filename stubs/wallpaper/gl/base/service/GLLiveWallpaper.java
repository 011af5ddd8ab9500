package wallpaper.gl.base.service;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.logging.Logger;

/**
 * Stand-in for the GL live-wallpaper library, which is not here. Its GLEngine keeps the
 * renderer and runs a plain render thread while the surface exists: onInitialise() once on the
 * service's first surface, then the renderer's onSurfaceCreated, onSurfaceChanged and, while
 * visible, onDrawFrame. There is no EGL: the renderer gets no GL10 and paces itself.
 */
public abstract class GLLiveWallpaper extends WallpaperService {

	protected final Logger logger = Logger.getLogger("GLLiveWallpaper");

	private boolean initialiseCalled = false;

	/** Called on the render thread before the service's first surface is drawn. */
	public void onInitialise() {
	}

	public class GLEngine extends Engine {

		protected boolean visible = false;

		private GLSurfaceView.Renderer renderer;
		private Thread renderThread;
		private int width, height;
		private boolean sizeChanged;

		public void setGLView(GLSurfaceView.Renderer renderer) {
			this.renderer = renderer;
		}

		public void setGLVersion(int version) {
		}

		/** Called on each visibility change. */
		public void onActiveChanged(boolean active) {
		}

		@Override
		public void onVisibilityChanged(boolean isVisible) {
			synchronized (this) {
				visible = isVisible;
				notifyAll();
			}
			onActiveChanged(isVisible);
		}

		@Override
		public synchronized void onSurfaceCreated(SurfaceHolder holder) {
			renderThread = new Thread(this::render, "GLLiveWallpaper");
			renderThread.start();
		}

		@Override
		public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			width = w;
			height = h;
			sizeChanged = true;
			notifyAll();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			stopRendering();
		}

		@Override
		public void onDestroy() {
			stopRendering();
		}

		private void stopRendering() {
			Thread thread;
			synchronized (this) {
				thread = renderThread;
				renderThread = null;
				notifyAll();
			}
			if (thread != null && thread != Thread.currentThread()) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		private void render() {
			synchronized (GLLiveWallpaper.this) {
				if (!initialiseCalled) {
					initialiseCalled = true;
					onInitialise();
				}
			}
			renderer.onSurfaceCreated(null, null);
			while (true) {
				int w, h;
				boolean changed;
				synchronized (this) {
					while (renderThread == Thread.currentThread() && !(visible || sizeChanged)) {
						try {
							wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (renderThread != Thread.currentThread())
						return;
					changed = sizeChanged;
					sizeChanged = false;
					w = width;
					h = height;
				}
				if (changed)
					renderer.onSurfaceChanged(null, w, h);
				if (visible)
					renderer.onDrawFrame(null);
			}
		}
	}
}
