/*
 * Holds one camera schedule program: its id, the camera it belongs to and its status. It converts
 * between the status enum, the integer codes STATE_INACTIVE, STATE_ACTIVE and
 * STATE_NOT_PROGRAMMED, and localized labels. getFormattedDays packs a week of CameraProgramDay
 * records into 21 ints. decodeDay turns each day's six time blocks into 96 quarter-hour flags, and
 * getFirstByte, getSecondByte and getThirdByte fold those flags into three 32-bit masks per day.
 * Any integer code other than the two known ones maps to the not-programmed state.
 */
package com.bravalin.farhodomotica.camera;

import android.content.Context;

import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Constants;

import java.io.Serializable;
import java.util.List;

public class CameraProgram implements Serializable {

    public long id;
    public String associatedCamera;
    public Constants.PROGRAM_STATUS status;

    /**
     * Integer codes for PROGRAM_STATUS, used by getStatusAsInt, parseStatus, getProgramStatus and
     * the int overload of getProgramStatusAsString; 2 is also the result for any status not
     * otherwise mapped.
     */
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_NOT_PROGRAMMED = 2;

    public static final int ALARM_SCHEDULE_DISABLE = 0;
    public static final int ALARM_SCHEDULE_ENABLE = 1;

    /**
     * Fixed version for Java serialization; changing it makes previously serialized instances fail
     * to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 4L;

    public CameraProgram(long id, Constants.PROGRAM_STATUS status, String camera) {
        this.id = id;
        this.status = status;
        this.associatedCamera = camera;
    }

    public long getId(){
        return id;
    }
    public void setId(long id){
        this.id = id;
    }

    public String getAssociatedCamera(){
        return this.associatedCamera;
    }

    public void setAssociatedCamera(String camera){
        this.associatedCamera = camera;
    }

    public Constants.PROGRAM_STATUS getStatus(){
        return status;
    }
    /**
     * Maps the instance status to its integer code; NOT_PROGRAMMED and any other enum constant
     * fall to the default and give 2, and a null status throws NullPointerException from the
     * switch.
     */
    public int getStatusAsInt(){
        switch(status){
            case INACTIVE:
                return STATE_INACTIVE;
            case ACTIVE:
                return STATE_ACTIVE;
            default:
                return STATE_NOT_PROGRAMMED;
        }
    }

    /**
     * Same mapping as the instance method but for a given status, so callers can encode a status
     * without an instance.
     */
    public static int getStatusAsInt(Constants.PROGRAM_STATUS status){
        switch(status){
            case INACTIVE:
                return STATE_INACTIVE;
            case ACTIVE:
                return STATE_ACTIVE;
            default:
                return STATE_NOT_PROGRAMMED;
        }
    }

    /**
     * Inverse of getStatusAsInt: 0 gives INACTIVE, 1 gives ACTIVE, and every other value, for
     * example -1 or 7, gives NOT_PROGRAMMED, so a round trip through the integer code keeps
     * INACTIVE, ACTIVE and NOT_PROGRAMMED.
     */
    public static Constants.PROGRAM_STATUS parseStatus(int status){
        switch(status){
            case STATE_INACTIVE:
                return Constants.PROGRAM_STATUS.INACTIVE;
            case STATE_ACTIVE:
                return Constants.PROGRAM_STATUS.ACTIVE;
            default:
                return Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
        }
    }

    public void setStatus(Constants.PROGRAM_STATUS status){
        this.status = status;
    }

    /**
     * Gives the same result as parseStatus for every input.
     */
    public static Constants.PROGRAM_STATUS getProgramStatus(int status){
        switch(status){
            case STATE_INACTIVE:
                return Constants.PROGRAM_STATUS.INACTIVE;
            case STATE_ACTIVE:
                return Constants.PROGRAM_STATUS.ACTIVE;
            default:
                return Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
        }
    }

    /**
     * Returns the label from the app's string resources, which the context is needed to resolve;
     * anything not INACTIVE or ACTIVE gets the not-programmed label, and a null status throws from
     * the switch.
     */
    public static String getProgramStatusAsString(Context context, Constants.PROGRAM_STATUS status){
        switch(status){
            case INACTIVE:
                return context.getString(R.string.prog_inactive);
            case ACTIVE:
                return context.getString(R.string.prog_active);
            default:
                return context.getString(R.string.not_progrmmed);
        }
    }

    /**
     * Integer-code variant: 0 and 1 pick the inactive and active labels, every other code the
     * not-programmed one, matching parseStatus.
     */
    public static String getProgramStatusAsString(Context context , int status){
        switch(status){
            case STATE_INACTIVE:
                return context.getString(R.string.prog_inactive);
            case STATE_ACTIVE:
                return context.getString(R.string.prog_active);
            default:
                return context.getString(R.string.not_progrmmed);
        }
    }

    /**
     * Array[21] de enteros que representan los siete días programados.
     */
    public static int[] getFormattedDays(List<CameraProgramDay> days){

        // Layout is three ints per weekday in Monday-to-Sunday order: indexes 0-2 Monday, 3-5
        // Tuesday, through 18-20 Sunday. Each triple holds quarter-hour slots 0-31, 32-63 and
        // 64-95 of that day, and days absent from the list keep all three ints at 0.
        int[] formattedDays = new int[21];

        boolean mon = false;
        boolean tue = false;
        boolean wed = false;
        boolean thu = false;
        boolean fri = false;
        boolean sat = false;
        boolean sun = false;
        char[] monday = new char[96];
        char[] tuesday = new char[96];
        char[] wednesday = new char[96];
        char[] thursday = new char[96];
        char[] friday = new char[96];
        char[] saturday = new char[96];
        char[] sunday = new char[96];

        int f1mon = 0;
        int f2mon = 0;
        int f3mon = 0;
        int f1tue = 0;
        int f2tue = 0;
        int f3tue = 0;
        int f1wed = 0;
        int f2wed = 0;
        int f3wed = 0;
        int f1thu = 0;
        int f2thu = 0;
        int f3thu = 0;
        int f1fri = 0;
        int f2fri = 0;
        int f3fri = 0;
        int f1sat = 0;
        int f2sat = 0;
        int f3sat = 0;
        int f1sun = 0;
        int f2sun = 0;
        int f3sun = 0;

        // Day codes are offset from the output order: 6 is Monday, 0 Tuesday, through 5 Sunday. A
        // code outside 0-6 is skipped, and if a code appears twice the later entry replaces the
        // earlier one rather than being merged.
        for (int i = 0; i < days.size(); i++){
            CameraProgramDay today = days.get(i);
            switch (today.day){
                case 6:
                    monday = decodeDay(today);
                    mon = true;
                    break;
                case 0:
                    tuesday = decodeDay(today);
                    tue = true;
                    break;
                case 1:
                    wednesday = decodeDay(today);
                    wed = true;
                    break;
                case 2:
                    thursday = decodeDay(today);
                    thu = true;
                    break;
                case 3:
                    friday = decodeDay(today);
                    fri = true;
                    break;
                case 4:
                    saturday = decodeDay(today);
                    sat = true;
                    break;
                case 5:
                    sunday = decodeDay(today);
                    sun = true;
                    break;
            }
        }
        if(sun){
            f1sun = getFirstByte(sunday);
            f2sun = getSecondByte(sunday);
            f3sun = getThirdByte(sunday);
        }

        if(mon){
            f1mon = getFirstByte(monday);
            f2mon = getSecondByte(monday);
            f3mon = getThirdByte(monday);
        }
        if(tue){
            f1tue = getFirstByte(tuesday);
            f2tue = getSecondByte(tuesday);
            f3tue = getThirdByte(tuesday);
        }
        if(wed){
            f1wed = getFirstByte(wednesday);
            f2wed = getSecondByte(wednesday);
            f3wed = getThirdByte(wednesday);
        }
        if(thu){
            f1thu = getFirstByte(thursday);
            f2thu = getSecondByte(thursday);
            f3thu = getThirdByte(thursday);
        }
        if(fri){
            f1fri = getFirstByte(friday);
            f2fri = getSecondByte(friday);
            f3fri = getThirdByte(friday);
        }
        if(sat){
            f1sat = getFirstByte(saturday);
            f2sat= getSecondByte(saturday);
            f3sat = getThirdByte(saturday);
        }


        formattedDays[0] = f1mon;
        formattedDays[1] = f2mon;
        formattedDays[2] = f3mon;
        formattedDays[3] = f1tue;
        formattedDays[4] = f2tue;
        formattedDays[5] = f3tue;
        formattedDays[6] = f1wed;
        formattedDays[7] = f2wed;
        formattedDays[8] = f3wed;
        formattedDays[9] = f1thu;
        formattedDays[10] = f2thu;
        formattedDays[11] = f3thu;
        formattedDays[12] = f1fri;
        formattedDays[13] = f2fri;
        formattedDays[14] = f3fri;
        formattedDays[15] = f1sat;
        formattedDays[16] = f2sat;
        formattedDays[17] = f3sat;
        formattedDays[18] = f1sun;
        formattedDays[19] = f2sun;
        formattedDays[20] = f3sun;

        return formattedDays;
    }

    /**
     * Devuelve un array de 96 posiciones.
     * Cada posición almacena 1 si estará activa la alarma en ese cuarto de hora: 0 si no.
     */
    protected static char[] decodeDay(CameraProgramDay day){
        // Block times are minutes from midnight reduced to quarter-hour slots by integer division,
        // which truncates: a start of 550 (09:10) gives slot 36, the same as 540 (09:00). Unset
        // slots stay at the default char value 0.
        char[] returnDay = new char[96];
        int iterator, finish;

        //Escribimos los primeros bloques horarios
        iterator = day.block1Init / 15;
        finish = day.block1Finish / 15;

        // A finish of 0 with a non-zero start means the block runs to midnight: start 1350 (22:30)
        // and finish 0 fill slots 90 to 95. When both are 0 the loop does not run, so an all-zero
        // block marks nothing; a start after a non-zero finish also marks nothing, and finish
        // values must stay below 1455 to keep slots within 0-95.
        if(finish == 0 && iterator != 0) finish=96;
        for(int i = iterator; i < finish; i++){
            returnDay[i] = 1;
        }

        // The other five blocks follow the same rule; blocks only ever set slots, so overlapping
        // blocks simply combine.
        iterator = day.block2Init / 15;
        finish = day.block2Finish / 15;

        if(finish == 0 && iterator != 0) finish=96;
        for(int i = iterator; i < finish; i++){
            returnDay[i] = 1;
        }

        iterator = day.block3Init / 15;
        finish = day.block3Finish / 15;

        if(finish == 0 && iterator != 0) finish=96;
        for(int i = iterator; i < finish; i++){
            returnDay[i] = 1;
        }

        iterator = day.block4Init / 15;
        finish = day.block4Finish / 15;

        if(finish == 0 && iterator != 0) finish=96;
        for(int i = iterator; i < finish; i++){
            returnDay[i] = 1;
        }

        iterator = day.block5Init / 15;
        finish = day.block5Finish / 15;

        if(finish == 0 && iterator != 0) finish=96;
        for(int i = iterator; i < finish; i++){
            returnDay[i] = 1;
        }

        iterator = day.block6Init / 15;
        finish = day.block6Finish / 15;

        if(finish == 0 && iterator != 0) finish=96;
        for(int i = iterator; i < finish; i++){
            returnDay[i] = 1;
        }

        return returnDay;
    }

    /**
     * Packs slots 0-31 into one int with slot i at bit i, so slots 0 and 2 set give 5. Since each
     * value is 0 or 1, the sum equals a bitwise OR, and slot 31 set makes the result negative.
     */
    protected static int getFirstByte(char[] day){
        int sum = 0;
        for(int i = 0; i < 32; i++)  sum += day[i] << i;
        return sum;
    }

    // int shifts use only the low 5 bits of the distance, so bit i lands at i - 32
    protected static int getSecondByte(char[] day){
        int sum = 0;
        for(int i = 32; i < 64; i++)  sum += day[i] << i;
        return sum;
    }

    // int shifts use only the low 5 bits of the distance, so bit i lands at i - 64
    protected static int getThirdByte(char[] day){
        int sum = 0;
        for(int i = 64; i < 96; i++)  sum += day[i] << i;
        return sum;
    }

}
