package com.bravalin.farhodomotica.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helpers for the private preferences file "ShPrefIDs", where the user identifier is kept under
 * the key "idU".
 */
public final class Prefs
{
    /* Función: get
                Devuelve el fichero de preferencias compartidas ShPrefIDs
       Return: SharedPreferences */
    public static SharedPreferences get(Context context)
    {
        return context.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
    }

    /* Función: getIdu
                Busca el identificador de usuario en el fichero de preferencias compartidas ShPrefIDs
       Return: Identificador como String (null si no existe) */
    public static String getIdu(Context context)
    {
        // Leo el idu del fichero de preferencias
        SharedPreferences prefs = context.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
        // null when no identifier has been stored yet.
        String idu = prefs.getString("idU", null);

        return idu;
    }

    /* Función: setIdu
                Guarda el identificador 'idu' de usuario en el fichero de preferencias compartidas ShPrefIDs.
                Si ya existe lo sustituye */
    public static void setIdu(Context context, String idu)
    {
        SharedPreferences prefs = context.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("idU", idu);
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }
}
