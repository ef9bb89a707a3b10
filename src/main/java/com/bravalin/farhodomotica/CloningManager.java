/*
 * Copies the configuration of a home-control installation into the app's local database tables,
 * from three sources. cloneInfo sends the numbered requests OPS1 to OPS43 in order over the
 * application's UDP connection. It keeps the zone, module and sensor lists from the first
 * seventeen replies in array fields, and writes scene items, network settings and cameras straight
 * to the database. It then calls setCurrentStatus, which rebuilds the zone, module and sensor
 * tables from those arrays inside one transaction. cloneInfoFromAnotherApp receives an XML
 * document split into numbered UDP blocks and applies its names and heating programs, while
 * startInitialInstallation wipes the database, locates the main server and stores its address and
 * installation ids; several methods share the single mCursor field, which finish closes.
 */
package com.bravalin.farhodomotica;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.programs.Program;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.ParseXMLHandler;
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.Scene;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.io.IOException;
import java.io.StringReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The array fields carry data from the OPS requests of cloneInfo to the table updates of
 * setCurrentStatus, so one run of cloneInfo has to finish before those arrays are read. Nothing
 * resets them between runs: a reply with no data after its header leaves the array from the
 * previous run in place.
 */
public class CloningManager {

    /**
     * Tag passed to every Log call in this class.
     */
    private String LOG_TAG = "CloningManager";

    /**
     * Used for string lookups, system services and preferences; updateTableGeneral,
     * updateTableModule and startInitialInstallation open Prefs and the ShPrefIDs file through it,
     * while other steps go through application.
     */
    Context context;
    /**
     * Supplies the UDP connection, the database handle, the DbHelper, string resources and the
     * node server used for the acknowledgement in cloneInfoFromAnotherApp.
     */
    private BravalinApplication application;
    /**
     * A single cursor reference shared by deleteHeatingPrograms, generalSceneAlreadyExists,
     * getIntArray, the zone updates, the sensor updates and the program loop; every new query
     * overwrites it, so finish only closes whichever cursor was assigned last.
     */
    private Cursor mCursor;

    /**
     * Set by updateTableGeneral from the first data field of the OPS1 reply. cloneInfo raises it
     * by one when the cloud settings were rewritten, then stores it in General.synchronizationID,
     * so it is only meaningful after setCurrentStatus has run.
     */
    private int tempSyncID;

    // Información general obtenida con OPS1
    private String[] general;
    // Información de las zonas obtenida con OPS2
    private String[] zones;
    // Información de los módulos obtenida con OPS3
    private String[] tempModules;
    // Información de los módulos obtenida con OPS4
    private String[] lightModules;
    // Información de los módulos obtenida con OPS5
    private String[] blindModules;
    // Información de las zonas de carga obtenida con OPS6
    private String[] zoneLoads;
    // Información de los módulos de carga obtenida con OPS7
    private String[] moduleLoads;
    // Información de los sensores de presencia obtenida con OPS8
    private String[] presenceModules;
    // Información de los sensores de inundación obtenida con OPS9
    private String[] floodModules;
    // Información de los sensores de incendio obtenida con OPS10
    private String[] fireModules;
    // Información de los sensores de gas obtenida con OPS11
    private String[] gasModules;
    // Información del sensor 1 genérico obtenida con OPS12
    private String[] generic1;
    // Información del sensor 2 genérico obtenida con OPS13
    private String[] generic2;
    // Información del sensor 3 genérico obtenida con OPS14
    private String[] generic3;
    // Información del sensor 4 genérico obtenida con OPS15
    private String[] generic4;
    // Información del sensor 5 genérico obtenida con OPS16
    private String[] generic5;
    // Información del sensor 6 genérico obtenida con OPS17
    private String[] generic6;

    // Información de las cámaras IP
    private List<String> ipCameras = new ArrayList<>();
    /**
     * Zone code of each camera, matched by index with ipCameras; the OPS42 case returns OPER when
     * the two lists differ in length, before any camera row changes.
     */
    private List<String> cameraZones = new ArrayList<>();

    // Número de comandos OPS que se piden al servidor principal
    static final int MAX_OPS = 43;

    /**
     * Every OPS array starts empty rather than null, so reading an array before its reply arrives
     * gives length zero instead of an exception on the reference itself.
     */
    public CloningManager(Context context, BravalinApplication application) {
        this.context = context;
        this.application = application;
        // general stays empty until OPS1 succeeds; updateTableGeneral then fails on general[1] and
        // returns false, which makes setCurrentStatus roll back.
        general = new String[0];
        zones = new String[0];
        tempModules = new String[0];
        lightModules = new String[0];
        blindModules = new String[0];
        zoneLoads = new String[0];
        moduleLoads = new String[0];
        presenceModules = new String[0];
        floodModules = new String[0];
        fireModules = new String[0];
        gasModules = new String[0];
        generic1 = new String[0];
        generic2 = new String[0];
        generic3 = new String[0];
        generic4 = new String[0];
        generic5 = new String[0];
        generic6 = new String[0];

    }

    // Clona en la aplicación la información obtenida del switch
    public Constants.ServerRespCode cloneInfo(Handler mHandler) {

        // Tipo de escena de las escenas generales
        int sceneType = 0;
        // Runs the whole clone. Each case requires a reply that starts with OPOK,OPS and its own
        // number; any other reply returns OPER, and a missing reply returns CONN_ERR at once.
        // Either way, any scenes, network settings and cameras already written by earlier cases
        // stay in the database. Cases 39 and 43 also accept other replies. After the loop it reads
        // the camera FTP port if OPS39 brought cameras, rebuilds the tables through
        // setCurrentStatus, saves the synchronization id and, if cloud settings were rewritten,
        // finishes with OPF and OPNE. setCameraInfo is set only by the OPS39 case and gates the
        // FTP port read.
        boolean setCameraInfo = false;
        // Copied from cloudOldVersion in the OPS43 case; when true, the stored synchronization id
        // is raised by one and the OPF and OPNE requests are sent, turning a successful result
        // into SHOW_ALERTBOX.
        boolean cloudServerChanged = false;
        // All OPS requests in the loop go through this reference; the FTP port reads after the
        // loop fetch the connection from application again.
        UDPConnection connection = application.getConnection();
        // Used for the sensor-scene lookup and for camera queries, inserts and deletes; other
        // inserts and deletes go through application.getDb() directly.
        DataBaseHelper dbHelper = application.getDbHelper();

        // Envía los comandos OPS al servidor principal uno por uno
        for (int command = 1; command <= MAX_OPS; command++) {

            // Request text without its closing slash, for example OPS7. Its length sets the header
            // offsets below, so one-digit and two-digit requests skip headers of different
            // lengths.
            String cmdStr = "OPS" + String.valueOf(command);

            // A null reply stops the clone with CONN_ERR. No earlier database write is undone, so
            // a clone that fails partway through can leave scene items already cleared or
            // rewritten.
            String rawServerResp = connection.sendDataAndRcvResp(cmdStr + "/", 3, 5000);
            // Ha habido un error al intentar hablar con el servidor
            if (rawServerResp == null)
                return Constants.ServerRespCode.CONN_ERR;

            // Each request number has its own case. The OPS39 case may advance command to skip
            // later requests, and the OPS43 case also handles an OPER reply.
            switch (command) {
                // OPS1 carries the general installation data, which updateTableGeneral reads by
                // fixed index.
                case 1:

                    // The prefix has to echo this request's number. Anything else, including an
                    // OPER reply, ends the clone with OPER before general changes.
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        // For OPS1 the offset is 1 + 4 + 1 = 6. The full header OPOK,OPS1, is 10
                        // characters long, which equals offset + 4.
                        int offset = 1 + cmdStr.length() + 1;
                        // This case skips offset + 3 = 9 characters instead of offset + 4, so the
                        // kept text starts at the comma that closes the header. For example,
                        // OPOK,OPS1,5,... becomes ,5,..., and splitting it yields an empty first
                        // element; that is why updateTableGeneral reads the first data value from
                        // general[1].
                        String tempRawServerResp = rawServerResp.substring(offset + 3);

                        // Because of the leading empty element, index k here is index k + 1 of the
                        // full reply. So general[6] and general[7] are the same fields that
                        // startInitialInstallation reads as sbox[7] and sbox[8].
                        setGeneral(tempRawServerResp.split(","));
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);

                    } else
                        return Constants.ServerRespCode.OPER;
                    break;
                // OPS2 lists the zone codes. The module and sensor arrays from OPS3, OPS4, OPS5
                // and OPS8 to OPS17 are read by the same index, so element j of each of them
                // belongs to zones[j].
                case 2:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        // The whole reply is split only to count its fields. A bare OPOK,OPS2
                        // gives 2, which skips the setter and leaves zones as it was.
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            // For OPS2 the offset is 6, and the skip of offset + 4 = 10 is exactly
                            // the length of OPOK,OPS2, so the split keeps only zone codes. For
                            // OPS10 and above, the offset grows to 7 and the skip to 11.
                            int offset = 1 + cmdStr.length() + 1;
                            // Salta la cabecera "OPOK,OPSn,"
                            setZones(rawServerResp.substring(offset + 4).split(","));
                        }

                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;
                    break;
                // OPS3 gives the number of heating modules for each zone. updateTableModule
                // inserts that many Module rows of type 199, and asks the first of them for the
                // heating units when those are not yet known.
                case 3:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            // Kept as text and parsed later. updateTableModule reads
                            // tempModules[j] for zones[j], so this array needs at least as many
                            // entries as zones; otherwise that update throws and the whole
                            // transaction is rolled back.
                            setTempModules(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;
                    break;
                // OPS4 gives the number of regulation modules for each zone, stored by
                // updateTableModule as Module rows of type 201.
                case 4:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            // Like every count array, lightModules is read by zone position, not
                            // by zone code.
                            setLightModules(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;
                    break;
                // OPS5 gives the number of blind modules for each zone, stored as Module rows of
                // type 202.
                case 5:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            // Replaced only when the reply has more than the two header fields.
                            setBlindModules(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;
                    break;
                // OPS6 lists the load zone codes. They drive both the merge in updateTableZoneLoad
                // and the index loop of updateTableModuleLoad.
                case 6:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            // Load zones form a list separate from zones; when first inserted,
                            // they are named with a C prefix instead of Z.
                            setZoneLoads(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;
                    break;
                // OPS7 gives the number of load modules for each load zone, matched by index with
                // zoneLoads.
                case 7:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            // updateTableModuleLoad inserts moduleLoads[j] rows of type 200 for
                            // zoneLoads[j].
                            setModuleLoads(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;
                    break;
                // OPS8 to OPS17 each give one state value per zone for one sensor kind.
                // updateTableSecurityModule keeps the sensor row when the value is 1 or 2 and
                // deletes it for any other number.
                case 8:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            // presenceModules feeds SecurityModule rows of type 211.
                            setPresenceModules(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS9 carries the flood sensor states, which become SecurityModule rows of type
                // 212.
                case 9:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            setFloodModules(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS10 is the first two-digit request. cmdStr has 5 characters, so the offset is
                // 7 and the substring skips 11 characters, exactly OPOK,OPS10,.
                case 10:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            // fireModules feeds SecurityModule rows of type 213.
                            setFireModules(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS11 carries the gas sensor states, which become SecurityModule rows of type
                // 214.
                case 11:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            // Same 11-character header skip as OPS10, since OPS11 also has five
                            // characters.
                            setGasModules(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS12 to OPS17 fill the six generic sensor arrays, written in that order as
                // sensor types 225 to 230.
                case 12:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            // generic1 feeds rows of type 225, named with the first generic sensor
                            // string.
                            setGeneric1(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS13 carries the second generic sensor, type 226.
                case 13:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            setGeneric2(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS14 carries the third generic sensor, type 227.
                case 14:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            setGeneric3(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS15 carries the fourth generic sensor, type 228.
                case 15:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            setGeneric4(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS16 carries the fifth generic sensor, type 229.
                case 16:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            setGeneric5(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS17 carries the sixth generic sensor, type 230; it is the last request kept in
                // an array for setCurrentStatus.
                case 17:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            int offset = 1 + cmdStr.length() + 1;
                            setGeneric6(rawServerResp.substring(offset + 4).split(","));
                        }

                        //Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS18 to OPS27 describe the sensor scenes. Each reply has two header fields
                // followed by 32 groups of three. Each group with a non-zero zone code adds one
                // item to the scene whose sceneType equals the matching sensor type: 211 to 214,
                // then 225 to 230.
                case 18:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        // Borra los elementos de todas las escenas antes de clonarlas
                        application.getDb().delete("SceneItem", null, null);
                        // Both item tables are emptied once, here, before any scene case runs;
                        // cases 19 to 37 only insert. The clear therefore has to stay in the first
                        // scene case, or every clone would pile a second copy of each item on top
                        // of the old ones. It runs even when this reply carries no data.
                        application.getDb().delete("SceneItemLoad", null, null);
                        // A reply with only its header skips this scene, leaving any existing
                        // presence Scene row with no items.
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            // The count is 2 + 32 * 3 = 98. Any other count returns OPER after the
                            // item tables have already been emptied.
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            // Set as soon as one group has a non-zero zone; stays false when all
                            // 32 zone codes are 0.
                            boolean sceneDefined = false;
                            // j walks the zone field of each group: 2, 5, 8 ... 95. The value is
                            // read from j + 2, and the middle field j + 1 is never read.
                            for (int j = 2; j < parsedData.length; j += 3) {
                                // A zero zone code marks an unused group. A field that is not an
                                // integer throws NumberFormatException, which is not caught
                                // anywhere in cloneInfo.
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                long id;

                                // sceneType of the presence scene, the same number as the presence
                                // sensor type in SecurityModule.
                                int genSceneState = 211;
                                // Obtiene el índice de la escena en la base de datos
                                id = dbHelper.sceneAlreadyExists(genSceneState);

                                // No existe todavía esa escena en la DB
                                if (id < 1) {
                                    // The scene row is created at the first used group; each later
                                    // group repeats the lookup before inserting.
                                    values.put("name", application.getString(R.string.sensor_presence));
                                    values.put("sceneType", genSceneState);
                                    // insert returns the new row id, or -1 on failure, and -1 ends
                                    // the clone with APP_ERROR.
                                    id = application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                // Removes the scene fields so they are not written into the item
                                // row; values is reused for every row of this reply.
                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    // Groups 1 to 8 (j = 2 to 23) are heating items, type 199; a
                                    // group's position alone decides its module kind.
                                    values.put("moduleType", 199);
                                    // The value is the third field of the group; for j = 2 that is
                                    // field 4.
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    // Heating, regulation and blind items go to SceneItem; only
                                    // load items use SceneItemLoad.
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    // Groups 9 to 16 (j = 26 to 47) are load items, type 200.
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    // Load items have their own table, which was emptied together
                                    // with SceneItem at the start of this case.
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    // Groups 17 to 24 (j = 50 to 71) are regulation items, type
                                    // 201.
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    // Groups 25 to 32 (j = 74 to 95) are blind items, type 202.
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // Close visit zones

                            // When every group was empty, the scene row of this type is deleted,
                            // so a scene with no items does not remain in Scene.
                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene", "sceneType=211", null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // Flood scene, sceneType 212, named with the flood sensor string. The layout and
                // checks match OPS18, but this case does not clear the item tables.
                case 19:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            // A wrong field count returns OPER here. The flood scene and every
                            // later scene then keep no items, because OPS18 already cleared both
                            // item tables.
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            // Example: fields 2, 3, 4 = 5, 0, 1 add a heating item for zone 5 with
                            // value 1, while a group whose zone field is 0 is skipped.
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                long id;

                                // The flood scene type doubles as the lookup key for the scene
                                // row.
                                int genSceneState = 212;
                                // Obtiene el índice de la escena en la base de datos
                                id = dbHelper.sceneAlreadyExists(genSceneState);
                                // No existe todavía esa escena en la DB
                                if (id < 1) {
                                    values.put("name", application.getString(R.string.sensor_flooding));
                                    values.put("sceneType", genSceneState);
                                    // The flood scene is created only when a first non-zero zone
                                    // appears, so a reply where every zone is 0 never creates it.
                                    id = application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // Close visit zones

                            // With no used zone, any flood scene left from an earlier clone is
                            // deleted by its type.
                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene", "sceneType=212", null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // Fire scene, sceneType 213, with the same 98-field layout and four module blocks
                // of eight groups.
                case 20:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            // The last group starts at field 95, so j + 2 reaches 97, the final
                            // field of a 98-field reply.
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                long id;

                                // sceneType of the fire scene, matching fire sensor rows of type
                                // 213.
                                int genSceneState = 213;
                                // Obtiene el índice de la escena en la base de datos
                                id = dbHelper.sceneAlreadyExists(genSceneState);
                                // No existe todavía esa escena en la DB
                                if (id < 1) {
                                    // Named with the fire sensor string when it is created here.
                                    values.put("name", application.getString(R.string.sensor_fire));
                                    values.put("sceneType", genSceneState);
                                    id = application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // Close visit zones

                            // Any stale fire scene is deleted when this reply uses no zone.
                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene", "sceneType=213", null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // Gas scene, sceneType 214; the last of the four named sensor scenes.
                case 21:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                long id;

                                // sceneType of the gas scene, matching gas sensor rows of type
                                // 214.
                                int genSceneState = 214;
                                // Obtiene el índice de la escena en la base de datos
                                id = dbHelper.sceneAlreadyExists(genSceneState);
                                // No existe todavía esa escena en la DB
                                if (id < 1) {
                                    // Named with the gas sensor string when created.
                                    values.put("name", application.getString(R.string.sensor_gas));
                                    values.put("sceneType", genSceneState);
                                    id = application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // Close visit zones

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene", "sceneType=214", null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS22 to OPS27 are the six generic scenes, sceneType 225 to 230, matching the
                // generic sensor types written by updateTableSecurityModule.
                case 22:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                long id;

                                // sceneType of the first generic scene.
                                int genSceneState = 225;
                                // Obtiene el índice de la escena en la base de datos
                                id = dbHelper.sceneAlreadyExists(genSceneState);
                                // No existe todavía esa escena en la DB
                                if (id < 1) {
                                    // Named with the generic scene string, not the generic sensor
                                    // string used for the matching sensor row.
                                    values.put("name", application.getString(R.string.scene_generec1));
                                    values.put("sceneType", genSceneState);
                                    id = application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // For each zone

                            // The first generic scene is deleted when all 32 of its zone codes are
                            // 0.
                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene", "sceneType=225", null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // Second generic scene, sceneType 226.
                case 23:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                long id;

                                // sceneType of the second generic scene.
                                int genSceneState = 226;
                                // Obtiene el índice de la escena en la base de datos
                                id = dbHelper.sceneAlreadyExists(genSceneState);
                                // No existe todavía esa escena en la DB
                                if (id < 1) {
                                    values.put("name", application.getString(R.string.scene_generec2));
                                    values.put("sceneType", genSceneState);
                                    id = application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // Close visit zones

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene", "sceneType=226", null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // Third generic scene, sceneType 227.
                case 24:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                long id;

                                // sceneType of the third generic scene.
                                int genSceneState = 227;
                                // Obtiene el índice de la escena en la base de datos
                                id = dbHelper.sceneAlreadyExists(genSceneState);
                                // No existe todavía esa escena en la DB
                                if (id < 1) {
                                    values.put("name", application.getString(R.string.scene_generec3));
                                    values.put("sceneType", genSceneState);
                                    id = application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // Close visit zones

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene", "sceneType=227", null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // Fourth generic scene, sceneType 228.
                case 25:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                long id;

                                // sceneType of the fourth generic scene.
                                int genSceneState = 228;
                                // Obtiene el índice de la escena en la base de datos
                                id = dbHelper.sceneAlreadyExists(genSceneState);
                                // No existe todavía esa escena en la DB
                                if (id < 1) {
                                    values.put("name", application.getString(R.string.scene_generec4));
                                    values.put("sceneType", genSceneState);
                                    id = application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // Close visit zones

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene", "sceneType=228", null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // Fifth generic scene, sceneType 229.
                case 26:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                long id;

                                // sceneType of the fifth generic scene.
                                int genSceneState = 229;
                                // Obtiene el índice de la escena en la base de datos
                                id = dbHelper.sceneAlreadyExists(genSceneState);
                                // No existe todavía esa escena en la DB
                                if (id < 1) {
                                    values.put("name", application.getString(R.string.scene_generec5));
                                    values.put("sceneType", genSceneState);
                                    id = application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // Close visit zones

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene", "sceneType=229", null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // Sixth generic scene, sceneType 230; the last sensor scene before the general
                // scenes.
                case 27:

                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                long id;

                                // sceneType of the sixth generic scene.
                                int genSceneState = 230;
                                // Obtiene el índice de la escena en la base de datos
                                id = dbHelper.sceneAlreadyExists(genSceneState);
                                // No existe todavía esa escena en la DB
                                if (id < 1) {
                                    values.put("name", application.getString(R.string.scene_generec6));
                                    values.put("sceneType", genSceneState);
                                    id = application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;

                            } // Close visit zones

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene", "sceneType=230", null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS28 to OPS37 are the ten general scenes. They share the 98-field layout, but
                // each is keyed by identifierGeneralScene 1 to 10 together with sceneType 0, and
                // found through generalSceneAlreadyExists instead of the DbHelper lookup.
                case 28:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                // Declared as int because generalSceneAlreadyExists returns int;
                                // the insert result below is cast to match.
                                int id;

                                // Identifier of this general scene; OPS29 to OPS37 use 2 to 10.
                                int generNumType = 1;
                                // Obtiene el índice de la escena general en la base de datos
                                id = generalSceneAlreadyExists(generNumType);
                                // No existe todavía esa escena general en la DB
                                if (id < 1) {
                                    // All ten general scenes get the same name string and differ
                                    // only in identifierGeneralScene.
                                    values.put("identifierGeneralScene", generNumType);
                                    values.put("name", application.getString(R.string.general));
                                    // sceneType holds the local 0, the same value
                                    // generalSceneAlreadyExists filters on, so the next group of
                                    // this reply finds the row just inserted.
                                    values.put("sceneType", sceneType);
                                    // A failed insert returns -1, which the check below turns into
                                    // APP_ERROR.
                                    id = (int) application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // For each zone

                            // Only general scene 1 is deleted when none of its groups is used; the
                            // where clause reads sceneType=0 AND identifierGeneralScene=1.
                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene",
                                        "sceneType=" + sceneType + " AND identifierGeneralScene=" + 1, null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // General scene 2.
                case 29:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                int id;

                                // Identifier of the second general scene.
                                int generNumType = 2;
                                // Obtiene el índice de la escena general en la base de datos
                                id = generalSceneAlreadyExists(generNumType);
                                // No existe todavía esa escena general en la DB
                                if (id < 1) {
                                    values.put("identifierGeneralScene", generNumType);
                                    values.put("name", application.getString(R.string.general));
                                    values.put("sceneType", sceneType);
                                    id = (int) application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // For each zone

                            // Deletes only general scene 2 when it has no used zone.
                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene",
                                        "sceneType=" + sceneType + " AND identifierGeneralScene=" + 2, null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // General scene 3.
                case 30:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                int id;

                                // Identifier of the third general scene.
                                int generNumType = 3;
                                // Obtiene el índice de la escena general en la base de datos
                                id = generalSceneAlreadyExists(generNumType);
                                // No existe todavía esa escena general en la DB
                                if (id < 1) {
                                    values.put("identifierGeneralScene", generNumType);
                                    values.put("name", application.getString(R.string.general));
                                    values.put("sceneType", sceneType);
                                    id = (int) application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // For each zone

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene",
                                        "sceneType=" + sceneType + " AND identifierGeneralScene=" + 3, null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // General scene 4.
                case 31:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                int id;

                                // Identifier of the fourth general scene.
                                int generNumType = 4;
                                // Obtiene el índice de la escena general en la base de datos
                                id = generalSceneAlreadyExists(generNumType);
                                // No existe todavía esa escena general en la DB
                                if (id < 1) {
                                    values.put("identifierGeneralScene", generNumType);
                                    values.put("name", application.getString(R.string.general));
                                    values.put("sceneType", sceneType);
                                    id = (int) application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // For each zone

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene",
                                        "sceneType=" + sceneType + " AND identifierGeneralScene=" + 4, null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // General scene 5.
                case 32:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                int id;

                                // Identifier of the fifth general scene.
                                int generNumType = 5;
                                // Obtiene el índice de la escena general en la base de datos
                                id = generalSceneAlreadyExists(generNumType);
                                // No existe todavía esa escena general en la DB
                                if (id < 1) {
                                    values.put("identifierGeneralScene", generNumType);
                                    values.put("name", application.getString(R.string.general));
                                    values.put("sceneType", sceneType);
                                    id = (int) application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // For each zone

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene",
                                        "sceneType=" + sceneType + " AND identifierGeneralScene=" + 5, null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // General scene 6.
                case 33:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                int id;

                                // Identifier of the sixth general scene.
                                int generNumType = 6;
                                // Obtiene el índice de la escena general en la base de datos
                                id = generalSceneAlreadyExists(generNumType);
                                // No existe todavía esa escena general en la DB
                                if (id < 1) {
                                    values.put("identifierGeneralScene", generNumType);
                                    values.put("name", application.getString(R.string.general));
                                    values.put("sceneType", sceneType);
                                    id = (int) application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // For each zone

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene",
                                        "sceneType=" + sceneType + " AND identifierGeneralScene=" + 6, null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // General scene 7.
                case 34:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                int id;

                                // Identifier of the seventh general scene.
                                int generNumType = 7;
                                // Obtiene el índice de la escena general en la base de datos
                                id = generalSceneAlreadyExists(generNumType);
                                // No existe todavía esa escena general en la DB
                                if (id < 1) {
                                    values.put("identifierGeneralScene", generNumType);
                                    values.put("name", application.getString(R.string.general));
                                    values.put("sceneType", sceneType);
                                    id = (int) application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // For each zone

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene",
                                        "sceneType=" + sceneType + " AND identifierGeneralScene=" + 7, null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // General scene 8.
                case 35:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                int id;

                                // Identifier of the eighth general scene.
                                int generNumType = 8;
                                // Obtiene el índice de la escena general en la base de datos
                                id = generalSceneAlreadyExists(generNumType);
                                // No existe todavía esa escena general en la DB
                                if (id < 1) {
                                    values.put("identifierGeneralScene", generNumType);
                                    values.put("name", application.getString(R.string.general));
                                    values.put("sceneType", sceneType);
                                    id = (int) application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // For each zone

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene",
                                        "sceneType=" + sceneType + " AND identifierGeneralScene=" + 8, null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // General scene 9.
                case 36:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                int id;

                                // Identifier of the ninth general scene.
                                int generNumType = 9;
                                // Obtiene el índice de la escena general en la base de datos
                                id = generalSceneAlreadyExists(generNumType);
                                // No existe todavía esa escena general en la DB
                                if (id < 1) {
                                    values.put("identifierGeneralScene", generNumType);
                                    values.put("name", application.getString(R.string.general));
                                    values.put("sceneType", sceneType);
                                    id = (int) application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // For each zone

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene",
                                        "sceneType=" + sceneType + " AND identifierGeneralScene=" + 9, null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // General scene 10, the last of the scene requests.
                case 37:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {

                            // 32 zonas con 3 campos cada una más la cabecera: 98 campos
                            parsedData = rawServerResp.split(",");
                            if (parsedData.length != 98)
                                return Constants.ServerRespCode.OPER;

                            // Preparamos un objeto para guardar en una fila de una tabla
                            ContentValues values = new ContentValues();
                            boolean sceneDefined = false;
                            for (int j = 2; j < parsedData.length; j += 3) {
                                if (Integer.parseInt(parsedData[j]) == 0)
                                    continue;

                                // Obtenemos el código de la zona
                                int zoneCode = Integer.parseInt(parsedData[j]);

                                int id;

                                // Identifier of the tenth general scene.
                                int generNumType = 10;
                                // Obtiene el índice de la escena general en la base de datos
                                id = generalSceneAlreadyExists(generNumType);
                                // No existe todavía esa escena general en la DB
                                if (id < 1) {
                                    values.put("identifierGeneralScene", generNumType);
                                    values.put("name", application.getString(R.string.general));
                                    values.put("sceneType", sceneType);
                                    id = (int) application.getDb().insert("Scene", null, values);
                                    if (id < 0)
                                        return Constants.ServerRespCode.APP_ERROR;
                                }

                                values.clear();
                                // Módulos de calefacción
                                if (j < (4 * 6)) {
                                    values.put("moduleType", 199);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de carga
                                else if (j < (8 * 6)) {
                                    values.put("moduleType", 200);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItemLoad", null, values);
                                    values.clear();
                                }
                                // Módulos de regulación
                                else if (j < (12 * 6)) {
                                    values.put("moduleType", 201);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                // Módulos de persianas
                                else {
                                    values.put("moduleType", 202);
                                    values.put("value", Integer.parseInt(parsedData[j + 2]));
                                    values.put("associatedScene", id);
                                    values.put("associatedZone", zoneCode);
                                    application.getDb().insert("SceneItem", null, values);
                                    values.clear();
                                }
                                sceneDefined = true;
                            } // For each zone

                            if (!sceneDefined) // No se ha definido en ninguna zona
                                application.getDb().delete("Scene",
                                        "sceneType=" + sceneType + " AND identifierGeneralScene=" + 10, null);
                        }
                        // Muestra el avance en la ventana de ajustes
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS38 carries network settings at fixed field positions: the main address,
                // gateway and mask, and the photo FTP server address held by the main server.
                case 38:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        // More than 35 fields are needed because the FTP server octets reach index
                        // 33. A shorter OPOK reply skips this whole block, including the
                        // lastVersion preference.
                        if (parsedData.length > 35) {

                            // Fields 2 to 5 are the four octets of the main address, joined with
                            // dots: fields a, b, c, d give a.b.c.d.
                            String mainUrl = parsedData[2] + "." + parsedData[3] + "." + parsedData[4] + "." + parsedData[5];

                            // Fields 6 to 9 form the gateway address.
                            String mainRouter = parsedData[6] + "." + parsedData[7] + "." + parsedData[8] + "." + parsedData[9];

                            // Fields 10 to 13 form the subnet mask.
                            String mainSubnetMask = parsedData[10] + "." + parsedData[11] + "." + parsedData[12] + "." + parsedData[13];

                            // A failed General update is only logged, and the clone goes on.
                            try {
                                ContentValues values = new ContentValues();
                                values.put("mainUrl", mainUrl);
                                values.put("mainGateway", mainRouter);
                                values.put("mainMask", mainSubnetMask);
                                // An update with no where clause writes these columns into every
                                // General row.
                                application.getDb().update("General", values, null, null);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Fields 30 to 33 are the photo FTP server address configured in the
                            // main server.
                            String photoFTPServer = parsedData[30] + "." + parsedData[31] + "." + parsedData[32] + "." + parsedData[33];
                            // When the server holds a different address, it is overwritten with
                            // the fixed one below; when it already matches, only the lastVersion
                            // preference is written.
                            if (!photoFTPServer.equals("203.0.113.10")) {
                                // Configura en el servidor principal la IP del servidor FTP de fotos
                                String[] photoFTPServerIPSplit = ipToArray("203.0.113.10");
                                // Writes OPW3877,3881 followed by the four octets from ipToArray.
                                // A missing or non-OPOK reply ends the clone with CONN_ERR.
                                String response = connection.sendDataAndRcvResp("OPW3877,3881,"
                                        + photoFTPServerIPSplit[0] + ","
                                        + photoFTPServerIPSplit[1] + ","
                                        + photoFTPServerIPSplit[2] + ","
                                        + photoFTPServerIPSplit[3] + "/", 3, 5000);
                                if (response == null) {
                                    return Constants.ServerRespCode.CONN_ERR;
                                }
                                if (!response.startsWith("OPOK")) {
                                    return Constants.ServerRespCode.CONN_ERR;
                                }
                                // lastVersion becomes 66 only after the server accepted the write,
                                // or in the else branch when no write was needed; commit writes it
                                // synchronously.
                                PreferenceManager.getDefaultSharedPreferences(application).edit().putInt("lastVersion", 66).commit();

                                // Sends OPMW3898,1. Only a null reply ends the clone here; the
                                // reply text is not examined.
                                response = connection.sendDataAndRcvResp("OPMW3898,1/", 3, 5000);
                                if (response == null) {
                                    return Constants.ServerRespCode.CONN_ERR;
                                }

                            } else
                                PreferenceManager.getDefaultSharedPreferences(application).edit().putInt("lastVersion", 66).commit();

                        }
                        // Muestra el avance en la ventana de ajustes.
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS39 and OPS40 carry the last address field of each camera, and OPS41 and OPS42
                // carry each camera's zone. The lists may span two replies, and this case decides
                // which of the next three requests run.
                case 39:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            // Skips 4 + 5 + 2 = 11 characters, the length of OPOK,OPS39,. From
                            // here on, rawServerResp holds only the camera fields.
                            rawServerResp = rawServerResp.substring(4 + cmdStr.length() + 2);
                            parsedData = rawServerResp.split(",");
                            // Wrapped in a new ArrayList because OPS40 calls addAll, which the
                            // fixed-size list from Arrays.asList rejects.
                            setIpCameras(new ArrayList<>(Arrays.asList(parsedData)));
                            // Turns on the FTP port read after the loop, even if the later camera
                            // requests are skipped.
                            setCameraInfo = true;
                        }
                        // Con menos de 120 campos no se pide la segunda parte (OPS40)
                        if (rawServerResp.split(",").length <= 2 || rawServerResp.split(",").length < 120) {
                            // Fewer than 120 camera fields means the list fit in one reply, so
                            // OPS40 is skipped: command becomes 40, and the loop increment moves
                            // on to 41. With 120 or more fields, OPS40 is requested for the rest.
                            // In the non-OPOK branch, command += 3 gives 42, and the increment
                            // lands on 43.
                            command++;
                            // On the skip path a progress message is sent for the skipped OPS40,
                            // on top of the one sent after the if.
                            mHandler.sendEmptyMessage(26);
                        }
                    } else {
                        // Sin información de cámaras: se saltan OPS40, OPS41 y OPS42
                        command += 3;
                    }

                    // Muestra el avance en la ventana de ajustes.
                    mHandler.sendEmptyMessage(26);
                    break;
                // Reached only when OPS39 returned 120 or more fields; appends the remaining
                // camera fields to the list that OPS39 started.
                case 40:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            // Same 11-character header skip as OPS39, since OPS40 also has five
                            // characters.
                            parsedData = rawServerResp.substring(4 + cmdStr.length() + 2).split(",");
                            // Appending needs the modifiable list that setIpCameras received from
                            // OPS39.
                            ipCameras.addAll(Arrays.asList(parsedData));
                        }

                        //Muestra el avance en la ventana de ajustes.
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS41 starts the camera zone list and replaces the list from any earlier run.
                case 41:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            parsedData = rawServerResp.substring(4 + cmdStr.length() + 2).split(",");
                            // A new ArrayList is used here too, so that OPS42 can append to it.
                            setCameraZones(new ArrayList<>(Arrays.asList(parsedData)));
                        } else {
                            // A reply with only its header sends one extra progress message here
                            // and leaves cameraZones as it was.
                            mHandler.sendEmptyMessage(26);
                        }
                        //Muestra el avance en la ventana de ajustes.
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS42 appends the rest of the zone list, then syncs the camera table. New
                // address and zone pairs are inserted, pairs with zone 0 are deleted by address,
                // and stored cameras missing from the server lists are removed.
                case 42:
                    if (rawServerResp.startsWith("OPOK,OPS" + command)) {
                        String[] parsedData = rawServerResp.split(",");
                        if (parsedData.length > 2) {
                            parsedData = rawServerResp.substring(4 + cmdStr.length() + 2).split(",");
                            cameraZones.addAll(Arrays.asList(parsedData));
                        }

                        // The two lists are matched by index, so a length mismatch returns OPER
                        // before any camera row changes.
                        if (ipCameras.size() != cameraZones.size())
                            return Constants.ServerRespCode.OPER;
                        // La IP de cada cámara son los 3 primeros campos de la IP de la red más el recibido
                        List<Camera> cameras = dbHelper.getAllCameras();
                        // The prefix is the first three fields of the address the DbHelper
                        // returns, followed by a dot; each camera field from OPS39 supplies the
                        // last octet.
                        String networkAddressMask = Camera.get3FirstIPFields(dbHelper.getBravalinNTIpAddress())
                                + ".";

                        for (int i = 0; i < ipCameras.size(); i++) {
                            // Example: prefix a.b.c. and field 25 give a.b.c.25.
                            String currentCameraIp = networkAddressMask + ipCameras.get(i);
                            // A non-numeric zone throws NumberFormatException out of cloneInfo; it
                            // is not caught here.
                            int currentCameraZone = Integer.parseInt(cameraZones.get(i));
                            // Zone 0 marks a free camera slot: any camera stored under that
                            // address is deleted and nothing is inserted.
                            if (currentCameraZone == 0) {
                                dbHelper.deleteCamera(currentCameraIp);
                                continue;
                            }
                            // An identical address and zone pair is left as stored, keeping its
                            // name, password and other settings.
                            if (dbHelper.cameraExists(currentCameraIp, currentCameraZone))
                                continue;
                            try {
                                // The port is BASE_PORT plus the last address octet, so field 25
                                // gives BASE_PORT + 25.
                                int port = Camera.BASE_PORT + Integer.parseInt(ipCameras.get(i));
                                // A new camera gets the unknown-camera name, the default password
                                // and a zone object named Z plus the code; the remaining arguments
                                // are zeros and nulls.
                                Camera camera = new Camera(
                                        0L,
                                        null,
                                        currentCameraIp,
                                        0,
                                        application.getString(R.string.camera_name_unknown),
                                        Camera.DEFAULT_PWD,
                                        port,
                                        0,
                                        null,
                                        null,
                                        new Zone(currentCameraZone, "Z" + currentCameraZone));
                                dbHelper.insert(camera);
                            } catch (Exception e) {
                                // A failed insert is only logged, and the loop continues with the
                                // next camera.
                                e.printStackTrace();
                            }
                        }

                        // Borra las cámaras que ya no existen en el servidor principal
                        for (Camera camera : cameras) {
                            // cameras was read before the inserts above, so only rows that existed
                            // before this request are checked here.
                            boolean exists = false;
                            for (int i = 0; i < ipCameras.size(); i++) {
                                String currentCameraIp = ipCameras.get(i);
                                String currentCameraZone = cameraZones.get(i);
                                // A stored camera survives only if both its address and its zone
                                // code match one server entry. A camera moved to another zone is
                                // deleted here, while its new pair was inserted above.
                                if (camera.getIpAddress().equals(networkAddressMask + currentCameraIp) &&
                                        camera.getAssociatedZone().getCode() == Integer.parseInt(currentCameraZone)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists)
                                dbHelper.delete(camera);
                        }
                        //Muestra el avance en la ventana de ajustes.
                        mHandler.sendEmptyMessage(26);
                    } else
                        return Constants.ServerRespCode.OPER;

                    break;
                // OPS43 checks the cloud server settings. Unlike the other cases, an OPER reply is
                // accepted and answered by reading parameter 4419 instead.
                case 43: {
                    // Split before the prefix tests but used only in the OPOK branch, which needs
                    // more than 10 fields.
                    String[] cloudCfg = rawServerResp.split(",");
                    boolean cloudOldVersion;
                    // This value is written as the first cloud parameter; it keeps field 6 of the
                    // reply only when the stored cloud address already matches.
                    String cloudServerIPSettedInthisInstallation = "0";
                    if (rawServerResp.startsWith("OPER")) {
                        // El servidor principal no admite OPS43: se consulta el parámetro 4419
                        String rawServerResp2 = connection.sendDataAndRcvResp("OPMR4419/", 3, 5000);
                        if (rawServerResp2 == null || !rawServerResp2.startsWith("OPOK")) {
                            return Constants.ServerRespCode.CONN_ERR;
                        }
                        try {
                            // The second comma field decides: 211 means the settings are current,
                            // while any other value, or a reply without a second field, means they
                            // must be written.
                            cloudOldVersion = !rawServerResp2.split(",")[1].equals("211");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            cloudOldVersion = true;
                        }
                    } else if (rawServerResp.startsWith("OPOK" + ",OPS" + command + ",") && cloudCfg.length > 10) {
                        // Field 6 is the value currently set in this installation, and fields 7 to
                        // 10 are the first cloud address.
                        cloudServerIPSettedInthisInstallation = cloudCfg[6];
                        String currentCloudServerIPInThisInstall = cloudCfg[7] + "." + cloudCfg[8] + "." +
                                cloudCfg[9] + "." + cloudCfg[10];
                        // A different address resets the installation value to 0 and forces the
                        // write below.
                        if (!currentCloudServerIPInThisInstall.equals("203.0.113.20")) {
                            cloudServerIPSettedInthisInstallation = "0";
                            cloudOldVersion = true;
                        } else
                            cloudOldVersion = false;
                    } else {
                        // An OPOK reply with 10 or fewer fields, or any other text, leaves the
                        // cloud settings untouched.
                        cloudOldVersion = false;
                    }
                    if (cloudOldVersion) { // Hay que configurar en el servidor principal los servidores de la nube
                        // replace turns each dotted address into four comma-separated fields, so
                        // the request reads OPW4416,4429, the installation value, four octets, 40,
                        // 3, four more octets, 40, 3 and the slash.
                        String cloudCfgCmd = "OPW4416,4429," + cloudServerIPSettedInthisInstallation + ","
                                + "203.0.113.20".replace('.', ',') + ",40,3,"
                                + "203.0.113.30".replace('.', ',') + ",40,3/";

                        // A missing or non-OPOK reply to the write ends the clone with CONN_ERR.
                        String rawServerResp2 = connection.sendDataAndRcvResp(cloudCfgCmd, 3, 5000);
                        if (rawServerResp2 == null || !rawServerResp2.startsWith("OPOK")) {
                            return Constants.ServerRespCode.CONN_ERR;
                        }
                    }
                    //Muestra el avance en la ventana de ajustes.
                    mHandler.sendEmptyMessage(26);
                    // Carried out of the switch so the code after the loop raises the
                    // synchronization id and sends OPF and OPNE.
                    cloudServerChanged = cloudOldVersion;
                    break;
                }
            } // switch
        } // for (command)
        // Runs only when OPS39 returned OPOK with data.
        if (setCameraInfo) {
            // El puerto FTP de las cámaras se recibe en dos partes
            String portResp = application.getConnection().sendDataAndRcvResp("OPMR4388/", 3, 5000);
            // A missing reply gives CONN_ERR, and a reply that is not OPOK gives OPER.
            if (portResp == null) {
                return Constants.ServerRespCode.CONN_ERR;
            }
            if (!portResp.startsWith("OPOK")) {
                return Constants.ServerRespCode.OPER;
            }
            // substring(5) drops OPOK and its comma, leaving the parameter value.
            String highBytes = portResp.substring(5);

            // The second half of the port comes from parameter 4389.
            portResp = application.getConnection().sendDataAndRcvResp("OPMR4389/", 3, 5000);
            if (portResp == null) {
                return Constants.ServerRespCode.CONN_ERR;
            }

            if (!portResp.startsWith("OPOK")) {
                return Constants.ServerRespCode.OPER;
            }
            String lowBytes = portResp.substring(5);
            // The two halves are joined as text, not added: 12 and 34 give 1234.
            String ftpPortStr = highBytes + lowBytes;
            try {
                // A result that is not an integer returns OPER before setCurrentStatus, so none of
                // the module tables are rebuilt.
                int formalPort = Integer.parseInt(ftpPortStr);
                // Stored in the Prefs preferences under camera_ftp_port.
                SharedPreferences.Editor editor = Prefs.get(application).edit();
                editor.putInt("camera_ftp_port", formalPort);
                editor.commit();
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return Constants.ServerRespCode.OPER;
            }
        }
        // Update the current status in the tables of DB
        if (setCurrentStatus() == false)
            return Constants.ServerRespCode.APP_ERROR;

        // Guarda el identificador de sincronización
        try {
            // A failure while saving the synchronization id is only logged and does not change the
            // result.
            ContentValues values = new ContentValues();

            // tempSyncID was set by updateTableGeneral inside setCurrentStatus; it goes up by one
            // when the cloud settings changed.
            if (cloudServerChanged) {
                tempSyncID++;
            }
            values.put("synchronizationID", tempSyncID);

            // Updates every General row.
            application.getDb().update("General", values, null, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (cloudServerChanged) {
            // The OPF reply is read for the firmware version. A missing or non-OPOK reply gives
            // CONN_ERR even though the tables have already been committed.
            String response = connection.sendDataAndRcvResp("OPF/", 3, 5000);
            if (response == null) {
                return Constants.ServerRespCode.CONN_ERR;
            }
            if (!response.startsWith("OPOK")) {
                return Constants.ServerRespCode.CONN_ERR;
            }

            Integer version = 0;
            String[] responseSplitted = response.split(",");
            // Only a reply with at least four fields is parsed for the version.
            if (responseSplitted.length >= 4) { // Contiene la versión del firmware
                String tempResp = responseSplitted[1];
                try {
                    // Every run of non-digits is removed before parsing, so V1.23 becomes 123. An
                    // empty result throws, and the catch leaves firmwVersion as it was.
                    version = Integer.valueOf(tempResp.replaceAll("\\D+", ""));

                    // Saved in the ShPrefIDs file, the same file startInitialInstallation uses for
                    // the main address and port.
                    SharedPreferences.Editor editor = context.getSharedPreferences("ShPrefIDs",
                            Context.MODE_PRIVATE).edit();
                    editor.putInt("firmwVersion", version);
                    editor.commit();
                } catch (Exception ex) {
                    // Versión sin formato numérico: se ignora
                }
            }
            // If OPNE is answered with OPOK, the caller gets SHOW_ALERTBOX instead of OK; any
            // other outcome gives CONN_ERR.
            response = connection.sendDataAndRcvResp("OPNE/", 3, 5000);
            if (response != null && response.startsWith("OPOK")) {
                return Constants.ServerRespCode.SHOW_ALERTBOX;
            } else {
                return Constants.ServerRespCode.CONN_ERR;
            }

        }
        // Reached when every request succeeded and no cloud settings were written.
        return Constants.ServerRespCode.OK;
    }

    /**
     * Turns dotted IPv4 text into its four octets as decimal strings. getByName parses a literal
     * address without a name lookup.
     */
    private String[] ipToArray(String ipAddress) {

        InetAddress address = null;
        try {
            address = InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        byte[] bytes = address.getAddress();
        String ipAddr[] = new String[]{"", "", "", ""};
        // & 0xff maps Java's signed bytes back to 0 to 255; for example, byte -56 becomes 200.
        ipAddr[0] = Integer.toString(bytes[0] & 0xff);
        ipAddr[1] = Integer.toString(bytes[1] & 0xff);
        ipAddr[2] = Integer.toString(bytes[2] & 0xff);
        ipAddr[3] = Integer.toString(bytes[3] & 0xff);
        return ipAddr;
    }

    /**
     * Clona la información recibida por WiFi desde otra aplicación Android (en la que
     * se están haciendo ajustes)
     *
     * @return CONN_ERR: error en la comunicación o con el servidor,
     * ER: error por algún otro motivo, OK: todo correcto.
     */
    public Constants.ServerRespCode cloneInfoFromAnotherApp() {
        // Tamaño máximo de cada datagrama (en bytes)
        int bufSize = 1500;
        // Each datagram of at most 1500 bytes is read into this buffer through the single packet
        // object dp.
        byte buf[] = new byte[bufSize];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        DatagramSocket socket = null;

        try {
            // Listens on port 6654. If another socket already holds the port, the BindException
            // returns ER.
            socket = new DatagramSocket(6654);
            // The first block may take up to 45 s to arrive; after that, each block must follow
            // within 5 s, or the receive times out and the method returns CONN_ERR.
            socket.setSoTimeout(45000);
            String receivedStr = "";
            boolean firstTime = true;
            // Number of the final block, taken from the header of block 0; -1 until block 0
            // arrives.
            int totalReceivedBloks = -1;
            // Highest block appended so far. Blocks are accepted strictly in sequence.
            int lastReceivedBlockNumber = -1;
            for (; ; ) {
                if (!firstTime)
                    socket.setSoTimeout(5000);
                else
                    firstTime = false;
                // Receive a packet
                socket.receive(dp);
                // Only the bytes actually received are decoded, as UTF-8.
                String strReceived = new String(dp.getData(), 0, dp.getLength(), "UTF-8");
                // The limit of 6 keeps any commas of the payload inside data[5]. A valid datagram
                // reads ,,n,total,,payload, with fields 0, 1 and 4 empty, field 2 the block number
                // and field 3 the final block number.
                String[] data = strReceived.split(",", 6);
                // Any datagram that does not have that shape aborts the whole transfer with ER.
                if (data.length <= 5 || !data[0].equals("") || !data[1].equals("") || !data[4].equals(""))
                    return Constants.ServerRespCode.ER;
                // A non-numeric block number throws, and the generic catch returns ER.
                int blockNum = Integer.parseInt(data[2]);
                // Only block 0 starts a transfer. A later block arriving first falls into the else
                // branch and is dropped, because only last + 1 = 0 would be accepted.
                if (blockNum == 0 && totalReceivedBloks == -1) {
                    // total is read only from the first block 0; later copies of block 0 fail both
                    // tests and are ignored.
                    totalReceivedBloks = Integer.parseInt(data[3]);
                    lastReceivedBlockNumber = 0;
                    receivedStr += data[5];
                } else {
                    // Blocks ahead of the next expected one are dropped, not buffered, so the
                    // transfer then waits for the missing block until the 5 s timeout.
                    if (blockNum > lastReceivedBlockNumber) {
                        if (blockNum == lastReceivedBlockNumber + 1) {
                            lastReceivedBlockNumber = blockNum;
                            receivedStr += data[5];
                        }
                    } // Si ya lo había recibido, se ignora
                }
                // The transfer ends once the last appended block reaches total: with total 2,
                // blocks 0, 1 and 2 are needed; with total 0, block 0 alone is enough.
                if (totalReceivedBloks != -1 && totalReceivedBloks <= lastReceivedBlockNumber) {
                    // Confirma la recepción al otro dispositivo
                    try {
                        // The ACK goes to the address that sent the last block, on port 6654. A
                        // failure to send is logged, and the received data is still applied.
                        UDPConnection con = new UDPConnection(Prefs.getIdu(context), application.getNodeServerInUse(),
                                6654, dp.getAddress().getHostAddress(),
                                UDPConnection.ConnType.LAN);
                        con.sendDatagram("ACK");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "WantToReceiveTask", e);
                    }
                    break;
                }
            } // for (; ; )

            // SAX parse of the joined text; ParseXMLHandler collects the zones, load zones,
            // general scenes, sensors and heating programs read below.
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);	// ParseXMLHandler lee localName
            // No se resuelven entidades externas en el XML recibido
            try {
                // If the parser rejects these features, parsing still goes on and only a warning
                // is logged.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                Log.w(LOG_TAG, "No se pueden desactivar las entidades externas", e);
            }
            ParseXMLHandler handler = new ParseXMLHandler();
            xmlReader.setContentHandler(handler);
            // Malformed XML raises SAXException, which returns ER before any table changes.
            xmlReader.parse(new InputSource(new StringReader(receivedStr)));
            LinkedList<Zone> zones = handler.getZonesArray();
            LinkedList<Zone> zonesLoad = handler.getZoneLoadsArray();
            LinkedList<Scene> generalScenes = handler.getGeneralScenesArray();
            LinkedList<Sensor> sensors = handler.getSensorsArray();
            LinkedList<Program> programs = handler.getHeatingProgramsArray();

            ContentValues values = new ContentValues();

            // Only names are copied. Rows are matched by identifier, and a zone that is not stored
            // locally is not created, because update touches no row.
            for (Zone tmpZone : zones) {
                values.put("name", tmpZone.getName());
                application.getDb().update("Zone", values,
                        "identifier=?",
                        new String[]{String.valueOf(tmpZone.getCode())});
                values.clear();
            }
            // Load zone names are written to ZoneLoad the same way.
            for (Zone tmpZone : zonesLoad) {
                values.put("name", tmpZone.getName());
                application.getDb().update("ZoneLoad", values,
                        "identifier=?",
                        new String[]{String.valueOf(tmpZone.getCode())});
                values.clear();
            }
            // General scenes are matched by identifierGeneralScene alone, so the name goes to
            // every Scene row with that identifier.
            for (Scene tmpScene : generalScenes) {
                values.put("name", tmpScene.getName());
                application.getDb().update("Scene", values,
                        "identifierGeneralScene=?",
                        new String[]{String.valueOf(tmpScene.getIdGeneralScene())});
                values.clear();
            }
            // Sensors are matched by type and zone; for example, a presence sensor (211) in zone 3
            // updates only that row.
            for (Sensor tmpSensor : sensors) {
                values.put("name", tmpSensor.getName());
                application.getDb().update("SecurityModule", values,
                        "moduleType=? AND associatedZone=?",
                        new String[]{String.valueOf(tmpSensor.getType()), String.valueOf(tmpSensor.getAssociatedZone().getCode())});
                values.clear();
            }
            // Borramos todos los programas de calefacción anteriores
            deleteHeatingPrograms();
            // Programs are rebuilt after every heating program was deleted. The query finds a
            // Program row only when an earlier entry of this loop created one for the same zone,
            // so several day entries for one zone share one Program row.
            for (Program tmpProgram : programs) {
                mCursor = application.getDb().query("Program",
                        null, "programType=199 AND associatedZone=?",
                        new String[]{String.valueOf(tmpProgram.associatedZone)}, null, null, null);
                // With no Program row yet for this zone, one of type 199 is inserted and its id
                // kept; otherwise the id is read from the first column of the row found.
                if (!mCursor.moveToFirst()) {

                    values.put("status", tmpProgram.getStatus());
                    values.put("programType", 199);
                    values.put("associatedZone", tmpProgram.getAssociatedZone());
                    tmpProgram.id = (int) application.getDb().insertOrThrow(
                            "Program", null, values);
                } else tmpProgram.id = mCursor.getInt(0);
                // Each entry adds one ProgramDayDB row with six blocks of command, start and end,
                // linked through associatedProgram.
                values.clear();
                values.put("block1Command", tmpProgram.programDay.block1Command);
                values.put("block1Init", tmpProgram.programDay.block1Init);
                values.put("block1Finish", tmpProgram.programDay.block1Finish);
                values.put("block2Command", tmpProgram.programDay.block2Command);
                values.put("block2Init", tmpProgram.programDay.block2Init);
                values.put("block2Finish", tmpProgram.programDay.block2Finish);
                values.put("block3Command", tmpProgram.programDay.block3Command);
                values.put("block3Init", tmpProgram.programDay.block3Init);
                values.put("block3Finish", tmpProgram.programDay.block3Finish);
                values.put("block4Command", tmpProgram.programDay.block4Command);
                values.put("block4Init", tmpProgram.programDay.block4Init);
                values.put("block4Finish", tmpProgram.programDay.block4Finish);
                values.put("block5Command", tmpProgram.programDay.block5Command);
                values.put("block5Init", tmpProgram.programDay.block5Init);
                values.put("block5Finish", tmpProgram.programDay.block5Finish);
                values.put("block6Command", tmpProgram.programDay.block6Command);
                values.put("block6Init", tmpProgram.programDay.block6Init);
                values.put("block6Finish", tmpProgram.programDay.block6Finish);
                values.put("dayOfWeek", tmpProgram.programDay.day);
                values.put("associatedProgram", tmpProgram.id);
                // insertOrThrow turns a failed insert into an exception, which the generic catch
                // returns as ER after the earlier rows were already written.
                application.getDb().insertOrThrow("ProgramDayDB", null, values);
                values.clear();
            }

        } catch (SocketTimeoutException ex) {
            // A timeout while waiting, including the 5 s gap between blocks, returns CONN_ERR.
            Log.w(LOG_TAG, "SocketTimeoutException en cloneInfoFromAnotherApp()");
            return Constants.ServerRespCode.CONN_ERR;
        } catch (BindException ex) {
            Log.e(LOG_TAG, "BindException en cloneInfoFromAnotherApp()");
            return Constants.ServerRespCode.ER;
        } catch (SAXException e) {
            Log.e(LOG_TAG, "Error al parsear la info recibida", e);
            return Constants.ServerRespCode.ER;
        } catch (Exception e) {
            e.printStackTrace();
            return Constants.ServerRespCode.ER;
        } finally {
            // Close the socket
            if (socket != null) {
                // The socket is closed on every path, including the early ER return inside the
                // receive loop.
                if (!socket.isClosed())
                    socket.close();
                if (socket.isConnected())
                    socket.disconnect();
            }
        }

        return Constants.ServerRespCode.OK;
    }

    /**
     * Removes every heating program (programType 199) together with its day rows: the day rows are
     * deleted per program id first, then the programs. Returns false on any exception; the cursor
     * is closed either way.
     */
    private boolean deleteHeatingPrograms() {
        try {
            mCursor = application.getDb().query("Program", new String[]{"id"},
                    "programType=199", null, null, null, null);
            if (mCursor.moveToFirst()) {
                do {
                    application.getDb().delete("ProgramDayDB",
                            "associatedProgram=" + mCursor.getInt(0), null);
                } while (mCursor.moveToNext());
            }
            // Programs of other types are left in place.
            application.getDb().delete("Program", "programType=199", null);

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (mCursor != null && !mCursor.isClosed())
                mCursor.close();
        }
        return true;
    }

    /**
     * Returns the id of the Scene row with sceneType 0 and the given identifierGeneralScene, or -1
     * when there is none; the OPS28 to OPS37 cases test the result with id < 1.
     */
    private int generalSceneAlreadyExists(int genId) {

        String where = "sceneType=" + String.valueOf(0)
                + " AND identifierGeneralScene=" + String.valueOf(genId);

        String[] columns = {"id"};

        mCursor = null;
        // The result stays in mCursor and is replaced by the next query that uses the field.
        mCursor = application.getDb().query("Scene",
                columns, where, null, null, null, null);
        if (mCursor != null && mCursor.moveToFirst())
            return mCursor.getInt(0);

        return -1;
    }

    /**
     * Copies the given column of each row of mCursor, from the first row on, into an array of the
     * given length. Slots past the last row stay 0, which the zone updates read as the end of the
     * list. The caller must set mCursor beforehand, and it is closed here. More rows than length
     * make the write throw ArrayIndexOutOfBoundsException, which the zone updates catch and turn
     * into false.
     */
    private int[] getIntArray(int length, int index) {
        int[] idsArray = new int[length];

        if (mCursor.moveToFirst()) {
            int i = 0;
            do {
                idsArray[i] = mCursor.getInt(index);
                i++;
            } while (mCursor.moveToNext());
        }
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();

        return idsArray;
    }

    /**
     * Closes the shared cursor if it is open; startInitialInstallation calls this on an unexpected
     * error.
     */
    public void finish() {
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();
    }

    /**
     * Builds the address where the main server is looked for when its datagram is missed: the
     * first three octets of the phone's Wi-Fi address plus a fixed last octet, 246. Returns null
     * when Wi-Fi is not connected.
     */
    @SuppressLint("DefaultLocale")
    private String getDefaultIP() {
        NetworkInfo networkInfo = ((ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Context appContext = application.getApplicationContext();
        if (networkInfo != null && networkInfo.isConnected()) {
            // Wi-Fi adapter is ON
            int ip = ((WifiManager)
                    appContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
            // The code takes the lowest byte of the int as the first octet, so octets a, b, c of
            // the phone's address yield a.b.c.246.
            return String.format("%d.%d.%d.", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff))
                    + String.format("%d", 246);
        }
        //The WiFi adapter is turned off
        return null;
    }

    /**
     * Sets up a new installation from scratch. It wipes the database, finds the main server,
     * stores its address and installation ids in a new General row and in preferences, and points
     * the application's connection at it. Returns the server address, or null on failure; most
     * failure paths first send a code to the handler (2, 21, 32, or 0 carrying the op_err text).
     */
    public String startInitialInstallation(Handler mHandler) {
        // Runs before any network step, so a failed search still leaves an empty database behind.
        application.getDbHelper().cleanDatabase();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        preferences.edit().putString("", "").apply();
        preferences.edit().putString("", "").apply();
        preferences.edit().putBoolean("sentTokenToServer", false).apply();

        // Tamaño máximo de cada datagrama (en bytes)
        byte buf[] = new byte[128];
        DatagramSocket socket = null;
        String redesIp = null;
        String strReq = null;
        int instalationIdA = -1;
        int instalationIdB = -1;
        try {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            // Se escucha el anuncio del servidor principal en el puerto 6653
            InetAddress addr = InetAddress.getByName("0.0.0.0");
            // If port 6653 is already in use, the BindException sends code 32 and returns null.
            socket = new DatagramSocket(6653, addr);
            try {
                // Waits up to 45 s for the server's datagram.
                socket.setSoTimeout(45000);
                socket.receive(dp);
                // The sender's address becomes the main server address.
                redesIp = dp.getAddress().getHostAddress();
                // The last byte of the datagram is dropped. Fields 1 and 2 of the rest are read as
                // the installation ids after this block.
                strReq = new String(dp.getData(), 0, dp.getLength() - 1);
                socket.close();
            } catch (SocketTimeoutException timeout) {
                socket.close();
                // No se ha recibido el anuncio: se consulta al servidor principal en la IP por defecto
                redesIp = getDefaultIP();
                // Without a Wi-Fi connection there is no address to ask, so code 2 is sent and
                // null returned.
                if (redesIp == null) {
                    mHandler.sendEmptyMessage(2);
                    return null;
                }
                try {
                    InetAddress IP = InetAddress.getByName(redesIp);
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    // A separate socket on a free port, waiting 1 s per receive, handles the
                    // request and reply exchange with the default address.
                    DatagramSocket reqSocket = new DatagramSocket();
                    reqSocket.setSoTimeout(1000);
                    strReq = null;
                    int zOPS = 1;
                    // Up to 5 OPNZ attempts. A non-OPOK reply waits 1 s and tries again, while a
                    // timeout on the third attempt gives up with code 2.
                    while (zOPS <= 5) {
                        try {
                            byte[] command = "OPNZ/".getBytes();
                            reqSocket.send(new DatagramPacket(command, command.length, IP, 6653));
                            reqSocket.receive(packet);
                            // Drops the final byte of the reply, as with the datagram.
                            strReq = new String(packet.getData(), 0, packet.getLength() - 1);
                            if (strReq.startsWith("OPOK"))
                                break;
                            Thread.sleep(1000);
                            zOPS++;
                        } catch (SocketTimeoutException e) {
                            // Only a timeout on attempt 3 gives up; timeouts on attempts 1, 2, 4
                            // or 5 just move on to the next attempt.
                            if (zOPS == 3) {
                                // Muestra el avance en la ventana de configuración
                                mHandler.sendEmptyMessage(2);
                                return null;
                            }
                            zOPS++;
                        }
                    }
                    // OPS1 is sent only after OPNZ was answered with OPOK; up to 5 tries, giving
                    // up with code 2 on the third timeout.
                    if (strReq.startsWith("OPOK")) {
                        // Se pide OPS1 para obtener los identificadores de la instalación
                        for (int retry = 1; retry <= 5; retry++) {
                            try {
                                byte[] command = "OPS1/".getBytes();
                                reqSocket.send(new DatagramPacket(command, command.length, IP, 6653));
                                reqSocket.receive(packet);
                                strReq = new String(packet.getData(), 0, packet.getLength() - 1);
                                if (strReq.startsWith("OPOK,OPS1"))
                                    break;
                            } catch (SocketTimeoutException e) {
                                if (retry == 3) {
                                    mHandler.sendEmptyMessage(2);
                                    return null;
                                }
                            }
                        }
                    }

                    if (strReq == null) {
                        mHandler.sendEmptyMessage(2);
                        return null;
                    }
                    // A reply other than OPOK,OPS1 sends code 0 carrying the op_err text.
                    if (!strReq.startsWith("OPOK,OPS1")) {
                        Message message = new Message();
                        message.obj = context.getString(R.string.op_err);
                        message.what = 0;
                        mHandler.sendMessage(message);
                        return null;
                    }
                    try {
                        // Fields 7 and 8 of the OPS1 reply are the installation ids, the same
                        // fields updateTableGeneral later reads as general[6] and general[7].
                        String sbox[] = strReq.split(",");
                        instalationIdA = Integer.parseInt(sbox[7]);
                        instalationIdB = Integer.parseInt(sbox[8]);
                    } catch (Exception e) {
                        Message message = new Message();
                        message.obj = context.getString(R.string.op_err);
                        message.what = 0;
                        mHandler.sendMessage(message);
                        return null;
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(2);
                    return null;
                } catch (SocketException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(2);
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(2);
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure on this path sends code 21.
                    mHandler.sendEmptyMessage(21);
                    return null;
                }
            }
        } catch (BindException e) {
            Log.e(LOG_TAG, "Error al crear el socket: " + e.getMessage());
            mHandler.sendEmptyMessage(32);
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Closes the shared cursor before returning null.
            finish();
            return null;
        } finally {
            // Closing a socket that was already closed above has no effect.
            if (socket != null)
                socket.close();
        }

        // The ids are still -1 only on the datagram path, where they are fields 1 and 2. A
        // non-numeric field returns null without sending any code.
        if (instalationIdA < 0 || instalationIdB < 0) {
            String[] parsedData = strReq.split(",");
            try {
                instalationIdA = Integer.parseInt(parsedData[1]);
                instalationIdB = Integer.parseInt(parsedData[2]);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        try {
            ContentValues values = new ContentValues();

            values.put("instalationIdA", instalationIdA);
            values.put("instalationIdB", instalationIdB);
            // The port is always 6653, the port the server was found on.
            values.put("mainUrl", redesIp);
            values.put("mainPort", 6653);
            values.put("instalationPassword", "INSTALLATION_PASSWORD");
            // Every password prompt starts disabled.
            values.put("requestPasswdInConfiguration", false);
            values.put("requestPasswdInModuleConf", false);
            values.put("requestPasswdInSceneConf", false);
            values.put("requestPasswdInSecurityActivation", false);
            values.put("requestPasswdInSensorConf", false);
            // insert reports failure by returning -1 rather than by throwing, so only an exception
            // reaches the code-21 path.
            application.getDb().insert("General", null, values);

        } catch (Exception ex) {
            ex.printStackTrace();
            //Muestra el avance en la ventana de configuración
            mHandler.sendEmptyMessage(21);
            return null;
        }

        // ShPrefIDs keeps the address and port separately from the General row.
        SharedPreferences.Editor editor = context.getSharedPreferences("ShPrefIDs",
                Context.MODE_PRIVATE).edit();
        editor.putString("mainUrl", redesIp);
        editor.putInt("mainPort", 6653);
        editor.commit();
        try {
            // A failure to resolve the address is only logged, and the address is still returned.
            application.setConnectionAddress(redesIp, 6653, UDPConnection.ConnType.LAN);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Reinicia la configuración de calefacción
        SharedPreferences.Editor editorPrefs = Prefs.get(context).edit();
        // -1 marks the heating units as unknown, so the next updateTableModule asks the server for
        // them again.
        editorPrefs.putInt("heating_units", -1);
        editorPrefs.commit();
        editorPrefs.putInt("heating_current_power", 0);
        editorPrefs.commit();
        return redesIp;
    }

    /**
     * Applies the arrays collected by cloneInfo to the local tables in one transaction. The
     * else-if chain calls each update in order and stops at the first false. Only when all return
     * true is the transaction marked successful, so endTransaction in finally either commits every
     * change or rolls back every change, also when an update throws. Returns whether the commit
     * was marked.
     */
    public boolean setCurrentStatus() {

        boolean value = false;
        try {
            // The heating-unit requests of updateTableModule are sent while this transaction is
            // open.
            application.getDb().beginTransaction();

            // Actualiza todas las tablas con la información clonada
            if (updateTableGeneral() == false) {
            } else if (updateTableZone() == false) {
            } else if (updateTableModule() == false) {
            } else if (updateTableZoneLoad() == false) {
            } else if (updateTableModuleLoad() == false) {
            } else if (updateTableFavorites() == false) {
            } else if (updateTableFavoritesLoad() == false) {
            } else if (updateTableSecurityModule() == false) {
            } else {
                application.getDb().setTransactionSuccessful();
                value = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after an exception, so the transaction is always closed.
            application.getDb().endTransaction();
        }

        return value;
    }

    // ***************************************** Métodos SET ***************************************** //

    private void setGeneral(String[] newGeneral) {
        // A null argument is ignored and the previous array kept; cloneInfo only passes results of
        // split.
        if (newGeneral != null)
            general = newGeneral;
    }

    private void setZones(String[] newZones) {
        if (newZones != null)
            zones = newZones;
    }

    private void setTempModules(String[] newModules) {
        if (newModules != null)
            tempModules = newModules;
    }

    private void setLightModules(String[] newModules) {
        if (newModules != null)
            lightModules = newModules;
    }

    private void setBlindModules(String[] newModules) {
        if (newModules != null)
            blindModules = newModules;
    }

    private void setZoneLoads(String[] newZones) {
        if (newZones != null)
            zoneLoads = newZones;
    }

    private void setModuleLoads(String[] newLoads) {
        if (newLoads != null)
            moduleLoads = newLoads;
    }

    private void setPresenceModules(String[] newModules) {
        if (newModules != null)
            presenceModules = newModules;
    }

    private void setFloodModules(String[] newModules) {
        if (newModules != null)
            floodModules = newModules;
    }

    private void setFireModules(String[] newModules) {
        if (newModules != null)
            fireModules = newModules;
    }

    private void setGasModules(String[] newModules) {
        if (newModules != null)
            gasModules = newModules;
    }

    private void setGeneric1(String[] newModules) {
        if (newModules != null)
            generic1 = newModules;
    }

    private void setGeneric2(String[] newModules) {
        if (newModules != null)
            generic2 = newModules;
    }

    private void setGeneric3(String[] newModules) {
        if (newModules != null)
            generic3 = newModules;
    }

    private void setGeneric4(String[] newModules) {
        if (newModules != null)
            generic4 = newModules;
    }

    private void setGeneric5(String[] newModules) {
        if (newModules != null)
            generic5 = newModules;
    }

    private void setGeneric6(String[] newModules) {
        if (newModules != null)
            generic6 = newModules;
    }

    /**
     * Replaces the list reference; cloneInfo passes a new ArrayList so that OPS40 can append to
     * it.
     */
    private void setIpCameras(List<String> newModules) {
        this.ipCameras = newModules;
    }

    /**
     * Same as setIpCameras, for the zone list that OPS42 appends to.
     */
    private void setCameraZones(List<String> newModules) {
        this.cameraZones = newModules;
    }

    /**
     * Parses each entry to int in order. The first non-numeric entry throws NumberFormatException
     * to the caller, and an empty array yields an empty result.
     */
    private int[] stringArrayToNumberArray(String[] str) throws NumberFormatException {
        int i, len = str.length;
        int[] converted = new int[len];

        for (i = 0; i < len; i++) {
            converted[i] = Integer.parseInt(str[i]);
        }

        return converted;
    }

    // ************************************ Métodos UPDATE TABLES ************************************* //

    public boolean updateTableGeneral() {
        // Writes the installation ids from general to the General row, updating it or inserting
        // one when no row exists, and mirrors them in Prefs. It also records the synchronization
        // id in tempSyncID. Any parse or index failure returns false, which makes setCurrentStatus
        // roll back.
        if (general == null)
            return false;

        int instalationIdUInt;
        try {
            ContentValues values = new ContentValues();

            // general[1] is the first data field of the OPS1 reply, because of the leading empty
            // element.
            int syncID = Integer.parseInt(general[1]);
            this.tempSyncID = syncID;

            // Fields 8 to 10 are the three bytes of the U id, lowest byte first.
            int sboxByte0 = Integer.parseInt(general[8]);
            int sboxByte1 = Integer.parseInt(general[9]);
            int sboxByte2 = Integer.parseInt(general[10]);

            // Example: bytes 1, 2, 3 give (3 << 16) + (2 << 8) + 1 = 196608 + 512 + 1 = 197121.
            instalationIdUInt = (sboxByte2 << 16) + (sboxByte1 << 8) + sboxByte0;

            values.put("instalationIdA", Integer.parseInt(general[6]));
            values.put("instalationIdB", Integer.parseInt(general[7]));

            values.put("instalationIdU",
                    instalationIdUInt);

            // programsClimaSyncId is reset to 0 on every clone.
            values.put("programsClimaSyncId", 0);
            // update returns the number of rows changed; 0 means the table is empty, so the row is
            // inserted with the same values.
            if (application.getDb().update("General", values, null, null) <= 0) {
                if (application.getDb().insertOrThrow("General", null, values) < 0)
                    return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        SharedPreferences.Editor editor = Prefs.get(context).edit();
        // Parsing and printing again stores each id in plain form, so 007 becomes 7.
        editor.putString("idA", String.valueOf(Integer.parseInt(general[6])));
        editor.putString("idB", String.valueOf(Integer.parseInt(general[7])));
        editor.putString("idU", String.valueOf(instalationIdUInt));
        editor.commit();
        return true;
    }

    /**
     * Adds to Zone each zone code from OPS2 that is not stored yet; stored zones are never removed
     * or renamed here. Returns false on a parse error, on a code above 120 when the table already
     * had zones, or on a failed insert.
     */
    public boolean updateTableZone() {
        if (zones == null)
            return true;

        mCursor = null;
        int i, j;
        String[] columns = {"identifier"};

        int len = zones.length;
        int[] newZones;

        // Etapa 0: pasar la lista de zonas de tipo string a entero
        try {
            // A non-numeric zone stops the update before any query.
            newZones = stringArrayToNumberArray(zones);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return false;
        }

        try {
            // Etapa 1: obtener las zonas almacenadas en la base de datos
            mCursor = application.getDb().query("Zone", columns,
                    null, null, null, null, "1 ASC");
            // Obtiene un array AUXILIAR con todas las zonas
            int[] currentZones = getIntArray(120, 0);
            // Slot 0 is 0 or less only when the table is empty or its smallest identifier is 0 or
            // less; that case takes the bulk insert below.
            if (currentZones[0] > 0) {
                boolean addItems = false;
                // For each new code, i scans the stored codes until it hits a 0 slot, the end of
                // the stored list, meaning the code is missing, or until it finds a match.
                for (j = 0; j < len; j++) {
                    for (i = 0; i < 120; i++) {
                        // Un valor vacío indica que no hay más zonas en el array
                        if (currentZones[i] <= 0) {
                            addItems = true;
                            break;
                        }
                        if (currentZones[i] == newZones[j])
                            break; // Ya existe en la DB
                    }
                    // Debe insertarse en la DB
                    if (i == 120 || addItems == true) {
                        // The 120 limit applies only on this path; the first fill accepts any
                        // code.
                        if (newZones[j] > 120)
                            return false;

                        ContentValues values = new ContentValues();
                        values.put("identifier", newZones[j]);
                        // A zone added later is named by its code, so code 7 becomes Z7.
                        values.put("name", "Z" + String.valueOf(newZones[j]));
                        if (application.getDb().insertOrThrow("Zone", null, values) < 0)
                            return false;
                        // Reset so that the next code is scanned afresh.
                        addItems = false;
                    }
                }
            } else { // No hay ninguna zona almacenada
                // On the first fill, names follow list position: codes 3 and 7 become Z1 and Z2.
                for (j = 0; j < len; j++) {
                    ContentValues values = new ContentValues();
                    values.put("identifier", newZones[j]);
                    values.put("name", "Z" + String.valueOf(j + 1));
                    if (application.getDb().insertOrThrow("Zone", null, values) < 0) {
                        return false;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Rebuilds Module from scratch. Every row is deleted, then for each zone index j it inserts
     * tempModules[j] heating rows (199), lightModules[j] regulation rows (201) and blindModules[j]
     * blind rows (202). Each count array must be at least as long as zones; a shorter array or a
     * non-numeric entry throws, and setCurrentStatus rolls back the transaction, including this
     * delete.
     */
    public boolean updateTableModule() {
        application.getDb().delete("Module", null, null);

        if (zones == null)
            return true;

        int i, j;
        int len = zones.length;

        SharedPreferences prefs;
        prefs = Prefs.get(context);
        // True when a previous run already stored the heating units; -1 is the unset value that
        // startInitialInstallation writes.
        boolean heatingUnitsObtained = (prefs.getInt("heating_units", -1) == -1)
                ? false : true;
        for (j = 0; j < len; j++) {
            int currentZoneCode = Integer.parseInt(zones[j]);
            // Módulos de calefacción
            if (tempModules != null) {
                // Count for zone j, parsed again on every loop test.
                for (i = 0; i < Integer.parseInt(tempModules[j]); i++) {
                    ContentValues values = new ContentValues();
                    values.put("moduleType", 199);
                    values.put("associatedZone", currentZoneCode);
                    if (application.getDb().insertOrThrow("Module", null, values) < 0)
                        return false;
                    // Si no está obtenido ya el tipo de unidades de calefacción, se obtiene
                    if (heatingUnitsObtained == false) {
                        // Asks the heating module for its unit type; zone 4, module 1 gives
                        // R#4#1#0#0*?E#1#224/.
                        String buffSend = "R#" + currentZoneCode + "#" + (i + 1) + "#0#0*?E#1#224/";
                        // Passes 5 as the second argument, where the OPS requests pass 3.
                        String rawServerResp = application.getConnection().sendDataAndRcvResp(
                                buffSend, 5, 5000);
                        // With no reply, the units stay unknown and the next heating module asks
                        // again. Any reply, even an error, stores a value and stops further
                        // requests.
                        if (rawServerResp != null) {
                            Constants.ServerRespCode respCode = DirectMessage.getRespCode(rawServerResp);
                            // Tipo de unidades por defecto si hay un error obteniendo el correcto
                            int units = 39;
                            switch (respCode) {
                                case OK_PARAM:
                                    // The units number is the text after the first OK,; a
                                    // non-numeric tail keeps the default.
                                    String str = rawServerResp.substring((rawServerResp.indexOf("OK,") + 3));
                                    try {
                                        units = Integer.parseInt(str);
                                    } catch (NumberFormatException nfe) {
                                        Log.e(LOG_TAG,
                                                "Error al parsear el entero que indica el tipo de unidades de clima",
                                                nfe);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("heating_units", units);
                            editor.commit();
                            heatingUnitsObtained = true;
                        }
                    }
                }
            }

            // Módulos de regulación
            if (lightModules != null) {
                for (i = 0; i < Integer.parseInt(lightModules[j]); i++) {
                    ContentValues values = new ContentValues();
                    values.put("moduleType", 201);
                    values.put("associatedZone", currentZoneCode);
                    if (application.getDb().insertOrThrow("Module", null, values) < 0) {
                        return false;
                    }
                }
            }
            // Módulos de persianas
            if (blindModules != null) {
                for (i = 0; i < Integer.parseInt(blindModules[j]); i++) {
                    ContentValues values = new ContentValues();
                    values.put("moduleType", 202);
                    values.put("associatedZone", currentZoneCode);
                    if (application.getDb().insertOrThrow("Module", null, values) < 0)
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Same merge as updateTableZone, applied to load zones in ZoneLoad, with C names and no upper
     * limit on codes.
     */
    public boolean updateTableZoneLoad() {
        if (zoneLoads == null)
            return true;

        mCursor = null;
        int i, j;
        String[] columns = {"identifier"};

        int len = zoneLoads.length;
        int[] newZones;

        // Etapa 0: pasar la lista de zonas de tipo string a entero
        try {
            // A non-numeric load zone returns false before any query.
            newZones = stringArrayToNumberArray(zoneLoads);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return false;
        }

        try {
            // Etapa 1: obtener las zonas de carga almacenadas en la base de datos
            mCursor = application.getDb().query("ZoneLoad", columns,
                    null, null, null, null, "1 ASC");
            // Obtiene un array AUXILIAR con todas las zonas
            int[] currentZones = getIntArray(120, 0);
            // An empty ZoneLoad table takes the bulk insert path.
            if (currentZones[0] > 0) {
                boolean addItems = false;
                for (j = 0; j < len; j++) {
                    for (i = 0; i < 120; i++) {
                        // Un valor vacío indica que no hay más zonas en el array
                        if (currentZones[i] <= 0) {
                            addItems = true;
                            break;
                        }
                        if (currentZones[i] == newZones[j])
                            break; // Ya existe en la DB
                    }
                    // Debe insertarse en la DB
                    if (i == 120 || addItems == true) {
                        int zoneCode = newZones[j];
                        ContentValues values = new ContentValues();
                        values.put("identifier", zoneCode);
                        // A load zone added later is named by its code, so code 4 becomes C4.
                        values.put("name", "C" + String.valueOf(zoneCode));
                        if (application.getDb().insertOrThrow("ZoneLoad", null, values) < 0) {
                            return false;
                        }
                        addItems = false;
                    }
                }
            } else { // No hay almacenada ninguna zona
                for (j = 0; j < len; j++) {
                    ContentValues values = new ContentValues();
                    values.put("identifier", newZones[j]);
                    // The first fill names by position: C1, C2 and so on.
                    values.put("name", "C" + String.valueOf(j + 1));
                    if (application.getDb().insertOrThrow("ZoneLoad", null, values) < 0)
                        return false;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Deletes every load module, then inserts moduleLoads[j] rows of type 200 for each load zone
     * zoneLoads[j]; moduleLoads must be at least as long as zoneLoads, or the update throws and is
     * rolled back.
     */
    public boolean updateTableModuleLoad() {
        application.getDb().delete("ModuleLoad", null, null);

        if (moduleLoads == null)
            return true;

        if (zoneLoads == null)
            return true;

        int i, j;
        int len = zoneLoads.length;
        for (j = 0; j < len; j++) {
            int currentZoneCode = Integer.parseInt(zoneLoads[j]);
            for (i = 0; i < Integer.parseInt(moduleLoads[j]); i++) {
                ContentValues values = new ContentValues();
                values.put("moduleType", 200);
                values.put("associatedZone", currentZoneCode);
                if (application.getDb().insertOrThrow("ModuleLoad", null, values) < 0)
                    return false;
            }
        }

        return true;
    }

    /**
     * Clears Favorites on every clone and always returns true.
     */
    public boolean updateTableFavorites() {
        application.getDb().delete("Favorites", null, null);

        return true;
    }

    /**
     * Clears FavoritesLoad on every clone and always returns true.
     */
    public boolean updateTableFavoritesLoad() {
        application.getDb().delete("FavoritesLoad", null, null);

        return true;
    }

    /**
     * For each zone and each of the ten sensor arrays, keeps the SecurityModule row of that type
     * and zone in step with the received state: 1 or 2 updates or inserts it, and any other number
     * deletes it. Names are set only on insert, so names copied by cloneInfoFromAnotherApp survive
     * a later clone. A failed update or insert returns false and rolls back setCurrentStatus.
     */
    public boolean updateTableSecurityModule() {
        if (zones == null)
            return true;

        int j, currentZoneCode;
        int len = zones.length;
        ContentValues values;

        for (j = 0; j < len; j++) {
            // values is shared by all ten sensor kinds of this zone, hence the clear before each
            // one.
            values = new ContentValues();
            currentZoneCode = Integer.parseInt(zones[j]);

            // Sensores de presencia
            if (presenceModules != null) {
                values.clear();
                // Example: zone 3 gives associatedZone=3 AND moduleType=211.
                String where = "associatedZone=" + String.valueOf(currentZoneCode)
                        + " AND moduleType=" + String.valueOf(211);
                // State for zone j; every sensor array must be at least as long as zones.
                int moduleState = Integer.parseInt(presenceModules[j]);
                if (moduleState >= 1 && moduleState <= 2) {
                    values.put("state", moduleState);

                    // The query only tests whether the row exists; its cursor is left in mCursor.
                    mCursor = application.getDb().query("SecurityModule", null,
                            where, null, null, null, null);
                    if (mCursor.moveToFirst()) { // ya existe el elemento en la base de datos
                        // An existing row gets only the new state.
                        if (application.getDb().update("SecurityModule", values, where, null) < 1)
                            return false;
                    } else { // nuevo sensor
                        // A new row gets its type, zone and the presence sensor name on top of the
                        // state.
                        values.put("moduleType", 211);
                        values.put("associatedZone", currentZoneCode);
                        values.put("name", application.getString(R.string.sensor_presence));
                        if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
                            return false;
                    }
                }
                // No existe sensor de este tipo en la zona actual
                else {
                    // State 0, or any value outside 1 to 2, removes the presence sensor from this
                    // zone.
                    application.getDb().delete("SecurityModule", where, null);
                }
            }

            // Sensores de inundación
            if (floodModules != null) {
                values.clear();
                String where = "associatedZone=" + String.valueOf(currentZoneCode)
                        + " AND moduleType=" + String.valueOf(212);
                // Flood sensors, type 212, follow the same state rule.
                int moduleState = Integer.parseInt(floodModules[j]);
                if (moduleState >= 1 && moduleState <= 2) {
                    values.put("state", moduleState);

                    mCursor = application.getDb().query("SecurityModule", null,
                            where, null, null, null, null);
                    if (mCursor.moveToFirst()) { // ya existe en la base de datos
                        if (application.getDb().update("SecurityModule", values, where, null) < 1)
                            return false;
                    } else { // nuevo sensor
                        values.put("moduleType", 212);
                        values.put("associatedZone", currentZoneCode);
                        // A new flood sensor is named with the flood sensor string.
                        values.put("name", application.getString(R.string.sensor_flooding));
                        if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
                            return false;
                    }
                }
                // No existe sensor de este tipo en la zona actual
                else {
                    application.getDb().delete("SecurityModule", where, null);
                }
            }

            // Sensores de incendio
            if (fireModules != null) {
                values.clear();
                String where = "associatedZone=" + String.valueOf(currentZoneCode)
                        + " AND moduleType=" + String.valueOf(213);
                // Fire sensors, type 213.
                int moduleState = Integer.parseInt(fireModules[j]);
                if (moduleState >= 1 && moduleState <= 2) {
                    values.put("state", moduleState);

                    mCursor = application.getDb().query("SecurityModule", null,
                            where, null, null, null, null);
                    if (mCursor.moveToFirst()) { // ya existe el elemento en la base de datos
                        if (application.getDb().update("SecurityModule", values, where, null) < 1)
                            return false;
                    } else { // nuevo sensor
                        values.put("moduleType", 213);
                        values.put("associatedZone", currentZoneCode);
                        values.put("name", application.getString(R.string.sensor_fire));
                        if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
                            return false;
                    }
                }
                // No existe sensor de este tipo en la zona actual
                else {
                    application.getDb().delete("SecurityModule", where, null);
                }
            }

            // Sensores de gas
            if (gasModules != null) {
                values.clear();
                String where = "associatedZone=" + String.valueOf(currentZoneCode)
                        + " AND moduleType=" + String.valueOf(214);
                // Gas sensors, type 214.
                int moduleState = Integer.parseInt(gasModules[j]);
                if (moduleState >= 1 && moduleState <= 2) {
                    values.put("state", moduleState);

                    mCursor = application.getDb().query("SecurityModule", null,
                            where, null, null, null, null);
                    if (mCursor.moveToFirst()) { // ya existe el elemento en la base de datos
                        if (application.getDb().update("SecurityModule", values, where, null) < 1)
                            return false;
                    } else { // nuevo sensor
                        values.put("moduleType", 214);
                        values.put("associatedZone", currentZoneCode);
                        values.put("name", application.getString(R.string.sensor_gas));
                        if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
                            return false;
                    }
                }
                // No existe sensor de este tipo en la zona actual
                else {
                    application.getDb().delete("SecurityModule", where, null);
                }
            }

            // Sensores genéricos, el 1
            if (generic1 != null) {
                values.clear();
                String where = "associatedZone=" + String.valueOf(currentZoneCode)
                        + " AND moduleType=" + String.valueOf(225);
                // First generic sensor, type 225, which matches the sceneType of the first generic
                // scene.
                int moduleState = Integer.parseInt(generic1[j]);
                if (moduleState >= 1 && moduleState <= 2) {
                    values.put("state", moduleState);

                    mCursor = application.getDb().query("SecurityModule", null,
                            where, null, null, null, null);
                    if (mCursor.moveToFirst()) { // ya existe el elemento en la base de datos
                        if (application.getDb().update("SecurityModule", values, where, null) < 1)
                            return false;
                    } else { // nuevo sensor
                        values.put("moduleType", 225);
                        values.put("associatedZone", currentZoneCode);
                        values.put("name", application.getString(R.string.sensor_generec1));
                        if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
                            return false;
                    }
                }
                // No existe sensor de este tipo en la zona actual
                else {
                    application.getDb().delete("SecurityModule", where, null);
                }
            }

            // Sensores genéricos, el 2
            if (generic2 != null) {
                values.clear();
                String where = "associatedZone=" + String.valueOf(currentZoneCode)
                        + " AND moduleType=" + String.valueOf(226);
                // Second generic sensor, type 226.
                int moduleState = Integer.parseInt(generic2[j]);
                if (moduleState >= 1 && moduleState <= 2) {
                    values.put("state", moduleState);

                    mCursor = application.getDb().query("SecurityModule", null,
                            where, null, null, null, null);
                    if (mCursor.moveToFirst()) { // ya existe el elemento en la base de datos
                        if (application.getDb().update("SecurityModule", values, where, null) < 1)
                            return false;
                    } else { // nuevo sensor
                        values.put("moduleType", 226);
                        values.put("associatedZone", currentZoneCode);
                        values.put("name", application.getString(R.string.sensor_generec2));
                        if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
                            return false;
                    }
                }
                // No existe sensor de este tipo en la zona actual
                else {
                    application.getDb().delete("SecurityModule", where, null);
                }
            }

            // Sensores genéricos, el 3
            if (generic3 != null) {
                values.clear();
                String where = "associatedZone=" + String.valueOf(currentZoneCode)
                        + " AND moduleType=" + String.valueOf(227);
                // Third generic sensor, type 227.
                int moduleState = Integer.parseInt(generic3[j]);
                if (moduleState >= 1 && moduleState <= 2) {
                    values.put("state", moduleState);

                    mCursor = application.getDb().query("SecurityModule", null,
                            where, null, null, null, null);
                    if (mCursor.moveToFirst()) { // ya existe el elemento en la base de datos
                        if (application.getDb().update("SecurityModule", values, where, null) < 1)
                            return false;
                    } else { // nuevo sensor
                        values.put("moduleType", 227);
                        values.put("associatedZone", currentZoneCode);
                        values.put("name", application.getString(R.string.sensor_generec3));
                        if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
                            return false;
                    }
                }
                // No existe sensor de este tipo en la zona actual
                else {
                    application.getDb().delete("SecurityModule", where, null);
                }
            }

            // Sensores genéricos, el 4
            if (generic4 != null) {
                values.clear();
                String where = "associatedZone=" + String.valueOf(currentZoneCode)
                        + " AND moduleType=" + String.valueOf(228);
                // Fourth generic sensor, type 228.
                int moduleState = Integer.parseInt(generic4[j]);
                if (moduleState >= 1 && moduleState <= 2) {
                    values.put("state", moduleState);

                    mCursor = application.getDb().query("SecurityModule", null,
                            where, null, null, null, null);
                    if (mCursor.moveToFirst()) { // ya existe el elemento en la base de datos
                        if (application.getDb().update("SecurityModule", values, where, null) < 1)
                            return false;
                    } else { // nuevo sensor
                        values.put("moduleType", 228);
                        values.put("associatedZone", currentZoneCode);
                        values.put("name", application.getString(R.string.sensor_generec4));
                        if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
                            return false;
                    }
                }
                // No existe sensor de este tipo en la zona actual
                else {
                    application.getDb().delete("SecurityModule", where, null);
                }
            }

            // Sensores genéricos, el 5
            if (generic5 != null) {
                values.clear();
                String where = "associatedZone=" + String.valueOf(currentZoneCode)
                        + " AND moduleType=" + String.valueOf(229);
                // Fifth generic sensor, type 229.
                int moduleState = Integer.parseInt(generic5[j]);
                if (moduleState >= 1 && moduleState <= 2) {
                    values.put("state", moduleState);

                    mCursor = application.getDb().query("SecurityModule", null,
                            where, null, null, null, null);
                    if (mCursor.moveToFirst()) { // ya existe el elemento en la base de datos
                        if (application.getDb().update("SecurityModule", values, where, null) < 1)
                            return false;
                    } else { // nuevo sensor
                        values.put("moduleType", 229);
                        values.put("associatedZone", currentZoneCode);
                        values.put("name", application.getString(R.string.sensor_generec5));
                        if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
                            return false;
                    }
                }
                // No existe sensor de este tipo en la zona actual
                else {
                    application.getDb().delete("SecurityModule", where, null);
                }
            }

            // Sensores genéricos, el 6
            if (generic6 != null) {
                values.clear();
                String where = "associatedZone=" + String.valueOf(currentZoneCode)
                        + " AND moduleType=" + String.valueOf(230);
                // Sixth generic sensor, type 230.
                int moduleState = Integer.parseInt(generic6[j]);
                if (moduleState >= 1 && moduleState <= 2) {
                    values.put("state", moduleState);

                    mCursor = application.getDb().query("SecurityModule", null,
                            where, null, null, null, null);
                    if (mCursor.moveToFirst()) { // ya existe el elemento en la base de datos
                        if (application.getDb().update("SecurityModule", values, where, null) < 1)
                            return false;
                    } else { // nuevo sensor
                        values.put("moduleType", 230);
                        values.put("associatedZone", currentZoneCode);
                        values.put("name", application.getString(R.string.sensor_generec6));
                        if (application.getDb().insertOrThrow("SecurityModule", null, values) < 0)
                            return false;
                    }
                }
                // No existe sensor de este tipo en la zona actual
                else {
                    application.getDb().delete("SecurityModule", where, null);
                }
            }
        }

        // Reached once every zone and sensor kind has been handled without a failed write.
        return true;
    }

}
