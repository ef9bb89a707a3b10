package com.bravalin.farhodomotica.camera;

/**
 * Clase POJO en la que se guardan variables globales compartidas.
 */
public class GlobalVars 
{
	/**
	 * Static, so one value is shared across the whole process; it starts false.
	 */
	public static boolean movementReleased;

}
