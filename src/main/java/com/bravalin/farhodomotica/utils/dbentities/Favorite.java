package com.bravalin.farhodomotica.utils.dbentities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.List;

/**
 * A command with its zones and module type; the static helpers keep stored favorites numbered 1 to
 * 5 per module.
 */
public class Favorite {

    private static String LOG_TAG = "Favorite";

    // El comando que se mandara
    private int command;
    // A que zonas afecta
    private List<Zone> zones;
    // Afecta a varias zonas?
    private boolean multiple;
    // Que modulo esta asociado
    private int modType;

    public Favorite(int comm, List<Zone> zon, boolean mult, int modType) {
        this.command = comm;
        this.zones = zon;
        this.multiple = mult;
        this.modType = modType;
    }

    /**
     * Frees slot 1 for a new favorite: type 200 uses FavoritesLoad with no module filter, other
     * types share Favorites filtered by moduleType.
     */
    public static void increaseFavID(SQLiteDatabase db, int myType) {
        // modifica los ID de los favoritos en orden a borrar el ultimo e insertar el nuevo primero
        try {
            // determina la tabla a utilizar
            String table = "";
            if (myType == 200) {
                table = "FavoritesLoad";
            } else {
                table = "Favorites";
            }
            // borras el ultimo
            db.delete(table, "favoriteNumber = 5" + (myType == 200 ? "" : " AND moduleType =" + myType), null);
            // actualizar los del resto
            ContentValues values = new ContentValues();
            if (myType == 200) {
                // Must run from 4 down to 1 so each row moves into a slot already emptied; going
                // upward would push every row into slot 5.
                for (int i = 4; i >= 1; i--) {
                    values.put("favoriteNumber", i + 1);
                    db.update(table, values, "favoriteNumber=" + i, null);
                    values.clear();
                }
            } else {
                for (int i = 4; i >= 1; i--) {
                    values.put("favoriteNumber", i + 1);
                    db.update(table, values, "favoriteNumber=" + i + " AND moduleType =" + myType, null);
                    values.clear();
                }
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "Excepción en increaseFavID()" + e.getMessage());
        }
    }

    /*
     * Actualiza los indices de numeros de favoritos tras borrar o guardar uno nuevo
     */
    public static void updateFavoriteNumbers(SQLiteDatabase favDB, int myType) {

        // determina la tabla a utilizar
        String table = "";
        if (myType == 200) {
            table = "FavoritesLoad";
        } else {
            table = "Favorites";
        }
        // filtro por tipo de modulo (solo en la tabla compartida)
        String typeFilter = (myType == 200 ? "" : " AND moduleType =" + myType);
        // buscara el primer hueco (que no exista el favoriteNumber)
        Cursor c = null;
        String[] param = new String[]{"favoriteNumber"};
        try {

            ContentValues values = null;
            for (int j = 1; j <= 5; j++) {
                c = favDB.query(table, param, "favoriteNumber=" + j + typeFilter, null, null, null, null);
                // Si no se encuentra, el slot esta libre
                if (!c.moveToFirst()) {
                    // Se busca el siguiente favorito para asignarle el numero
                    values = new ContentValues();
                    values.put("favoriteNumber", String.valueOf(j));
                    // Favorito en posicion j+1
                    if (favDB.update(table, values, "favoriteNumber=" + (j + 1) + typeFilter, null) <= 0) {
                        // Favorito en posicion j+2
                        if (favDB.update(table, values, "favoriteNumber=" + (j + 2) + typeFilter, null) <= 0) {
                            // Favorito en posicion j+3
                            if (favDB.update(table, values, "favoriteNumber=" + (j + 3) + typeFilter, null) <= 0) {
                                // Favorito en posicion j+4
                                if (favDB.update(table, values, "favoriteNumber=" + (j + 4) + typeFilter, null) <= 0) {
                                    // Si quedan favoritos posteriores sin mover es un error. Borro todos
                                    if (DatabaseUtils.queryNumEntries(favDB, table, "favoriteNumber>" + j + typeFilter) > 0) {
                                        // For type 200 this deletes every row in FavoritesLoad;
                                        // otherwise every favorite of this module.
                                        favDB.delete(table, myType == 200 ? null : "moduleType =" + myType, null);
                                    }
                                }
                            }
                        }
                    }
                }
                // Closed on every pass because the next iteration assigns a new cursor to c.
                c.close();
            }
            // cierra el cursor si esta abierto
            if (c != null && !c.isClosed())
                c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // cierra el cursor si esta abierto
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Always inserts as number 1, so slot 1 must be freed first, as increaseFavID does, or two
     * rows share it. moduleType is stored only in the Favorites table.
     */
    public static void saveFavorite(SQLiteDatabase favDB, int myType, int command, boolean multiple, int zone) {
        ContentValues values = new ContentValues();
        // determina la tabla a utilizar y el num de parametros
        String table = "";
        if (myType == 200) {
            table = "FavoritesLoad";
        } else {
            values.put("moduleType", myType);
            table = "Favorites";
        }
        try {
            values.put("command", command);
            values.put("favoriteNumber", 1);
            values.put("multipleZones", multiple);
            values.put("associatedZone", zone);
            favDB.insert(table, null, values);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Excepción guardando un favorito" + e.getMessage());
        }
    }

    public List<Zone> getZones() {
        return zones;
    }

    public void setZones(List<Zone> zones) {
        this.zones = zones;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public int getModType() {
        return modType;
    }

    public void setModType(int modType) {
        this.modType = modType;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    /**
     * Joins zone names with ", "; gives "" when zones is null or empty.
     */
    public String getZonesNames() {
        boolean first = true;
        String ret = "";
        if (zones == null)
            return ret;
        for (Zone z : zones) {
            if (first) {
                first = false;
                ret = z.getName();
            } else {
                ret = ret + ", " + z.getName();
            }
        }
        return ret;
    }

}
