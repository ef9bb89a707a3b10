package com.bravalin.farhodomotica.utils.dbentities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravalin.farhodomotica.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contiene todos los datos necesarios de un sensor
 */
public class Sensor implements Serializable {
    /**
     * Instances serialized under this value can no longer be read back once it changes.
     */
    private static final long serialVersionUID = 4L;

    // Constantes
    private static String LOG_TAG = "Sensor";

    private int type;
    private String name;
    private int state;
    /**
     * Zone must stay Serializable, or serializing a Sensor fails on this field.
     */
    private Zone associatedZone;

    /**
     * Constructor explícito
     * @param type
     *      211 - Sensor de Movimiento
     *      212 - Sensor de Inundación
     *      213 - Sensor de Incendio
     *      214 - Sensor de Gas
     *      232 - Sensor de Cámara
     *      225 - Sensor genérico 1
     *      226 - Sensor genérico 2
     *      227 - Sensor genérico 3
     *      228 - Sensor genérico 4
     *      229 - Sensor genérico 5
     *      230 - Sensor genérico 6
     * @param name Nombre del Sensor
     * @param state Estado en que se encuentra el sensor
     * @param associatedZone Zona a la que pertenece el sensor.
     *
     */
    public Sensor(int type, String name, int state, Zone associatedZone) {
        this.type = type;
        this.name = name;
        this.state = state;
        this.associatedZone = associatedZone;
    }

    protected static void saveSensor(
            SQLiteDatabase db,
            int type,
            int command,
            boolean multipleZones,
            int associatedZone
    ){
        ContentValues values = new ContentValues();

        // Tabla según el tipo de módulo
        String nameTable;
        // Type 200 rows go to FavoritesLoad, which gets no moduleType column. Every other type
        // goes to Favorites tagged with its moduleType.
        if(type == 200) {
            nameTable = "FavoritesLoad";

        }else {
            nameTable = "Favorites";
            values.put("moduleType", type);
        }

        try {
            // Los nombres son los mismos y no cambian en ninguna de las tablas
            // de favoritos sea cual sea su tipo
            values.put("command", command);
            // New rows always take favorite slot 1.
            values.put("favoriteNumber", 1);
            values.put("multipleZones", multipleZones);
            // SQLiteDatabase.insert reports a failed insert by returning -1, which is not checked.
            // The catch only covers thrown exceptions.
            values.put("associatedZone", associatedZone);

            // Insertar la nueva fila
            db.insert(
                    nameTable,
                    null,
                    values
            );

        } catch (Exception ex) {
            // Errors are only printed, and the caller is not told whether the row was saved.
            ex.printStackTrace();
        }

    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Zone getAssociatedZone() {
        return associatedZone;
    }

    public void setAssociatedZone(Zone associatedZone) {
        this.associatedZone = associatedZone;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Devuelve todos los sensores de seguridad guardados en la tabla SecurityModule de la BD
     * @param db Base de datos de entrada. DEBE TENERLA incializada.
     * @return Lista con registros de sensores. Solo contiene la información parcial:
     * tipo de sensor, nombre y zona a la que pertenecen.
     */
    public static List<Sensor> getAllSecurityModules(SQLiteDatabase db){
        String[] projection = {
                "moduleType",
                "name",
                "associatedZone"
        };

        // This sorts by the first projected column, moduleType.
        String sortOrder = "1 ASC";
        List<Sensor> list = new ArrayList<>();

        // Constantes para el query
        String table = "SecurityModule";
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;

        Cursor c = null;

        try{
            c = db.query(
                    table,  // tabla...
                    projection,             // lista de columnas...
                    selection,              // cláusula WHERE...
                    selectionArgs,          // argumentos del WHERE...
                    groupBy,                // don't group the rows
                    having,                 // don't filter by row groups
                    sortOrder               // expresión ORDER BY
            );

            // En caso de que la consulta devuelva filas
            if (c!=null && c.moveToFirst()) {
                do {
                    // Only the type, name and zone code come from the table. State starts at 0 and
                    // the zone name is empty.
                    Sensor sensor = new Sensor(
                            c.getInt(0),
                            c.getString(1),
                            0,
                            new Zone(c.getInt(2), "")
                    );

                    list.add(sensor);

                } while (c.moveToNext());
            }
        }catch (Exception e){
            // On any read error the caller gets an empty list rather than a partial one.
            e.printStackTrace();
            // Borramos todos los registros de la lista
            list.removeAll(list);
        }finally {
            // Cerramos siempre el cursor
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }


        return list;
    }

    /**
     * Devuelve el color que se le debe aplicar a un
     * recuadro que represente cualquiera de los estados del sensor.
     * @param context Contexto donde se encuentra el sensor
     * @return Valor del color obtenido de los recursos
     */
    public static int getColorRsrcID(Context context, Sensor sensor) {
        // CASOS DE EXCEPCIÓN
        // Sensor de Cámara
        if (sensor.getType() == 232) {

            // Camera states are 0 for off and 1 for on. Any other value means not programmed.
            switch (sensor.getState()) {

                // Sensor desactivado
                case 0:
                    return context.getResources().getColor(R.color.colorPrimaryDark);

                // Sensor Activado
                case 1:
                    return context.getResources().getColor(R.color.green_active);

                // Sensor No Programado
                default:
                    return context.getResources().getColor(R.color.prog_grey);
            }

        }
        // Resto de sensores (excepto cámara)
        else {

            // For other sensors, 0 means not installed, 2 means active and 3 means active and
            // tripped. Any other value is shown as inactive.
            switch (sensor.getState()) {
                // Sensor activo
                case 2:
                    return context.getResources().getColor(R.color.green_active);
                // Sensor activo y saltado
                case 3:
                    return context.getResources().getColor(R.color.red_raised);
                // Sensor no instalado
                case 0:
                    return context.getResources().getColor(R.color.prog_grey);

                // Sensor inactivo
                default:
                    return context.getResources().getColor(R.color.colorPrimaryDark);
            }

        }
    }

    /**
     * Generic sensors (225 to 230) are not matched here and fall back to the unknown label.
     */
    public static String getSensorTypeNoGenericsAsString(Context context, int typeProgram){

        switch (typeProgram) {
            case 211:
                return context.getString(R.string.sensor_presence);
            case 212:
                return context.getString(R.string.sensor_flooding);
            case 213:
                return context.getString(R.string.sensor_fire);
            case 214:
                return context.getString(R.string.sensor_gas);
            // Camera
            case 232:
                return context.getString(R.string.sensor_camera);

            default:
                return context.getString(R.string.unknown_zone);
        }
    }

    public static String getSensorTypeAsString(Context context, int typeProgram){

        switch (typeProgram) {
            case 211:
                return context.getString(R.string.sensor_presence);
            case 212:
                return context.getString(R.string.sensor_flooding);
            case 213:
                return context.getString(R.string.sensor_fire);
            case 214:
                return context.getString(R.string.sensor_gas);
            case 225:
                return context.getString(R.string.sensor_generec1);
            case 226:
                return context.getString(R.string.sensor_generec2);
            case 227:
                return context.getString(R.string.sensor_generec3);
            case 228:
                return context.getString(R.string.sensor_generec4);
            case 229:
                return context.getString(R.string.sensor_generec5);
            case 230:
                return context.getString(R.string.sensor_generec6);
            // Camera
            case 232:
                return context.getString(R.string.sensor_camera);
            default:
                return context.getString(R.string.unknown_zone);
        }
    }

    // Todos los sensores excepto la cámara
    public int getMemoryPosition(String[] modules_security) {
        int memoryPosition;
        // Indexes 0 and 1 are skipped. Every entry from index 2 on must parse as an integer, or
        // parseInt throws NumberFormatException.
        int moduleSecurityPosition = 2; // Buscar a partir del índice 2
        int codeAssociatedZone = associatedZone.getCode();

        // If no entry matches the zone code, the loop ends with the index equal to
        // modules_security.length, and that index is still used below.
        while(moduleSecurityPosition < modules_security.length){
            if(Integer.parseInt(modules_security[moduleSecurityPosition]) == codeAssociatedZone){
                break;
            }
            moduleSecurityPosition++;
        }

        /**
         * Cojo la primera posición. Posición válida equivalente a bit menos significativo
         * de cada estado del módulo de seguridad = 7 posiciones después de la primera del módulo de
         * seguridad (siendo esta la que almacena la zona) para los seis tipos de sensores.
         */
        memoryPosition = moduleSecurityPosition + 7;
        // Each sensor type's block is 120 positions after the previous one. For example, a zone
        // found at index 3 with type 212 gives 3 + 7 + 840 = 850.
        switch (type){
            case 211:
                memoryPosition += 720;
                break;
            case 212:
                memoryPosition += 840;
                break;
            case 213:
                memoryPosition += 960;
                break;
            case 214:
                memoryPosition += 1080;
                break;
            case 225:
                memoryPosition += 1200;
                break;
            case 226:
                memoryPosition += 1320;
                break;
            case 227:
                memoryPosition += 1440;
                break;
            case 228:
                memoryPosition += 1560;
                break;
            case 229:
                memoryPosition += 1680;
                break;
            case 230:
                memoryPosition += 1800;
                break;
            default:
                // The camera (232) and any unknown type end up here and return -2.
                Log.e(LOG_TAG, "getMemoryPosition() --> type="+type);
                // Valores erróneos....
                memoryPosition = -2;
                break;
        }

        return memoryPosition;
    }

    public static String getStateAsString(Context context, Sensor sensor){
        // This uses the same state codes as getColorRsrcID, so label and colour stay consistent.
        if (sensor.getType() == 232) {

            switch (sensor.getState()) {

                // Sensor desactivado
                case 0:
                    return context.getString(R.string.inactive);

                // Sensor Activado
                case 1:
                    return context.getString(R.string.active);

                // Sensor No Programado
                default:
                    return context.getString(R.string.not_progrmmed);
            }

        }
        // Resto de sensores (excepto cámara)
        else {

            switch (sensor.getState()) {
                // Sensor activo
                case 2:
                    return context.getString(R.string.active);
                // Sensor activo y saltado
                case 3:
                    return context.getString(R.string.active_and_raised_state);
                // Sensor no instalado
                case 0:
                    return context.getString(R.string.uninstalled);

                // Sensor inactivo
                default:
                    return context.getString(R.string.inactive);
            }

        }
    }
}
