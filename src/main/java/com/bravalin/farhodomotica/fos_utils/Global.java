package com.bravalin.farhodomotica.fos_utils;

/**
 * Estado compartido del video de las cámaras HD (SDK).
 */
public class Global {

	// result of the last OpenVideo (0 = video open)
	public static int OPEN_VIDEO_STATE = -1;

	// true while the video of the HD camera has to be received and drawn
	public static volatile boolean isReceiveData = false;
}
