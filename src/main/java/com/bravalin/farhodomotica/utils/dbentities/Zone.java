package com.bravalin.farhodomotica.utils.dbentities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contiene todos los datos necesarios de una zona
 */
public class Zone implements Serializable{
    /**
     * Instances serialized under this value, including those held by Sensor, can no longer be read
     * back once it changes.
     */
    private static final long serialVersionUID = 1L;

    private static String LOG_TAG = "Zone";

    private String name;
    private int code;
    /**
     * Every new zone starts as NOT_PROGRAMMED until one of the setters changes it.
     */
    private Constants.PROGRAM_STATUS programStatus;


    /**
     * Constructor explícito
     * @param code Identificador de la zona (id)
     * @param name Nombre de la zona
     */
    public Zone(int code, String name){
        this.name = name;
        this.code = code;
        this.programStatus = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
    }

    public Constants.PROGRAM_STATUS getProgramStatus() {
        return programStatus;
    }

    /**
     * Asigna el status del programa de la zona.
     * @param programStatus Status de la zona en si esta tiene programado encendido o apagado
     * a una hora concreta. Las constantes
     * NOT_PROGRAMMED - sin programar
     * ACTIVE - programado para encendido
     * INACTIVE - programado para apagado
     */
    public void setProgramStatus(Constants.PROGRAM_STATUS programStatus) {
        this.programStatus = programStatus;
    }

    /**
     * Asigna el status del programa de la zona a partir de su código.
     * @param programStatus Código del status:
     * 1 - programado para apagado
     * 2 - programado para encendido
     * cualquier otro valor - sin programar
     */
    public void setProgramStatus(int programStatus) {
        switch (programStatus) {
            case 2:
                this.programStatus = Constants.PROGRAM_STATUS.ACTIVE;
                break;

            case 1:
                this.programStatus = Constants.PROGRAM_STATUS.INACTIVE;
                break;

            // Sin programar
            default:
                this.programStatus = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
                break;
        }
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public static List<Zone> getAllZones(SQLiteDatabase db, int typeScreen){
        String[] projection = {
                "identifier",
                "name"
        };

        // This sorts by the first projected column, identifier. A typeScreen of 200 reads
        // ZoneLoad, anything else reads Zone.
        String sortOrder = "1 ASC";
        List<Zone> list = new ArrayList<>();

        // Constantes para el query
        String table = (typeScreen == 200)? "ZoneLoad":"Zone";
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
                    Zone zone = new Zone(c.getInt(0), c.getString(1));

                    list.add(zone);

                } while (c.moveToNext());
            }
        }catch (Exception e){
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

    public int getNumberOfModules(SQLiteDatabase db, int typeModule){
        Cursor c = null;
        // The same typeModule value both picks the table and filters the moduleType column.
        String table = (typeModule == 200)? "ModuleLoad" : "Module";

        try {
            c = db.query(
                    // tabla...
                    table,
                    // columna...
                    new String[]{"id"},
                    // cláusula WHERE...
                    "moduleType = " + typeModule + " AND " +
                            "associatedZone = " + this.code,
                    // don't provide any arguments.
                    null,
                    null,
                    null,
                    null
            );

            // getCount needs no cursor positioning, and it returns 0 when this zone has no modules
            // of the type.
            return c.getCount();
        }catch (Exception ex){
            // A result of -1 means the query failed, which callers can tell apart from 0 modules.
            return -1;
        }finally {
            // Cerramos siempre el cursor
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    public static int getNumberOfZones(int codeRequest, SQLiteDatabase db){

        Cursor c = null;
        // A codeRequest of 200 counts ZoneLoad rows, and any other value counts Zone rows.
        String table = (codeRequest == 200)? "ZoneLoad" : "Zone";

        try {
            c = db.query(
                    // Tabla...
                    table,
                    // Columna...
                    new String[]{"identifier"},
                    null, //WHERE ...
                    null, // Argumentos para las columnas en el WHERE...
                    null, // GROUP BY ...,
                    null, // don't filter by row groups
                    null // orden
            );

            // moveToFirst fails only when the table is empty, which falls through to return 0.
            if (c.moveToFirst()){
                return c.getCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }finally {
            // Cerramos siempre el cursor en un entorno operativo
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        // Reached only for an empty table. Errors return -1 from the catch.
        return 0;
    }

    public static String getProgramStatusAsString(Context context, Constants.PROGRAM_STATUS programStatus) {
        switch (programStatus) {
            case ACTIVE:
                return context.getString(R.string.prog_active);
            case INACTIVE:
                return context.getString(R.string.prog_inactive);
            // No programado
            default:
                return context.getString(R.string.not_progrmmed);
        }
    }

    public static String getProgramStatusAsString(Context context, int program) {
        switch (program) {
            case 2:
                return context.getString(R.string.prog_active);
            case 1:
                return context.getString(R.string.prog_inactive);
            default:
                return context.getString(R.string.not_progrmmed);
        }
    }

    /**
     * Devuelve el nombre de la zona a través de DataBase a partir de su ID.
     * Funciona tanto para zonas de control como para zonas de carga.
     *
     * @param db Base de datos de donde se obtiene es nombre. DEBE TENERLA incializada.
     * @param a_code ID de la zona
     * @return Nombre de la zona. NULL si ocurre algún error de lectura
     */
    public static String getZoneName(SQLiteDatabase db, int typeRequest, int a_code){
        Cursor c = null;
        String table = (typeRequest == 200)? "ZoneLoad" : "Zone";

        try {

            c = db.query(
                    // Tabla...
                    table,
                    // Columna...
                    new String[]{"name"},
                    "identifier = " + a_code, //WHERE ...
                    null, // Argumentos para las columnas en el WHERE...
                    null, // GROUP BY...,
                    null, // don't filter by row groups
                    null // orden
            );

            // With no matching row, moveToFirst fails and getString throws. The catch turns that
            // into a null result.
            c.moveToFirst();
            return c.getString(c.getColumnIndex("name"));

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Cerramos siempre el cursor en un entorno operativo
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Obtiene la lista de zonas con un módulo de control en particular
     * @param typeModule Tipo de módulo del que se extraerán las zonas asociadas.
     * @return Lista de zonas. En caso de error devilve NULL.
     */
    public static List<Zone> getZonesWithMod(SQLiteDatabase db, int typeModule){

        String[] log_array = new String[2];
        log_array[0] = "id";
        log_array[1] = "associatedZone";
        Cursor c = null;
        String selection;
        String table;
        String tableZones;

        try {
            if(typeModule == 200){
                table = "ModuleLoad";
                tableZones = "ZoneLoad";
            }else{
                table = "Module";
                tableZones = "Zone";
            }
            // typeModule is concatenated into the WHERE clause, so it must be an int as declared,
            // not text.
            selection = "moduleType = " + typeModule;

            c = db.query(
                    // Tabla...
                    table,
                    // Columna...
                    log_array,
                    selection, //WHERE ...
                    null, // Argumentos para las columnas en el WHERE...
                    null, // GROUP BY...,
                    null, // don't filter by row groups
                    "1 ASC" // orden
            );

            // Códigos de las zonas asociadas (columna 1)
            List<Integer> zoneCodeList = Constants.getIntegerList(c, 1, true);

            // ###### LECTURA DE TODAS LAS ZONAS ########
            if(zoneCodeList != null){
                String[] projection_zones = {"name"};
                List<Zone> returnList = new ArrayList<>();
                // One query per zone code, in the order of the list built from the module rows.
                for(int zoneCode : zoneCodeList){
                    // Obtención del nombre de la zona
                    c = db.query(
                            // Tabla
                            tableZones,
                            // Columna
                            projection_zones,
                            // WHERE
                            "identifier = " + zoneCode,
                            // Argumentos
                            null,
                            // GROUP BY ,
                            null,
                            // Filtros de grupo de filas
                            null,
                            // Orden
                            null
                    );

                    // If any zone code has no row in the zone table, getString throws here and the
                    // whole method returns null instead of a partial list.
                    c.moveToFirst();

                    // Se añade la nueva zona a la lista
                    returnList.add(new Zone(
                            zoneCode,
                            c.getString(c.getColumnIndex("name"))
                    ));
                }
                return returnList;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Cerramos siempre el cursor en un entorno operativo
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        // Reached on any exception or when no code list was built. Callers must handle null, not
        // just an empty list.
        return null;
    }

    public boolean deleteZoneInDB(SQLiteDatabase db, int a_typeRequest){
        // Checkear dependencias
        Cursor c = null;

        try {
            String clause;
            String tableModule, tableFavorites, tableProgram, tableProgramDay, clause_ID_program;

            // Type 200 works on the load tables and deletes every module and favorite of this zone
            // regardless of type. Other types only touch rows of that moduleType.
            if(a_typeRequest == 200) {
                // Tablas
                tableModule = "ModuleLoad";
                tableFavorites = "FavoritesLoad";
                tableProgram = "ProgramLoad";
                tableProgramDay = "ProgramLoadDayDB";

                // Se borran todos los módulos y favoritos de ESTA zona
                clause = "associatedZone=" + code;
                // No transaction is opened, so deletes already executed stay in place if a later
                // step throws.
                db.delete(tableModule, clause, null);
                db.delete(tableFavorites, clause, null);



                // Desplazo todos los favoritos para que no hayan huecos libres
                clause = "favoriteNumber=";
                // This compacts favorite slots 1 to 5 so there are no gaps. An empty slot is
                // filled from the first non-empty slot among the next four (up to i+4, so slots as
                // high as 9 are read).
                for(int i = 1; i<=5; i++) {
                    c = db.query(tableFavorites,
                            null,   //no necesito columnas
                            clause+i,
                            null,   //no necesito argumentos
                            null,
                            null,
                            null
                    );

                    // For example, with slots 1 and 3 used, slot 2 is empty, slot 3 is renumbered
                    // to 2, and the scan restarts from slot 1.
                    if(!c.moveToFirst()) {
                        // Hueco libre: se copian los siguientes registros a esta posición
                        ContentValues values = new ContentValues();
                        values.put("favoriteNumber", String.valueOf(i));
                        // Each move lowers a favoriteNumber, so the restart with i = 0 cannot loop
                        // forever. If slot 1 is empty and nothing follows it, the whole table is
                        // emptied.
                        if (
                                (db.update(tableFavorites, values, clause+(i+1), null)) <= 0 &&
                                        (db.update(tableFavorites, values, clause+(i+2), null)) <= 0 &&
                                        (db.update(tableFavorites, values, clause+(i+3), null)) <= 0 &&
                                        (db.update(tableFavorites, values, clause+(i+4), null)) <= 0
                        ){
                            // Si esto pasa es porque no había más registros posteriores
                            // Borro todos los registros
                            if (i == 1) db.delete(tableFavorites, null, null);
                        } else {
                            // Se ha desplazado un registro: se vuelve a revisar desde el primer favorito
                            i = 0;
                        }
                    } else if (c.getCount() == 1) {
                        // Si el favorito solo tiene una fila deja de ser de varias zonas
                        ContentValues values = new ContentValues();
                        values.put("multipleZones", 0);
                        db.update(
                                tableFavorites, values,
                                clause + i, null
                        );
                    }
                }


                // Borrado de los programas asociados (limpieza de la BD)
                clause_ID_program = "associatedZoneLoad=" + code;
                // The program IDs are read before the delete below, because afterwards they can no
                // longer be found to clean the day rows.
                c = db.query(
                        // Tabla...
                        tableProgram,
                        // columna...
                        new String[]{"id"},
                        // cláusula WHERE...
                        clause_ID_program,
                        // don't provide any arguments.
                        null,
                        null,
                        null,
                        null
                );

                /**
                 * Se borran:
                 * - Programas asociados a la zona a la que se ha borrado
                 * - Días de la semana en los que se repite el primero de estos programas
                 */
                db.delete(tableProgram, clause_ID_program, null);
                if (c != null && c.moveToFirst()) {
                    db.delete(tableProgramDay, "associatedProgramLoad=" + c.getInt(0), null);
                }

            }else {
                // Tablas
                tableModule = "Module";
                tableFavorites = "Favorites";
                tableProgram = "Program";
                tableProgramDay = "ProgramDayDB";

                // Se borran los módulos y favoritos de ESTA zona y de este tipo de módulo
                clause = "associatedZone=" + code + " AND moduleType=" + a_typeRequest;
                db.delete(tableModule, clause, null);
                db.delete(tableFavorites, clause, null);

                // From here on, favorites are only compacted within this moduleType.
                clause = "moduleType=" + a_typeRequest;

                /**
                 * Desplazamiento de los favoritos para que no hayan huecos libres.
                 * Solo se borran todos los favoritos si el primero está vacío y no hay
                 * registros posteriores
                 */
                for(int i = 1; i<=5; i++) {
                    // This branch makes a single pass. i is never reset, so each empty slot is
                    // filled at most once, and multipleZones is not updated.
                    c = db.query(
                            tableFavorites,
                            null,   //no necesito columnas
                            clause + " AND favoriteNumber=" + i,
                            null,   //no necesito argumentos
                            null,
                            null,
                            null
                    );

                    if(!c.moveToFirst()) {
                        // Hueco libre: se copian los siguientes registros a esta posición
                        ContentValues values = new ContentValues();
                        values.put("favoriteNumber", String.valueOf(i));
                        // i == 1 is checked last, so the updates for slots i+1 to i+4 still run on
                        // every empty slot. Only an empty slot 1 with nothing after it removes all
                        // favorites of this type.
                        if (
                                (db.update(
                                        tableFavorites, values,
                                        clause + " AND favoriteNumber=" + (i+1),
                                        null)
                                ) <= 0 &&
                                        (db.update(
                                                tableFavorites, values,
                                                clause + " AND favoriteNumber=" + (i+2),
                                                null)
                                        ) <= 0 &&
                                        (db.update(
                                                tableFavorites, values,
                                                clause + " AND favoriteNumber=" + (i+3),
                                                null)
                                        ) <= 0 &&
                                        (db.update(
                                                tableFavorites, values,
                                                clause + " AND favoriteNumber=" + (i+4),
                                                null)
                                        ) <= 0 &&
                                        i == 1
                        ){
                            // No había registros posteriores al primero
                            // Borro todos los registros
                            db.delete(tableFavorites, clause, null);
                        }
                    }
                }

                // Borrado de los programas asociados (limpieza de la BD)
                clause_ID_program = "associatedZone=" + code +
                        " AND programType=" + a_typeRequest;
                // The IDs are read first for the same reason as in the load branch: they are
                // needed after the program rows are gone.
                c = db.query(
                        // Tabla...
                        tableProgram,
                        // columna...
                        new String[]{"id"},
                        // cláusula WHERE...
                        clause_ID_program,
                        // don't provide any arguments.
                        null,
                        null,
                        null,
                        null
                );

                /**
                 * Se borran:
                 * - Programas asociados a la zona a la que se ha borrado
                 * - Días de la semana en los que se repite el primero de estos programas
                 */
                db.delete(tableProgram, clause_ID_program, null);
                if (c != null && c.moveToFirst()) {
                    db.delete(tableProgramDay, "associatedProgram=" + c.getInt(0), null);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();

            // false means some step threw. Rows already deleted or renumbered before that point
            // stay changed.
            return false;
        }finally {
            // Cerramos siempre el cursor en un entorno operativo
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return true;
    }

    public static void setModuleTypeString(int moduleType, TextView tv_moduleTypeString) {
        // Etiqueta según el tipo de módulo
        switch (moduleType) {
            // Types not listed leave the TextView text unchanged.
            case 201:
                tv_moduleTypeString.setText(R.string.ligths);
                break;
            case 202:
                tv_moduleTypeString.setText(R.string.blinds);
                break;
            // Both 2111 and 232 show the security label.
            case 2111:
            case 232:
                tv_moduleTypeString.setText(R.string.security_title);
                break;
            case 203:
                tv_moduleTypeString.setText(R.string.scenes_title);
                break;
            case 199:
                tv_moduleTypeString.setText(R.string.temp);
                break;
            case 200:
                tv_moduleTypeString.setText(R.string.others);
                break;
        }
    }

    /**
     * The format is code, then " - ", then name, for example "3 - Kitchen".
     */
    @Override
    public String toString() {
        return code+" - "+name;
    }
}
