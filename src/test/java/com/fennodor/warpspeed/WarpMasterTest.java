/*
 * Launches the app's launcher activity under Robolectric with native graphics and swaps the
 * SurfaceView shadow for one whose holder draws each frame into a bitmap. Five frames are drawn
 * before every test. Tests then read pixels, send touch events, or restart drawing through show,
 * or through open and end. Both run on the test thread: end polls the view's task until its last
 * frame begins, destroys the surface, and then waits for the task to finish. The frame counter
 * runs on across restarts, so every count is a difference from an earlier value.
 */
package com.fennodor.warpspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WarpMasterTest.HostSurface.class)
public class WarpMasterTest {

	// The host's surface: each frame is drawn into a bitmap. As the last of the frames asked for
	// begins, the main thread destroys the surface, and from then on lockCanvas gives null, as on a
	// device. So a task that draws on after surfaceDestroyed returns fails.
	@Implements(SurfaceView.class)
	public static class HostSurface extends ShadowSurfaceView {
		/**
		 * Set when the view calls addCallback; show and end drive the surface's lifecycle only
		 * through it.
		 */
		SurfaceHolder.Callback callback;
		Bitmap frame;
		/**
		 * limit is the value frames reaches when the last requested frame is posted; with frames
		 * 0, open(5) gives limit 5, so the fifth lockCanvas (frames 4) sets begun.
		 */
		int frames;
		int limit;
		Thread main;
		/**
		 * These flags are shared between the drawing task and the test thread, hence volatile;
		 * gone starts true so the surface is invalid until the first open.
		 */
		volatile boolean begun;
		volatile boolean destroying;
		volatile boolean gone = true;

		final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				return !gone;
			}
		};

		final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
				SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "addCallback":
						callback = (SurfaceHolder.Callback) args[0];
						break;
					case "getSurface":
						return surface;
					case "lockCanvas":
						if (frames + 1 == limit) {
							begun = true;
							// until the main thread waits in surfaceDestroyed, or has let the surface go
							while (!gone && !(destroying && main.getState() == Thread.State.WAITING)) {
								// Yielding gives the test thread time to reach surfaceDestroyed
								// while this thread holds the last frame.
								Thread.yield();
							}
						}
						// Once gone, the task gets no canvas, so this frame is never posted or
						// counted.
						if (gone) {
							return null;
						}
						// A fresh bitmap at display size on every lock means frame holds only the
						// latest picture, which the pixel checks read.
						DisplayMetrics dm = realView.getResources().getDisplayMetrics();
						frame = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
						return new Canvas(frame);
					case "unlockCanvasAndPost":
						frames++;
					}
					return null;
				});

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		// Makes the surface, to be destroyed as the last of the frames asked for begins
		void open(int more) {
			// Relative to the current count, so a restart asks for more frames rather than a
			// total.
			limit = frames + more;
			// Kept so lockCanvas can see when this thread blocks inside surfaceDestroyed.
			main = Thread.currentThread();
			begun = false;
			destroying = false;
			gone = false;
		}

		// Creates the surface and returns how many frames were posted until it was destroyed
		int show(int more) throws Exception {
			int before = frames;
			open(more);
			callback.surfaceCreated(holder);
			return end(before);
		}

		// Destroys the surface as its last frame begins, and returns the frames posted since before
		int end(int before) throws Exception {
			AsyncTask<Object, Object, Object> task = ((WarpMaster) realView).runwarp;
			while (!begun) {
				try {
					task.get(1, TimeUnit.MILLISECONDS);
					// A task that finishes without starting its last frame also ends the polling,
					// so this loop cannot spin forever.
					break;
				} catch (TimeoutException e) {
					// still drawing
				}
			}
			// Set before the callback, so the held last frame goes on only once the test thread is
			// inside surfaceDestroyed.
			destroying = true;
			callback.surfaceDestroyed(holder);
			// Set only after surfaceDestroyed returns, so every later lockCanvas gets null.
			gone = true;
			// Blocks until the task ends, and rethrows any failure from the task so the test
			// fails.
			task.get();
			return frames - before;
		}
	}

	Activity activity;
	WarpMaster warp;
	HostSurface surface;
	int drawn;

	@Before
	public void launch() throws Exception {
		// The launcher entry is found through the package manager, so the first test also checks
		// which activity the manifest launches.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		// setContentView places the view as the first child of the content frame.
		warp = (WarpMaster) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		surface = Shadow.extract(warp);
		drawn = surface.show(5);
	}

	void touch(int action, float x, float y) {
		warp.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tap(Pong3SpeedReplayBtn button) {
		// Touches the button's centre, for example x 100 and w 60 give x 130.
		touch(MotionEvent.ACTION_DOWN, button.x + button.w / 2, button.y + button.h / 2);
	}

	/**
	 * Counts exact ARGB matches in the half-open box from left to right and from top to bottom.
	 */
	int count(int color, int left, int top, int right, int bottom) {
		int n = 0;
		for (int i = left; i < right; i++) {
			for (int j = top; j < bottom; j++) {
				if (surface.frame.getPixel(i, j) == color) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void launchDrawsRaysAndButtons() {
		assertTrue(activity instanceof MainActivity);
		assertEquals(5, drawn);
		// warp.x and warp.y serve as the view's width and height here.
		assertTrue(count(0xFF00AF00, 0, 0, warp.x, warp.y) > 100);
		Pong3SpeedReplayBtn one = warp.replaybtn[0];
		Pong3SpeedReplayBtn two = warp.replaybtn[1];
		assertEquals("1x", one.text);
		assertEquals("2x", two.text);
		assertTrue(one.selected);
		assertFalse(two.selected);
		assertEquals(0xFF0088E3, surface.frame.getPixel(one.x + 2, one.y + one.h / 2));
		// The unselected button's blue channel stays below 150, so it differs from the selected
		// colour.
		assertTrue((surface.frame.getPixel(two.x + 2, two.y + two.h / 2) & 0xFF) < 150);
		assertTrue(count(0xFFFFFFFF, one.x, one.y, one.x + one.w, one.y + one.h) > 10);
		assertTrue(count(0xFFFFFFFF, two.x, two.y, two.x + two.w, two.y + two.h) > 10);
	}

	@Test
	public void drawsAgainWhenSurfaceComesBack() throws Exception {
		assertEquals(3, surface.show(3));
	}

	@Test
	public void drawsAgainWhenWindowFocusComesBackToItsSurface() throws Exception {
		// With no surface, the task waits for surfaceCreated
		Object stopped = warp.runwarp;
		// Focus comes back while the surface is invalid, which leaves the same task in place.
		warp.onWindowFocusChanged(true);
		assertSame(stopped, warp.runwarp);

		// The task ends as the window loses focus while the surface stays
		int before = surface.frames;
		surface.open(3);
		warp.onWindowFocusChanged(false);
		warp.onWindowFocusChanged(true);
		// end reads runwarp again, so it waits on the task started by the focus change.
		assertEquals(3, surface.end(before));
	}

	@Test
	public void speedButtonsSelectAndChangeGlobalSpeed() {
		Pong3SpeedReplayBtn one = warp.replaybtn[0];
		Pong3SpeedReplayBtn two = warp.replaybtn[1];
		tap(two);
		assertTrue(two.selected);
		assertFalse(one.selected);
		assertEquals(9, warp.globalSpeed);
		tap(one);
		assertTrue(one.selected);
		assertFalse(two.selected);
		assertEquals(10, warp.globalSpeed);
		warp.globalSpeed = 1;
		tap(two);
		// At globalSpeed 1, tapping 2x changes the selection but leaves the speed at 1.
		assertEquals(1, warp.globalSpeed);
		// Five pixels left of 1x hits no button, so neither the selection nor the speed changes.
		touch(MotionEvent.ACTION_DOWN, one.x - 5, one.y + one.h / 2);
		assertTrue(two.selected);
		assertEquals(1, warp.globalSpeed);
	}

	@Test
	public void dragMovesCenterForRaysThatReset() {
		// A ray made before the drag keeps the old centre, warp.x / 2, until it is reset.
		WarpMaster.Ray ray = warp.new Ray(true);
		touch(MotionEvent.ACTION_MOVE, 50, 60);
		assertEquals(50, warp.centerX);
		assertEquals(60, warp.centerY);
		assertEquals(warp.x / 2, ray.cX);
		ray.reset();
		assertEquals(50, ray.cX);
		assertEquals(60, ray.cY);
		Pong3SpeedReplayBtn one = warp.replaybtn[0];
		// A drag onto a button leaves the centre where it was.
		touch(MotionEvent.ACTION_MOVE, one.x + 1, one.y + 1);
		assertEquals(50, warp.centerX);
		assertEquals(60, warp.centerY);
	}

	@Test
	public void raysSpeedUpAndRestartPastHalfTheShorterSide() throws Exception {
		warp.globalSpeed = 3;
		WarpMaster.Ray ray = warp.new Ray(true);
		for (int i = 0; i < 3; i++) {
			ray.update();
		}
		assertEquals(2, ray.speed);
		assertEquals(ray.startDist + 3, ray.distanceOut);

		// Without a restart, every ray would be over 800 out after 40 frames at globalSpeed 1
		warp.globalSpeed = 1;
		// show returns only after the task has ended, so the loop below reads the rays without
		// racing the drawing thread.
		surface.show(41);
		for (WarpMaster.Ray r : ((WarpMaster.RunWarp) warp.runwarp).ray) {
			// For example, a 480 by 800 view bounds every ray at 240.
			assertTrue(r.distanceOut <= Math.min(warp.x, warp.y) / 2);
		}
	}
}
