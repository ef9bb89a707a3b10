/*
 * Shows live HD camera video. After setHDCamConection, startDraw launches a thread that requests a
 * frame, copies it into a reused Bitmap, paints it letterboxed on the surface and pauses
 * FRAME_INTERVAL ms. The loop runs only while mRun and the shared Global.isReceiveData are both
 * true. startDraw does not set the shared flag, so a caller must make it true or the loop ends at
 * once. stopDraw clears both flags and joins the thread, while surface callbacks toggle
 * mSurfaceReady under the same lock the painting holds.
 */
package com.bravalin.farhodomotica.fos_playview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravalin.farhodomotica.camera.HDcamConnect;
import com.bravalin.farhodomotica.fos_utils.Global;
import com.daltavia.sdk.FrameData;

import java.nio.ByteBuffer;

/**
 * Vista que dibuja el video de una cámara HD.
 * Un hilo pide los frames al SDK (formato 2: 4 bytes por pixel, R,G,B,A) y los dibuja escalados en la superficie.
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String LOG_TAG = "VideoSurfaceView";

	// decode format asked to the SDK: 32 bits RGBA
	private static final int DEC_FMT_RGBA32 = 2;
	// pause between two requests of video data (ms)
	private static final int FRAME_INTERVAL = 40;
	/**
	 * Longest wait, in ms, for the draw thread to end in stopDraw.
	 */
	private static final int STOP_TIMEOUT = 2000;

	private HDcamConnect hdcam = null;
	private SurfaceHolder mHolder;
	private final Object mSurfaceLock = new Object();
	/**
	 * Guarded by mSurfaceLock: the UI thread writes it and the draw thread reads it.
	 */
	private boolean mSurfaceReady = false;
	private Thread mDrawThread = null;
	/**
	 * volatile because the draw thread reads it while another thread clears it.
	 */
	private volatile boolean mRun = false;

	/**
	 * One FrameData is reused for every request; the bitmap is recreated only when the frame size
	 * changes.
	 */
	private final FrameData mFrameData = new FrameData();
	private Bitmap mVideoBitmap = null;
	private final Rect mDstRect = new Rect();

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	public void setHDCamConection(HDcamConnect hdcam) {
		this.hdcam = hdcam;
	}

	/**
	 * Arranca el hilo de dibujo. Se puede llamar desde cualquier hilo.
	 */
	public synchronized void startDraw() {
		// Returns without a connection or while a draw thread is alive, so repeated calls start at
		// most one thread.
		if (hdcam == null || (mDrawThread != null && mDrawThread.isAlive())) {
			return;
		}
		mRun = true;
		mDrawThread = new Thread(new Runnable() {
			@Override
			public void run() {
				drawLoop();
			}
		}, LOG_TAG);
		mDrawThread.start();
	}

	/**
	 * Para el hilo de dibujo y espera a que termine. No hace nada si no se ha arrancado.
	 */
	public void stopDraw() {
		Thread t;
		synchronized (this) {
			mRun = false;
			Global.isReceiveData = false;
			t = mDrawThread;
			mDrawThread = null;
		}
		// Skips the join when called from the draw thread itself, which would otherwise wait on
		// itself.
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			try {
				// Joined outside the lock; if the timeout passes, mRun is already false, so the
				// thread exits after its current turn.
				t.join(STOP_TIMEOUT);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller.
				Thread.currentThread().interrupt();
			}
		}
	}

	private void drawLoop() {
		while (mRun && Global.isReceiveData) {
			// Read once per turn, so clearing the connection meanwhile ends the loop instead of
			// failing a call.
			HDcamConnect cam = hdcam;
			if (cam == null) break;
			int err = cam.getFromHDcam_videoData(mFrameData);
			// mRun is checked again because stopDraw may have run during the fetch.
			if (err == 0 && mRun) {
				updateBitmap();
				drawFrame();
			}
			try {
				Thread.sleep(FRAME_INTERVAL);
			} catch (InterruptedException e) {
				// The interrupt from stopDraw ends the loop during the pause.
				break;
			}
		}
	}

	/**
	 * Copia el frame recibido (RGBA) al bitmap de video.
	 */
	private void updateBitmap() {
		int w = mFrameData.videoWidth;
		int h = mFrameData.videoHeight;
		if (w <= 0 || h <= 0 || mFrameData.data == null) return;
		// Four bytes per pixel: a 1280x720 frame needs 3,686,400 bytes, and a shorter buffer skips
		// the frame.
		int size = w * h * 4;
		if (mFrameData.dataLen < size || mFrameData.data.length < size) return;
		try {
			if (mVideoBitmap == null || mVideoBitmap.getWidth() != w || mVideoBitmap.getHeight() != h) {
				mVideoBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			mVideoBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mFrameData.data, 0, size));
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "updateBitmap: " + e.getMessage());
		}
	}

	private void drawFrame() {
		if (mVideoBitmap == null) return;
		synchronized (mSurfaceLock) {
			if (mSurfaceReady) drawOnSurface();
		}
	}

	private void drawOnSurface() {
		Canvas canvas = null;
		try {
			canvas = mHolder.lockCanvas();
			if (canvas == null) return;
			int vw = canvas.getWidth();
			int vh = canvas.getHeight();
			int bw = mVideoBitmap.getWidth();
			int bh = mVideoBitmap.getHeight();
			// keep the aspect ratio, centered
			float scale = Math.min((float) vw / bw, (float) vh / bh);
			int dw = Math.round(bw * scale);
			int dh = Math.round(bh * scale);
			int left = (vw - dw) / 2;
			int top = (vh - dh) / 2;
			mDstRect.set(left, top, left + dw, top + dh);
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(mVideoBitmap, null, mDstRect, null);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "drawFrame: " + e.getMessage());
		} finally {
			// The canvas is posted even after a draw error, so the surface is not left locked.
			if (canvas != null) {
				try {
					mHolder.unlockCanvasAndPost(canvas);
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "unlockCanvasAndPost: " + e.getMessage());
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (mSurfaceLock) {
			mSurfaceReady = true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (mSurfaceLock) {
			mSurfaceReady = false;
		}
	}
}
