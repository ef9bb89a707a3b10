package com.bravalin.farhodomotica.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bravalin.farhodomotica.R;

import java.io.IOException;

/**
 * Vista que muestra el video MJPEG de una cámara.
 * Un hilo lee los frames del MjpegInputStream y los dibuja en la superficie. Si el stream se corta se consulta
 * al ConnectionChecker (desde ese hilo): si la cámara responde se vuelve a abrir el stream, si no se deja de dibujar.
 * La vista se coloca sola en la actividad que la crea: dentro de la vista con id "mjpeg_view_container" si el
 * layout la tiene; si no, arriba del todo en el layout de la actividad.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String LOG_TAG = "MjpegView";

	// display modes
	private static final int SIZE_STANDARD = 1;
	/**
	 * Any value other than SIZE_BEST_FIT or SIZE_FULLSCREEN draws as SIZE_STANDARD.
	 */
	private static final int SIZE_BEST_FIT = 4;
	private static final int SIZE_FULLSCREEN = 8;

	private static final String CONTAINER_ID_NAME = "mjpeg_view_container";
	private static final int RECONNECT_DELAY = 1000;
	private static final int MAX_RECONNECTIONS = 5;
	private static final int STOP_TIMEOUT = 2000;

	/**
	 * Comprueba si la cámara sigue respondiendo. Se llama desde el hilo de la vista (puede bloquear).
	 */
	public interface ConnectionChecker {
		boolean isReachable();
	}

	private final ConnectionChecker mChecker;
	private final SurfaceHolder mHolder;
	/**
	 * Drawing takes this lock instead of the view's monitor. setSource and stopPlayback therefore
	 * never wait behind a frame draw.
	 */
	private final Object mSurfaceLock = new Object();
	private boolean mSurfaceDone = false;
	private volatile int mDisplayMode = SIZE_STANDARD;
	private final Paint mTextPaint = new Paint();
	private final Rect mDstRect = new Rect();

	private MjpegInputStream mIn = null;
	private Thread mThread = null;
	private volatile boolean mRun = false;
	/**
	 * Set by stopPlayback and never cleared. Once stopped, setSource closes new sources instead of
	 * playing them.
	 */
	private boolean mStopped = false;

	public MjpegView(Context context, ConnectionChecker checker) {
		super(context);
		mChecker = checker;
		mHolder = getHolder();
		mHolder.addCallback(this);
		setFocusable(true);

		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				context.getResources().getDisplayMetrics()));

		if (context instanceof Activity) {
			attachTo((Activity) context);
		}
	}

	/**
	 * Coloca la vista en la pantalla de la actividad (quitando las vistas de video anteriores).
	 */
	private void attachTo(Activity activity) {
		// getIdentifier returns 0 when the package has no such id, and the view then falls back to
		// the content frame.
		int id = getResources().getIdentifier(CONTAINER_ID_NAME, "id", activity.getPackageName());
		if (id != 0) {
			View v = activity.findViewById(id);
			if (v instanceof ViewGroup) {
				ViewGroup container = (ViewGroup) v;
				removeOldViews(container);
				container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				return;
			}
		}
		View content = activity.findViewById(android.R.id.content);
		if (content instanceof FrameLayout) {
			FrameLayout frame = (FrameLayout) content;
			removeOldViews(frame);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Example: a 1080x1920 screen gives min(810, 960) = 810 px high.
			int height = Math.min(dm.widthPixels * 3 / 4, dm.heightPixels / 2);
			View root = frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
			if (root instanceof LinearLayout && ((LinearLayout) root).getOrientation() == LinearLayout.VERTICAL) {
				// on top of the activity's layout
				removeOldViews((LinearLayout) root);
				((LinearLayout) root).addView(this, 0,
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			} else {
				frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
			}
		}
	}

	private static void removeOldViews(ViewGroup group) {
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			if (child instanceof MjpegView) {
				((MjpegView) child).stopPlayback();
				group.removeViewAt(i);
			}
		}
	}

	public void setDisplayMode(int s) {
		mDisplayMode = s;
	}

	/**
	 * Empieza a mostrar el stream. Se puede llamar desde cualquier hilo; tras stopPlayback() cierra el stream.
	 */
	public void setSource(MjpegInputStream source) {
		if (source == null) return;
		synchronized (this) {
			if (!mStopped) {
				MjpegInputStream old = mIn;
				mIn = source;
				// The replaced stream is closed off the caller's thread. The same instance passed
				// again is not closed.
				if (old != null && old != source) closeInBackground(old);
				startPlayback();
				return;
			}
		}
		closeInBackground(source);
	}

	private synchronized void startPlayback() {
		// A running thread picks up the new mIn on its next loop, so no second thread is started.
		if (mThread != null && mThread.isAlive() && mRun) return;
		mRun = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				playbackLoop();
			}
		}, LOG_TAG);
		mThread.start();
	}

	/**
	 * Para el hilo de dibujo y cierra el stream.
	 */
	public void stopPlayback() {
		Thread t;
		MjpegInputStream in;
		synchronized (this) {
			mStopped = true;
			mRun = false;
			t = mThread;
			// With mThread null, a thread still finishing cannot be mistaken for the current one
			// in playbackLoop.
			mThread = null;
			in = mIn;
			mIn = null;
		}
		// closing the stream unblocks a pending read (network: not on the UI thread)
		closeInBackground(in);
		// The join is skipped when called from the playback thread itself, and the wait is bounded
		// by STOP_TIMEOUT.
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			try {
				t.join(STOP_TIMEOUT);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void playbackLoop() {
		Bitmap last = null;
		while (mRun) {
			MjpegInputStream in;
			synchronized (this) {
				in = mIn;
			}
			if (in == null) break;
			try {
				Bitmap bm = in.readMjpegFrame();
				if (bm != null && mRun) {
					drawFrame(bm);
					// The previous bitmap is recycled only after the new one is drawn, so the
					// surface never shows a recycled bitmap.
					if (last != null && last != bm) last.recycle();
					last = bm;
				}
			} catch (IOException e) {
				// After stopPlayback closes the stream, the read fails. In that case this exits
				// without reconnecting.
				if (!mRun) break;
				Log.w(LOG_TAG, "MJPEG stream broken: " + e.getMessage());
				closeQuietly(in);
				if (!reconnect(in)) {
					drawMessage(getContext().getString(R.string.camera_stream_lost));
					synchronized (this) {
						// setSource replaced the stream while reconnecting, so playback continues
						// with the new one.
						if (mRun && mIn != null && mIn != in) continue;
						mRun = false;
					}
					break;
				}
			}
		}
		synchronized (this) {
			// Only the current thread clears mRun. An older thread ending after startPlayback
			// cannot stop the newer one.
			if (mThread == Thread.currentThread()) mRun = false;
		}
	}

	/**
	 * Vuelve a abrir el stream si la cámara sigue respondiendo.
	 * @return true si hay un stream nuevo en mIn
	 */
	private boolean reconnect(MjpegInputStream broken) {
		// Up to 5 attempts, each one checker call, a 1 s sleep and a reopen. A null checker means
		// no reconnection.
		for (int i = 0; i < MAX_RECONNECTIONS && mRun; i++) {
			if (mChecker == null || !mChecker.isReachable()) return false;
			try {
				Thread.sleep(RECONNECT_DELAY);
			} catch (InterruptedException e) {
				return false;
			}
			if (!mRun) return false;
			try {
				MjpegInputStream fresh = broken.reopen();
				synchronized (this) {
					// If stopped or already replaced, the fresh stream is discarded. The result is
					// true if another stream is current.
					if (!mRun || mIn != broken) {
						closeInBackground(fresh);
						return mRun && mIn != null;
					}
					mIn = fresh;
				}
				return true;
			} catch (IOException e) {
				Log.w(LOG_TAG, "reconnect: " + e.getMessage());
			}
		}
		return false;
	}

	private void drawFrame(Bitmap bm) {
		synchronized (mSurfaceLock) {
			// Frames arriving before surfaceCreated or after surfaceDestroyed are dropped.
			if (!mSurfaceDone) return;
			Canvas canvas = null;
			try {
				canvas = mHolder.lockCanvas();
				if (canvas == null) return;
				setDestination(bm.getWidth(), bm.getHeight(), canvas.getWidth(), canvas.getHeight());
				canvas.drawColor(Color.BLACK);
				canvas.drawBitmap(bm, null, mDstRect, null);
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "drawFrame: " + e.getMessage());
			} finally {
				unlock(canvas);
			}
		}
	}

	private void drawMessage(String text) {
		synchronized (mSurfaceLock) {
			if (!mSurfaceDone) return;
			Canvas canvas = null;
			try {
				canvas = mHolder.lockCanvas();
				if (canvas == null) return;
				canvas.drawColor(Color.BLACK);
				canvas.drawText(text, canvas.getWidth() / 2f, canvas.getHeight() / 2f, mTextPaint);
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "drawMessage: " + e.getMessage());
			} finally {
				unlock(canvas);
			}
		}
	}

	private void unlock(Canvas canvas) {
		if (canvas == null) return;
		try {
			mHolder.unlockCanvasAndPost(canvas);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "unlockCanvasAndPost: " + e.getMessage());
		}
	}

	/**
	 * Rectángulo donde se dibuja el frame según el modo de visualización.
	 */
	private void setDestination(int bmw, int bmh, int dispWidth, int dispHeight) {
		int w;
		int h;
		switch (mDisplayMode) {
		case SIZE_FULLSCREEN:
			mDstRect.set(0, 0, dispWidth, dispHeight);
			return;
		case SIZE_BEST_FIT:
			// Example: 640x480 into 1080x600 gives scale min(1.6875, 1.25) = 1.25, so 800x600 at
			// left 140, top 0.
			float scale = Math.min((float) dispWidth / bmw, (float) dispHeight / bmh);
			w = Math.round(bmw * scale);
			h = Math.round(bmh * scale);
			break;
		default: // SIZE_STANDARD
			w = bmw;
			h = bmh;
			break;
		}
		// Centred. A bitmap larger than the surface gets negative offsets and is cropped on both
		// sides.
		int left = (dispWidth - w) / 2;
		int top = (dispHeight - h) / 2;
		mDstRect.set(left, top, left + w, top + h);
	}

	private static void closeQuietly(MjpegInputStream in) {
		if (in == null) return;
		try {
			in.close();
		} catch (IOException e) {
		} catch (RuntimeException e) {
			Log.w(LOG_TAG, "close: " + e.getMessage());
		}
	}

	private static void closeInBackground(final MjpegInputStream in) {
		if (in == null) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				closeQuietly(in);
			}
		}).start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (mSurfaceLock) {
			mSurfaceDone = true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (mSurfaceLock) {
			mSurfaceDone = false;
		}
	}
}
