/*
 * Sets up process-wide state when the application starts. onCreate turns on crash-report
 * collection, hands the application context to AppContextProvider, and then measures the default
 * display. It stores the display metrics, the full screen size, the screen's shorter side and the
 * navigation bar's two sides in static fields, which the static getters return. The class also
 * holds static flags, counters and override sizes that other code reads and writes. The display
 * getters are only meaningful once onCreate has run.
 */
package com.garmin.android.apps.garminusblinkserver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import shared.core.app.context.util.AppContextProvider;

public class GarminUsbLinkServerApp extends Application {

	/**
	 * onCreate fills this object in place through getMetrics, so getDensityDpi returns whatever a
	 * fresh DisplayMetrics holds until then.
	 */
	public static DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Stays null until onCreate assigns it, so calling getRealWidth or getRealHeight earlier
	 * throws NullPointerException.
	 */
	public static Point realSize;
	/**
	 * The smaller of the real width and height: a 2340x1080 screen gives 1080 in either
	 * orientation.
	 */
	public static int shortSide;

	public static boolean isStarted = false;
	public static boolean isConnected = false;
	public static boolean isPaused = false;
	public static boolean isRunning = false;
	public static boolean isUsbAttached = false;
	public static int screenOrientation = 0;
	public static boolean isFirstRun = false;
	public static int navBarLongSide = 0;
	public static int navBarShortSide = 0;
	public static int counterN = 0;
	public static int counterO = 0;
	/**
	 * Both stay 0 unless setOverrideSize is called.
	 */
	public static int overrideWidth = 0;
	public static int overrideHeight = 0;
	public static int counterR = 0;
	public static int sServerInitSettingStage = 0;
	
	/**
	 * Evaluated once at class load from the OS release string: a release of "13" gives
	 * "13.usbhid".
	 */
	public static final String usbHidSuffix = Build.VERSION.RELEASE + ".usbhid";

	public static String []  supportedVideoMimeTypes = new String[] {"video/raw", "video/avc"};

	/**
	 * getElapsedMillis subtracts this from the wall clock, so while it is 0 the result is the raw
	 * epoch time, and changes to the device clock shift the result.
	 */
	public static long startTimeMillis = 0;

 	public static void logInfo(String tag, String message) {
	}

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logDebug(String message) {
		logDebug(GarminUsbLinkServerApp.class.getSimpleName(), message);
	}

	public static void logMessage(String message) {
	}

	public static long getElapsedMillis() {
		return System.currentTimeMillis() - startTimeMillis;
	}

	/**
	 * getSize reports the area available to the app, which excludes system decorations such as the
	 * navigation bar; getNavigationBarSize relies on that difference.
	 */
	private static Point getDisplaySize(final Context context) {
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display d = windowManager.getDefaultDisplay();
		Point outPoint = new Point();
		d.getSize(outPoint);
		return outPoint;
	}
	public static int getDensityDpi(){
		return displayMetrics.densityDpi;
	}
	public static int getRealHeight() {
		return realSize.y;
	}
	public static int getShortSide() {
		return shortSide;
	}
	public static int getRealWidth() {
		return realSize.x;
	}
	/**
	 * Finds the bar by comparing the usable size with the real size. A width gap is checked first
	 * and means a bar on the right: real 2340x1080 and usable 2214x1080 give (126, 1080).
	 * Otherwise a height gap means a bottom bar: real 1080x2340 and usable 1080x2214 give (1080,
	 * 126). With no gap the result is (0, 0). If both dimensions differ, only the right-side case
	 * is reported.
	 */
	public static Point getNavigationBarSize(final Context context) {
		final Point appUsableSize = getDisplaySize(context);
		final Point realScreenSize = getRealDisplaySize(context);

		// navigation bar on the right
		if (appUsableSize.x < realScreenSize.x) {
			return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
		}

		// navigation bar at the bottom
		if (appUsableSize.y < realScreenSize.y) {
			return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
		}

		// navigation bar is not present
		return new Point();
	}
	/**
	 * API 17 and later uses getRealSize. API 14 to 16 calls getRawWidth and getRawHeight by
	 * reflection, and any reflection failure is swallowed, leaving 0 in the unset fields. Below
	 * API 14 it returns (0, 0).
	 */
	private static Point getRealDisplaySize(final Context context) {
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display d = windowManager.getDefaultDisplay();

		Point realPt = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			d.getRealSize(realPt);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				realPt.x = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
				realPt.y = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}

		return realPt;
	}
	
	public static int getOrientationPortrait(){
		return Configuration.ORIENTATION_PORTRAIT;
	}
	
	public static int getOrientationLandscape(){
		return Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Gets the StatusBar Height
	 */
	public static int getStatusBarHeight(final Context context) {
		// The context is cast to Activity, so any other context throws ClassCastException. The
		// height is the top of the decor view's visible frame, which can be 0 before layout or
		// when the bar is hidden. In that case it falls back to the platform's internal dimension
		// resource, and if that lookup fails it prints the error and returns 0.
		Rect rectgle= new Rect();
		Window window= ((Activity) context).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int StatusBarHeight= rectgle.top;
		if (StatusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				// The reflected field holds a resource id, not a size, and getDimensionPixelSize
				// turns it into pixels for the current density.
				int x = Integer.parseInt(field.get(obj).toString());
				StatusBarHeight = context.getResources().getDimensionPixelSize(x);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return StatusBarHeight;
	}

	public static void setOverrideSize(final int width, final int height) {
		overrideWidth = width;
		overrideHeight = height;
	}

	/**
	 * The context is published before any measuring, so code that reads AppContextProvider
	 * afterwards finds it set. realSize must be assigned before shortSide is derived from it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

		AppContextProvider.setAppContext(this.getApplicationContext());
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		realSize = getRealDisplaySize(getApplicationContext());
		shortSide = realSize.y < realSize.x ? realSize.y : realSize.x;
		Point navSize = getNavigationBarSize(getApplicationContext());
		// Splits the bar size into short and long sides whatever its position: (126, 1080) gives
		// 126 and 1080, and no bar gives 0 and 0.
		navBarShortSide = navSize.x < navSize.y ? navSize.x : navSize.y;
		navBarLongSide = navSize.x >= navSize.y ? navSize.x : navSize.y;
	}


}
