/*
 * Holds the installation-wide settings in one object: installation code and password, external
 * server address and port, network gateway and mask, synchronization ids, notification switches,
 * node server choice, per-area password prompts and a stored token. It does no validation or
 * conversion. Every field is read and written only through its plain getter and setter, so any
 * rule on ranges or formats lives in the calling code.
 */
package com.bravalin.farhodomotica.utils.dbentities;

public class General {

    // Completamente general:
    private long id;
    // Fecha de instalacion del dispositivo
    private String instalationDate;

    // Codigo de instalacion
    private int instalationIdU;
    /**
     * Together with instalationIdU and instalationIdB, these three ints make up the installation
     * code. Each has its own setter, so a caller must set all three to change the code.
     */
    private int instalationIdA;
    private int instalationIdB;
    /**
     * Kept exactly as given, with no hashing or encoding in this class.
     */
    private String instalationPassword;

    // datos de la conexion con el servidor externo
    private String mainUrl;
    /**
     * Paired with mainUrl to reach the external server. It stays 0 until set.
     */
    private int mainPort;

    // Configuracion de red
    private String mainGateway;
    /**
     * Gateway and mask are both plain strings, so their format is not checked here.
     */
    private String mainMask;

    // Identificadores para sincronizacion
    private int programsCargasSyncId;
    /**
     * There is one sync id per program group named in the field, plus the overall
     * synchronizationId below. Each one is updated on its own.
     */
    private int programsClimaSyncId;
    private int programsLucesSyncId;
    private int programsPersianasSyncId;
    // Tipos de notificaciones activas
    private int pushNotificationsActive;
    /**
     * Like the push setting, this is stored as an int rather than a boolean, so callers compare it
     * against numeric values.
     */
    private int smsNotificationsActive;

    private int synchronizationId;
    /*
	 * Servidor de nodo a utilizar
	 */
    private int nodeServerToUse;

    /*
	 * Datos de permisos de uso y configuracion de la App
	 */
    private int requestPasswdInSecurityActivation;
    /**
     * Each request-password setting is a separate int, one per configuration area, read and
     * written independently of the others.
     */
    private int requestPasswdInSceneConf;
    private int requestPasswdInSensorConf;
    private int requestPasswdInModuleConf;
    private int requestPasswdInConfiguration;

    /*
	 * Token almacenado
	 */
    private String storedToken;

    /**
     * Leaves every field at its Java default, 0 for numbers and null for strings, until the
     * setters fill it.
     */
    public General() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public String getInstalationDate() {
        return instalationDate;
    }

    /**
     * The parameter is spelled differently from the field, but it writes instalationDate, which
     * getInstalationDate returns.
     */
    public void setInstalationDate(String installationDate) {
        this.instalationDate = installationDate;
    }

    public int getInstalationIdA() {
        return instalationIdA;
    }

    public void setInstalationIdA(int instalationIdA) {
        this.instalationIdA = instalationIdA;
    }

    public int getInstalationIdB() {
        return instalationIdB;
    }

    public void setInstalationIdB(int instalationIdB) {
        this.instalationIdB = instalationIdB;
    }

    public int getInstalationIdU() {
        return instalationIdU;
    }

    public void setInstalationIdU(int instalationIdU) {
        this.instalationIdU = instalationIdU;
    }

    public String getInstalationPassword() {
        return instalationPassword;
    }

    public void setInstalationPassword(String instalationPassword) {
        this.instalationPassword = instalationPassword;
    }

    public int getMainPort() {
        return mainPort;
    }

    public void setMainPort(int mainPort) {
        this.mainPort = mainPort;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public void setMainUrl(String mainUrl) {
        this.mainUrl = mainUrl;
    }

    public String getMainGateway() {
        return mainGateway;
    }

    public void setMainGateway(String mainGateway) {
        this.mainGateway = mainGateway;
    }

    public String getMainMask() {
        return mainMask;
    }

    public void setMainMask(String mainMask) {
        this.mainMask = mainMask;
    }

    public int getProgramsCargasSyncId() {
        return programsCargasSyncId;
    }

    public void setProgramsCargasSyncId(int programsCargasSyncId) {
        this.programsCargasSyncId = programsCargasSyncId;
    }

    public int getProgramsClimaSyncId() {
        return programsClimaSyncId;
    }

    public void setProgramsClimaSyncId(int programsClimaSyncId) {
        this.programsClimaSyncId = programsClimaSyncId;
    }

    public int getProgramsLucesSyncId() {
        return programsLucesSyncId;
    }

    public void setProgramsLucesSyncId(int programsLucesSyncId) {
        this.programsLucesSyncId = programsLucesSyncId;
    }

    public int getProgramsPersianasSyncId() {
        return programsPersianasSyncId;
    }

    public void setProgramsPersianasSyncId(int programsPersianasSyncId) {
        this.programsPersianasSyncId = programsPersianasSyncId;
    }

    public int getPushNotificationsActive() {
        return pushNotificationsActive;
    }

    public void setPushNotificationsActive(int pushNotificationsActive) {
        this.pushNotificationsActive = pushNotificationsActive;
    }

    public int getRequestPasswdInConfiguration() {
        return requestPasswdInConfiguration;
    }

    public void setRequestPasswdInConfiguration(int requestPasswdInConfiguration) {
        this.requestPasswdInConfiguration = requestPasswdInConfiguration;
    }

    public int getRequestPasswdInModuleConf() {
        return requestPasswdInModuleConf;
    }

    public void setRequestPasswdInModuleConf(int requestPasswdInModuleConf) {
        this.requestPasswdInModuleConf = requestPasswdInModuleConf;
    }

    public int getRequestPasswdInSceneConf() {
        return requestPasswdInSceneConf;
    }

    public void setRequestPasswdInSceneConf(int requestPasswdInSceneConf) {
        this.requestPasswdInSceneConf = requestPasswdInSceneConf;
    }

    public int getRequestPasswdInSensorConf() {
        return requestPasswdInSensorConf;
    }

    public void setRequestPasswdInSensorConf(int requestPasswdInSensorConf) {
        this.requestPasswdInSensorConf = requestPasswdInSensorConf;
    }

    public int getRequestPasswdInSecurityActivation() {
        return requestPasswdInSecurityActivation;
    }

    public void setRequestPasswdInSecurityActivation(int requestPasswdInSecurityActivation) {
        this.requestPasswdInSecurityActivation = requestPasswdInSecurityActivation;
    }

    public int getSmsNotificationsActive() {
        return smsNotificationsActive;
    }

    public void setSmsNotificationsActive(int smsNotificationsActive) {
        this.smsNotificationsActive = smsNotificationsActive;
    }

    public int getSynchronizationId() {
        return synchronizationId;
    }

    public void setSynchronizationId(int synchronizationId) {
        this.synchronizationId = synchronizationId;
    }

    public String getStoredToken() {
        return storedToken;
    }

    /**
     * Replaces the whole token, and passing null clears it.
     */
    public void setStoredToken(String storedToken) {
        this.storedToken = storedToken;
    }

    public int getNodeServerToUse() {
        return nodeServerToUse;
    }

    /**
     * Any int is accepted. What each value selects is decided outside this class.
     */
    public void setNodeServerToUse(int nodeServerToUse) {
        this.nodeServerToUse = nodeServerToUse;
    }

}
