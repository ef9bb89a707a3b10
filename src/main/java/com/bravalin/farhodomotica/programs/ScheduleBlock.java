/*
 * Holds one timed instruction for a module: what to do, when to start and stop, and whether the
 * slot is set. Times are kept as separate hour and minute fields but are compared and stored as
 * minutes since midnight. getInitTime and getFinishTime convert to minutes, setValuesFromDB
 * converts back, and the setMinimum methods keep a 15-minute gap between start and finish.
 * getTextualInstruction turns the instruction code into display text according to moduleType,
 * using the unit code for climate blocks.
 */
package com.bravalin.farhodomotica.programs;

import com.bravalin.farhodomotica.utils.Constants;

import java.io.Serializable;

/**
 * Stores the init and finish hour and minute corresponding to
 * the defined module's functionality.
 */
public class ScheduleBlock implements Serializable {
    private static final long serialVersionUID = 2L;
    public int moduleType;                  //Module corresponding to the programmed block
    public int instruction;                 //Instruction to be executed
    public int initHour;                    //Hour to initiate the instruction
    public int initMinute;                  //Minute to initiate the instruction
    public int finishHour;                  //Hour to finish the instruction
    public int finishMinute;                //Minute to finish the instruction
    public boolean isDefined;               //states if the block's values are defined
    /**
     * Private, unlike the other fields, so it changes only through the constructors and setId.
     */
    private int id;                         //id of the ScheduleBlock

    public ScheduleBlock(int id, int moduleType,
                         int instruction,
                         int initHour, int initMinute,
                         int finishHour, int finishMinute,
                         boolean isDefined) {
        this.id = id;
        this.moduleType = moduleType;
        this.instruction = instruction;
        this.initHour = initHour;
        this.initMinute = initMinute;
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
        this.isDefined = isDefined;
    }

    /**
     * Times are left at Java's default 0 and the block starts undefined, to be filled later
     * through setValues or setValuesFromDB.
     */
    public ScheduleBlock(int id, int moduleType, int instruction) {
        this.id = id;
        this.moduleType = moduleType;
        this.instruction = instruction;
        this.isDefined = false;
    }

    public void setValues(int initHour, int initMinute,
                          int finishHour, int finishMinute,
                          boolean isDefined) {
        this.initHour = initHour;
        this.initMinute = initMinute;
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
        this.isDefined = isDefined;
    }

    /**
     * Same as the five-argument setValues but also replaces the instruction.
     */
    public void setValues(int instruction,
                          int initHour, int initMinute,
                          int finishHour, int finishMinute,
                          boolean isDefined) {
        this.instruction = instruction;
        this.initHour = initHour;
        this.initMinute = initMinute;
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
        this.isDefined = isDefined;
    }

    /*** id ***/
    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /*** moduleType ***/
    public int getModuleType() {
        return this.moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    /*** isDefined ***/
    public boolean isDefined() {
        return isDefined;
    }

    public void setDefined(boolean defined) {
        this.isDefined = defined;
    }


    /*** instruction ***/

    /**
     * Returns a textual instruction from the current programming block's type
     * and instruction value
     *
     * @param heatingUnits the thermostat units code, used for climate blocks
     * @return the text to show for the instruction, or an empty string if unknown
     */
    public String getTextualInstruction(int heatingUnits) {
        String result = "";
        switch (this.moduleType) {
            // Climate blocks show the instruction as a temperature: in Fahrenheit units 32 or
            // below reads OFF, in Celsius 0 or below does. So 21 with Celsius units gives "21 ºC",
            // and 30 with Fahrenheit units gives "OFF". Any unit code other than the two
            // Fahrenheit ones, including an undefined one, is treated as Celsius.
            case Constants.CLIMATIZACION_CODE:
                // There is different behavior depending the bloque type and thermostat type
                if ((heatingUnits == Constants.HEATING_XP_FAHRENHEIT)
                        || (heatingUnits == Constants.HEATING_CL_FAHRENHEIT)) {
                    if (this.instruction > 32)
                        result = "" + this.instruction + " ºF";
                    else
                        result = "OFF";
                } else {
                    if (this.instruction > 0)
                        result = "" + this.instruction + " ºC";
                    else
                        result = "OFF";
                }
                break;
            case Constants.CAMERA_CODE:
            // Camera and load blocks are on/off: only instruction 1 reads ON, and every other
            // value reads OFF.
            case Constants.CARGAS_CODE:
                if (this.instruction == 1) {
                    result = "ON";
                } else {
                    result = "OFF";
                }
                break;
            default:
                // For other module types, codes 5 to 15 map to 0 % to 100 % in 10 % steps, (code -
                // 5) × 10, so 9 gives 40 %. Codes 1 and 3 read 100 %, 2 and 4 read OFF, and any
                // other code leaves the empty string.
                switch (this.instruction) {
                    case 1:
                        result = "100 %";
                        break;
                    case 2:
                        result = "OFF";
                        break;
                    case 3:
                        result = "100 %";
                        break;
                    case 4:
                        result = "OFF";
                        break;
                    case 5:
                        result = "0 %";
                        break;
                    case 6:
                        result = "10 %";
                        break;
                    case 7:
                        result = "20 %";
                        break;
                    case 8:
                        result = "30 %";
                        break;
                    case 9:
                        result = "40 %";
                        break;
                    case 10:
                        result = "50 %";
                        break;
                    case 11:
                        result = "60 %";
                        break;
                    case 12:
                        result = "70 %";
                        break;
                    case 13:
                        result = "80 %";
                        break;
                    case 14:
                        result = "90 %";
                        break;
                    case 15:
                        result = "100 %";
                        break;
                    default:
                        break;
                }
                break;
        }

        return result;
    }

    /*** finishTime ***/
    public int getFinishTime() {
        // Minutes since midnight; 18:30 gives 1110.
        return this.finishHour * 60 + this.finishMinute;
    }

    /*** initTime ***/
    public int getInitTime() {
        return this.initHour * 60 + this.initMinute;
    }

    public void setInitTime(int initHour, int initMinute) {
        this.initHour = initHour;
        this.initMinute = initMinute;
    }

    public void setFinishTime(int finishHour, int finishMinute) {
        this.finishHour = finishHour;
        this.finishMinute = finishMinute;
    }

    /**
     * Moves the start to 15 minutes before the finish: a finish of 10:05 (605) gives 590, that is
     * 9:50. Before 00:15 the total goes negative, and Java's truncating division and remainder
     * then give hour 0 and a negative minute; 00:10 gives 0 and -5.
     */
    public void setMinimumInitTime() {
        int totalMinutesFinish = finishHour * 60 + finishMinute;
        this.initHour = (totalMinutesFinish - 15) / 60;
        this.initMinute = (totalMinutesFinish - 15) % 60;
    }

    /**
     * Moves the finish to 15 minutes after the start without wrapping at midnight: a start of
     * 23:50 (1430) gives 1445, stored as hour 24 and minute 5.
     */
    public void setMinimumFinishTime() {
        int totalMinutesInit = initHour * 60 + initMinute;
        this.finishHour = (totalMinutesInit + 15) / 60;
        this.finishMinute = (totalMinutesInit + 15) % 60;
    }

    /**
     * Database values are minutes since midnight, so initDB 450 becomes 7:30. A finish of 0 is
     * read as 1440 (24:00), which keeps a block ending at midnight later than its start. The block
     * is marked defined whatever values arrive.
     */
    public void setValuesFromDB(int instruction, int initDB, int finishDB) {
        this.instruction = instruction;
        this.initHour = initDB / 60;
        this.initMinute = initDB % 60;

        if (finishDB == 0)
            finishDB = 1440;

        this.finishHour = finishDB / 60;
        this.finishMinute = finishDB % 60;

        this.isDefined = true;
    }

    /**
     * True when the first time is at or after the second, so equal times give true; 10:00 against
     * 9:45 also gives true.
     */
    public static boolean compareTime(int hour_1, int minute_1, int hour_2, int minute_2) {
        boolean res = false;
        if (hour_1 * 60 + minute_1 >= hour_2 * 60 + minute_2)
            res = true;

        return res;
    }

    /**
     * Signed minutes from the second time to the first: (10, 0, 9, 45) gives 15, and swapping the
     * pairs gives -15.
     */
    public static int timeDiff(int hour1, int minute1, int hour2, int minute2) {
        return hour1 * 60 + minute1 - (hour2 * 60 + minute2);
    }

}
