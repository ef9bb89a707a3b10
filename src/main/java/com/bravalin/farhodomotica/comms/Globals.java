package com.bravalin.farhodomotica.comms;

/**
 * Process-wide settings read by every connection class; only IN_USE_PnPport and IN_USE_PnPserver
 * can be reassigned at run time.
 */
public final class Globals {
	//.... CONFIGURACIÓN GENERAL; OJO: ATENCION CUANDO SE CAMBIEN VALORES PUES INFLUYE EN TODA LA APP ...........................................
		// CONSTANTES GENERALES .....................................................................................................................
		// SERVIDOR PRINCIPAL (REMOTO)
		public final static int    SERVER_PnP_PORT             = 4001; 
		// SERVIDORES (REMOTOS)
		public final static String DEFAULT_NT_PnPserver_1      = "203.0.113.10";   
		public final static String DEFAULT_NT_PnPserver_2      = "203.0.113.11";   
		// Servidores con los que efectua conexiones el movil
		public static int    IN_USE_PnPport                    = SERVER_PnP_PORT; // por defecto, puerto de conexion con el NMS
		/**
		 * Starts on the first PnP server; reassigning it redirects every later connection that
		 * reads it.
		 */
		public static String IN_USE_PnPserver                  = DEFAULT_NT_PnPserver_1; 
		// SERVIDORES
		public final static String SERVER_OVH_1                = "203.0.113.10"; // Servidor OVH
		public final static String SERVER_OVH_2                = "203.0.113.11"; // Segundo servidor OVH
		public final static String SERVER_OVH_T                = "203.0.113.42"; // Servidor OVH con conexiones de prueba
		public final static String SERVER_OVH_P                = "203.0.113.41"; // Servidor OVH con conexiones piloto
        public final static String SERVER_Hetzner_1            = "203.0.113.40"; // servidor Hetzner

		// ACCESO REMOTO AL NMS...
		protected final static int PORT_NMS                    = 4001;
		/**
		 * Read once when the class loads, from the system property bravalin.nms; setting the
		 * property later has no effect.
		 */
		public final static String HOST_NMS                    = System.getProperty("bravalin.nms", "203.0.113.30"); // servidor de pruebas: propiedad bravalin.nms

		// ACCESO REMOTO DESDE ALEXA...
		protected final static int    PORT_Alexa               = 4015;
		public final static String HOST_Alexa                  = "203.0.113.20";
		public final static String HOST_Alexa2                 = "203.0.113.21";

		// CONSTANTES DE COMUNICACIONES REMOTAS
			// .. TODAS
				public final static int RETRIES_INITIAL_SYNC_REMOTE          = 2; // Nº intentos de conexión en la sincronización inicial en modo remoto
				public final static int TIMEOUT_INITIAL_SYNC_REMOTE          = 500;  //	Timeout en la primera petición (sync inicial) en modo remoto
				public final static int RETRIES_SET_TIME_REMOTE              = 3; // Nº intentos de conexión en modo envio de mensaje de tiempo
				public final static int TIMEOUT_SET_TIME_REMOTE              = 2000; //	Timeout en envio de mensaje de tiempo en modo remoto
				public final static int SLEEP_BETWEEN_RETRIES_GW_NODE_JS_TIMESET = 150; // Tiempo (ms) de espera entre reintentos para el setTime (fecha/hora actual al servidor)
			// .. SOLO NMS
				public final static int RETRIES_REQUEST_NMS            		 = 3; // Nº intentos de petición al NMS
				/**
				 * NMS_Handler uses this value, in ms, both as connect timeout and as socket read
				 * timeout.
				 */
				public final static int TIMEOUT_REQUEST_NMS            		 = 1000; //	Timeout por intento de conexión (socket.connect(new InetSocketAddress(remoteAddress, remotePort), TIMEOUT) en request NMS
				/**
				 * Slept after each send that got no reply; with 3 sends and a 1000 ms read timeout
				 * a silent server costs about 6 s.
				 */
				public final static int SLEEP_BETWEEN_RETRIES_NMS            = 1000; // Tiempo (ms) de espera entre reintentos para el request del NMS
			// .. NODE JS REQUESTS
				public final static int RETRIES_REQUEST_GW_NODE_JS           = 285; // Nº de intentos en request NODE JS
				public final static int TIMEOUT_REQUEST_GW_NODE_JS           = 1000; // Timeout del reintento en request NODE JS
			    public final static int SLEEP_BETWEEN_RETRIES_GW_NODE_JS_1   = 80; // Tiempo (ms) de espera entre reintentos para el request NODE JS
			    public final static int SLEEP_BETWEEN_RETRIES_GW_NODE_JS_2   = 200; // Tiempo (ms) de espera entre reintentos para el request NODE JS
			// .. ALEXA
    			public final static int RETRIES_REQUEST_Alexa            	 = 3; // Nº intentos de petición a Alexa
    			public final static int TIMEOUT_REQUEST_Alexa            	 = 1000; //	Timeout por intento en request Alexa
    			public final static int SLEEP_BETWEEN_RETRIES_Alexa          = 1000; // Tiempo (ms) de espera entre reintentos para el request Alexa
				
		// CONSTANTES DE COMUNICACIONES LAN
			public final static int RETRIES_INITIAL_SYNC_LAN             = 2; // Nº intentos de conexión en la sincronización inicial en modo local
			public final static int TIMEOUT_INITIAL_SYNC_LAN             = 500;  //	Timeout en la primera petición (sync inicial) en modo local
		//..........................................................................................................................

}
