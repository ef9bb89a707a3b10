package com.bravalin.farhodomotica;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltavia.sdk.FosSdkJNI;
import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.utils.Prefs;

import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * Process-wide holder for the UDP connection, the database, the blocking and installation flags,
 * the node server index and per-camera sensitivity. Activities reach it through getApplication().
 */
public class BravalinApplication extends Application {

	public static String PACKAGE_NAME = "com.bravalin.farhodomotica";

	private UDPConnection connection; // Globally available connection
	private SQLiteDatabase db; // NHDomotica Database
	private DataBaseHelper dbh; // data base helper
	private boolean communicationsBlocked = false; // Flag to determine if the phone has to reject all commands
	private boolean wrongInstallation = false;
	private String NT_publicIP = null;
	private int actualNodeServer = 0; // Actual node server to be used

	private Hashtable<String, Integer> hashTable = new Hashtable <String, Integer>(); 
	private Cursor cursor = null; 

	@Override
	public void onCreate() {

		PACKAGE_NAME = getApplicationContext().getPackageName(); 

		// Creamos un manejador de la BD para abrirla desde cualquier clase de la aplicación.
		try {
			// Failures are only logged, so startup goes on with db and dbh possibly null. getDb()
			// and getDbHelper() retry the creation later.
			dbh = new DataBaseHelper(this);
			db = dbh.getDb();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Crear la conexión de UDP disponible globalmente 
		try {
			// The connection takes the node server index as it is now (0 at startup). If this
			// throws, getConnection() retries and may still return null.
			connection = new UDPConnection(Prefs.getIdu(this), actualNodeServer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Native SDK setup, paired with DeInit() in onTerminate().
		FosSdkJNI.Init(); 
		MyLifecycleHandler.init(this);
		super.onCreate();
	}


	/**
	 * Ciérra la base de datos y hace la desinicilización
	 */
	@Override
	public void onTerminate() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		if(cursor != null && !cursor.isClosed()) {
			cursor.close(); 
		}
		FosSdkJNI.DeInit(); 
		super.onTerminate();
	}

	/**
	 * Obtener conexión UDP
	 * 
	 * @return
	 * 			- conexion UDP
	 */
	public UDPConnection getConnection() {
		try {
			if (connection == null) {
				connection = new UDPConnection(Prefs.getIdu(this), actualNodeServer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connection;
	}

	/**
	 * Definir el objeto de conexión UDP
	 * 
	 * @param connection
	 */
	public void setConnection(UDPConnection connection) {
		this.connection = connection;
	}

	/**
	 * Devuelve la bases de datos NHDomotica. Si se cerró, se reabre.
	 * 
	 * @return
	 * 			- Base de datos.
	 */
	public SQLiteDatabase getDb() {
		try {
			// A missing helper means both helper and database are rebuilt. A closed or null
			// database is reopened from the existing helper.
			if (dbh == null){
				dbh = new DataBaseHelper(this);
				db = dbh.getDb();
			} else if (db == null || !db.isOpen()) {
				db = dbh.getDb();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return db;
	}

	/**
	 * Devuelve la instancia del helper de la bases de datos NHDomotica.
	 * 
	 * @return
	 * 			- DatabBase Helper.
	 */
	public DataBaseHelper getDbHelper() {
		// Unlike getDb(), constructor exceptions propagate here. The database is refreshed only
		// when the helper is new.
		if (dbh == null) {
			dbh = new DataBaseHelper(this);
			db = dbh.getDb();
		}

		return dbh;
	}

	/**
	 * Definir la base de datos globalmente
	 * 
	 * @param db
	 *            - Nueva base de datos
	 */
	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Define la base de datos, si estaba cerrada la abre.
	 */
	public boolean openDatabase() {
		try {
			// True when a helper exists and the database is open. Otherwise both are replaced; any
			// exception gives false.
			if (dbh != null && db.isOpen()) {
				return true;
			} else {
				dbh = new DataBaseHelper(this);
				db = dbh.getDb();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Is the IDU in an installation, it can be commanded? True
	 * 
	 * @return - Tre if the phone can not send commands to the IDU
	 */
	public boolean areCommunicationsBlocked() {
		return communicationsBlocked;
	}

	/**
	 * Set if the phone blocks its comunications or not
	 * 
	 * @param communicationsBlocked
	 */
	public void setCommunicationsBlocked(boolean communicationsBlocked) {
		this.communicationsBlocked = communicationsBlocked;
	}

	/**
	 * There is a problem with the association of the phone and the installation?
	 * 
	 * @return
	 */
	public boolean isWrongInstallation() {
		return wrongInstallation;
	}

	/**
	 * Define if the current instalation is not the configuration of the user.
	 * It only updates the internal variable wrongInstallation. 
	 * 
	 * @param wrongAssociation
	 */
	public void setWrongInstallation(boolean wrongAssociation) {
		this.wrongInstallation = wrongAssociation;
	}

	/**
	 * Set the NetThings server public IP
	 * @param ip
	 */
	public void setNT_publicIP(String ip) {
		this.NT_publicIP = ip;
	}

	/**
	 * Obtain the public IP of the server.
	 * 
	 * @return Server's public IP
	 */
	public String getNT_publicIP() {
		return NT_publicIP;
	}
	
	/**
	 * Define the connection to the IDU GW using the node server in use. 
	 */
	public void setConnectionGw() {
		// Needs an existing connection. Unlike getConnection(), nothing here recreates it.
		connection.setServerUrlGw(actualNodeServer);
	}
	
	/**
	 * Set the server's URL associated with the IDU
	 * 
	 * @param url
	 *            - Server's URL
	 * @param port
	 *            - Server's port
	 * @param conn
	 *            - NT/SOCKET connection
	 * @throws UnknownHostException
	 */
	public void setConnectionAddress(String url, int port, UDPConnection.ConnType conn) throws UnknownHostException {
		connection.setServerURL(url, port, conn);
	}
	
	/**
	 * Define the cloud server that we want to use
	 * 
	 * @param nodeServer
	 * 				- Server that we want to use 
	 */
	public void setNodeServer(int nodeServer) {
		// Only stores the index. An existing connection keeps its server until setConnectionGw()
		// is called.
		this.actualNodeServer = nodeServer;
	}
	
	/**
	 * Returns the server that is being used
	 * 
	 * @return index of the server in use
	 */
	public int getNodeServerInUse() {
		return actualNodeServer;
	}
	
	/**
	 * Returns the camera sensitivty saved in the instance of the camera delivered
	 * @param camID
	 * @return
	 */
	public int getCameraSensitivity(String camID) {
		// Unknown cameras read as 0. Hashtable throws NullPointerException for a null camID.
		Integer getVal = hashTable.get(camID);
		int result = (getVal == null) ? 0 : getVal;
		return result;
	}
	
	/**
	 * Save the camera sensitivy in the instance related to th camera delivered
	 * @param camID
	 * @param sensitivity
	 */
	public void setCameraSensitivity(String camID, int sensitivity) {
		hashTable.put(camID, sensitivity);
	}
	
}
