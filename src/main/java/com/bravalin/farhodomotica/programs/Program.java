/*
 * Holds one stored schedule program (id, module type, zone, status) and, through static methods
 * and a background task, downloads day schedules from the server into local SQLite tables.
 * checkSync and forceSync fill shared static fields and hand them to doSync. doSync starts
 * asyncTask with action 0, which fetches the server sync ID via OPS1/, or action 1, which
 * downloads directly. A non-forced run compares that ID with the one stored in General and asks
 * the user before downloading when they differ, while a forced run downloads straight away.
 * Results reach the caller as handler message codes: 48 in sync, 49 downloaded, 50 error, 51
 * declined.
 */
package com.bravalin.farhodomotica.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Program implements Serializable{

	private static final long serialVersionUID = 4L;

	/**
	 * Status codes kept in the status column. getProgramStatus maps only INACTIVE and ACTIVE, so
	 * NOT_PROGRAMMED, RISED and any other value all become NOT_PROGRAMMED.
	 */
	public static final int NOT_PROGRAMMED = 0;
	public static final int INACTIVE = 1;
	public static final int ACTIVE = 2;
    public static final int RISED = 3;

    private static final String LOG_TAG = "Program";
    private static final boolean DEBUG_LOGGING_LOCAL = true;

    /**
     * Sync state is static. doSync fills these fields before starting a task, and the task reads
     * them while it runs, so they must stay as set until that task finishes, including any
     * follow-up task started from the resync dialog.
     */
    private static BravalinApplication mApplication;
    private static Context mContext;

    private static int mModuleType;
    private static Handler mHandler;
    private static List<Zone> mZoneList;
    private static List<Integer> mDayList;
    /**
     * Set by checkSync or forceSync just before doSync. It decides whether action 0 shows the
     * checking dialog and compares IDs, or goes straight to the download.
     */
    private static boolean mForced;
    /**
     * Server sync ID parsed from the OPS1/ reply in action 0. It is read only by check() and by
     * doSync when mSaveProgID allows storing it.
     */
    private static int mServerProgSyncID;
    /**
     * When true, a completed download writes mServerProgSyncID into this module's column of the
     * General table.
     */
    private static boolean mSaveProgID;

    /**
     * mAlertBox is reused for every error, with its title and message set just before each
     * showAlertBox call. mSyncDialog is the yes/no resync prompt shown after a mismatch.
     */
    private static AlertDialog.Builder mAlertBox;
    private static AlertDialog.Builder mSyncDialog;

    /**
     * Retry count and timeout passed to sendDataAndRcvResp, both for the OPS1/ query and for every
     * per-day request.
     */
    public static final int RETRIES_PROGRAM_SYNC = 5;
    public static final int TIMEOUT_PROGRAM_SYNC = 400;

	public int id;
	public int moduleType; //Modulo al que esta asociado el programa
	public int associatedZone; //Zona a la que pertenece este programa
	public int status;  //INACTIVE o ACTIVE
	public ProgramDay programDay;
	
	public Program(int progId, int moduleType, int status, int zone) {
		id = progId;
		this.moduleType = moduleType;
		this.status = status;
		associatedZone = zone;
	}

	public Program(int progId, int moduleType, int status, int zone, ProgramDay programDay) {
		id = progId;
		this.moduleType = moduleType;
		this.status = status;
		associatedZone = zone;	
		this.programDay = programDay;		
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getModuleType() {
		return moduleType;
	}

	public void setModuleType(int moduleType) {
		this.moduleType = moduleType;
	}
	
	public int getAssociatedZone() {
		return associatedZone;
	}

	public void setAssociatedZone(int associatedZone) {
		this.associatedZone = associatedZone;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}	
    /**
     * Returns true when ProgramDayDB holds a row for this program and day whose first block runs
     * from minute 0 to 1440 (or 0) and whose second block command is not -1. A null cursor or no
     * matching row gives false. The table is always ProgramDayDB, whatever the module type.
     */
    public static boolean isTimetableAssociation(SQLiteDatabase db, int associatedProgramId, int dayOfWeek) {
        Cursor c = null;

        String selectionArgs[] = new String[2];

        try {
            selectionArgs[0] = String.valueOf(associatedProgramId);
            selectionArgs[1] = String.valueOf(dayOfWeek);
            c = db.query("ProgramDayDB", new String[]{"id"}, "associatedProgram=? AND dayOfWeek=? AND (block1Init=0 AND (block1Finish=1440 OR block1Finish=0) AND block2Command != -1)", selectionArgs, null, null, null);
            if(c == null) {
                return false;
            }
            if (!c.moveToFirst()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return true;
    }

    /**
     * Builds one Program per row of the Program table with this programType, ordered by the first
     * selected column (id). The module type comes from the argument rather than the row. Gives an
     * empty list when nothing matches and null on a query error, so callers must handle null.
     */
    public static List<Program> getPrograms(SQLiteDatabase db, int moduleType) {
		String selection = "programType=" + moduleType;
		String[] columns = {"id", "status", "associatedZone"};
		List<Program> progList = new ArrayList<Program>();	

        Cursor c = null;
		
		try{
			c = db.query("Program", columns, selection, null,  null,  null, "1 ASC");
			if ((c != null) && c.moveToFirst()){ // Si se han devuelto datos		
				Program program;		
			
				do{					
					program = new Program(c.getInt(0), moduleType, c.getInt(1), c.getInt(2));
					progList.add(program);
				}while(c.moveToNext());               	
			}
		}
		catch (Exception e){
            Log.e(LOG_TAG, "Excepcion en getPrograms(): " + e.getMessage());
			return null; // la consulta devuelve null si hay error
		} finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
		
		return progList;
	}
	
	/*Pasar el estado de un programa a su valor PROGRAM_STATUS */
	public static Constants.PROGRAM_STATUS getProgramStatus (int progStatus){
		switch(progStatus){
			case INACTIVE:
				return Constants.PROGRAM_STATUS.INACTIVE;
			case ACTIVE:
				return Constants.PROGRAM_STATUS.ACTIVE;
		default:
			return Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
		}
	}

    /**
     * Alerts are raised from doInBackground, so showing the dialog is posted to the UI thread.
     * This requires mContext to be an Activity, which doSync's cast already demands.
     */
    private static void showAlertBox() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlertBox.show();
            }
        });
    }

    /**
     * Uses all seven days, numbered 0 to 6, which is also the list size doSync needs before a
     * forced run may save the server ID.
     */
    public static void checkSync(Context context, Handler handler, int moduleType, List<Zone> zoneList) {

        List<Integer> daysList = new ArrayList<>();
        for(int i = 0; i < 7; i++)
            daysList.add(i);
        checkSync(context,handler,moduleType,zoneList,daysList);
    }

    /**
     * A non-forced sync first compares sync IDs and only downloads if the user accepts the resync
     * dialog.
     */
    public static void checkSync(Context context, Handler handler, int moduleType, List<Zone> zoneList,List<Integer> daysList) {
            mForced = false;
            doSync(context,handler,moduleType,zoneList,daysList);
    }

    public static void forceSync(Context context, Handler handler, int moduleType, List<Zone> zoneList) {
        List<Integer> daysList = new ArrayList<>();
        for(int i = 0; i < 7; i++)
            daysList.add(i);

        forceSync(context,handler,moduleType,zoneList,daysList);
    }

    /**
     * A forced sync skips the comparison; doSync decides whether the server ID is fetched and
     * stored.
     */
    public static void forceSync(Context context, Handler handler, int moduleType, List<Zone> zoneList,List<Integer> daysList) {
        mForced = true;
        doSync(context,handler,moduleType,zoneList,daysList);
    }

    /**
     * Null or empty input returns before any task starts, so the handler receives no message in
     * those cases.
     */
    private static void doSync(Context context, Handler handler, int moduleType, List<Zone> zoneList,List<Integer> daysToSync) {
        // Validar parametros
        if (context == null) return;
        if ((zoneList== null) || zoneList.isEmpty()) return;
        if ((daysToSync== null) || daysToSync.isEmpty()) return;

        // Copiar parametros a variables globales
        mContext = context;
        // The context must be an Activity; this cast, and the runOnUiThread calls later, depend on
        // it.
        mApplication = (BravalinApplication)((Activity)mContext).getApplication();
        mZoneList = zoneList;
        mDayList = daysToSync;
        mHandler = handler;
        mModuleType = moduleType;


        mAlertBox = new AlertDialog.Builder (mContext);
        // The OK button only closes the alert.
        mAlertBox.setPositiveButton(R.string.ok_alertbox,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        if (!mForced){
            //Alertbox que aparece si se detecta un desajuste entre las progTS del servidor las locales y se desea resincronizar
            mSyncDialog = new AlertDialog.Builder(mContext);
            mSyncDialog.setTitle(R.string.resynchronization_title);
            mSyncDialog.setMessage(R.string.resynchronization_programs_msg);
            mSyncDialog.setPositiveButton(R.string.yes_alertbox,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //Resincronizar
                            new asyncTask().execute(1);
                        }
                    });

            mSyncDialog.setNegativeButton(R.string.no_alertbox,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 51 tells the caller that the user declined the resync.
                            mHandler.sendEmptyMessage(51);
                        }
                    });

            // A resync accepted later runs as a new action-1 task; it still saves the server ID
            // because mSaveProgID stays true and mServerProgSyncID was already set by this check.
            mSaveProgID = true;
            /* Metodo check() <check programs time-stamp> */
            new asyncTask().execute(0);
        }
        else{
            // A partial forced sync must not store the server ID, or the local ID would later
            // match the server even though some days or zones were never downloaded.
            mSaveProgID = false;
            /*
             * No se debe salvar el progTS del servidor en local si:
             *  - Se desea sincronizar una lista diferente a todos los dias de la semana
             *  - Si se trata de una sincronizacion de una o varias zonas especificas
             */
            if ((mDayList.size() == 7) && (Zone.getZonesWithMod(mApplication.getDb(), mModuleType).size() == mZoneList.size())) {
                mSaveProgID = true;
                /* Obtener el progTS del servidor y sincronizar */
                new asyncTask().execute(0);
                return;
            }
            else
                /* Sincronizar sin obtener ni guardar el progTS */
                new asyncTask().execute(1);
        }
    }

    /**
     * Reads this module's stored ID from the first General row. A negative stored value counts as
     * a mismatch even if the server sends the same number, and a table with no rows also gives 1.
     */
    private static int check(){
        /*Devuelve el estado de la programacion tras comparar los time-stamps (progTS) de las instalaciones remota y local:
		 * 0 coinciden, 1 no coinciden, 2 error*/

        int retVal = 1;
        Cursor c = null;

        try{
            String columns[] = new String[1];
            columns[0] = getSyncColumn();
            c = mApplication.getDb().query("General", columns, null, null, null, null, null);

            if (c.moveToFirst()){
                int programSyncID = c.getInt(0);
                if ((programSyncID < 0) || (programSyncID != mServerProgSyncID))
                    retVal = 1;
                else
                    retVal = 0;
            }
            else
                retVal = 1;
        }
        catch(Exception e){
            e.printStackTrace();
            retVal = 2; /*Excepcion en la base de datos*/
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return retVal;
    }

    /**
     * Maps the module type to its column in General; any other type gives an empty string.
     */
    private static String getSyncColumn(){
        switch(mModuleType){
            case 199:
                return "programsClimaSyncId";
            case 200:
                return "programsCargasSyncId";
            case 201:
                return "programsLucesSyncId";
            case 202:
                return "programsPersianasSyncId";
        }
        return "";
    }
	
	/**
	 * The Integer result goes to mHandler as an empty message in onPostExecute: 48, 49 or 50. A
	 * null result sends nothing.
	 */
	private static class asyncTask extends AsyncTask<Integer, Integer, Integer> {
		private ProgressDialog mProgressBar = null;
        private int mAction;
        /**
         * Raw day replies added by check_resp in request order. The second pass of doSync reads
         * them back in the same zone-then-day order. Each task instance starts with an empty list.
         */
        List<String> responses = new ArrayList<String>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Value 0 opens the checking dialog, 1 opens the per-zone bar, and 2 advances that bar
            // by one.
            switch(values[0]){
                case 0: // Preconditions: mForced == false
                    /* Progreso circular de "Chequear sincronizacion programas" */
                    mProgressBar = new ProgressDialog(mContext);
                    mProgressBar.setMessage(mContext.getString(R.string.checking_sync));
                    mProgressBar.setCancelable(false);
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.show();
                    break;
                case 1:
                    /* Progreso de "Sincronizando programas" */
                    mProgressBar = new ProgressDialog(mContext);
                    mProgressBar.setMessage(mContext.getString(R.string.synchronizing));
                    mProgressBar.setCancelable(false);
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressBar.setProgress(0);
                    // One step per zone, matching the single publishProgress(2) that doSync sends
                    // for each zone.
                    mProgressBar.setMax(mZoneList.size());
                    mProgressBar.show();
                    break;
                case 2:
                    // Depends on case 1 having created the bar; doSync is only entered right after
                    // publishProgress(1).
                    mProgressBar.incrementProgressBy(1);
                    break;
                default: break;
            }
        }

        @Override
        protected Integer doInBackground(Integer... values) {

            String resp;
            int ret;

            mAction = values[0];
            switch (mAction){
                case 0: //check_sync
                    if (!mForced){
                        /* La comprobacion solo es precisa si no se ha forzado la sincronizacion */
                        /* Progreso circular de "Chequear sincronizacion programas" */
                        publishProgress(0);
                    }

                    // The OPS1/ reply is a comma list holding the sync IDs of every module type;
                    // getProgSyncId picks the one for mModuleType.
                    resp = mApplication.getConnection().sendDataAndRcvResp("OPS1/",RETRIES_PROGRAM_SYNC,TIMEOUT_PROGRAM_SYNC);
                    if (resp != null){
                        switch (DirectMessage.getRespCode(resp)) {
                            case OK_PARAM:
                                try {
                                    String prog_vector[] = resp.split(",");
                                    mServerProgSyncID = getProgSyncId(prog_vector);
                                    // In a non-forced run every branch below returns, so the
                                    // download after this try block only happens in a forced run.
                                    if (!mForced){
                                        ret = check();
                                        switch(ret){
                                            case 0:
                                                // La sincronizacion es correcta
                                                return 48;
                                            case 1:
                                                // Los Time-stamps de la BD remota y local NO coinciden
                                                // Alertbox que pregunta si se quiere resincronizar
                                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mSyncDialog.show();
                                                    }
                                                });
                                                // A null result makes onPostExecute send nothing.
                                                // The dialog's buttons produce the next outcome: 51,
                                                // or the result of a new action-1 task.
                                                return null;
                                            default:
                                                // Excepcion en la base de datos
                                                return 50;
                                        }
                                    }

                                }
                                catch (Exception e) {
                                    mAlertBox.setTitle(R.string.command_error_title);
                                    mAlertBox.setMessage(R.string.command_error_msg);
                                    showAlertBox();
                                    return 50;
                                }

                                // Sincronizacion forzada: descargar los programas
                                publishProgress(1);
                                return doSync();
                            default:
                                // Error en procesar Time-Stamps
                                mAlertBox.setTitle(R.string.command_error_title);
                                mAlertBox.setMessage(R.string.command_error_msg);
                                showAlertBox();

                                break;
                        }
                    }
                    else {
                        mAlertBox.setTitle(R.string.impossible_conn);
                        mAlertBox.setMessage(R.string.check_conn);
                        showAlertBox();
                    }

                    return 50;

                case 1: //tosync
                    publishProgress(1);
                    return doSync();
                default:
                    break;
            }

            return 50;
        }

        /**
         * Field index per module type: 199 reads field 3, 201 reads 4, 202 reads 5, and 200 reads
         * 6. Other types give 0. A short or non-numeric reply throws, and the caller catches it.
         */
        private int getProgSyncId(final String[] prog_vector) {
            switch (mModuleType){
                case 199:
                    return Integer.parseInt(prog_vector[3]);
                case 201:
                    return Integer.parseInt(prog_vector[4]);
                case 202:
                    return Integer.parseInt(prog_vector[5]);
                case 200:
                    return Integer.parseInt(prog_vector[6]);
                default:
                    return 0;
            }

        }

        @Override
        protected void onPostExecute(Integer ret) {
            // Any exception from dismiss is swallowed so that the handler message below is still
            // sent.
            if (mProgressBar != null){
                try{
                    mProgressBar.dismiss();
                }
                catch (Exception e){}
            }

            if (ret != null)
                mHandler.sendEmptyMessage(ret);

            super.onPostExecute(ret);
        }

        /**
         * Returns 0 only for an OK_PARAM reply with exactly 35 comma fields, which it also appends
         * to responses. Every other case shows an alert and returns 50. The ER message names the
         * failing zone.
         */
        private Integer check_resp (String resp, Zone z, boolean sincCorrecta){
            String progString[];

            Integer ret = 50;
            if (resp != null){
                switch (DirectMessage.getRespCode(resp)){
                    case OK_PARAM:
                        progString = resp.split(",");
                        int minProgLength = 35;
                        if(progString.length == minProgLength) {
                            responses.add(resp);
                            ret = 0;
                        }
                        else{
                            //El número de parametros recibidos no coincide con el esperado
                            mAlertBox.setTitle(R.string.command_error_title);
                            mAlertBox.setMessage(R.string.command_error_msg);
                            showAlertBox();
                        }
                        break;

                    case ER:
                        //Error en REQUEST programación, indicar cual de ellas
                        mAlertBox.setMessage (String.format(mContext.getResources().getString(R.string.error_sync_programs), z.getName(), mContext.getString(R.string.temp)));
                        showAlertBox();

                        break;
                    default:
                        //Respuesta inesperada
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        showAlertBox();

                        break;
                }
            }
            else{
                //Error de recepcion
                mAlertBox.setTitle(R.string.impossible_conn);
                mAlertBox.setMessage(R.string.check_conn);
                showAlertBox();
            }
            return ret;
        }
		
		/**
		 * Works in two passes. The first requests every zone and day and validates each reply; the
		 * second writes the database. A zone without modules or a bad reply returns before any row
		 * is written.
		 */
		private Integer doSync (){
			
			String prog_vector[];
			String response = null;
			int commId, programDayMask;
			
			String progProgramField;
			if(mModuleType == 200){
				progProgramField = "associatedProgramLoad";
			}
			else
				progProgramField = "associatedProgram";
			
			for(Zone z: mZoneList){
				commId = z.getCode();
				int numModGroup = mApplication.getDbHelper().getNumberOfModules(mModuleType, commId);
				// A single zone with no modules of this type aborts the whole sync with 50.
				if(numModGroup <= 0) {
                    return 50;
                }

                publishProgress(2);
				/* Pedir al servidor el programa de cada dia de la zona */
				for(int d: mDayList){					
					String comandProg = "R#";

					// Example: module 201, zone code 5, day 3 gives R#201#5#1#0#0*OD3/. Module 199
					// omits the module number, giving R#5#1#0#0*OD3/.
					if(mModuleType == 199)
						comandProg += commId+"#1#0#";
					else
						comandProg += mModuleType+"#"+ commId+"#1#0#";

					comandProg +="0*OD";
					//Enviar datos
					comandProg += d+"/";
					response = mApplication.getConnection().sendDataAndRcvResp(comandProg, RETRIES_PROGRAM_SYNC, TIMEOUT_PROGRAM_SYNC);

                    // Any non-zero result stops everything at once; check_resp has already shown
                    // the alert.
                    Integer resp = check_resp(response, z, false);
                    // Il ritorno è valido?
                    if(resp != 0) {
                        // Stop all operations
                        return resp;
                    }
				}
			}

            // The iterator yields replies in the same zone-then-day order as the requests, so each
            // next() belongs to the current zone z and day d.
            Iterator<String> responseIterator = responses.iterator();

            for(Zone z : mZoneList) {
                long progID;
                int commOrder;

                // Creates the program row when the zone has none for this module.
                progID = getProgramID(z.getCode());
                programDayMask = programDayMask(progID); // mascara con los dias ya guardados
                commOrder = 1;
                for (Integer d : mDayList) {
                    prog_vector = responseIterator.next().split(",");
                    // commOrder equals 1 only on the first day of each zone. The program status
                    // therefore comes from field 34 of that day's reply: 0 means INACTIVE, and any
                    // other value means ACTIVE.
                    if(commOrder-- == 1){
                        //Salvar el estatus del programa
                        if (Integer.parseInt(prog_vector[34]) == 0)
                            updateProgramStatus(progID,INACTIVE);
                        else
                            updateProgramStatus(progID,ACTIVE);
                    }

                    try {
                        ContentValues cv = new ContentValues();
                        int block = 1;
                        /* Hasta 6 bloques por dia, 5 campos por bloque */
                        for (int blockIdx = 0; blockIdx < 6; blockIdx++, block++) {
                            int commIdx = blockIdx * 5;
                            int command = Integer.parseInt(prog_vector[commIdx + 1]);
                            int hour = Integer.parseInt(prog_vector[commIdx + 2]);
                            // Command 253 ends the block list. For module 199, command 5 at hour
                            // 24 or any command above 240 also ends it. The break skips the
                            // block++, so block ends as one more than the number of stored blocks.
                            if (( command == 253 ) || ( (mModuleType == 199) && (( (command == 5) && (hour == 24) ) || (command > 240) ))){
                                break;
                            } else {
                                cv.put("block" + block + "Command", command);

                                // Obtener los minutos
                                int min = Integer.parseInt(prog_vector[commIdx + 3]);

                                // Concatenar las horas con los minutos: Pasarlo a minutos.
                                int time = (hour * 60) + min;
                                cv.put("block" + block + "Init", time);

                                // For module 202 the end hour and minute fields are not read.
                                if (mModuleType != 202) {
                                    hour = Integer.parseInt(prog_vector[commIdx + 4]);
                                    min = Integer.parseInt(prog_vector[commIdx + 5]);
                                    time = (hour * 60) + min;

                                    // An end of 00:00 means end of day and is stored as 1440, a
                                    // value isTimetableAssociation also accepts for a full-day
                                    // first block.
                                    if(time == 0)
                                        time = 1440;

                                    cv.put("block" + block + "Finish", time);
                                } else cv.put("block" + block + "Finish", 1440); // Para las cortinas el bloque termina al final del dia
                            }
                        }//for h

                        // Borrar el dia de la semana , a partir de id
                        deleteProgramDay(progID, d);

                        // Example: mask 0b101 covers days 0 and 2. An empty reply for day 2 gives
                        // 0b001; a reply with blocks for day 1 gives 0b111.
                        if (block == 1) { // El programa no tiene bloques. Limpiar el bit correspondiente al dia actual
                            programDayMask &= (~(1 << d));
                        } else { // Pon un 1 en m bit d
                            programDayMask |= ((1 << d));

                            // Añadir un programDay, con los demandas que lo componen
                            cv.put(progProgramField, progID);
                            cv.put("dayOfWeek", d);

                            mApplication.getDb().insert(getTableProgramDay(), null, cv);
                        }

                    } catch (NumberFormatException e) {
                        // Returns 50 before the sync ID is saved; days already written in this
                        // pass stay in the database.
                        e.printStackTrace();
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        showAlertBox();
                        return 50;
                    }
                }
                    /* Se borra un programa con identificador progID si no le queda ningun dia programado */
                    if (programDayMask == 0) {
                        deleteProgram(progID);
                    }
            }
            /* Escribir, o renovar el nuevo progranTS con el del servidor */
            if (mSaveProgID){
                // Writes the server ID into this module's column on every General row.
                ContentValues values = new ContentValues ();
                values.put(getSyncColumn(), mServerProgSyncID);
                mApplication.getDb().update("General", values, null, null);
            }
			
			// 49 reports a completed download.
			return 49;
		}
		
		/**
		 * Module type 200 uses the Load tables and columns; every other type uses the plain ones.
		 * The same rule applies to the three helpers below.
		 */
		private String getTableProgram (){
			if(mModuleType != 200){
				return "Program";
			}
			return "ProgramLoad";
		}

		private String getTableProgramDay (){
			if(mModuleType != 200){
				return "ProgramDayDB";
			}
			return "ProgramLoadDayDB";
		}

		private String getAssociatedZoneField(){
			if(mModuleType != 200){
				return "associatedZone";
			}
			return "associatedZoneLoad";
		}

		private String getAssociatedProgramField(){
			if(mModuleType != 200){
				return "associatedProgram";
			}
			return "associatedProgramLoad";
		}

		/**
		 * Returns the id of the zone's program for this module. When none exists, it inserts a row
		 * with programType and zone and returns the new row id from insert. Returns -1 on an
		 * exception.
		 */
		private long getProgramID(int zoneId){
			Cursor c = null;

			try{
				// "id, status" is passed as one column expression, so column 0 is the id.
				c = mApplication.getDb().query(getTableProgram(), new String [] {"id, status"} , getAssociatedZoneField()+"=? AND programType=?", new String [] {String.valueOf(zoneId), String.valueOf(mModuleType)} , null, null, null);
				if ((c == null)||(!c.moveToFirst())){ // La zona no tiene asociado un programa, crearlo
					ContentValues value = new ContentValues ();
					value.put("programType", mModuleType);
					value.put(getAssociatedZoneField(), zoneId);

					return mApplication.getDb().insert(getTableProgram(), null, value);
				}
				else {
					return c.getLong(0); // la zona ya tiene asociado un programa
				}

			}
			catch (Exception e){
				e.printStackTrace();
			}
			finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}

			return -1;
		}

		/**
		 * Updates only the program row with this id.
		 */
		private void updateProgramStatus(long progID, int status){
			ContentValues value = new ContentValues ();
			value.put("status", status);

			mApplication.getDb().update(getTableProgram(), value, "id="+progID, null);
		}

		/* Recibe un id de programa y devuelve una mascara de bits con los dias (dayOfWeek)
		 * que tiene dicho programa: el bit n corresponde al dia n
		 */
		private int programDayMask (long progID){

			int mask = 0;
			Cursor c = null;

			try{
				c = mApplication.getDb().query(getTableProgramDay(), new String [] {"dayOfWeek"}, getAssociatedProgramField()+"=?",  new String [] {String.valueOf(progID)}, null, null, null);

				if ((c != null)&&(c.moveToFirst())){ // Si se han devuelto datos

					do {
						// Comparar con mascara
						mask |= (1<<(c.getInt(0)));

					} while(c.moveToNext());
				}

				return mask;
			}
			catch (Exception e){
				e.printStackTrace();
				// Returns -1 on a query error instead of a mask.
				return -1;
			}
			finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}

		/* Borra el programaDia del programa con id progId para el dayOfWeek */
		private int deleteProgramDay (long progId, int dayOfWeek){
			try{
				// Returns the number of deleted rows, or -1 on an exception.
				return mApplication.getDb().delete(getTableProgramDay(), getAssociatedProgramField()+"="+progId+" AND dayOfWeek="+dayOfWeek, null);
			}
			catch (Exception e){
				e.printStackTrace();
				return -1;
			}
		}

		/* Borra un programa con identificador progID en la BD */
		private int deleteProgram (long progID){
			try{
				// Returns the number of deleted rows, or -1 on an exception.
				return mApplication.getDb().delete(getTableProgram(), "id="+progID, null);
			}
			catch (Exception e){
				e.printStackTrace();
				return -1;
			}
		}

	}
}
