package com.bravalin.farhodomotica.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.bravalin.farhodomotica.R;

import java.lang.reflect.Field;

/** Utilidades varias */
public class Utils
{
    /**
     * Used only to read string resources in getActionAsString.
     */
    private Context context;

    /**
     * Constructor para el acceso a valores de strings
     */
    public Utils(Context context)
    {
        this.context = context;
    }

    /**
     * Devuelve un string explicativo de la instrucción que corresponda
     */
    public String getActionAsString(int zoneType, int value, int currentTemperatureUnit)
    {
        // Computed for every type, but the default branch below does not use it.
        String valueAsString = getTextualInstructionWithUnits(zoneType, value, currentTemperatureUnit);

        switch (zoneType)
        {
            // Zone types here: 199 temperature, 201 lights, 202 blinds. Any other type is a load
            // where value 2 means off and every other value on.
            case 199:
                // Las temperaturas usan el string para temperatura si llegan a este punto
                return String.format(context.getString(R.string.temp_to_string_value_no_c), valueAsString);

            case 201:
                // Luces
                return String.format(context.getString(R.string.ligths_to_string_value), valueAsString);

            case 202:
                // Persianas
                return String.format(context.getString(R.string.blinds_to_string_value), valueAsString);

            default:
                // Cargas varias
                if (value == 2)
                    return context.getString(R.string.fav_load_off);
                else
                    return context.getString(R.string.fav_load_on);
        }
    }

    /**
     * Devuelve un string con la instrucción textual con sus unidades si así lo requiere, por ejemplo en la temperatura,
     * a partir de un valor numérico
     */
    public static String getTextualInstructionWithUnits(int zoneType, int value, int temperatureUnit)
    {
        String strResult = "";

        switch (zoneType)
        {
            // Units 36 and 136 select Fahrenheit, and any other unit Celsius. OFF is 32 in
            // Fahrenheit and 0 in Celsius, the same temperature in both scales.
            case 199:
                // Estamos ante una zona de temperatura
                // Compruebo las unidades de temperatura en uso
                if (temperatureUnit == 36 || temperatureUnit == 136)
                {
                    // Estamos en Fahrenheit
                    if (value == 32)
                        strResult = "OFF";
                    else
                        strResult = String.valueOf(value) + " ºF";
                }
                else
                {
                    // Estamos en Celsius
                    if (value == 0)
                        strResult = "OFF";
                    else
                        strResult = String.valueOf(value) + " ºC";
                }
                break;

            // Types 200 and 232 are on/off zones: only 1 is ON, and every other value is OFF.
            case 200:
            case 232:
                // Estamos ante una zona de tipo ON/OFF
                if (value == 1)
                    strResult = "ON";
                else
                    strResult = "OFF";
                break;

            // Position codes: 1 and 15 are 100 %, 14 down to 5 step by 10 % (9 gives (9 - 5) x 10
            // = 40 %), and 2 is OFF. Codes 3 and 4 and any value not listed return the empty
            // string.
            default:
                // Estamos ante una zona de tipo persiana (u otros con posición 0 - 100%)
                switch (value)
                {
                    case 1:
                        strResult = "100 %";
                        break;

                    case 15:
                        strResult = "100 %";
                        break;

                    case 14:
                        strResult = "90 %";
                        break;

                    case 13:
                        strResult = "80 %";
                        break;

                    case 12:
                        strResult = "70 %";
                        break;

                    case 11:
                        strResult = "60 %";
                        break;

                    case 10:
                        strResult = "50 %";
                        break;

                    case 9:
                        strResult = "40 %";
                        break;

                    case 8:
                        strResult = "30 %";
                        break;

                    case 7:
                        strResult = "20 %";
                        break;

                    case 6:
                        strResult = "10 %";
                        break;

                    case 5:
                        strResult = "0 %";
                        break;

                    case 2:
                        strResult = "OFF";
                        break;
                }
                break;
        }

        return strResult;
    }

    /**
     * Comprueba si hay conexión wifi
     * @return <b>true</b> si existe la conexión con éxito. En caso contrario devuelve <b>false</b> */
    public static boolean isWifiConnected(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi counts; a mobile data connection alone returns false.
        if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Comprueba si el tipo de pantalla es XLarge
     * @return <b>true</b> si es XLarge. En caso contrario devuelve <b>false</b> */
    public static boolean isXlargeScreen(Context context)
    {
        int screenSize  = Configuration.SCREENLAYOUT_SIZE_SMALL;
        try
        {
            final Configuration conf = context.getResources().getConfiguration();
            final Class<?> cls = conf.getClass();
            // screenLayout is read through reflection. If anything fails, the size stays SMALL and
            // the result is false.
            final Field f = cls.getDeclaredField("screenLayout");
            screenSize  = f.getInt(conf);
        }
        catch (Exception e){}

        return (screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Comprueba el tipo de pantalla
     * @return <b>screenSize</b> Entero con el tamaño definido */
    public static int screenType(Context context)
    {
        // Falls back to SCREENLAYOUT_SIZE_SMALL when the field can't be read. The result is one of
        // the Configuration.SCREENLAYOUT_SIZE_* values.
        int screenSize  = Configuration.SCREENLAYOUT_SIZE_SMALL;
        try
        {
            final Configuration conf = context.getResources().getConfiguration();
            final Class<?> cls = conf.getClass();
            final Field f = cls.getDeclaredField("screenLayout");
            screenSize  = f.getInt(conf);
        }
        catch (Exception e){}

        screenSize  = screenSize  & Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenSize;
    }

    /**
     * Convierte pixeles a dip
     * @param pixels
     * @param context
     * @return <b>float</b> Devuelve un float con el valor convertido */
    public static float pixelsToDip(int pixels, Context context)
    {
        float scale = context.getResources().getDisplayMetrics().density;

        // 300 px at density 2.0 gives 150 dp.
        return pixels / scale;
    }

    /**
     * Cierra el teclado si hay una vista con el foco
     */
    public static void hideKeyboard(@NonNull Activity activity)
    {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to close the keyboard from, so nothing is
        // done.
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Bloquea los doble clicks en un View para evitar múltiples llamadas
     * @param v View a tratar */
    public static void noDoubleClick(View v)
    {
        // The default lock is one second.
        noDoubleClick(v, 1000);
    }

    /**
     * Bloquea los doble clicks en un View para evitar múltiples llamadas
     * @param v View a tratar
     * @param delay Tiempo de bloqueo en milisegundos */
    public static void noDoubleClick(final View v, long delay)
    {
        v.setClickable(false);
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the UI thread. The Runnable holds the view until the delay ends.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                v.setClickable(true);
            }
        }, delay);
    }
}
