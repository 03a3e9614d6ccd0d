/*
 * Draws a warp effect of 360 green rays that stream outward from a movable center point, plus a
 * row of speed buttons along the lower part of the screen. A background AsyncTask redraws frames
 * in a loop for as long as the volatile infocus flag stays true. surfaceCreated starts the task,
 * and surfaceDestroyed clears the flag and waits for the task to end. Touch input runs on the UI
 * thread and changes globalSpeed or centerX/centerY, which the loop reads while it is running.
 * Each ray copies the center only when it is created or reset, so a dragged center reaches each
 * ray once it restarts.
 */
package com.fennodor.warpspeed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Random;
import java.util.concurrent.ExecutionException;

public class WarpMaster extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Written by the UI thread and read by the drawing loop on every pass, so it is volatile to
	 * make sure a cleared flag ends the loop.
	 */
	volatile boolean infocus = true;
	AsyncTask<Object, Object, Object> runwarp;

	Paint paint;
	Canvas canvas;

	int x;
	int y;
	int centerX;
	int centerY;

	int drawX;
	int drawY;

	Random random = new Random();

	/**
	 * Number of update calls between speed increments, so a lower value makes rays accelerate
	 * faster; the touch handler keeps it at 1 or more.
	 */
	int globalSpeed = 10;

	/**
	 * Sets how many buttons are made; onTouchEvent gives index 0 the increase and index 1 the
	 * decrease.
	 */
	int REPLAYCOUNT = 2;
	Pong3SpeedReplayBtn[] replaybtn;

	public WarpMaster(Context context) {
		super(context);
		// gets dimensions of device screen
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		dis.getMetrics(dm);

		// intitialize display dimensions based on screen dimensions
		x = dm.widthPixels;
		y = dm.heightPixels;

		// initialize center based on display dimensions
		centerX = x / 2;
		centerY = y / 2;

		getHolder().addCallback(this);
		setFocusable(true);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		paint = new Paint();
		paint.setTextSize(24);

		canvas = getHolder().lockCanvas();
		canvas.drawRGB(0, 0, 0);
		paint.setARGB(255, 0, 175, 0);
		canvas.drawText("Loading...", 100, 100, paint);
		getHolder().unlockCanvasAndPost(canvas);

		infocus = true;
		// onPreExecute runs on this thread before the loop, so replaybtn exists before any frame
		// is drawn.
		runwarp = new RunWarp().execute();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		infocus = false;
		// The surface goes once this returns, so wait for the task to finish its frame.
		try {
			// Blocks until doInBackground sees infocus false and returns, so no frame is still
			// locking the surface.
			runwarp.get();
		} catch (InterruptedException | ExecutionException e) {
			// the task failed, or this thread was interrupted: stop waiting
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus,
			int direction, Rect previouslyFocusedRect) {
		if (!gainFocus) {
			infocus = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (!hasWindowFocus) {
			infocus = false;
		} else if (!infocus && getHolder().getSurface().isValid()) {
			// The surface stayed, so no surfaceCreated starts the task again.
			infocus = true;
			runwarp = new RunWarp().execute();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stays true when the touch hit a button, so dragging across a button does not also move
		// the center.
		boolean button = false;
		for (int i = 0; i < REPLAYCOUNT; i++) {
			if ((event.getX() >= replaybtn[i].x) && (event.getX() <= replaybtn[i].x + replaybtn[i].w)
					&& (event.getY() >= replaybtn[i].y) && (event.getY() <= replaybtn[i].y + replaybtn[i].h)) {
					button = true;
					
					for (int j = 0; j < REPLAYCOUNT; j++) {
						replaybtn[j].selected = false;
					}
					replaybtn[i].selected = true;
					
					// A decrease from 1 gives 0, which is raised back to 1.
					if (i == 0) {
						globalSpeed++;
					} else if (i == 1) {
						globalSpeed--;
						if (globalSpeed <= 1)
							globalSpeed = 1;
					}
			}
		}
		// Only a drag moves the center; a single tap outside the buttons leaves it unchanged.
		if ((event.getAction() == MotionEvent.ACTION_MOVE) && !button) {
			centerX = (int) event.getX();
			centerY = (int) event.getY();
		}

		return true;
	}

	public class RunWarp extends AsyncTask<Object, Object, Object> {

		Ray[] ray = new Ray[360];
		Ray[] ray2 = new Ray[360];

		protected void onPreExecute() {

			for (int i = 0; i < 360; i++) {
				ray[i] = new Ray(true);
				ray2[i] = new Ray(false);
			}

			replaybtn = new Pong3SpeedReplayBtn[REPLAYCOUNT];
			for (int i = 0; i < REPLAYCOUNT; i++) {
				replaybtn[i] = new Pong3SpeedReplayBtn(i, REPLAYCOUNT, x, y);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {

			while (infocus) {
				canvas = getHolder().lockCanvas();
				canvas.drawRGB(0, 0, 0);
				paint.setARGB(255, 0, 175, 0);
				for (int i = 0; i < 360; i++) {
					// Ray i sits at i degrees, converted to radians, so the 360 rays cover the
					// full circle one degree apart.
					double rotationRad = i * (Math.PI / 180);
					// Each line runs from distanceOut to distanceOut+rayLength along its angle,
					// measured from the ray's own stored center.
					drawX = ray[i].cX
							+ (int) ((ray[i].distanceOut + ray[i].rayLength) * Math
									.cos(rotationRad));
					drawY = ray[i].cY
							+ (int) ((ray[i].distanceOut + ray[i].rayLength) * Math
									.sin(rotationRad));
					canvas.drawLine(
							ray[i].cX
									+ (int) (ray[i].distanceOut * Math
											.cos(rotationRad)),
							ray[i].cY
									+ (int) (ray[i].distanceOut * Math
											.sin(rotationRad)), drawX, drawY,
							paint);
				}
				
				for (int i = 0; i < REPLAYCOUNT; i++) {
					replaybtn[i].draw(canvas, paint);
				}
				getHolder().unlockCanvasAndPost(canvas);
				// Rays advance after the frame is posted. A ray resets once it passes the smaller
				// half-dimension, e.g. 540 on a 1080x1920 screen.
				for (int i = 0; i < 360; i++) {
					ray[i].update();
					if (ray[i].distanceOut > x / 2
							|| ray[i].distanceOut > y / 2) {
						ray[i].reset();
					}
				}
			}
			return null;
		}// [END DO IN BACKGROUND]

	}

	public class Ray {
		public int distanceOut;
		public int rayLength;
		public int speed;
		public int iteration;
		public int startDist;
		public boolean enabled;
		public int cX;
		public int cY;

		public Ray(boolean enable) {
			enabled = enable;
			// The random start lies in [0, centerX), so rays begin scattered and not all at the
			// center.
			startDist = random.nextInt(centerX);
			distanceOut = startDist;
			rayLength = 0;
			cX = centerX;
			cY = centerY;
			speed = 1;
			iteration = 0;
		}

		public void update() {
			distanceOut += speed;
			rayLength += speed;

			iteration++;
			// With globalSpeed 10, speed goes from 1 to 2 after ten updates, so distanceOut grows
			// by 10 and then by 2 per frame.
			if (iteration >= globalSpeed) {
				iteration = 0;
				speed++;
			}
		}

		public void reset() {
			distanceOut = startDist;
			rayLength = 0;
			cX = centerX;
			cY = centerY;
			speed = 1;
			iteration = 0;
		}
	}

}
