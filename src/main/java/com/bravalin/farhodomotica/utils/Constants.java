/*
 * Collects the app's shared values: debug switches, server reply strings, network and timing
 * settings, and integer codes passed between threads and handlers. It also holds module and
 * heating unit codes, table names, and enums for program status, message type and server replies.
 * Other classes read these directly; ProgramDay, for example, queries TABLE_PROGRAMDAY, and
 * ScheduleBlock switches on the module and heating unit codes. One helper reads a column of
 * integers from a cursor.
 */
package com.bravalin.farhodomotica.utils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Constants {

    // --------  These values SHOULD ONLY be changed while debugging ---------
    public final static boolean DEBUG_LOGGING = false;
    public final static boolean FOSSDK_LOGGING = false;
    public final static boolean FORZAR_INSTALACION = false;
    public final static int SIMULAR_OTRA_INSTALACION = 0;
    public final static boolean FORZAR_SINCRO_GENERAL = false;
    public final static boolean FORZAR_SINCRO_PROGRAMACIONES = false;
    public final static boolean SIMULAR_ACTUALIZACION_APP = false;
    // -------------------------------------------------------------------------


    public final static String ER_RESP = "ER";
    public final static String OK_RESP = "OK";
    public final static int QUERY_ERROR = 1;
    public final static String OPER = "OPER";
    public final static String OPERATION_OK = "OPOK";
    public final static String SHARED_PREF_GENERAL = "ShPrefIDs";                  // name of the shared preferences file
    public final static String HOST_NAME = "home-gateway.example";
    public final static byte[] HOST_IP = new byte[]{(byte) 192, (byte) 168, 2, 8};
    public final static int REMOTE_PORT = 6653;
    public final static String BUTTONRESULT_TAG = "button_result";
    public final static int TIMEOUT_5 = 5000;
    public final static int TIMEOUT_45 = 45000;
    /**
     * Tied to TIMEOUT_5, so changing TIMEOUT_5 also changes the operation timeout.
     */
    public final static int TIMEOUT_OPS = Constants.TIMEOUT_5;
    public final static int RETRIES = 5;
    public final static int OPS_RETRIES = 3;

    public final static int GENERAL = 0;

    // Fragment threads
    public final static int SHOW_ALERTBOX = 0;

    // Database related
    public final static int ACTIVATE = 7;
    public final static int DEACTIVATE = 8;
    public final static int DELETED_PROG = 5;
    public final static int UPDATED_PROG = 6;
    public static final int MAX_FAV = 5;

    // Menu General, Radio_button
    public final static int LOAD_ON = 1;
    public final static int LOAD_OFF = 2;

    // handler levels
    public final static int IMP_CONNECT = 2;

    public final static int UPDATE_ROOM_TEMP = 3;
    public final static int UPDATE_MOD_TEMP = 4;
    public final static int SECURITY_CODE = 2111;
    public final static int GAS_CODE = 214;


    // Password related constants
    public final static String DEFAULT_PASS = "DEFAULT_PASSWORD";
    public final static int ASK_NEW_PASS1 = 10;
    public final static int ASK_NEW_PASS2 = 11;
    public final static int CHECK_SYNC = 12;

    public final static int UPDATE = 13;
    public final static int FIRMW_INFO = 14;
    public final static int START_SYNC = 15;

    // Security System
    public final static String CAMERAS_TAG = "Camera";
    public final static String CAMERAS_UID_TAG = "UIDCamera";


    // Write Confirmation
    public final static int FINISH = 22;
    public final static int CHECK_SYNC_OR_SEND_DATA = 23;

    // Progress Bar Update
    public final static int UPDATE_PROGRESS_BAR = 26;

    // program's initTime and finishTime not defined
    public final static int UNKNOWN_VALUE = -1;
    // temperature type ("C|F")
    public final static int HEATING_UNITS_CODE = 224;
    public final static String HEATING_UNITS_TAG = "heating_units";
    /**
     * ScheduleBlock.getTextualInstruction shows Fahrenheit only for HEATING_XP_FAHRENHEIT and
     * HEATING_CL_FAHRENHEIT; any other code, including these Celsius ones, gives Celsius text.
     */
    public final static int HEATING_XP_CELSIUS = 139;

    public final static int HEATING_XP_FAHRENHEIT = 136;
    public final static int HEATING_CL_CELSIUS = 39;

    // module type
    public final static String MODULE_TYPE_TAG = "ModuleType";
    /**
     * Belongs with the heating unit codes above, even though it sits under the module type
     * heading.
     */
    public final static int HEATING_CL_FAHRENHEIT = 36;
    /**
     * Module codes read by ScheduleBlock.getTextualInstruction: CLIMATIZACION_CODE gives
     * temperatures, and CARGAS_CODE and CAMERA_CODE give ON/OFF. Every other code, such as
     * ILUMINACION_CODE or PERSIANAS_CODE, uses the percentage table.
     */
    public final static int CARGAS_CODE = 200;
    public final static int ILUMINACION_CODE = 201;
    public final static int PERSIANAS_CODE = 202;


    public final static int BASEUC_CODE = 210;
    public final static int MANDO_CODE = 215;
    public final static int ASK_NEW_SEC_PASS1 = 17;
    public final static int ASK_NEW_SEC_PASS2 = 18;
    public final static int SHOW_AGAIN_SEC = 19;
    public final static int START_QUERY = 20;
    public final static int APP_ERROR = 21;
    public final static int CHECK_SYNC_OR_RECV_DATA = 24;
    public final static int ASSOC_DEFAULT_VALUE = 253;
    public final static int HEATING_NOT_DEFINED = -1;
    public final static int ESCENAS_CODE = 203;
    public final static int TIMESET_OK = 37;
    public final static int TIMESET_WRONG = 38;
    public final static int TIMESET_ERROR = 39;
    public final static int TOGGLECAMALERTSTATE = 40;
    public final static int APP_NEED_SYNC = 57;
    public final static int APP_WAS_UPDATED = 58;

    public final static int CAMERA_CODE = 232;

    public final static int INCENDIO_CODE = 213;
    public final static int INUNDACION_CODE = 212;
    public final static int PRESENCIA_CODE = 211;
    public final static int CLIMATIZACION_CODE = 199;

    // ----------------- Messengin constants --------------
    public final static int RESTORE_FACTORY = 34;
    public final static int CAMERA_DISCOVERY_FINISHED = 35;
    public final static int CONNECTION_OK = 29;
    public final static int SHOW_NEW_INSTALLATION_DIALOG = 30;
    public final static int SHOW_LIST = 31;
    public final static int SOCKET_BIND_ERROR = 32;
    public final static int NOTIFY_REJECTED = 36;
    public final static int PASS_OK = 27;
    public final static int OPPN_OK = 28;
    public final static int SHOW_AGAIN = 9;
    public final static int RETRY_PROCESSES = 25;
    public final static int UPDATE_LIST = 16;
    public final static int NT_RESET = 47;
    public final static int EDIT_ZONE = 1;
    public final static int DELETED = 45;

    // PROGRAMS SYNC
    public final static int UDPLocal_ANSWER_OK = 52;
    public final static int UDPLocal_ANSWER_ERROR = 53;
    public final static int UDPPortForward_ANSWER_OK = 54;
    public final static int UDPPortForward_ANSWER_ERROR = 55;
    public final static int TIMEOUT_DATAandWAIT = 500;
    public final static int TIMEOUT_DATAandWAIT_INI = 2000;
    public final static int MAX_SENDandWAIT_CHECKS = 14;
    public static final int PnPServer_ANSWER_OK = 56;

    public static final int TOGGLECAMALERTSTATEOTHERS = 41;
    public final static int SCAN_TIME = 5000;
    public final static int APP_VERSION = 1;
    public final static int TOGGLENTALERTSTATE = 42;
    public static final int CONNECTION_RESTORED = 231;
    public final static int ERROR_INSTALL = 44;
    public final static int INSTALADO = 43;

    public static final int TRY_WITH_ALTERNATE = 46;

    public final static int MAX_OP_CHECKS = 10;
    public final static int MAX_INSTALL_CHECKS = 44;
    public final static int TIMEOUT_RFandWAIT = 200;
    public final static int TIMEOUT_RFandWAIT_INI = 500;

    public static final int PROGRAMS_SYNC_CANCELLED = 51;
    public static final int PROGRAMS_SYNC_ERROR = 50;
    public static final int PROGRAMS_SYNC_OK = 48;
    public static final int PROGRAMS_SYNC_UPDATED = 49;

    public static final int GENERIC1 = 225;
    public static final int GENERIC2 = 226;
    public static final int GENERIC3 = 227;
    public static final int GENERIC4 = 228;
    public static final int GENERIC5 = 229;
    public static final int GENERIC6 = 230;
    public static String SENDER_ID = "sender@example.com";

    public static final String INSTRUCTION_TAG = "Instruction";
    public static final String SCENE_TAG = "Scene";
    public static final String SENSOR_TAG = "Sensor";

    public static final String TABLE_GENERAL = "General";
    public static final String TABLE_MODULE = "Module";
    public static final String TABLE_PROGRAM = "Program";
    /**
     * Read by ProgramDay.getProgramDays, whose fixed column list must match this table's columns.
     */
    public static final String TABLE_PROGRAMDAY = "ProgramDayDB";
    public static final String TABLE_PROGRAMLOAD = "ProgramLoad";
    public static final String TABLE_PROGRAMLOADDAY = "ProgramLoadDayDB";
    public static final String TABLE_FAVORITES = "Favorites";
    public static final String TABLE_FAVORITESLOAD = "FavoritesLoad";
    public static final String TABLE_SCENEITEM = "SceneItem";
    public static final String TABLE_SCENE = "Scene";
    public static final String TABLE_ZONE = "Zone";
    public static final String TABLE_MODULELOAD = "ModuleLoad";
    public static final String TABLE_SCENEITEMLOAD = "SceneItemLoad";
    public static final String TABLE_ZONELOAD = "ZoneLoad";
    public static final String TABLE_LASTPROGRAMBLOCK = "LastProgramBlock";
    public static final String TABLE_SECURITYMODULE = "SecurityModule";

    public static final String TABLE_NOTIFDB = "NotifDB";

    public static final String TABLE_CAMERA = "Camera";
    public static final String TABLE_CAMERA_PROGRAM = "CameraProgram";
    public static final String TABLE_CAMERA_PROGRAMDAY = "CameraProgramDay";
    public static final String TABLE_CAMERA_EMAIL = "CameraEmail";
    public static final String TABLE_REJECTED_CAMERA = "RejectedCamera";

    public static final String TAG_CURRENT_HEATING_MAX_POWER = "heating_current_power";
    public static final String PREF_SUBNET_TAG = "PREF_IP_SUBNET";
    public static final String TAG_PORT_FTP = "camera_ftp_port";
    public static final String ZONES_TAG = "zones";

    /**
     * Six blocks, the same count ProgramDay stores per day; blockName has one entry per block,
     * indexed 0 to 5.
     */
    public static final int NUM_OF_BLOCKS = 6;
    public static final String[] blockName = new String[]{"bloque0", "bloque1",
            "bloque2", "bloque3", "bloque4", "bloque5"};


    // type of program, depending if it is active or not
    public enum PROGRAM_STATUS {NOT_PROGRAMMED, ACTIVE, INACTIVE}

    // type of operation
    public enum MessageType {QUERY, ORDER, RESP}

    public enum ServerRespCode {OK, OK_PARAM, OPOK, OPOK_PARAM, OPPNOK, ER, OPER, CONN_ERR, APP_ERROR, SHOW_ALERTBOX}


    /**
     * Reads the given column from every row, starting at the first, and returns the values in row
     * order. With distinct, a repeated value keeps only its first occurrence, so 3, 3, 5 gives [3,
     * 5] instead of [3, 3, 5]. An empty cursor returns null rather than an empty list, so callers
     * must check for null. The cursor is left after its last row and is not closed here.
     */
    public static List<Integer> getIntegerList(Cursor c, int index, boolean distinct) {
        List<Integer> list = new ArrayList<Integer>();
        if (c.moveToFirst()) {
            do {
                int temp = c.getInt(index);
                if (distinct) {
                    // contains scans the whole list, so in distinct mode the work grows with the
                    // square of the row count.
                    if (!list.contains(temp))
                        list.add(temp);
                } else
                    list.add(temp);
            } while (c.moveToNext());
        } else
            return null;

        return list;
    }
}
