/*
 * Serializable record of one day's schedule: six blocks, each with a start, finish and command
 * value, plus a day code and the owning program's id. CameraProgram.decodeDay reads the start and
 * finish of each block as minutes from midnight, and CameraProgram.getFormattedDays uses day to
 * place the record in the week.
 */
package com.bravalin.farhodomotica.camera;

import java.io.Serializable;

public class CameraProgramDay implements Serializable {

    public int status = 0;
    public int block1Init = 0;
    public int block1Finish = 0;
    public int block1Command = 0;
    public int block2Init = 0;
    public int block2Finish = 0;
    public int block2Command = 0;
    public int block3Init = 0;
    public int block3Finish = 0;
    public int block3Command = 0;
    public int block4Init = 0;
    public int block4Finish = 0;
    public int block4Command = 0;
    public int block5Init = 0;
    public int block5Finish = 0;
    public int block5Command = 0;
    public int block6Init = 0;
    public int block6Finish = 0;
    public int block6Command = 0;

    /**
     * Day code as read by CameraProgram.getFormattedDays: 6 is Monday and 0 to 5 are Tuesday to
     * Sunday; the no-argument constructor leaves it 0, which counts as Tuesday.
     */
    public int day ;

    public long associatedProgram;

    private static final long serialVersionUID = 6L;

    public CameraProgramDay(){}

    /**
     * Parameters follow block order, then day and program; status is not set here and stays 0, and
     * the int program id widens to the long field.
     */
    public CameraProgramDay(int block1Init, int block1Finish, int block1Command,
                            int block2Init, int block2Finish, int block2Command,
                            int block3Init, int block3Finish, int block3Command,
                            int block4Init, int block4Finish, int block4Command,
                            int block5Init, int block5Finish, int block5Command,
                            int block6Init, int block6Finish, int block6Command,
                            int day, int associatedProgram) {
        this.block1Init = block1Init;
        this.block1Finish= block1Finish;
        this.block1Command = block1Command;

        this.block2Init = block2Init;
        this.block2Finish= block2Finish;
        this.block2Command = block2Command;

        this.block3Init = block3Init;
        this.block3Finish= block3Finish;
        this.block3Command = block3Command;

        this.block4Init = block4Init;
        this.block4Finish= block4Finish;
        this.block4Command = block4Command;

        this.block5Init = block5Init;
        this.block5Finish= block5Finish;
        this.block5Command = block5Command;

        this.block6Init = block6Init;
        this.block6Finish= block6Finish;
        this.block6Command = block6Command;

        this.day = day;
        this.associatedProgram = associatedProgram;

    }
}
