/*
 * Stores an e-mail address linked to a camera, tagged either as a recipient to notify or as a
 * sender account with a password. Static filters split a mixed list by that tag. Both filters
 * build a new list in the original order and leave the input list unchanged.
 */
package com.bravalin.farhodomotica.utils.dbentities;

import java.util.ArrayList;
import java.util.List;

public class CameraEmail {

    public static final int TYPE_RECIPIENT = 0;
    public static final int TYPE_SENDER = 1;
    private long id;
    // a quien se notifica
    private String email;
    // si aplica en caso de tratarse de un destinatario
    private String associatedCamera;
    // destinatario o remitente
    private int type;
    private String password;

    /**
     * Always creates a recipient, and the password stays null.
     */
    public CameraEmail(long id, String email, String camera) {
        this.id = id;
        this.email = email;
        this.associatedCamera = camera;
        this.type = TYPE_RECIPIENT;
    }

    public CameraEmail(long id, String email, String camera, int type, String password) {
        this.id = id;
        this.email = email;
        this.associatedCamera = camera;
        this.type = type;
        this.password = password;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAssociatedCamera() {
        return associatedCamera;
    }

    public void setAssociatedCamera(String associatedCamera) {
        this.associatedCamera = associatedCamera;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return email;
    }

    /**
     * Keeps every entry whose type is not TYPE_SENDER, so a type matching neither constant counts
     * as a recipient here.
     */
    public static List<CameraEmail> removeSenders(List<CameraEmail> emails) {
        List<CameraEmail> list = new ArrayList<CameraEmail>();
        for (CameraEmail e : emails) {
            if (e.getType() != CameraEmail.TYPE_SENDER) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * Returns exactly the entries that removeSenders drops, so the two results together cover the
     * input.
     */
    public static List<CameraEmail> getSenders(List<CameraEmail> emails) {
        List<CameraEmail> list = new ArrayList<CameraEmail>();
        for (CameraEmail e : emails) {
            if (e.getType() == CameraEmail.TYPE_SENDER) {
                list.add(e);
            }
        }
        return list;
    }

}
