/*
 * Holds one alert slot (an id, a command code, a delay and a flag saying whether the slot is set)
 * and offers static helpers that turn stored command and delay values into what a screen shows.
 * The helpers take plain ints and touch no fields, so they work without an Alert instance.
 */
package com.bravalin.farhodomotica.utils.dbentities;

import java.io.Serializable;

public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Identifies the slot. The one-argument constructor takes only this, so every other field
     * starts at its default.
     */
    private int id;
    private int command;
    private int delay;
    private boolean isDefined;

    /**
     * Builds an empty slot that is not defined and has command 0 and delay 0. setValues later
     * fills these in one call.
     */
    public Alert(int id) {
        this.id = id;
        this.isDefined = false;
        this.command = 0;
        this.delay = 0;
    }

    public Alert(int id, int com, int del, boolean defined) {
        this.id = id;
        this.command = com;
        this.delay = del;
        this.isDefined = defined;
    }

    /**
     * Builds an "HH:MM" style label. Hours below 10 get a leading zero and zero minutes become
     * "00", so 3 hours and 30 minutes give "03:30" and 12 hours and 0 minutes give "12:00".
     */
    public static String getDelayToDisplay(int hours, int min) {
        String m;
        if (min == 0) {
            m = "00";
        } else {
            m = min + "";
        }
        String h;
        if (hours < 10) {
            h = "0" + hours;
        } else {
            h = hours + "";
        }
        return h + ":" + m;
    }

    // obtiene el porcentaje a mostrar a partir del comando asociado
    public static int getPercToDisplayFromCommand(int comm) {
        // Codes 6 to 15 map to (code - 5) * 10, so code 8 gives 30. Codes 1 to 5 have their own
        // values, and any other code falls through to 0.
        int perc = 0;
        switch (comm) {
            case 1:
                perc = 100;
                break;
            case 2:
                perc = 0;
                break;
            case 3:
                perc = 10;
                break;
            case 4:
                perc = -10;
                break;
            case 5:
                perc = 0;
                break;
            case 6:
                perc = 10;
                break;
            case 7:
                perc = 20;
                break;
            case 8:
                perc = 30;
                break;
            case 9:
                perc = 40;
                break;
            case 10:
                perc = 50;
                break;
            case 11:
                perc = 60;
                break;
            case 12:
                perc = 70;
                break;
            case 13:
                perc = 80;
                break;
            case 14:
                perc = 90;
                break;
            case 15:
                perc = 100;
                break;
            default:
                break;
        }
        return perc;
    }

    /**
     * Maps codes 1, 2 and 3 to 15, 30 and 45. Any other code, including 0, yields 0.
     */
    public static int getSecondToDisplay(int com) {
        int perc = 0;
        switch (com) {
            case 1:
                perc = 15;
                break;
            case 2:
                perc = 30;
                break;
            case 3:
                perc = 45;
                break;
            default:
                break;
        }
        return perc;
    }

    // obtiene del valor de temperatura a mostrar el comando asociado al tipo de sensor
    public static int getTempToDisplayFromCommand(int com, int sensType) {
        int temp = com; // la temperatura es directamente el comando
        // Only codes 0, 3 and 4 are rewritten, so code 22 returns 22. Code 0 returns 41 for sensor
        // type 36 or 136 and 5 for every other type.
        switch (com) {
            case 0:
                // los tipos de sensor 36 y 136 usan otro valor por defecto
                if (sensType == 36 || sensType == 136) {
                    temp = 41;
                } else {
                    temp = 5;
                }
                break;
            case 3:
                temp = 1;
                break;
            case 4:
                temp = -1;
                break;
            default:
                break;
        }
        return temp;
    }

    /**
     * Sets command, delay and the defined flag together and leaves id unchanged.
     */
    public void setValues(int com, int del, boolean defined) {
        this.command = com;
        this.delay = del;
        this.isDefined = defined;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isDefined() {
        return isDefined;
    }

    public void setDefined(boolean isDefined) {
        this.isDefined = isDefined;
    }
}
