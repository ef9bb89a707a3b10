package com.bravalin.farhodomotica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.bravalin.farhodomotica.camera.CameraProgram;
import com.bravalin.farhodomotica.camera.CameraProgramDay;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.CameraEmail;
import com.bravalin.farhodomotica.utils.dbentities.General;
import com.bravalin.farhodomotica.utils.dbentities.RejectedCamera;
import com.bravalin.farhodomotica.utils.dbentities.SceneItem;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for database management.
 */
public class DataBaseHelper {


    private static final String DATABASE_NAME = "bravalin.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the installed version as oldVersion.
     * The switch there only has steps for versions 1 to 5.
     */
    private static final int DATABASE_VERSION = 6;


    private Context context;
    private String LOG_TAG = DataBaseHelper.class.getSimpleName();
    private SQLiteDatabase db;
    private OpenHelper OHelper = null;
    private SQLiteStatement insertStmt;


    public DataBaseHelper(Context context) {
        this.context = context;

        OHelper = new OpenHelper(this.context);
        // The first open runs onCreate or onUpgrade, so any schema creation or migration happens
        // inside this constructor, on the calling thread.
        this.db = OHelper.getWritableDatabase();
    }

    /**
     * Gets the DB from the OPenHelper
     *
     * @return The database from the OpenHelper
     */
    public SQLiteDatabase getDb() {
        // Goes through the OpenHelper rather than the db field. Every query, insert, update and
        // delete method in this class uses the field instead.
        return OHelper.getWritableDatabase();
    }

    /**
     * Inserts a new row in the database
     *
     * @param name The value to bind to the insert statement
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insert(String name) {
        insertStmt.bindString(1, name);
        return insertStmt.executeInsert();
    }


    // Consults
    /**
     * Searches a camera by the IP address and, if given, by the zone
     * @param ipAddress The ip address of the camera
     * @param zoneId The zone id if it's not a virtual camera.
     *               If it's a virtual camera, it will be null
     * @return True if it was already in the system or there was an exception, false in other case
     */
    public boolean cameraExists(String ipAddress, Integer zoneId) {

        Cursor cursor = null;
        boolean resultado = false;
        String[] valores;
        String where;

        try {

            // With a zone, only a camera with this IP in that zone counts. With null, a camera
            // with this IP in any zone counts.
            if (zoneId != null) {

                valores = new String[] {
                        ipAddress,
                        String.valueOf(zoneId)
                };
                where = "ipAddress=? AND associatedZone=?";
            } else {

                valores = new String[]{
                        ipAddress
                };
                where = "ipAddress=?";
            }

            cursor = db.query(
                    "Camera",
                    null,
                    where,
                    valores,
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // La base de datos no contiene una cámara con la IP indicada
            } else {
                resultado = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed lookup returns true, the same answer as a match.
            resultado = true;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return resultado;
    }

    /**
     * Consults the DB to find out whether the camera has been rejected
     * @param ipAddress The IP address of the camera to check
     * @return True if the camera is in the rejected cameras table or there was an exception,
     * false in other cases
     */
    public boolean cameraIsRejected(String ipAddress) {

        Cursor cursor = null;
        boolean resultado = false;
        String[] valores;
        String where;

        try {

            valores = new String[] {
                    ipAddress
            };
            where = "ipAddress=?";

            cursor = db.query(
                    "RejectedCamera",
                    null,
                    where,
                    valores,
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // La base de datos no contiene una cámara con la IP indicada
            } else {
                resultado = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed lookup returns true, the same answer as finding the IP in RejectedCamera.
            resultado = true;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return resultado;
    }

    /**
     * Erases all the information in the database
     */
    public void cleanDatabase() {
        // All deletes share one transaction. If any delete throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every delete. The exception is only printed, so
        // the caller sees the same return as on success.
        db.beginTransaction();
        try {
            // NotifDB is not in this list, so the stored token and notification state survive a
            // clean.
            db.delete("Camera", null, null);
            db.delete("CameraEmail", null, null);
            db.delete("CameraProgram", null, null);
            db.delete("CameraProgramDay", null, null);
            db.delete("Favorites", null, null);
            db.delete("FavoritesLoad", null, null);
            db.delete("General", null, null);
            db.delete("LastProgramBlock", null, null);
            db.delete("Module", null, null);
            db.delete("ModuleLoad", null, null);
            db.delete("Program", null, null);
            db.delete("ProgramDayDB", null, null);
            db.delete("ProgramLoad", null, null);
            db.delete("ProgramLoadDayDB", null, null);
            db.delete("RejectedCamera", null, null);
            db.delete("Scene", null, null);
            db.delete("SceneItem", null, null);
            db.delete("SceneItemLoad", null, null);
            db.delete("SecurityModule", null, null);
            db.delete("Zone", null, null);
            db.delete("ZoneLoad", null, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Erases a camera from the database
     * @param camera The camera to erase
     * @return Number of cameras that the method was able to erase
     */
    public long delete(Camera camera) {

        long resultado;

        // getAssociatedZone() must not be null. The zone code is concatenated with "" because
        // bound arguments are strings.
        String[] valores = {
                camera.getIpAddress(),
                camera.getAssociatedZone().getCode() + ""
        };
        // Matches IP and zone together, so the same IP in other zones is kept.
        // deleteCamera(String) removes the IP from all zones.
        resultado = db.delete("Camera", "ipAddress=?" + " "
                + " AND associatedZone=?", valores);


        return resultado;
    }

    /**
     * Erases all the cameras in the database that have the indicated IP address
     * @param ipAddress The IP address of the cameras to erase
     * @return Number of cameras that the method was able to erase
     */
    public long deleteCamera(String ipAddress) {

        long resultado;

        String[] valores = {
                ipAddress
        };
        resultado = db.delete("Camera", "ipAddress=?", valores);


        return resultado;
    }

    /**
     * Erases all the e-mail that are associated with a camera
     * @param associatedCamera The IP address of the camera whose e-mails we want to erase
     * @return Number of e-mail that the method was able to erase
     */
    public long deleteCameraEmails(String associatedCamera) {
        long resultado;

        // Concatenating with "" turns a null argument into the text "null", which is then matched
        // like any other value.
        String[] valores = {
                associatedCamera + ""
        };
        resultado = db.delete("CameraEmail", "associatedCamera=?", valores);


        return resultado;
    }

    /**
     * Erases a camera program
     * @param associatedCamera The camera's IP address associated to the program
     * @return Number of camera programs that the method was able to erase
     */
    public long deleteCameraProgram(String associatedCamera) {
        long resultado;

        String[] valores = {
                associatedCamera
        };
        // associatedCamera holds the camera's IP address; getProgrammedDaysForCamera queries this
        // table by that same IP. The program's CameraProgramDay rows are not touched here;
        // deleteCameraProgramDays removes them by program id.
        resultado = db.delete("CameraProgram", "associatedCamera=?", valores);

        return resultado;
    }

    /**
     * Erases a program for a day in a camera program
     * @param associatedProgram The program to erase
     * @param day The day of the week to erase
     * @return Number of days that the method was able to erase
     */
    public long deleteCameraProgramDay(long associatedProgram, int day) {

        long resultado;

        String[] valores = {
                associatedProgram + "",
                day + ""
        };
        // Both the program and the day must match, so the program's other days stay.
        resultado = db.delete("CameraProgramDay", "associatedProgram=?" + " AND " + "dayOfWeek=?", valores);


        return resultado;
    }

    /**
     * Erases the days associated with a camera program
     * @param associatedProgram The program whose days will be erased
     * @return Number of days that the method was able to erase
     */
    public long deleteCameraProgramDays(long associatedProgram) {
        long resultado;

        String[] valores = {
                associatedProgram + ""
        };
        resultado = db.delete("CameraProgramDay", "associatedProgram=?", valores);

        return resultado;
    }

    /**
     * Erases a camera from the rejected cameras table
     * @param id The id of the rejected camera to erase
     * @return Number of rejected cameras that the method was able to erase
     */
    public long deleteRejectedCamera(long id) {

        long resultado;

        String[] valores = {
                id + ""
        };
        resultado = db.delete("RejectedCamera", "id=?", valores);

        return resultado;
    }

    /**
     * Erases the specified item from its scene
     * @param id The id of the scene item to erase
     * @return Number of devices that the method was able to erase
     */
    public long deleteSceneItem(long id) {

        long resultado;

        String[] valores = {
                id + ""
        };
        resultado = db.delete("SceneItem", "id=?", valores);

        return resultado;
    }

    /**
     * Erases the specified item from its scene
     * @param id The id of the scene item to erase
     * @return Number of devices that the method was able to erase
     */
    public long deleteSceneItemLoad(long id) {

        long resultado;

        String[] valores = {
                id + ""
        };
        resultado = db.delete("SceneItemLoad", "id=?", valores);

        return resultado;
    }

    /**
     * Erases all the registers from the table you specify
     * @param tableName The name of the table
     * @return Number of devices that the method was able to erase
     */
    public long deleteTable(String tableName) {

        long resultado;

        // tableName is used as given. An unknown table throws an SQLiteException that reaches the
        // caller. With a null where clause, every row is deleted.
        resultado = db.delete(tableName, null, null);

        return resultado;
    }

    /**
     * Returns all the cameras in the system.
     * It returns a List with all the Cameras that matched
     * or an empty List if not matched.
     * Cameras whose zone is not valid are erased from the DB
     * @return The list of cameras in the DB or an empty List if
     * there was an exception
     */
    public List<Camera> getAllCameras() {

        Cursor cursor = null;
        List<Camera> cameras = new ArrayList<>();

        // The getX(n) calls below read by position in this array. Only associatedZone is read by
        // name.
        String[] campos =
                {
                        "id",
                        "alarmActivated",
                        "deviceId",
                        "ipAddress",
                        "isValidated",
                        "name",
                        "pwd",
                        "port",
                        "systemFirmware",
                        "webVersion",
                        "associatedZone"
                };

        try {
            // "1 ASC" sorts by the first selected column, id.
            cursor = db.query(
                    "Camera",
                    campos,
                    null,
                    null,
                    null,
                    null,
                    "1 ASC"
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // La base de datos no contiene cámaras
            } else {
                // La base de datos contiene por lo menos una cámara

                int idZona;
                Zone zona;

                do {
                    idZona = cursor.getInt(cursor.getColumnIndex("associatedZone"));
                    // Any type other than 200 makes getZoneById read the Zone table rather than
                    // ZoneLoad.
                    zona = getZoneById(232, idZona);
                    long id = cursor.getLong(0);
                    int alarmActivated = cursor.getInt(1);
                    String deviceId = cursor.getString(2);
                    String ipAddr = cursor.getString(3);
                    int isValidated = cursor.getInt(4);
                    String name = cursor.getString(5);
                    String pwd = cursor.getString(6);
                    int port = cursor.getInt(7);
                    String systemFirmware = cursor.getString(8);
                    String webVersion = cursor.getString(9);
                    if (zona != null) {
                        Camera camera = new Camera(
                                id,
                                deviceId,
                                ipAddr,
                                isValidated,
                                name,
                                pwd,
                                port,
                                alarmActivated,
                                systemFirmware,
                                webVersion,
                                zona
                        );
                        cameras.add(camera);
                    } else {
                        Log.e(LOG_TAG, "ID de la zona no válido: " + idZona);
                        Log.e(LOG_TAG, "La cámara " + ipAddr + ":" + port + " se va a eliminar de la db");
                        // deleteCamera removes every row with this IP in every zone, not only the
                        // row being read. The returned list holds only cameras whose zone was
                        // found.
                        deleteCamera(ipAddr);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the partial list is dropped and an empty one is returned, so a failure
            // looks the same as having no cameras.
            return new ArrayList<>();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }


        return cameras;
    }

    /**
     * Returns all the cameras in the rejected cameras db.
     * It returns a List with all the Rejected Cameras that matched
     * or an empty List if not matched
     * @return The list of rejected cameras in the DB or an empty List if
     * there was an exception
     */
    public List<RejectedCamera> getAllRejectedCameras() {

        Cursor cursor = null;
        List<RejectedCamera> result = new ArrayList<>();

        String[] campos =
                {
                        "id",
                        "deviceId",
                        "ipAddress",
                        "port",
                        "systemFirmware",
                        "webVersion"
                };

        try {
            cursor = db.query(
                    "RejectedCamera",
                    campos,
                    null,
                    null,
                    null,
                    null,
                    "1 ASC"
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // La base de datos no contiene cámaras rechazadas
            } else {
                // La base de datos contiene por lo menos una cámara rechazada

                do {
                    // The indices follow the order of campos.
                    long id = cursor.getLong(0);
                    String deviceId = cursor.getString(1);
                    String ipAddr = cursor.getString(2);
                    int port = cursor.getInt(3);
                    String systemFirmware = cursor.getString(4);
                    String webVersion = cursor.getString(5);

                    RejectedCamera camera = new RejectedCamera(id, deviceId, ipAddr, port, systemFirmware, webVersion);
                    result.add(camera);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }


        return result;
    }

    /**
     * Returns the synchronization ID that is put in the DB
     * @return The synchronization ID that is now
     */
    public int getSyncCounter() {
        // 0 is returned when General has no row or the query fails, which is the same value as a
        // stored 0.
        int id = 0;

        Cursor cursor = null;
        String[] campos = {
                "synchronizationId",
        };

        try {

            cursor = db.query(
                    "General",
                    campos,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // No hay registros en la tabla General
            } else {
                // Only the first General row is read. There is no ORDER BY, so with several rows,
                // which one comes first is not fixed.
                id = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return id;
    }

    /**
     * Returns the token that has been registered in the servers
     * @return The last token that has been registered in the servers
     */
    public String getLastTokenRegistered() {

        // "" is returned when NotifDB has no row or the query fails.
        String token = "";

        Cursor cursor = null;
        String[] campos = {
                "tokenInServer",
        };

        try {

            cursor = db.query(
                    "NotifDB",
                    campos,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // No hay registros en la tabla NotifDB
            } else {
                token = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return token;
    }

    /**
     * Returns the notification status that has been registered in the database
     * @return -1 if it didn't found it, 0 if it was uncheked and 1 if it was checked
     */
    public int getNotificationStatus() {

        // -1 is returned both when NotifDB has no row and when the query fails.
        int result = -1;

        Cursor cursor = null;
        String[] campos = {
                "notifState",
        };

        try {

            cursor = db.query(
                    "NotifDB",
                    campos,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // No hay registros en la tabla NotifDB
            } else {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * This method updates the token that has been registered in the servers
     * @param newToken New token
     */
    public void updateTokenRegistered(String newToken) {

        // An UPDATE adds no row, so with an empty NotifDB the token is not stored. Every existing
        // row gets the same token. The token is passed as a bound argument.
        db.execSQL("UPDATE NotifDB SET tokenInServer = ?", new Object[]{newToken});
    }

    /**
     * This method updates the notification state that has been registered in the database
     * @param newState Must be 0 if it was uncheked and 1 if it was checked
     */
    public void updateNotificationsState(int newState) {

        // Every NotifDB row gets the same state. With no rows, nothing is stored.
        db.execSQL("UPDATE NotifDB SET notifState = " + newState);
    }

    /**
     * Returns the main BravalinNT's IP adress.
     * @return The Bravalin NT's IP adress or "" if not found
     */
    public String getBravalinNTIpAddress() {
        Cursor cursor = null;
        String[] campos;

        String ipAddress = "";

        campos = new String[]{
                "mainUrl",
        };

        try {
            cursor = db.query(
                    "General",
                    campos,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // No hay registros en la tabla General
            } else {
                // Reads mainUrl from the first General row. "" is returned when there is no row or
                // the query fails.
                ipAddress = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return ipAddress;
    }

    /**
     * Returns the main BravalinNT's gateway.
     * @return The Bravalin NT's gateway or "" if not found
     */
    public String getBravalinNTGateway() {

        Cursor cursor = null;
        String[] campos;

        String gateway = "";

        campos = new String[]{
                "mainGateway",
        };

        try {
            cursor = db.query(
                    "General",
                    campos,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // No hay registros en la tabla General
            } else {
                // Rows that existed before the upgrade that added mainGateway hold NULL in it.
                gateway = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return gateway;
    }

    /**
     * Returns the main BravalinNT's mask.
     * @return The Bravalin NT's mask or "" if not found
     */
    public String getBravalinNTMask() {
        Cursor cursor = null;
        String[] campos;

        String mask = "";

        campos = new String[]{
                "mainMask",
        };

        try {
            cursor = db.query(
                    "General",
                    campos,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // No hay registros en la tabla General
            } else {
                // Rows that existed before the upgrade that added mainMask hold NULL in it.
                mask = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return mask;
    }

    /**
     * Returns a Camera by specifying its id
     *
     * @return The camera or null if not found
     */
    public Camera getCamera(long id) {
        Cursor cursor = null;
        String[] campos;
        String[] valores;
        Camera camera = null;
        String where;

        campos = new String[]{
                "id",
                "alarmActivated",
                "deviceId",
                "ipAddress",
                "isValidated",
                "name",
                "pwd",
                "port",
                "systemFirmware",
                "webVersion",
                "associatedZone"
        };

        valores = new String[] {
                id + ""
        };
        where = "id=?";

        try {
            cursor = db.query(
                    "Camera",
                    campos,
                    where,
                    valores,
                    null,
                    null,
                    "1 ASC"
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // La base de datos no contiene una cámara con el id indicado
            } else {
                // La base de datos contiene una cámara con el id solicitado
                int idZona = cursor.getInt(cursor.getColumnIndex("associatedZone"));
                // Unlike getAllCameras, a camera whose zone is missing is only logged. The row
                // stays in the table and null is returned.
                Zone zona = getZoneById(232, idZona);
                if (zona != null) {
                    int alarmActivated = cursor.getInt(1);
                    String deviceId = cursor.getString(2);
                    String ipAddr = cursor.getString(3);
                    int isValidated = cursor.getInt(4);
                    String name = cursor.getString(5);
                    String pwd = cursor.getString(6);
                    int port = cursor.getInt(7);
                    String systemFirmware = cursor.getString(8);
                    String webVersion = cursor.getString(9);

                    camera = new Camera(id,
                            deviceId,
                            ipAddr,
                            isValidated,
                            name,
                            pwd,
                            port,
                            alarmActivated,
                            systemFirmware,
                            webVersion,
                            zona
                    );
                } else {
                    Log.e(LOG_TAG, "ID de la zona no válido: " + idZona);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure returns null, the same value as "not found" or "zone missing".
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return camera;
    }

    /**
     * Returns all the cameras with an associated zone ID
     *
     * @return The cameras, an empty List if not found or null if there is an Exception
     */
    public List<Camera> getCameraByZone(int zoneId) {

        Cursor cursor = null;
        String[] campos;
        String[] valores;
        List<Camera> listaCamaras = new ArrayList<>();
        String where;

        campos = new String[]{
                "id",
                "alarmActivated",
                "deviceId",
                "ipAddress",
                "isValidated",
                "name",
                "pwd",
                "port",
                "systemFirmware",
                "webVersion",
                "associatedZone"
        };

        valores = new String[] {
                String.valueOf(zoneId)
        };
        where = "associatedZone=?";

        try {
            cursor = db.query(
                    "Camera",
                    campos,
                    where,
                    valores,
                    null,
                    null,
                    "1 ASC"
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // La base de datos no contiene cámaras en la zona indicada
            } else {

                Zone zone;

                do {
                    // zoneId is the same for every row, so the lookup gives the same answer each
                    // time. If the zone is missing, no camera is added and the result is an empty
                    // list, as if there were no cameras.
                    zone = getZoneById(232, zoneId);
                    if (zone != null) {
                        long id = cursor.getLong(0);
                        int alarmActivated = cursor.getInt(1);
                        String deviceId = cursor.getString(2);
                        String ipAddr = cursor.getString(3);
                        int isValidated = cursor.getInt(4);
                        String name = cursor.getString(5);
                        String pwd = cursor.getString(6);
                        int port = cursor.getInt(7);
                        String systemFirmware = cursor.getString(8);
                        String webVersion = cursor.getString(9);

                        Camera camera = new Camera(
                                id,
                                deviceId,
                                ipAddr,
                                isValidated,
                                name,
                                pwd,
                                port,
                                alarmActivated,
                                systemFirmware,
                                webVersion,
                                zone
                        );
                        listaCamaras.add(camera);
                    } else {
                        Log.e(LOG_TAG, "ID de la zona no válido: " + zoneId);
                    }

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            // null is returned only when an exception is thrown; no matching cameras gives an
            // empty list.
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }


        return listaCamaras;
    }

    /**
     * Returns all the cameras with an associated IP address
     *
     * @return The cameras, an empty List if not found or null if there is an Exception
     */
    public List<Camera> getCameraByIP(String ipAddress) {

        Cursor cursor = null;
        String[] campos;
        String[] valores;
        List<Camera> listaCamaras = new ArrayList<>();
        String where;

        campos = new String[]{
                "id",
                "alarmActivated",
                "deviceId",
                "ipAddress",
                "isValidated",
                "name",
                "pwd",
                "port",
                "systemFirmware",
                "webVersion",
                "associatedZone"
        };

        valores = new String[] {
                ipAddress
        };
        where = "ipAddress=?";

        try {
            cursor = db.query(
                    "Camera",
                    campos,
                    where,
                    valores,
                    null,
                    null,
                    "1 ASC"
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // La base de datos no contiene una cámara con la IP indicada
            } else {

                Zone zone;

                do {
                    int idZona = cursor.getInt(cursor.getColumnIndex("associatedZone"));
                    // The zone is not checked here. Every camera with this IP is returned with
                    // whatever getZoneById gave, which is null when the zone is missing.
                    zone = getZoneById(232, idZona);

                    // La base de datos contiene una cámara con la IP solicitada
                    long id = cursor.getLong(0);
                    int alarmActivated = cursor.getInt(1);
                    String deviceId = cursor.getString(2);
                    String ipAddr = cursor.getString(3);
                    int isValidated = cursor.getInt(4);
                    String name = cursor.getString(5);
                    String pwd = cursor.getString(6);
                    int port = cursor.getInt(7);
                    String systemFirmware = cursor.getString(8);
                    String webVersion = cursor.getString(9);

                    Camera camera = new Camera(
                            id,
                            deviceId,
                            ipAddr,
                            isValidated,
                            name,
                            pwd,
                            port,
                            alarmActivated,
                            systemFirmware,
                            webVersion,
                            zone
                    );
                    listaCamaras.add(camera);

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            // null is returned only when an exception is thrown; no matching cameras gives an
            // empty list.
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }


        return listaCamaras;
    }

    /**
     * Returns the emails list associated to an specific camera
     *
     * @param associatedCamera The camera whose e-mails we want to get
     * @return A List with the e-mail addresses
     */
    public List<CameraEmail> getCameraEmails(String associatedCamera) {

        Cursor cursor = null;
        String[] valores;
        List<CameraEmail> listaEmails = new ArrayList<>();
        String where;

        valores = new String[] {
                associatedCamera
        };
        where = "associatedCamera=?";

        try {
            // All columns are selected, so values are read by name below. "1 ASC" sorts by the
            // first table column, id.
            cursor = db.query(
                    "CameraEmail",
                    null,
                    where,
                    valores,
                    null,
                    null,
                    "1 ASC"
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // La cámara no tiene e-mails asociados
            } else {

                CameraEmail cameraEmail;

                do {
                    long id = cursor.getLong(cursor.getColumnIndex("id"));
                    String email = cursor.getString(cursor.getColumnIndex("email"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    String password = cursor.getString(cursor.getColumnIndex("password"));

                    // Only type 1 keeps the type and the password
                    if (type != 1) {
                        cameraEmail = new CameraEmail(id, email, associatedCamera);
                    } else {
                        cameraEmail = new CameraEmail(id, email, associatedCamera, type, password);
                    }
                    listaEmails.add(cameraEmail);

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
            // null is returned only on failure; a camera without e-mails gives an empty list.
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }


        return listaEmails;
    }

    /**
     * Gets the program information for the indicated day
     *
     * @param associatedProgram The program whose day we want to get
     * @param day The day whose day we want to get
     * @return The CameraProgramDay or null if not found
     */
    public CameraProgramDay getCameraProgramDay(long associatedProgram, int day) {

        List<CameraProgramDay> list = getCameraProgramDays(associatedProgram);
        if (list == null) {
            return null;
        }
        CameraProgramDay toReturn = null;
        // Returns the first entry for the requested day. If several rows share that day, only one
        // of them is seen.
        for (CameraProgramDay program : list) {
            if (program.day == day) {
                toReturn = program;
                break;
            }
        }

        return toReturn;
    }

    /**
     * Returns the days list associated to a Camera program
     *
     * @param associatedProgram The program whose days we want to get
     * @return The days associated to the selected program
     */
    public List<CameraProgramDay> getCameraProgramDays(long associatedProgram) {

        Cursor cursor = null;
        String[] campos;
        String where;
        List<CameraProgramDay> result = new ArrayList<>();

        campos = new String[]{
                "block1Command",
                "block1Init",
                "block1Finish",
                "block2Command",
                "block2Init",
                "block2Finish",
                "block3Command",
                "block3Init",
                "block3Finish",
                "block4Command",
                "block4Init",
                "block4Finish",
                "block5Command",
                "block5Init",
                "block5Finish",
                "block6Command",
                "block6Init",
                "block6Finish",
                "dayOfWeek"
        };

        where = "associatedProgram=" + associatedProgram;

        try {
            // "1 ASC" orders by the first selected column, which here is block1Command, not the
            // day.
            cursor = db.query(
                    "CameraProgramDay",
                    campos,
                    where,
                    null,
                    null,
                    null,
                    "1 ASC"
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // El programa no tiene días asociados
            } else {

                // Each row is read block by block. A dayOfWeek below 0 or a block1Command below 0
                // drops the whole row. Any later block whose command is below 0 ends the row,
                // which is kept with the blocks read so far. Example: block1Command 2 and
                // block2Command -1 give a day with only block 1 filled in.
                do {
                    CameraProgramDay p = new CameraProgramDay();

                    p.associatedProgram = associatedProgram;

                    // Index 18 is dayOfWeek, the last entry in campos. Every index in this loop
                    // follows the order of campos, so the array and the indices must change
                    // together.
                    int day = cursor.getInt(18); // Day of the week
                    if (day < 0) {
                        // In a do-while, continue jumps to the moveToNext() condition. The cursor
                        // still advances, and this row is not added.
                        continue;
                    }
                    p.day = day;

                    int data = cursor.getInt(0);
                    if (data < 0) {
                        continue;
                    }
                    p.block1Command = data;
                    p.block1Init = cursor.getInt(1);
                    p.block1Finish = cursor.getInt(2);

                    data = cursor.getInt(3);
                    if (data < 0) {
                        // Blocks after this one keep whatever values the new CameraProgramDay
                        // holds. The stored default for unused block columns is -1.
                        result.add(p);
                        continue;
                    }
                    p.block2Command = data;
                    p.block2Init = cursor.getInt(4);
                    p.block2Finish = cursor.getInt(5);

                    data = cursor.getInt(6);
                    if (data < 0) {
                        result.add(p);
                        continue;
                    }
                    p.block3Command = data;
                    p.block3Init = cursor.getInt(7);
                    p.block3Finish = cursor.getInt(8);

                    data = cursor.getInt(9);
                    if (data < 0) {
                        result.add(p);
                        continue;
                    }
                    p.block4Command = data;
                    p.block4Init = cursor.getInt(10);
                    p.block4Finish = cursor.getInt(11);

                    data = cursor.getInt(12);
                    if (data < 0) {
                        result.add(p);
                        continue;
                    }
                    p.block5Command = data;
                    p.block5Init = cursor.getInt(13);
                    p.block5Finish = cursor.getInt(14);

                    data = cursor.getInt(15);
                    if (data < 0) {
                        result.add(p);
                        continue;
                    }
                    p.block6Command = data;
                    p.block6Init = cursor.getInt(16);
                    p.block6Finish = cursor.getInt(17);

                    result.add(p);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("ProgramDay", "Excepcion en getProgramDays(): " + e.getMessage());
            // On failure the list is emptied and returned. Callers get an empty list, not null,
            // both when the query fails and when the program has no days.
            result.removeAll(result);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the General configuration stored in the DB
     *
     * @return The General configuration or null if not found or there is an Exception
     */
    public General getGeneral() {
        Cursor cursor = null;

        try {

            // Only the first General row is turned into an object.
            cursor = db.query(
                    "General",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "1 ASC"
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
                return null;
            } else if (!cursor.moveToFirst()) {
                return null;
            } else {
                General general = new General();

                // Columns are read by name, so their order in the table does not matter.
                // getColumnIndex gives -1 for a column the table lacks, and reading index -1
                // throws. A General table missing any of these columns therefore makes this method
                // return null.
                general.setId(cursor.getLong(cursor.getColumnIndex("id")));
                general.setInstalationDate(cursor.getString(cursor.getColumnIndex("instalationDate")));
                general.setInstalationIdA(cursor.getInt(cursor.getColumnIndex("instalationIdA")));
                general.setInstalationIdB(cursor.getInt(cursor.getColumnIndex("instalationIdB")));
                general.setInstalationIdU(cursor.getInt(cursor.getColumnIndex("instalationIdU")));
                general.setInstalationPassword(cursor.getString(cursor.getColumnIndex("instalationPassword")));
                general.setMainPort(cursor.getInt(cursor.getColumnIndex("mainPort")));
                general.setMainUrl(cursor.getString(cursor.getColumnIndex("mainUrl")));
                general.setMainGateway(cursor.getString(cursor.getColumnIndex("mainGateway")));
                general.setMainMask(cursor.getString(cursor.getColumnIndex("mainMask")));
                general.setNodeServerToUse(cursor.getInt(cursor.getColumnIndex("nodeServerToUse")));

                general.setProgramsCargasSyncId(cursor.getInt(cursor.getColumnIndex("programsCargasSyncId")));
                general.setProgramsClimaSyncId(cursor.getInt(cursor.getColumnIndex("programsClimaSyncId")));
                general.setProgramsLucesSyncId(cursor.getInt(cursor.getColumnIndex("programsLucesSyncId")));
                general.setProgramsPersianasSyncId(cursor.getInt(cursor.getColumnIndex("programsPersianasSyncId")));

                general.setPushNotificationsActive(cursor.getInt(cursor.getColumnIndex("pushNotificationsActive")));
                general.setRequestPasswdInConfiguration(cursor.getInt(cursor.getColumnIndex("requestPasswdInConfiguration")));
                general.setRequestPasswdInModuleConf(cursor.getInt(cursor.getColumnIndex("requestPasswdInModuleConf")));
                general.setRequestPasswdInSceneConf(cursor.getInt(cursor.getColumnIndex("requestPasswdInSceneConf")));
                general.setRequestPasswdInSecurityActivation(cursor.getInt(cursor.getColumnIndex("requestPasswdInSecurityActivation")));
                general.setRequestPasswdInSensorConf(cursor.getInt(cursor.getColumnIndex("requestPasswdInSensorConf")));
                general.setSmsNotificationsActive(cursor.getInt(cursor.getColumnIndex("smsNotificationsActive")));
                general.setSynchronizationId(cursor.getInt(cursor.getColumnIndex("synchronizationId")));
                general.setStoredToken(cursor.getString(cursor.getColumnIndex("storedToken")));

                return general;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "getGeneral()", e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

    }

    /**
     * Returns the programmed days for a camera
     *
     * @param camera The camera that we want to get the programmed days
     * @return The list with the programmed days
     */
    public List<Integer> getProgrammedDaysForCamera(Camera camera) {
        Cursor cursor = null;
        List<Integer> result = null;
        int idProgram;

        String[] campos;
        String where;
        // Cameras are linked to their program by IP address, not by Camera.id.
        String[] valores = {
                camera.getIpAddress()
        };

        try {
            // Primero obtenemos el ID del programa
            campos = new String[]{
                    "id"
            };
            where = "associatedCamera=?";

            cursor = db.query(
                    "CameraProgram",
                    campos,
                    where,
                    valores,
                    null,
                    null,
                    null
            );

            // A camera without a program gives an empty list. A query failure gives null.
            if (cursor == null || !cursor.moveToFirst()) {
                // La cámara no tiene programa
                result = new ArrayList<>();
            } else {

                // Only the first CameraProgram row for the camera is used.
                idProgram = cursor.getInt(0);

                where = "associatedProgram=" + idProgram;
                campos = new String[]{
                        "dayOfWeek"
                };

                cursor = db.query(
                        "CameraProgramDay",
                        campos,
                        where,
                        null,
                        null,
                        null,
                        "1 ASC"
                );

                result = Constants.getIntegerList(cursor, 0, true);
                if (result == null || result.isEmpty()) {
                    // Un programa sin días no debería existir, así que se borra
                    Log.w(LOG_TAG, "Incongruencia en la DB. Hay que borrar el programa");
                    int programToErase = idProgram;
                    where = "id = " + programToErase;
                    // The delete uses the id read above. The list returned afterwards is still the
                    // empty or null one.
                    db.delete("CameraProgram", where, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }


        return result;
    }

    /**
     * Returns the program associated to a camera and its status
     *
     * @param associatedCamera The camera whose program we want to get
     * @return The camera program or null if not found or there is an Exception
     */
    public CameraProgram getCameraProgram(String associatedCamera) {

        Cursor cursor = null;
        String[] campos;
        String where;
        String[] valores = {
                associatedCamera
        };

        CameraProgram result = null;

        campos = new String[]{
                "id",
                "status"
        };

        where = "associatedCamera=?";

        try {
            cursor = db.query(
                    "CameraProgram",
                    campos,
                    where,
                    valores,
                    null,
                    null,
                    "1 ASC"
            );

            if (!cursor.moveToFirst()) {
                // El programa no está creado en la DB
            } else {

                int id = cursor.getInt(0);
                int status = cursor.getInt(1);
                // Only the first program row for the camera is used. The stored integer status is
                // turned back into a status value by CameraProgram.parseStatus.
                result = new CameraProgram(id, CameraProgram.parseStatus(status), associatedCamera);
            }
        } catch (Exception e) {
            // On failure the result stays null, the same as when no program exists.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * Returns all the sensors in the DB
     *
     * @return The list of security modules or null if there are none or there is an Exception
     */
    public List<Sensor> getSensors() {

        Cursor cursor = null;
        String[] columns;
        List<Sensor> result = new ArrayList<Sensor>();

        try {

            columns = new String[]{
                    "moduleType",
                    "name",
                    "state",
                    "associatedZone"
            };

            cursor = db.query(
                    "SecurityModule",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            // Having no sensors gives null here. The two-argument getSensors gives an empty list
            // instead.
            if (!cursor.moveToFirst()) {
                // No hay sensores
                return null;
            } else {
                // Hay por lo menos un sensor
                do {
                    int type = cursor.getInt(0);
                    String name = cursor.getString(1);
                    int state = cursor.getInt(2);
                    int divisionCode = cursor.getInt(3);
                    // The zone name is fetched separately for each row through Zone.getZoneName
                    // with this database.
                    Zone zone = new Zone(divisionCode, Zone.getZoneName(db, 2111, divisionCode));

                    Sensor sensor = new Sensor(type, name, state, zone);
                    result.add(sensor);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * Returns the sensors associated with an specific zone
     *
     * @param type         The the sensor type (movement, magnetic, lux sensor or temperature)
     * @param divisionCode The zone where we want to get the sensors
     * @return The list of security modules or null if there is an Exception
     */
    public List<Sensor> getSensors(int type, int divisionCode) {

        Cursor cursor = null;
        String[] columns;
        String where;
        List<Sensor> result = new ArrayList<>();

        try {

            where = "moduleType=" + type + " AND associatedZone=" + divisionCode;

            columns = new String[]{
                    "name",
                    "state"
            };

            cursor = db.query(
                    "SecurityModule",
                    columns,
                    where,
                    null,
                    null,
                    null,
                    null
            );

            if (!cursor.moveToFirst()) {
                // No hay sensores para los parámetros facilitados
            } else {
                // Hay por lo menos un sensor de este tipo
                do {

                    String name = cursor.getString(0);
                    int state = cursor.getInt(1);
                    Zone zone = new Zone(divisionCode, Zone.getZoneName(db, 2111, divisionCode));

                    Sensor sensor = new Sensor(type, name, state, zone);
                    result.add(sensor);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * Gets the number of modules of an specific type that are associated with an specific zone
     *
     * @param moduleType   The type of the module
     * @param divisionCode The zone where the modules are associated with
     * @return The number of modules that are associated.
     * If not found, it will return 0. If there is an Exception,
     * it will return -1
     */
    public int getNumberOfModules(int moduleType, int divisionCode) {

        String table;
        // Type 200 counts rows in ModuleLoad and every other type counts rows in Module. This uses
        // the same split as getZoneById.
        if (moduleType == 200) {
            table = "ModuleLoad";
        } else {
            table = "Module";
        }

        Cursor cursor = null;
        String[] columns;
        String where;
        String[] values;
        int result = 0;

        try {

            where = "moduleType=? AND associatedZone=?";

            columns = new String[]{
                    "id"
            };

            values = new String[]{
                    String.valueOf(moduleType),
                    String.valueOf(divisionCode)
            };

            cursor = db.query(
                    table,
                    columns,
                    where,
                    values,
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
                return result;
            } else {

                // This is the number of rows matching both the type and the zone, and it is 0 when
                // none match.
                result = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // -1 is returned only when the query throws.
            result = -1;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * Return the SceneItem list for an specific scene.
     * Items whose modules no longer exist are erased from the DB
     *
     * @param associatedScene The scene whose items we want to get
     * @return The items of the scene or null if there is an Exception
     */
    public List<SceneItem> getSceneItemsAndItemsLoads(long associatedScene) {

        List<SceneItem> result = new ArrayList<>();

        try {

            String tabla;
            String[] columns;
            String where;
            Cursor cursor;

            tabla = "SceneItem";

            columns = new String[]{
                    "id",
                    "moduleType",
                    "value",
                    "associatedZone",
            };

            where = "associatedScene=" + associatedScene;

            // SceneItem rows are added to the result first and SceneItemLoad rows after them, each
            // group ordered by its id column.
            cursor = db.query(
                    tabla,
                    columns,
                    where,
                    null,
                    null,
                    null,
                    "1 ASC"
            );

            // Con el resultado obtenemos la información necesaria
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    int type = cursor.getInt(1);
                    int value = cursor.getInt(2);
                    int zoneCode = cursor.getInt(3);

                    // For type 200, getNumberOfModules counts ModuleLoad rows; for any other type
                    // it counts Module rows.
                    int numberOfDevices = getNumberOfModules(type, zoneCode);
                    // Items whose zone has no module of this type are deleted while reading.
                    // getNumberOfModules returns -1 when its query fails; that is also below 1, so
                    // the item is deleted in that case too.
                    if (numberOfDevices < 1) {
                        deleteSceneItem(id);
                        continue;
                    }

                    // The zone name is looked up with the item's own module type.
                    Zone zone = new Zone(zoneCode, Zone.getZoneName(db, type, zoneCode));
                    SceneItem sceneItem = new SceneItem(id, value, zone, type);
                    result.add(sceneItem);

                } while (cursor.moveToNext());
            }

            columns = new String[]{
                    "id",
                    "value",
                    "associatedZone",
            };

            where = "associatedScene=" + associatedScene;

            cursor = db.query(
                    "SceneItemLoad",
                    columns,
                    where,
                    null,
                    null,
                    null,
                    "1 ASC"
            );

            // Con el resultado obtenemos la información necesaria
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    int value = cursor.getInt(1);
                    int zoneCode = cursor.getInt(2);

                    // Load items are always counted against ModuleLoad with type 200. The
                    // moduleType column of SceneItemLoad is not read.
                    int numberOfDevices = getNumberOfModules(200, zoneCode);
                    if (numberOfDevices < 1) {
                        deleteSceneItemLoad(id);
                        continue;
                    }

                    Zone zone = new Zone(zoneCode, Zone.getZoneName(db, 200, zoneCode));
                    SceneItem sceneItem = new SceneItem(id, value, zone, 200);
                    result.add(sceneItem);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the whole result is null, even if some items were already collected.
            // Deletions made before the failure stay in the database.
            result = null;
        }


        return result;
    }

    /**
     * Method that obtains the zone from its ID
     *
     * @param moduleType The type of the module (200 uses the load zones)
     * @param zoneCode The identifier of the zone
     * @return The zone associated with the ID or null if it can't find any
     * or it gets an Exception
     */
    public Zone getZoneById(int moduleType, int zoneCode) {
        Zone result = null;

        Cursor cursor = null;
        String table;
        String[] columns;
        String where;

        if (moduleType == 200) {
            table = "ZoneLoad";
        } else {
            table = "Zone";
        }

        try {

            columns = new String[]{
                    "name",
            };

            where = "identifier = " + zoneCode;

            // Matches the identifier column, not the table's id key; identifier is the code stored
            // in associatedZone elsewhere. zoneCode is an int, so it goes straight into the where
            // text. Only the first match's name is used.
            cursor = db.query(
                    table,
                    columns,
                    where,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // No se ha encontrado ninguna zona
            } else {
                // Obtenemos todos los datos
                result = new Zone(zoneCode, cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }


        return result;
    }


    // Inserts


    /**
     * Inserts a camera in the database
     *
     * @param camera The camera to insert
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insert(Camera camera) {
        // id is not set, so SQLite assigns the INTEGER PRIMARY KEY. getAssociatedZone() must not
        // be null. ipAddress, name, pwd and the other NOT NULL columns need values, or db.insert
        // returns -1.
        ContentValues newReg = new ContentValues();

        newReg.put("alarmActivated", camera.getState());
        newReg.put("deviceId", camera.getDeviceId());
        newReg.put("ipAddress", camera.getIpAddress());
        newReg.put("isValidated", camera.getIsValidated());
        newReg.put("name", camera.getName());
        newReg.put("pwd", camera.getPwd());
        newReg.put("port", camera.getPort());
        newReg.put("systemFirmware", camera.getSystemFirmware());
        newReg.put("webVersion", camera.getWebVersion());
        newReg.put("associatedZone", camera.getAssociatedZone().getCode());

        // Nothing here stops a second row with the same IP and zone; cameraExists is the separate
        // check for that.
        return db.insert("Camera", null, newReg);
    }

    /**
     * Inserts a Camera program in the database
     *
     * @param cameraProgram The program to insert
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insert(CameraProgram cameraProgram) {
        ContentValues newReg = new ContentValues();

        newReg.put("status", cameraProgram.getStatusAsInt());
        // associatedCamera is the camera's IP. The returned row id is the associatedProgram value
        // that this program's CameraProgramDay rows must carry.
        newReg.put("associatedCamera", cameraProgram.getAssociatedCamera());

        return db.insert("CameraProgram", null, newReg);
    }

    /**
     * Inserts a Camera program day in the database
     *
     * @param cameraProgramDay The program day to insert in the DB
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insert(CameraProgramDay cameraProgramDay) {

        ContentValues newReg = new ContentValues();

        // Blocks are stored as given. When read back by getCameraProgramDays, a block whose
        // command is below 0 ends the day, and a block1Command below 0 makes the whole row be
        // skipped.
        newReg.put("block1Command", cameraProgramDay.block1Command);
        newReg.put("block1Init", cameraProgramDay.block1Init);
        newReg.put("block1Finish", cameraProgramDay.block1Finish);

        newReg.put("block2Command", cameraProgramDay.block2Command);
        newReg.put("block2Init", cameraProgramDay.block2Init);
        newReg.put("block2Finish", cameraProgramDay.block2Finish);

        newReg.put("block3Command", cameraProgramDay.block3Command);
        newReg.put("block3Init", cameraProgramDay.block3Init);
        newReg.put("block3Finish", cameraProgramDay.block3Finish);

        newReg.put("block4Command", cameraProgramDay.block4Command);
        newReg.put("block4Init", cameraProgramDay.block4Init);
        newReg.put("block4Finish", cameraProgramDay.block4Finish);

        newReg.put("block5Command", cameraProgramDay.block5Command);
        newReg.put("block5Init", cameraProgramDay.block5Init);
        newReg.put("block5Finish", cameraProgramDay.block5Finish);

        newReg.put("block6Command", cameraProgramDay.block6Command);
        newReg.put("block6Init", cameraProgramDay.block6Init);
        newReg.put("block6Finish", cameraProgramDay.block6Finish);

        newReg.put("dayOfWeek", cameraProgramDay.day);

        newReg.put("associatedProgram", cameraProgramDay.associatedProgram);

        // No check is made for an existing row with the same program and day.
        // update(CameraProgramDay) changes an existing row instead.
        return db.insert("CameraProgramDay", null, newReg);
    }

    /**
     * Inserts a Camera email in the database
     *
     * @param cameraEmail The e-mail to insert
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insert(CameraEmail cameraEmail) {
        ContentValues newReg = new ContentValues();

        newReg.put("associatedCamera", cameraEmail.getAssociatedCamera());
        newReg.put("email", cameraEmail.getEmail());
        // type and password are stored for every type, but getCameraEmails passes them to
        // CameraEmail only when type is 1.
        newReg.put("type", cameraEmail.getType());
        newReg.put("password", cameraEmail.getPassword());

        return db.insert("CameraEmail", null, newReg);
    }

    /**
     * Inserts a Rejected camera in the database
     *
     * @param camera The rejected camera
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insert(RejectedCamera camera) {
        ContentValues newReg = new ContentValues();

        // deviceId, ipAddress and port are NOT NULL in RejectedCamera, so missing values make
        // db.insert return -1.
        newReg.put("deviceId", camera.getDeviceId());
        newReg.put("ipAddress", camera.getIpAddress());
        newReg.put("port", camera.getPort());
        newReg.put("systemFirmware", camera.getSystemFirmware());
        newReg.put("webVersion", camera.getWebVersion());

        return db.insert("RejectedCamera", null, newReg);
    }

    /**
     * Inserts a sensor in the database
     *
     * @param sensor The sensor to insert
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insert(Sensor sensor) {
        ContentValues newReg = new ContentValues();

        newReg.put("moduleType", sensor.getType());
        newReg.put("name", sensor.getName());
        newReg.put("state", sensor.getState());
        // The zone must not be null. Only its code is stored; the name is looked up again on read.
        newReg.put("associatedZone", sensor.getAssociatedZone().getCode());

        return db.insert("SecurityModule", null, newReg);
    }


    // OTHERS

    /**
     * This checks if the password is requested in the security activation
     * @return True if the password is requested in the security activation
     */
    public boolean requestPasswdInSecurityActivation() {
        Cursor cursor = null;

        // Defaults to true. A missing row, a failed query or any stored value other than 0 all
        // mean the password is requested.
        boolean requestPrompt = true;
        String[] columns = {
                "requestPasswdInSecurityActivation"
        };

        try {

            cursor = db.query(
                    "General",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor == null ) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // No hay registros en la tabla General?:
            } else {
                // Hay por lo menos un registro
                int value = cursor.getInt(0);

                if (value == 0) {
                    requestPrompt = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return requestPrompt;
    }

    /**
     * Gives the scene ID if a scene with that type exists or -1 otherwise
     * @param sceneType The type of the scene to check
     * @return The scene ID if a scene with that type exists or -1 otherwise
     */
    public long sceneAlreadyExists(int sceneType) {

        String where = "sceneType=" + sceneType;
        String[] columns = {
                "id"
        };
        Cursor cursor = null;

        long id = -1;

        try {

            // There is no ORDER BY, so with several scenes of this type, which id comes back is
            // not fixed.
            cursor = db.query(
                    "Scene",
                    columns,
                    where,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor == null ) {
                // La consulta a la base de datos ha fallado
            } else if (!cursor.moveToFirst()) {
                // No hay escenas de ese tipo
            } else {
                // Hay por lo menos un registro
                id = cursor.getLong(0);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }


        return id;
    }



    /**
     * Updates a cameras's information
     *
     * @param camera The camera to be updated
     * @return Number of cameras it was able to be updated
     */
    public long update(Camera camera, ContentValues registro) {
        long resultado;

        String[] valores = {
                camera.getIpAddress()
        };

        // Matches by IP only, so every camera row with this IP is changed, across all zones.
        // delete(Camera) instead matches IP and zone.
        resultado = db.update("Camera", registro, "ipAddress=?", valores);

        return resultado;
    }

    /**
     * Updates a Camera program
     *
     * @param cameraProgram The program to be updated
     * @return Number of programs that it was able to be updated
     */
    public long update(CameraProgram cameraProgram, ContentValues registro) {

        long resultado;

        String where = "id=" + cameraProgram.getId();

        // Matches the program id. Only the columns present in registro change.
        resultado = db.update("CameraProgram", registro, where, null);

        return resultado;
    }

    /**
     * Updates a Camera program day
     *
     * @param program The program day to be updated
     * @return Number of registers that it was able to be updated
     */
    public long update(CameraProgramDay program) {
        long resultado;

        // Matches program and day. dayOfWeek and associatedProgram are not in newReg, so they
        // never change. When no such row exists, 0 is returned and nothing is inserted.
        String where = "associatedProgram=" + program.associatedProgram + " AND " + "dayOfWeek=" + program.day;

        ContentValues newReg = new ContentValues();

        newReg.put("block1Command", program.block1Command);
        newReg.put("block1Init", program.block1Init);
        newReg.put("block1Finish", program.block1Finish);

        newReg.put("block2Command", program.block2Command);
        newReg.put("block2Init", program.block2Init);
        newReg.put("block2Finish", program.block2Finish);

        newReg.put("block3Command", program.block3Command);
        newReg.put("block3Init", program.block3Init);
        newReg.put("block3Finish", program.block3Finish);

        newReg.put("block4Command", program.block4Command);
        newReg.put("block4Init", program.block4Init);
        newReg.put("block4Finish", program.block4Finish);

        newReg.put("block5Command", program.block5Command);
        newReg.put("block5Init", program.block5Init);
        newReg.put("block5Finish", program.block5Finish);

        newReg.put("block6Command", program.block6Command);
        newReg.put("block6Init", program.block6Init);
        newReg.put("block6Finish", program.block6Finish);

        resultado = db.update("CameraProgramDay", newReg, where, null);

        return resultado;
    }

    /**
     * Updates the synchronization ID that is put in the DB.
     * This method adds the quantity that is specified in the parameter
     * @param quantity This is the quantity we want to add to the current synchronism ID
     */
    public void updateSynchronism(int quantity) {
        // Adds to every General row, and a negative quantity lowers the value. Example: 10 with
        // quantity 3 becomes 13. A NULL synchronizationId stays NULL, since NULL plus a number is
        // NULL in SQL.
        db.execSQL("UPDATE General SET synchronizationId = synchronizationId + " + quantity);
    }

    /**
     * Closes the DB
     */
    public void close() {
        // Closes the handle held in the db field, which every query and update method of this
        // class uses.
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * Gets the DB name
     *
     * @return The DB name
     */
    public String getDBName() {return DATABASE_NAME;}









    /**
     * Class for opening the DB
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        private String LOG_TAG = OpenHelper.class.getSimpleName();
        Context context;

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // A fresh install gets the full current schema here and onUpgrade is not called. Every
            // column added in onUpgrade must therefore also appear in the matching createTable_
            // method.
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.d(LOG_TAG, "Versión vieja:" + oldVersion + ". Versión nueva: " + newVersion);
            String command;
            // The cases fall through on purpose. Upgrading from version n runs every step from n
            // up to 5 and then the statement after the switch. From 3, for example, NotifDB is
            // created, mainGateway and mainMask are added, and then nodeServerToUse. Any other old
            // version, including the current 6, hits default and returns with no change.
            switch (oldVersion) {

                case 1:

                    createTable_Camera(db);
                    createTable_CameraEmail(db);
                    createTable_CameraProgram(db);
                    createTable_CameraProgramDay(db);
                    createTable_RejectedCamera(db);

                    // This changes every General row. A row whose synchronizationId is NULL stays
                    // NULL, since NULL minus a number is NULL in SQL.
                    command = "UPDATE General SET synchronizationId = synchronizationId - 1";
                    db.execSQL(command);

                case 2:

                    // Coming from version 1, case 1 has just created CameraEmail with type and
                    // password already in it, and adding them again would fail. So the columns are
                    // added only when oldVersion is 2 or higher, where the table already existed.
                    if (oldVersion >= 2) {
                        command = "ALTER TABLE " + "CameraEmail" + " ADD COLUMN type INTEGER DEFAULT 0";
                        db.execSQL(command);

                        command = "ALTER TABLE " + "CameraEmail" + " ADD COLUMN password TEXT";
                        db.execSQL(command);
                    }

                case 3:
                    // NotifDB is created with no rows, so the NotifDB UPDATE methods change
                    // nothing until some row exists.
                    createTable_NotifDB(db);

                case 4:
                    // ALTER TABLE ADD COLUMN leaves the rows already in General with NULL in
                    // mainGateway and mainMask.
                    command = "ALTER TABLE " + "General" + " ADD COLUMN mainGateway TEXT";
                    db.execSQL(command);

                    command = "ALTER TABLE " + "General" + " ADD COLUMN mainMask TEXT";
                    db.execSQL(command);

                case 5:
                    break;

                default:
                    return;
            }

            // Runs for every old version from 1 to 5, because only default leaves before this
            // point. createTable_General already has this column, so fresh installs and upgraded
            // ones end up with the same General shape.
            command = "ALTER TABLE " + "General" + " ADD COLUMN nodeServerToUse INTEGER";
            db.execSQL(command);
        }

        /**
         * Creates the DB tables.
         * It will return false if there was an error
         * creating the tables
         * @param db The database
         * @return False if there was an error creating the tables
         */
        private boolean createAllTables(SQLiteDatabase db) {

            // A failure stops at that table. Tables created before it stay, and false is returned.
            try {
                createTable_Camera(db);
                createTable_CameraEmail(db);
                createTable_CameraProgram(db);
                createTable_CameraProgramDay(db);
                createTable_Favorites(db);
                createTable_FavoritesLoad(db);
                createTable_General(db);
                createTable_LastProgramBlock(db);
                createTable_Module(db);
                createTable_ModuleLoad(db);
                createTable_Program(db);
                createTable_ProgramDayDB(db);
                createTable_ProgramLoad(db);
                createTable_ProgramLoadDayDB(db);
                createTable_RejectedCamera(db);
                createTable_Scene(db);
                createTable_SceneItem(db);
                createTable_SceneItemLoad(db);
                createTable_SecurityModule(db);
                createTable_Zone(db);
                createTable_ZoneLoad(db);
                createTable_NotifDB(db);

            } catch (SQLiteException e) {
                return false;
            }

            return true;
        }

        /**
         * Creates de NotifDB table in database
         *
         * @param db The database
         */
        private void createTable_NotifDB(SQLiteDatabase db) {

            // No row is inserted here. The NotifDB update methods only change rows that already
            // exist.
            db.execSQL("CREATE TABLE " + "NotifDB" + " (id INTEGER PRIMARY KEY, " +
                    "tokenInServer TEXT, " +
                    " notifState INTEGER DEFAULT 0)");
        }

        /**
         * Creates de Camera table in database
         *
         * @param db The database
         */
        private void createTable_Camera(SQLiteDatabase db) {

            // There is no unique constraint, so several rows may share an IP, within one zone or
            // across zones.
            db.execSQL("CREATE TABLE " + "Camera" + " (id INTEGER PRIMARY KEY, " +
                    "alarmActivated INTEGER NOT NULL, " +
                    "deviceId TEXT, " +
                    "ipAddress TEXT NOT NULL, " +
                    "isValidated INTEGER NOT NULL, " +
                    "name TEXT NOT NULL, " +
                    "pwd TEXT NOT NULL, " +
                    "port INTEGER NOT NULL, " +
                    "systemFirmware TEXT, " +
                    " webVersion TEXT, " +
                    "associatedZone INTEGER NOT NULL)");
        }

        /**
         * Creates de CameraEmail table in database
         *
         * @param db The database
         */
        private void createTable_CameraEmail(SQLiteDatabase db) {

            // associatedCamera is text, and deleteCameraEmails and getCameraEmails match it
            // against the camera's IP address.
            db.execSQL("CREATE TABLE " + "CameraEmail" + " (id INTEGER PRIMARY KEY, " +
                    "email TEXT NOT NULL, " +
                    "associatedCamera TEXT NOT NULL, " +
                    "type INTEGER DEFAULT 0, " +
                    "password TEXT)");
        }

        /**
         * Creates de CameraProgram table in database
         *
         * @param db The database
         */
        private void createTable_CameraProgram(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "CameraProgram" + " (id INTEGER PRIMARY KEY, " +
                    "creationDate TEXT, " +
                    "status INTEGER NOT NULL, " +
                    "associatedCamera TEXT NOT NULL)");
        }

        /**
         * Creates de CameraProgramDay table in database
         *
         * @param db The database
         */
        private void createTable_CameraProgramDay(SQLiteDatabase db) {

            // Unused block columns default to -1, which getCameraProgramDays reads as "no more
            // blocks". dayOfWeek and associatedProgram are required.
            db.execSQL("CREATE TABLE " + "CameraProgramDay" + " (id INTEGER PRIMARY KEY, " +
                    "block1Command INTEGER DEFAULT -1, " +
                    "block1Init INTEGER DEFAULT -1, " +
                    "block1Finish INTEGER DEFAULT -1, " +
                    "block2Command INTEGER DEFAULT -1, " +
                    "block2Init INTEGER DEFAULT -1, " +
                    "block2Finish INTEGER DEFAULT -1, " +
                    "block3Command INTEGER DEFAULT -1, " +
                    "block3Init INTEGER DEFAULT -1, " +
                    "block3Finish INTEGER DEFAULT -1, " +
                    "block4Command INTEGER DEFAULT -1, " +
                    "block4Init INTEGER DEFAULT -1, " +
                    "block4Finish INTEGER DEFAULT -1, " +
                    "block5Command INTEGER DEFAULT -1, " +
                    "block5Init INTEGER DEFAULT -1, " +
                    "block5Finish INTEGER DEFAULT -1, " +
                    "block6Command INTEGER DEFAULT -1, " +
                    "block6Init INTEGER DEFAULT -1, " +
                    "block6Finish INTEGER DEFAULT -1, " +
                    "dayOfWeek INTEGER NOT NULL, " +
                    "associatedProgram INTEGER NOT NULL)");
        }

        /**
         * Creates de Favorites table in database
         *
         * @param db The database
         */
        private void createTable_Favorites(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "Favorites" + " (id INTEGER PRIMARY KEY, " +
                    "command INTEGER, " +
                    "date TEXT, " +
                    "favoriteNumber INTEGER, " +
                    "moduleType INTEGER, " +
                    "multipleZones INTEGER, " +
                    "associatedZone INTEGER)");
        }

        /**
         * Creates de FavoritesLoad table in database
         *
         * @param db The database
         */
        private void createTable_FavoritesLoad(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "FavoritesLoad" + " (id INTEGER PRIMARY KEY, " +
                    "command INTEGER, " +
                    "date TEXT, " +
                    "favoriteNumber INTEGER, " +
                    "multipleZones INTEGER, " +
                    "associatedZone INTEGER)");
        }

        /**
         * Creates de General table in database
         *
         * @param db The database
         */
        private void createTable_General(SQLiteDatabase db) {
            // instalationPassword has a default value for rows that do not set it.
            // nodeServerToUse, mainGateway and mainMask are included here as well as being added
            // by onUpgrade.
            db.execSQL("CREATE TABLE " + "General" + " (id INTEGER PRIMARY KEY, " +
                    "instalationDate TEXT, " +
                    "instalationIdA INTEGER, " +
                    "instalationIdB INTEGER, " +
                    "instalationIdU INTEGER, " +
                    "instalationPassword TEXT DEFAULT '" + "bravalin" + "', " +
                    "mainPort INTEGER, " +
                    "mainUrl TEXT, " +
                    "nodeServerToUse INTEGER, " +
                    "mainGateway TEXT, " +
                    "mainMask TEXT, " +
                    "programsCargasSyncId INTEGER, " +
                    "programsClimaSyncId INTEGER, " +
                    "programsLucesSyncId INTEGER, " +
                    "programsPersianasSyncId INTEGER, " +
                    "pushNotificationsActive INTEGER, " +
                    "requestPasswdInConfiguration INTEGER, " +
                    "requestPasswdInModuleConf INTEGER, " +
                    "requestPasswdInSceneConf INTEGER, " +
                    "requestPasswdInSensorConf INTEGER, " +
                    "requestPasswdInSecurityActivation INTEGER, " +
                    "smsNotificationsActive INTEGER, " +
                    "synchronizationId INTEGER)");
        }

        /**
         * Creates de LastProgramBlock table in database
         *
         * @param db The database
         */
        private void createTable_LastProgramBlock(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "LastProgramBlock" + " (id INTEGER PRIMARY KEY, " +
                    "block1Command INTEGER DEFAULT -1, " +
                    "block1Init INTEGER DEFAULT -1, " +
                    "block1Finish INTEGER DEFAULT -1, " +
                    "block2Command INTEGER DEFAULT -1, " +
                    "block2Init INTEGER DEFAULT -1, " +
                    "block2Finish INTEGER DEFAULT -1, " +
                    "block3Command INTEGER DEFAULT -1, " +
                    "block3Init INTEGER DEFAULT -1, " +
                    "block3Finish INTEGER DEFAULT -1, " +
                    "block4Command INTEGER DEFAULT -1, " +
                    "block4Init INTEGER DEFAULT -1, " +
                    "block4Finish INTEGER DEFAULT -1, " +
                    "block5Command INTEGER DEFAULT -1, " +
                    "block5Init INTEGER DEFAULT -1, " +
                    "block5Finish INTEGER DEFAULT -1, " +
                    "block6Command INTEGER DEFAULT -1, " +
                    "block6Init INTEGER DEFAULT -1, " +
                    "block6Finish INTEGER DEFAULT -1, " +
                    "programType INTEGER)");
        }

        /**
         * Creates de Module table in database
         *
         * @param db The database
         */
        private void createTable_Module(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "Module" + " (id INTEGER PRIMARY KEY, " +
                    "linkDate INTEGER, " +
                    "moduleType INTEGER, " +
                    "associatedZone INTEGER)");
        }

        /**
         * Creates de ModuleLoad table in database
         *
         * @param db The database
         */
        private void createTable_ModuleLoad(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "ModuleLoad" + " (id INTEGER PRIMARY KEY, " +
                    "linkDate INTEGER, " +
                    "moduleType INTEGER, " +
                    "associatedZone INTEGER)");
        }

        /**
         * Creates de Program table in database
         *
         * @param db The database
         */
        private void createTable_Program(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "Program" + " (id INTEGER PRIMARY KEY, " +
                    "creationDate TEXT, " +
                    "programType INTEGER, " +
                    "status INTEGER, " +
                    "associatedZone INTEGER)");
        }

        /**
         * Creates de ProgramDayDB table in database
         *
         * @param db The database
         */
        private void createTable_ProgramDayDB(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "ProgramDayDB" + " (id INTEGER PRIMARY KEY, " +
                    "block1Command INTEGER DEFAULT -1, " +
                    "block1Init INTEGER DEFAULT -1, " +
                    "block1Finish INTEGER DEFAULT -1, " +
                    "block2Command INTEGER DEFAULT -1, " +
                    "block2Init INTEGER DEFAULT -1, " +
                    "block2Finish INTEGER DEFAULT -1, " +
                    "block3Command INTEGER DEFAULT -1, " +
                    "block3Init INTEGER DEFAULT -1, " +
                    "block3Finish INTEGER DEFAULT -1, " +
                    "block4Command INTEGER DEFAULT -1, " +
                    "block4Init INTEGER DEFAULT -1, " +
                    "block4Finish INTEGER DEFAULT -1, " +
                    "block5Command INTEGER DEFAULT -1, " +
                    "block5Init INTEGER DEFAULT -1, " +
                    "block5Finish INTEGER DEFAULT -1, " +
                    "block6Command INTEGER DEFAULT -1, " +
                    "block6Init INTEGER DEFAULT -1, " +
                    "block6Finish INTEGER DEFAULT -1, " +
                    "dayOfWeek INTEGER, " +
                    "associatedProgram INTEGER)");
        }

        /**
         * Creates de ProgramLoad table in database
         *
         * @param db The database
         */
        private void createTable_ProgramLoad(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "ProgramLoad" + " (id INTEGER PRIMARY KEY, " +
                    "creationDate TEXT, " +
                    "programType INTEGER, " +
                    "status INTEGER, " +
                    "associatedZoneLoad INTEGER)");
        }

        /**
         * Creates de ProgramLoadDayDB table in database
         *
         * @param db The database
         */
        private void createTable_ProgramLoadDayDB(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "ProgramLoadDayDB" + " (id INTEGER PRIMARY KEY, " +
                    "block1Command INTEGER DEFAULT -1, " +
                    "block1Init INTEGER DEFAULT -1, " +
                    "block1Finish INTEGER DEFAULT -1, " +
                    "block2Command INTEGER DEFAULT -1, " +
                    "block2Init INTEGER DEFAULT -1, " +
                    "block2Finish INTEGER DEFAULT -1, " +
                    "block3Command INTEGER DEFAULT -1, " +
                    "block3Init INTEGER DEFAULT -1, " +
                    "block3Finish INTEGER DEFAULT -1, " +
                    "block4Command INTEGER DEFAULT -1, " +
                    "block4Init INTEGER DEFAULT -1, " +
                    "block4Finish INTEGER DEFAULT -1, " +
                    "block5Command INTEGER DEFAULT -1, " +
                    "block5Init INTEGER DEFAULT -1, " +
                    "block5Finish INTEGER DEFAULT -1, " +
                    "block6Command INTEGER DEFAULT -1, " +
                    "block6Init INTEGER DEFAULT -1, " +
                    "block6Finish INTEGER DEFAULT -1, " +
                    "dayOfWeek INTEGER, " +
                    "associatedProgramLoad INTEGER)");
        }

        /**
         * Creates de RejectedCamera table in database
         *
         * @param db The database
         */
        private void createTable_RejectedCamera(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "RejectedCamera" + " (id INTEGER PRIMARY KEY, " +
                    "deviceId TEXT NOT NULL, " +
                    "ipAddress TEXT NOT NULL, " +
                    "port INTEGER NOT NULL, " +
                    "systemFirmware TEXT, " +
                    "webVersion TEXT)");
        }

        /**
         * Creates de Scene table in database
         *
         * @param db The database
         */
        private void createTable_Scene(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "Scene" + " (id INTEGER PRIMARY KEY, " +
                    "identifierGeneralScene INTEGER, " +
                    "name TEXT, " +
                    "sceneType INTEGER)");
        }

        /**
         * Creates de SceneItem table in database
         *
         * @param db The database
         */
        private void createTable_SceneItem(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "SceneItem" + " (id INTEGER PRIMARY KEY, " +
                    "moduleType INTEGER, " +
                    "value INTEGER, " +
                    "associatedScene INTEGER, " +
                    "associatedZone INTEGER)");
        }

        /**
         * Creates de SceneItemLoad table in database
         *
         * @param db The database
         */
        private void createTable_SceneItemLoad(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "SceneItemLoad" + " (id INTEGER PRIMARY KEY, " +
                    "moduleType INTEGER, " +
                    "value INTEGER, " +
                    "associatedScene INTEGER, " +
                    "associatedZone INTEGER)");
        }

        /**
         * Creates de SecurityModule table in database
         *
         * @param db The database
         */
        private void createTable_SecurityModule(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "SecurityModule" + " (id INTEGER PRIMARY KEY, " +
                    "moduleType INTEGER, " +
                    "name TEXT, " +
                    "state INTEGER, " +
                    "associatedZone INTEGER)");
        }

        /**
         * Creates de Zone table in database
         *
         * @param db The database
         */
        private void createTable_Zone(SQLiteDatabase db) {

            // identifier is the code that other tables store in associatedZone. getZoneById looks
            // zones up by it, not by id.
            db.execSQL("CREATE TABLE " + "Zone" + " (id INTEGER PRIMARY KEY, " +
                    "identifier INTEGER, " +
                    "creationDate TEXT, " +
                    "name TEXT)");
        }

        /**
         * Creates de ZoneLoad table in database
         *
         * @param db The database
         */
        private void createTable_ZoneLoad(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + "ZoneLoad" + " (id INTEGER PRIMARY KEY, " +
                    "identifier INTEGER, " +
                    "creationDate TEXT, " +
                    "name TEXT)");
        }

    }
}
