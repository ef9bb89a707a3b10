package com.bravalin.farhodomotica;

/**
 * Constants used within the bravalin app.
 */
public class bravalinGCMPreferences {

    /**
     * Action triggered to signal that the registration process has been completed.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Preference key for the flag recording whether the token has been sent to the server.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public final static String TOKEN_VALUE = "";
    public final static String LAST_STORED_TOKEN = "";
}
