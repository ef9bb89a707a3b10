package com.bravalin.farhodomotica.utils.dbentities;

import java.io.Serializable;

/**
 * Elemento de una escena: zona, tipo de módulo y orden que se le envía
 */
public class SceneItem implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized scene items readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;
    private long id;
    private int command;
    private Zone zone;
    private int modType;

    public SceneItem(long id, int command, Zone zone, int modType) {
        this.id = id;
        this.command = command;
        this.zone = zone;
        this.modType = modType;
    }

    public int getCommand() {
        return command;
    }

    public Zone getZone() {
        return zone;
    }

    public int getModType() {
        return modType;
    }
}
