package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Detecta cuando la aplicación pasa a segundo plano (ninguna de sus pantallas está visible).
 * El indicador queda activo hasta que se borra con setApplicationIsInForeground(): cada pantalla lo
 * comprueba en onResume() y, si está activo, vuelve a empezar desde MainActivity.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	/**
	 * Starts as true and stays true until a screen calls setApplicationIsInForeground().
	 */
	private static boolean inBackground = true;
	/**
	 * Both counters only grow. When they are equal, every started screen has stopped.
	 */
	private int started = 0;
	private int stopped = 0;

	public static void init(Application application) {
		inBackground = true;
		application.registerActivityLifecycleCallbacks(new MyLifecycleHandler());
	}

	public static boolean isApplicationInBackground() {
		return inBackground;
	}

	public static void setApplicationIsInForeground() {
		inBackground = false;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		started++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		stopped++;
		// Ninguna pantalla visible: la aplicación ha salido de la pantalla (un giro no cuenta)
		if (started == stopped && !activity.isChangingConfigurations()) {
			inBackground = true;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
