/*
 * Builds the "D#…" text messages sent to a module in a zone, either queries or orders, and turns
 * command codes and server replies into display text. Each constructor sets the message type and
 * builds the string from module type, zone code, module count and command. createQueryMessage and
 * createOrderMessage rebuild that string from the current fields, so setters must run before them.
 * Static helpers label commands and responses (such as "ON", "OFF", "40 %" or "21 ºC"), classify
 * reply prefixes and map percentages to and from command codes. Only module types 199 to 202 have
 * a message format; any other type leaves the string null.
 */
package com.bravalin.farhodomotica.utils;

import com.bravalin.farhodomotica.utils.dbentities.Zone;

public class DirectMessage {

    /**
     * Third "#" field of every message, after the zone code.
     */
    private int mModuleCount;
    private String mMessageString;
    /**
     * Supplies getCode() for the message; it must be non-null whenever the module type is 199 to
     * 202.
     */
    private Zone mZone;
    private static final String LOG_TAG = "DirectMessage";
    /**
     * Read only when an order string is built or labelled.
     */
    private int mCommand;
    /**
     * Selects the message layout and the 0 % and 100 % codes in percentageToCode.
     */
    private int mModuleType;
    /**
     * Set by the constructors; the create methods never change it.
     */
    private Constants.MessageType mMessageType;


    /**
     * Builds a query. Type 199 leaves the module type out of the string, while 200 to 202 share
     * the "?N" form. Example: zone code 5, count 3, type 200 gives "D#200#5#3#0#0*?N/". An unknown
     * type never reads the zone, so a null zone fails only for 199 to 202.
     */
    public DirectMessage(int moduleCount, Zone zone, int moduleType)   {

        mZone = zone;
        mModuleCount = moduleCount;
        mModuleType = moduleType;


        setMessageType(Constants.MessageType.QUERY);

        switch (mModuleType) {

            case 199:
                mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?T/";
                break;
            case 200:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
                break;
            case 201:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
                break;
            case 202:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
                break;
            default:
                mMessageString = null;
                break;

        }


    }


    /**
     * Builds an order. Type 199 puts the command right after "*T", and 200 sends the raw command
     * after "Q#". Types 201 and 202 first convert a percentage to a code. That conversion reads
     * mModuleType, so mModuleType must be set before the switch. Example: type 201, zone code 5,
     * count 3, command 50 gives "D#201#5#3#0#0*L#10/". A percentage that is not a multiple of 10
     * puts "-1" into the string.
     */
    public DirectMessage(int moduleCount, Zone zone, int moduleType, int command) {
        mModuleCount = moduleCount;
        mZone = zone;
        mCommand = command;
        mModuleType = moduleType;

        setMessageType(Constants.MessageType.ORDER);

        switch (mModuleType) {

            case 199:
                mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount + "#0#0*T" + mCommand + "/";
                break;
            case 200:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*Q#" + mCommand + "/";
                break;
            case 201:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*L#" + percentageToCode(mCommand) + "/";
                break;
            case 202:
                mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*M#" + percentageToCode(mCommand) + "/";
                break;
            default:
                mMessageString = null;
                break;

        }

    }

    /**
     * Rebuilds the query string from the current fields and returns it. Unlike the constructor, it
     * leaves the message type as it was.
     */
    public String createQueryMessage() {


        switch (mModuleType) {

            case 199:
                    mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?T/";
                break;
            case 200:
                    mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
                    break;
            case 201:
                    mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
                    break;
            case 202:
                    mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*?N/";
                    break;
            default:
                    mMessageString = null;
                    break;

        }

        return mMessageString;
    }


    /**
     * Rebuilds the order string but returns nothing, so callers read it through getMessageString.
     * The message type is not switched to ORDER.
     */
    public void createOrderMessage() {

        switch (mModuleType) {

            case 199:
                    mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount + "#0#0*T" + mCommand + "/";
                break;
            case 200:
                    mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*Q#" + mCommand + "/";
                break;
            case 201:
                    mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*L#" + percentageToCode(mCommand) + "/";
                break;
            case 202:
                    mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#0#0*M#" + percentageToCode(mCommand) + "/";
                break;
            default:
                    mMessageString = null;
                break;

        }

    }



    /**
     * Stores the given string as is, without building or checking it against the other fields.
     */
    public DirectMessage(int moduleCount, Zone zone, int moduleType, int command, String messageString, Constants.MessageType messageType) {
        mZone = zone;
        mModuleCount = moduleCount;
        mModuleType = moduleType;
        mCommand = command;
        mMessageString = messageString;
        setMessageType(messageType);
    }

    // Getters and setters

    public int getModuleType() {
        return mModuleType;
    }

    public void setModuleType(int moduleType) {
        mModuleType = moduleType;
    }

    public Zone getZone() {
        return mZone;
    }

    public void setZone(Zone zone) {
        mZone = zone;
    }

    public int getModuleCount() {
        return mModuleCount;
    }

    public void setModuleCount(int moduleCount) {
        mModuleCount = moduleCount;
    }

    public int getCommand() {
        return mCommand;
    }

    public void setCommand(int command) {
        mCommand = command;
    }

    public String getMessageString() {
        return mMessageString;
    }

    public void setMessageString(String messageString) {
        mMessageString = messageString;
    }



    /**
     * Labels a command about to be sent. For 199, 0 means OFF and any other value gets the unit,
     * so 21 with "C" gives "21 ºC". For 200, only 1 is ON. Every other type reads the code table
     * used by percentageToCode: 1 or 15 is "100 %", 5 is "0 %", 2 is "OFF", and 6 to 14 run from
     * "10 %" to "90 %". Any other code returns null.
     */
    public static String getTextualInstruction(int moduleType, int commandEnvio, String unit) {

        String instruccion = null;

        if (moduleType == 199) {
            if ((commandEnvio) == 0)
                instruccion = "OFF";
            else
                instruccion = String.valueOf(commandEnvio) + " º" + unit;
        } else if (moduleType == 200){
            if (commandEnvio == 1)
                instruccion = "ON";
            else
                instruccion = "OFF";
        } else {

            instruccion = "100 %";

            switch (commandEnvio) {
                case 1:
                case 15:
                    instruccion = "100 %";
                    break;
                case 5:
                    instruccion = "0 %";
                    break;
                case 2:
                    instruccion = "OFF";
                    break;
                case 6:
                    instruccion = "10 %";
                    break;
                case 7:
                    instruccion = "20 %";
                    break;
                case 8:
                    instruccion = "30 %";
                    break;
                case 9:
                    instruccion = "40 %";
                    break;
                case 10:
                    instruccion = "50 %";
                    break;
                case 11:
                    instruccion = "60 %";
                    break;
                case 12:
                    instruccion = "70 %";
                    break;
                case 13:
                    instruccion = "80 %";
                    break;
                case 14:
                    instruccion = "90 %";
                    break;
                default:
                    instruccion = null;
                    break;
            }

        }
        return instruccion;
    }





    /**
     * Labels a value the module reported back. For types other than 199 and 200 the value is a
     * percentage, not a command code. So 0, 2 or 4 means off ("OFF" for 201, "0 %" otherwise), 1,
     * 3 or 100 means full, and any other value is shown with "%", e.g. 35 gives "35 %".
     */
    public static String getValueToDisplayFromResp(int commandRsta, int moduleType, int tempUnit) {

        int numberServer = 0;
        String instruccion = null;

        if (moduleType == 199) {

            int x = tempUnit;
            // Unit codes 36 and 136 mean Fahrenheit, where 32 and below is shown as off
            if ((x == 36) || (x == 136)) {
                // Example: unit 36 with a value of 70 gives "70 ºF", while 30 gives "OFF".
                if (commandRsta > 32)
                    instruccion = String.valueOf(commandRsta) + " ºF";
                else
                    instruccion = "OFF";
            } else {
                // Any non-Fahrenheit unit is treated as Celsius, where zero or below shows as off.
                if (commandRsta > 0)
                    instruccion = String.valueOf(commandRsta) + " ºC";
                else
                    instruccion = "OFF";

            }
        } else if (moduleType == 200) {
            if (commandRsta == 1)
                instruccion = "ON";
            else
                instruccion = "OFF";
        } else {

            switch (commandRsta) {
                case 1:
                case 3:
                case 100:
                    instruccion = "100 %";
                    break;
                case 0:
                case 2:
                case 4:
                    // Each branch breaks on its own, so neither case falls through into 10.
                    if (moduleType == 201) {
                        instruccion = "OFF";
                        break;
                    } else {
                        instruccion = "0 %";
                        break;
                    }
                case 10:
                    instruccion = "10 %";
                    break;
                case 20:
                    instruccion = "20 %";
                    break;
                case 30:
                    instruccion = "30 %";
                    break;
                case 40:
                    instruccion = "40 %";
                    break;
                case 50:
                    instruccion = "50 %";
                    break;
                case 60:
                    instruccion = "60 %";
                    break;
                case 70:
                    instruccion = "70 %";
                    break;
                case 80:
                    instruccion = "80 %";
                    break;
                case 90:
                    instruccion = "90 %";
                    break;
                default:
                    numberServer = commandRsta;
                    instruccion = String.valueOf(numberServer) + " %";
                    break;
            }
        }
        return instruccion;
    }


    // Get the type of response we got from the server after a send
    public static Constants.ServerRespCode getRespCode(String response) {

        Constants.ServerRespCode respCode = null;

        // "OK," and "OPOK," must be tested before the bare "OK" and "OPOK", because those prefixes
        // would also match the comma forms. Any reply that does not start with OK, OPOK or ER,
        // including an empty one, becomes OPER. A null reply throws a NullPointerException.
        if (response.startsWith("OK,")) {
            respCode = Constants.ServerRespCode.OK_PARAM;
        } else if (response.startsWith("OPOK,")) {
            respCode = Constants.ServerRespCode.OK_PARAM;
        } else if (response.startsWith("OK")) {
            respCode = Constants.ServerRespCode.OK;
        } else if (response.startsWith("OPOK")) {
            respCode = Constants.ServerRespCode.OPOK;
        } else if (response.startsWith("ER")) {
            respCode = Constants.ServerRespCode.ER;
        } else {
            respCode = Constants.ServerRespCode.OPER;
        }

        return respCode;

    }



    /**
     * Uses this message's module type. 0 % maps to 2 for type 201 and to 5 otherwise, and 100 %
     * maps to 1 for 201 and to 15 otherwise. Tens from 10 to 90 map to 6 to 14, e.g. 30 gives 8.
     * Any other percentage returns -1.
     */
    public int percentageToCode(int percentage){
        switch (percentage){
            case 0:
                if(mModuleType == 201){
                    return (2);
                }else{
                    return (5);
                }
            case 10:
                return (6);
            case 20:
                return (7);
            case 30:
                return (8);
            case 40:
                return (9);
            case 50:
                return (10);
            case 60:
                return (11);
            case 70:
                return (12);
            case 80:
                return (13);
            case 90:
                return (14);
            case 100:
                if(mModuleType == 201){
                    return (1);
                }else{
                    return (15);
                }

        }
        return -1;
    }

    /**
     * Same mapping as the instance version, but the module type is passed in, so callers need no
     * message object.
     */
    public static int percentageToCode(int percentage, int moduleType){
        switch (percentage){
            case 0:
                if(moduleType == 201){
                    return (2);
                }else{
                    return (5);
                }
            case 10:
                return (6);
            case 20:
                return (7);
            case 30:
                return (8);
            case 40:
                return (9);
            case 50:
                return (10);
            case 60:
                return (11);
            case 70:
                return (12);
            case 80:
                return (13);
            case 90:
                return (14);
            case 100:
                if(moduleType == 201){
                    return (1);
                }else{
                    return (15);
                }

        }
        return -1;
    }

    /**
     * Inverse mapping: both codes for 0 % (2, 5) and for 100 % (1, 15) collapse to one value, e.g.
     * 13 gives 80. An unknown code returns 0, which cannot be told apart from off.
     */
    public static int codeToPercentage(int code){
        switch (code){
            case 2:
            case 5:
                return (0);

            case 6:
                return (10);

            case 7:
                return (20);

            case 8:
                return (30);

            case 9:
                return (40);

            case 10:
                return (50);

            case 11:
                return (60);

            case 12:
                return (70);

            case 13:
                return (80);

            case 14:
                return (90);

            case 15:
            case 1:
                return (100);

        }
        return 0;
    }

    /**
     * Each constructor calls this as its last step before building the string.
     */
    public void setMessageType(Constants.MessageType messageType) {
        mMessageType = messageType;
    }

    public Constants.MessageType getMessageType() {
        return mMessageType;
    }
}
