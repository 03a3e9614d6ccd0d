package com.fennodor.warpspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;

import org.junit.After;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WarpMasterTest.HostSurface.class)
public class WarpMasterTest {

	// The host's surface: each frame is drawn into a bitmap, and the surface is destroyed
	// once the frames asked for are posted.
	@Implements(SurfaceView.class)
	public static class HostSurface extends ShadowSurfaceView {
		SurfaceHolder.Callback callback;
		Bitmap frame;
		int frames;
		int limit;

		final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
				SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "addCallback":
						callback = (SurfaceHolder.Callback) args[0];
						break;
					case "lockCanvas":
						DisplayMetrics dm = realView.getResources().getDisplayMetrics();
						frame = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
						return new Canvas(frame);
					case "unlockCanvasAndPost":
						if (++frames == limit) {
							callback.surfaceDestroyed((SurfaceHolder) proxy);
						}
					}
					return null;
				});

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		// Creates the surface and returns how many frames were posted before it was destroyed
		int show(int more) {
			int before = frames;
			limit = frames + more;
			callback.surfaceCreated(holder);
			return frames - before;
		}
	}

	Activity activity;
	WarpMaster warp;
	HostSurface surface;
	int drawn;

	@Before
	public void launch() throws Exception {
		// The drawing task runs on the caller's thread, until the surface is destroyed
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		warp = (WarpMaster) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		surface = Shadow.extract(warp);
		drawn = surface.show(5);
	}

	void touch(int action, float x, float y) {
		warp.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tap(Pong3SpeedReplayBtn button) {
		touch(MotionEvent.ACTION_DOWN, button.x + button.w / 2, button.y + button.h / 2);
	}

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
		assertTrue(count(0xFF00AF00, 0, 0, warp.x, warp.y) > 100);
		Pong3SpeedReplayBtn one = warp.replaybtn[0];
		Pong3SpeedReplayBtn two = warp.replaybtn[1];
		assertEquals("1x", one.text);
		assertEquals("2x", two.text);
		assertTrue(one.selected);
		assertFalse(two.selected);
		assertEquals(0xFF0088E3, surface.frame.getPixel(one.x + 2, one.y + one.h / 2));
		assertTrue((surface.frame.getPixel(two.x + 2, two.y + two.h / 2) & 0xFF) < 150);
		assertTrue(count(0xFFFFFFFF, one.x, one.y, one.x + one.w, one.y + one.h) > 10);
		assertTrue(count(0xFFFFFFFF, two.x, two.y, two.x + two.w, two.y + two.h) > 10);
	}

	@Test
	public void drawsAgainWhenSurfaceComesBack() {
		assertEquals(3, surface.show(3));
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
		assertEquals(1, warp.globalSpeed);
		touch(MotionEvent.ACTION_DOWN, one.x - 5, one.y + one.h / 2);
		assertTrue(two.selected);
		assertEquals(1, warp.globalSpeed);
	}

	@Test
	public void dragMovesCenterForRaysThatReset() {
		WarpMaster.Ray ray = warp.new Ray(true);
		touch(MotionEvent.ACTION_MOVE, 50, 60);
		assertEquals(50, warp.centerX);
		assertEquals(60, warp.centerY);
		assertEquals(warp.x / 2, ray.cX);
		ray.reset();
		assertEquals(50, ray.cX);
		assertEquals(60, ray.cY);
		Pong3SpeedReplayBtn one = warp.replaybtn[0];
		touch(MotionEvent.ACTION_MOVE, one.x + 1, one.y + 1);
		assertEquals(50, warp.centerX);
		assertEquals(60, warp.centerY);
	}

	@Test
	public void raysSpeedUpAndRestartPastHalfTheShorterSide() {
		warp.globalSpeed = 3;
		WarpMaster.Ray ray = warp.new Ray(true);
		for (int i = 0; i < 3; i++) {
			ray.update();
		}
		assertEquals(2, ray.speed);
		assertEquals(ray.startDist + 3, ray.distanceOut);

		// Without a restart, every ray would be over 800 out after 40 frames at globalSpeed 1
		warp.globalSpeed = 1;
		WarpMaster.RunWarp task = warp.new RunWarp();
		task.onPreExecute();
		surface.limit = surface.frames + 40;
		warp.infocus = true;
		task.doInBackground();
		for (WarpMaster.Ray r : task.ray) {
			assertTrue(r.distanceOut <= Math.min(warp.x, warp.y) / 2);
		}
	}
}
