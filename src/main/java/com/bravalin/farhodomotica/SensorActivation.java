/*
 * Shows one security sensor passed in the launching Intent and lets the user switch it between
 * active and inactive on the home module, or rename it when opened in edit mode. A button click
 * may first ask for a numeric security password, which CheckSecurityPassTask checks over the UDP
 * connection. OrderAsyncTask then queries the module with OPS2/, finds the sensor's memory slot
 * from the reply, and writes the new state with OPMW. It mirrors that state in the SecurityModule
 * table and, for type 211 sensors, switches the motion alarm of each camera in the zone.
 * Background tasks report errors through publishProgress, which opens managed dialogs by id. They
 * report results as integer codes posted to IncomingHandler, which updates the screen and mSensor
 * on the main thread.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravalin.farhodomotica.camera.CameraConnection;
import com.bravalin.farhodomotica.camera.CameraProgram;
import com.bravalin.farhodomotica.camera.CameraProgramDay;
import com.bravalin.farhodomotica.camera.HDcamConnect;
import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * The state of mSensor drives the screen and each order: 1 makes the button send ACTIVATE, any
 * other value sends DEACTIVATE, and 0 hides the button.
 */
public class SensorActivation extends Activity {

    /**
     * Arguments to OrderAsyncTask; the camera loop also compares against ACTIVATE to pick alarm
     * value 1, or 0 otherwise.
     */
    private final static int ACTIVATE = 1;
    private final static int DEACTIVATE = 2;

    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog; with the four below they
     * cover 0 to 6, distinct from the handler codes 7, 8, 13, 19 and 20.
     */
    private static final int DIALOG_COMMAND_ERROR = 6;
    private static final int DIALOG_NO_CONNECTION = 5;
    private static final int DIALOG_OPER = 4;

    private final int DIALOG_NO_CONNECTION_WITH_CAMERA = 0;
    private final int DIALOG_CAMERA_ERROR = 1;
    private final int DIALOG_WRONG_PWD_LENGTH = 2;
    private final int DIALOG_WRONG_PWD = 3;

    /**
     * Result of the last HD camera login in the order task; 0 takes the success branch, and the
     * value is -3 before any attempt.
     */
    public int LOGIN_STATE = -3;

    private Sensor mSensor;

    private BravalinApplication mApplication = null;
    /**
     * True when the Intent carried EditionFlag; it swaps the name label for an editable field and
     * skips the alarm reset on back.
     */
    private boolean mEditionCaseFlag = false;

    private EditText	   mETname;
    private TextView 	   mTVzone,
                           mTVstatus,
                           mTVname;

    private Button		   mBactivate;

    /**
     * Rebuilt on every askForSecurityPassword call, so each prompt gets a fresh input field.
     */
    private AlertDialog.Builder mNumericPasswordDialog;

    private static final String LOG_TAG = "SensorActivation";

    /**
     * Created in onCreate on the main thread, so messages that background tasks post to it are
     * handled on the UI thread.
     */
    private IncomingHandler mInHandler;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, otherwise the
        // framework throws when the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sensor_activation);
        mApplication = (BravalinApplication) this.getApplication();
        mInHandler = new IncomingHandler(this);

        // Reads mSensor before setInitialState and setButtonsActions, which both use it.
        getExtras();

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_title);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.security_title);

        mTVname = (TextView) findViewById(R.id.tv_sensor_activation_name);
        mTVzone = (TextView) findViewById(R.id.tv_activate_sensor_zone);
        mTVstatus = (TextView) findViewById(R.id.tv_activate_sensor_state);
        mETname = (EditText) findViewById(R.id.et_sensor_activate_name);

        mBactivate = (Button) findViewById(R.id.b_sensor_activate);

        setInitialState();
        setButtonsActions();

    }

    @Override
    protected void onResume() {
        // Keeps the soft keyboard closed when the screen appears, even in edit mode where the name
        // field could take focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
        // When MyLifecycleHandler reports the app came back from the background, the whole task is
        // restarted from MainActivity instead of showing this screen as it was.
        if (MyLifecycleHandler.isApplicationInBackground())
        {
            MyLifecycleHandler.setApplicationIsInForeground();
            Intent restartIntent = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent());
            startActivity(restartIntent);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false here keeps the back press from being handled on key down; leaving the
        // screen happens in onKeyUp instead.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Leaving an alarmed sensor (state 3) puts it back to active (state 2)
            if ((mSensor.getState() == 3) && (!mEditionCaseFlag))
            {
                // The reset hits every SecurityModule row with the same module type and zone code;
                // e.g. type 211 in zone 3 gives the clause moduleType=211 AND associatedZone=3.
                ContentValues values = new ContentValues();
                values.put("state", 2);
                String whereClause = "moduleType" + "="
                        + String.valueOf(mSensor.getType())
                        + " AND "
                        + "associatedZone"
                        + "="
                        + String.valueOf(mSensor.getAssociatedZone().getCode());

                mApplication.getDb().update("SecurityModule",
                        values,
                        whereClause,
                        null);
            }

            // Any back release closes the screen, with or without the reset above.
            finish();
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id; the framework keeps the built dialog and reuses it on
        // later calls with the same id.
        switch (id) {
            case DIALOG_NO_CONNECTION_WITH_CAMERA:
                try {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.impossible_conn_camera_title)
                            .setMessage(R.string.impossible_conn_camera_msg)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

                                // The positive button only closes the dialog; the listener does
                                // nothing else.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                } catch (WindowManager.BadTokenException e) {
                    // Falls back to the default implementation, which returns null for ids it does
                    // not know.
                    Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                    return super.onCreateDialog(id);
                }

            case DIALOG_CAMERA_ERROR:
                try {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.camera_conn_error_title)
                            .setMessage(R.string.camera_conn_error_msg)
                            .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                } catch (WindowManager.BadTokenException e) {
                    Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                    return super.onCreateDialog(id);
                }

            case DIALOG_WRONG_PWD_LENGTH:
                try {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.wrong_camera_pwd_title)
                            .setMessage(R.string.camera_pass_between_0_12)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                } catch (WindowManager.BadTokenException e) {
                    Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                    return super.onCreateDialog(id);
                }

            case DIALOG_WRONG_PWD:
                try {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.wrong_camera_pwd_title)
                            .setMessage(R.string.wrong_camera_pwd_msg)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                } catch (WindowManager.BadTokenException e) {
                    Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                    return super.onCreateDialog(id);
                }

            // Shown by OrderAsyncTask when the module reply holds no entries after its prefix.
            case DIALOG_OPER:
                try {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setMessage(R.string.op_err)
                            .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();
                } catch (WindowManager.BadTokenException e) {
                    Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                    return super.onCreateDialog(id);
                }

            case DIALOG_NO_CONNECTION:
                try {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.impossible_conn)
                            .setMessage(R.string.check_conn)
                            .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                } catch (WindowManager.BadTokenException e) {
                    Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                    return super.onCreateDialog(id);
                }

            case DIALOG_COMMAND_ERROR:
                try {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.command_error_title)
                            .setMessage(R.string.command_error_msg)
                            .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();
                } catch (WindowManager.BadTokenException e) {
                    Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                    return super.onCreateDialog(id);
                }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Prompts for the numeric security code; firstTry chooses the normal title, and false the
     * wrong-password title used after a rejected code. OK turns the digits into a command and
     * starts CheckSecurityPassTask, while Cancel just closes the prompt and leaves the sensor
     * untouched.
     */
    private void askForSecurityPassword(boolean firstTry){

        final EditText input = new EditText(SensorActivation.this);
        // Masks the typed characters; the default DigitsKeyListener allows only the digits 0 to 9,
        // with no sign or decimal point.
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setKeyListener(new DigitsKeyListener());

        mNumericPasswordDialog = new AlertDialog.Builder(SensorActivation.this, R.style.MyDialogTheme);
        mNumericPasswordDialog.setCancelable(false);
        if (firstTry)
        {
            mNumericPasswordDialog.setTitle(R.string.security_pwd);
        }
        else
        {
            mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
        }
        mNumericPasswordDialog.setView(input);
        mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                char[] arrayPwdInput = input.getText().toString().toCharArray();
                int pwdLength = arrayPwdInput.length;
                // Digits are sent comma separated: OPKT1,2,3,4/
                String app = "OPKT";
                // A comma goes before every digit except the first; empty input yields just OPKT/,
                // which CheckSecurityPassTask rejects by length without sending it.
                for (int i=0;i<pwdLength;i++) {
                    if (i!=0) {
                        app += "," + arrayPwdInput[i];
                    } else app += arrayPwdInput[i];
                }
                app += "/";
                // The Message only carries the command string as obj into the task.
                Message msgTxt = new Message();
                msgTxt.obj = app;
                new CheckSecurityPassTask().execute(msgTxt);
            }
        });

        mNumericPasswordDialog.show();
    }

    private void getExtras() {
        Intent intent = getIntent();

        // The sensor arrives serialized under the key Sensor; EditionFlag defaults to false when
        // absent.
        mSensor = (Sensor) intent.getSerializableExtra("Sensor");

        if(mSensor == null)
        {
            Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
            finish();
        }
        else
        {
            mEditionCaseFlag = intent.getBooleanExtra("EditionFlag", false);
        }
    }

    private void setButtonsActions() {

        // State 0 hides the button, but the click listener below is still attached.
        if(mSensor.getState() == 0)
        {
            mBactivate.setVisibility(View.INVISIBLE);
        }

        mBactivate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The password requirement comes from a stored setting; without it the order
                // starts at once, using the same direction rule handleMessage applies after a
                // correct password.
                if ((mApplication.getDbHelper().requestPasswdInSecurityActivation()) == false)
                {

                    // state 1: inactive
                    if (mSensor.getState() != 1)
                    {
                        // Any state other than 1 sends DEACTIVATE, so an active (2) or alarmed (3)
                        // sensor is switched off.
                        new OrderAsyncTask().execute(DEACTIVATE);
                    }
                    else
                    {
                        new OrderAsyncTask().execute(ACTIVATE);
                    }

                }
                else {
                    askForSecurityPassword(true);
                }
            }
        });

        mETname.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Commits the name when the IME reports Done, or on the key-up of Enter or 9 from
                // a key event.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event!=null) && ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_9)) && (event.getAction()==KeyEvent.ACTION_UP)))
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(mETname.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    // Commas and the characters < > & become spaces, and one leading newline is
                    // dropped; e.g. "A,<B>" becomes "A  B ".
                    String portalName = mETname.getText().toString().replace(',', ' ');
                    portalName = portalName.replace('<', ' ');
                    portalName = portalName.replace('>', ' ');
                    portalName = portalName.replace('&', ' ');
                    if (portalName.startsWith("\n")) {
                        portalName = portalName.substring(1);
                    }
                    mETname.setText(portalName);
                    // In edit mode the database is written only when the cleaned name differs from
                    // the stored one, and false lets the event continue; outside edit mode the
                    // event is consumed and nothing is saved.
                    if (mEditionCaseFlag)
                    {
                        if (mSensor.getName().compareTo(portalName) != 0)
                        {
                            updateSensorName(portalName);
                        }
                    }
                    else
                    {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Fills the screen from mSensor: Sensor helpers give the state text and colour, the button
     * reads Activate only for state 1, and edit mode shows the EditText in place of the name
     * label.
     */
    private void setInitialState()
    {
        mTVstatus.setText(Sensor.getStateAsString(this, mSensor));
        if (mSensor.getState() != 1)
        {
            mBactivate.setText(R.string.deactivate);
        }
        else
        {
            mBactivate.setText(R.string.activate);
        }
        mTVstatus.setTextColor(Sensor.getColorRsrcID(this, mSensor));

        if(mEditionCaseFlag)
        {
            mTVname.setVisibility(View.INVISIBLE);
            mETname.setText(mSensor.getName());
            // Puts the cursor after the last character of the name.
            mETname.setSelection(mETname.getText().length());
        }
        else
        {
            mETname.setVisibility(View.INVISIBLE);
            mTVname.setText(mSensor.getName());
        }

        mTVzone.setText(mSensor.getAssociatedZone().getName());
    }

    /**
     * Runs one activate or deactivate order on a worker thread behind a non-cancellable progress
     * dialog. Errors surface as dialog ids through publishProgress. Success is reported by
     * messages sent straight to mInHandler, so doInBackground returns null on every path and
     * onPostExecute only dismisses the dialog.
     */
    private class OrderAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        ProgressDialog dialog;

        public OrderAsyncTask()
        {
            dialog = new ProgressDialog(SensorActivation.this, R.style.MyDialogTheme);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting_for_module));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        protected Integer doInBackground(Integer... params) {
            // ACTIVATE or DEACTIVATE, as passed to execute.
            int what = params[0];

            UDPConnection udpCon = mApplication.getConnection();
            String mensaje = "OPS2/";
            String resp = udpCon.sendDataAndRcvResp(mensaje, 5, 5000);
            // A null reply from sendDataAndRcvResp is treated as no connection and ends the task.
            if (resp == null) {
                publishProgress(DIALOG_NO_CONNECTION);
                return null;
            } else {
                // Any reply without the OPOK,OPS2, prefix counts as a command error.
                if (!resp.startsWith("OPOK,OPS2,")) {
                    publishProgress(DIALOG_COMMAND_ERROR);
                    return null;
                } else {
                    String[] modulos = resp.split(",");
                    // String.split drops trailing empty fields, so a bare OPOK,OPS2, reply splits
                    // into exactly two parts: no module entries, reported with DIALOG_OPER.
                    if (modulos.length==2) {
                        publishProgress(DIALOG_OPER);
                        return null;
                    } else {
                        // The split reply is handed to the sensor to locate its memory slot; that
                        // slot number goes into the OPMW command.
                        int MemPos = mSensor.getMemoryPosition(modulos);

                        String orden = "";

                        // Module state written to memory: 1 inactive, 2 active
                        switch (what) {
                            case DEACTIVATE:

                                // E.g. slot 4 gives OPMW4,1/ to deactivate and OPMW4,2/ to
                                // activate.
                                orden = "OPMW"+String.valueOf(MemPos)+","+String.valueOf(1)+"/";

                                break;
                            case ACTIVATE:

                                orden = "OPMW"+String.valueOf(MemPos)+","+String.valueOf(2)+"/";

                                break;
                            default:
                                break;
                        }

                        // Writes the new state to module memory, with the same retry and timeout
                        // arguments as the query above.
                        resp = mApplication.getConnection().sendDataAndRcvResp(orden, 5, 5000);
                        if(resp == null){
                            publishProgress(DIALOG_NO_CONNECTION);
                            return null;
                        }

                        // Only an OPOK reply updates the database and the cameras; any other code
                        // opens the command error dialog.
                        switch (DirectMessage.getRespCode(resp)){
                            case OPOK:
                                int TipoSensor = mSensor.getType();
                                int AssociatedZone = mSensor.getAssociatedZone().getCode();
                                // Rows are matched by module type and zone code, as in onKeyUp and
                                // updateSensorName.
                                String WhereClause = "moduleType"+"="+String.valueOf(TipoSensor)+" AND "+"associatedZone"+"="+AssociatedZone;

                                // The direction is read back from the command: a trailing 2/ means
                                // the activate order, so the row gets state 2 and code 7 shows it
                                // as active; otherwise the row gets state 1 and code 8.
                                if(orden.endsWith("2/"))
                                {
                                    ContentValues valuesDeactivation = new ContentValues();
                                    valuesDeactivation.put("state", 2);

                                    long result = mApplication.getDb().update("SecurityModule", valuesDeactivation, WhereClause, null);

                                    // The screen is updated only when at least one row changed, so
                                    // a sensor missing from the table keeps its old label.
                                    if(result > 0){
                                        mInHandler.sendEmptyMessage(7);
                                    }
                                } else
                                {
                                    ContentValues valuesActivation = new ContentValues();
                                    valuesActivation.clear();
                                    valuesActivation.put("state", 1);

                                    long result = mApplication.getDb().update("SecurityModule", valuesActivation, WhereClause, null);

                                    if (result>0)
                                    {
                                        mInHandler.sendEmptyMessage(8);
                                    }
                                }

                                // Video sensors also switch the motion alarm of the cameras in the zone
                                if (mSensor.getType() == 211)
                                {
                                    // Cameras are looked up by the sensor's zone code and handled
                                    // one after another.
                                    List<Camera> cameras = mApplication.getDbHelper().getCameraByZone(mSensor.getAssociatedZone().getCode());

                                    if (cameras.size() > 0)
                                    {

                                        for(Camera tempCAm: cameras )
                                        {
                                            int alarmActivate;

                                            // The camera alarm value mirrors the order: 1 for
                                            // ACTIVATE, 0 for DEACTIVATE.
                                            if (what == ACTIVATE) {
                                                alarmActivate = 1;
                                            } else {
                                                alarmActivate = 0;
                                            }

                                            // Port 88 is used by HD cameras
                                            if(tempCAm.getPort() != 88 ) {
                                                CameraConnection mCamConn;
                                                // A stored program with day entries supplies the
                                                // schedule; without a program or its days,
                                                // programAvailable stays false and an all-zero
                                                // schedule is sent.
                                                CameraProgram program = mApplication.getDbHelper().getCameraProgram(tempCAm.getIpAddress());
                                                List<CameraProgramDay> days = null;
                                                int[] daysInt = null;
                                                boolean programAvailable = false;
                                                if (program != null) {
                                                    days = mApplication.getDbHelper().getCameraProgramDays(program.id);
                                                    if (days != null) {
                                                        daysInt = CameraProgram.getFormattedDays(days);
                                                        programAvailable = true;
                                                    } else {
                                                        programAvailable = false;
                                                    }
                                                } else {
                                                    programAvailable = false;
                                                }


                                                try {
                                                    // An unknown camera host ends the whole task, so the
                                                    // remaining cameras in the zone are not processed.
                                                    mCamConn = CameraConnection.createConnection(tempCAm, mApplication.getConnection());
                                                } catch (UnknownHostException e) {
                                                    publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
                                                    return null;
                                                }

                                                HttpResponse rsp;
                                                if (programAvailable) {
                                                    boolean programAlarm = false;
                                                    // Scheduling is flagged on when any day value is
                                                    // non-zero; if all are zero, 0 is sent as the flag
                                                    // along with the zero entries.
                                                    for (int i=0; i<daysInt.length; i++) {
                                                        if (daysInt[i]!= 0) {
                                                            programAlarm = true;
                                                            break;
                                                        }
                                                    }
                                                    // Reads entries 0 to 20 of daysInt, so the formatted
                                                    // days must hold at least 21 values or the call
                                                    // throws ArrayIndexOutOfBoundsException.
                                                    rsp = mCamConn.setAlarmCGI(
                                                            alarmActivate,
                                                            mApplication.getCameraSensitivity(tempCAm.getIpAddress()),
                                                            (programAlarm?1:0),
                                                            daysInt[0],
                                                            daysInt[1],
                                                            daysInt[2],
                                                            daysInt[3],
                                                            daysInt[4],
                                                            daysInt[5],
                                                            daysInt[6],
                                                            daysInt[7],
                                                            daysInt[8],
                                                            daysInt[9],
                                                            daysInt[10],
                                                            daysInt[11],
                                                            daysInt[12],
                                                            daysInt[13],
                                                            daysInt[14],
                                                            daysInt[15],
                                                            daysInt[16],
                                                            daysInt[17],
                                                            daysInt[18],
                                                            daysInt[19],
                                                            daysInt[20]
                                                    );
                                                } else {
                                                    // Same call with schedule flag 0 and all 21 day
                                                    // values set to zero.
                                                    rsp = mCamConn.setAlarmCGI(alarmActivate, mApplication.getCameraSensitivity(tempCAm.getIpAddress()), 0, 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0);
                                                }


                                                // A null response stops the task like a connection
                                                // failure; a non-200 status only shows the camera
                                                // error dialog, and the loop moves on to the next
                                                // camera.
                                                if (rsp == null)
                                                {
                                                    publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
                                                    return null;
                                                } else if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                                                {
                                                    try {
                                                        // Reads the response body to consume the entity; the
                                                        // text is not used, and a read failure does not stop
                                                        // the update.
                                                        EntityUtils.toString(rsp.getEntity());
                                                    } catch (IOException e) {
                                                    }
                                                    // The camera row and the in-memory Camera both
                                                    // record the new alarm value before code 13 is
                                                    // posted to the handler.
                                                    ContentValues values = new ContentValues();
                                                    values.put("alarmActivated", Integer.valueOf(alarmActivate));


                                                    mApplication.getDbHelper().update(tempCAm, values);
                                                    tempCAm.setState(alarmActivate);

                                                    mInHandler.sendEmptyMessage(13);
                                                } else
                                                {
                                                    publishProgress(DIALOG_CAMERA_ERROR);
                                                }
                                            }
                                            else {
                                                HDcamConnect mHDcamConn;


                                                // HD cameras use a login session; linkToCam
                                                // returning 0 takes the success branch, and
                                                // releaseLink runs on each of the three outcomes.
                                                mHDcamConn = new HDcamConnect(mApplication);
                                                LOGIN_STATE = mHDcamConn.linkToCam(tempCAm);
                                                if (LOGIN_STATE == 0)
                                                {
                                                    // Only a result of 1 counts as success; anything
                                                    // else shows the no-connection dialog, but the loop
                                                    // still goes on to the next camera.
                                                    int res = mHDcamConn.setHDcam_motionDetectState(alarmActivate);
                                                    if (res != 1)
                                                    {
                                                        mHDcamConn.releaseLink();
                                                        publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
                                                    }
                                                    else
                                                    {
                                                        mHDcamConn.releaseLink();
                                                        ContentValues values = new ContentValues();
                                                        values.put("alarmActivated", Integer.valueOf(alarmActivate));

                                                        mApplication.getDbHelper().update(tempCAm, values);
                                                        tempCAm.setState(alarmActivate);

                                                        mInHandler.sendEmptyMessage(13);
                                                    }
                                                }
                                                else
                                                {
                                                    mHDcamConn.releaseLink();
                                                    publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
                                                }
                                            }

                                        }
                                    }


                                }
                                break;
                            default:
                                publishProgress(DIALOG_COMMAND_ERROR);
                                break;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread and opens the managed dialog for the published id; a
            // BadTokenException from a window that is gone is logged instead of crashing.
            try {
                showDialog(values[0]);
            } catch (WindowManager.BadTokenException e) {
                Log.e(LOG_TAG+".orden","BTE: "+e.getMessage());
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // dismiss can throw IllegalArgumentException once the dialog's window is no longer
                // attached, for example after the activity has gone; the exception is logged.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "OrderAsyncTask",e);
            }
            if (result!=null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Sends the password command and maps the module reply to handler codes: 20 for accepted, 19
     * for rejected, and null when the error was already shown through a dialog.
     */
    private class CheckSecurityPassTask extends AsyncTask<Message, Integer, Integer> {
        ProgressDialog dialog;

        public CheckSecurityPassTask()
        {
            dialog = new ProgressDialog(SensorActivation.this, R.style.MyDialogTheme);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting_for_module));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Message... params) {
            String MensajePwd = (String) params[0].obj;

            // Too short a code is handled like a wrong password
            if (MensajePwd.length()<11){
                // Below 11 characters means fewer than four digits: OPKT1,2,3/ is 10 characters
                // and OPKT1,2,3,4/ is 12.
                return 19;
            }

            String resp = mApplication.getConnection().sendDataAndRcvResp(MensajePwd, 5, 5000);

            if (resp == null) {
                publishProgress(DIALOG_NO_CONNECTION);
                return null;
            }

            // getRespCode classifies the reply; OPOK and OPER are the only codes that map to
            // results.
            switch (DirectMessage.getRespCode(resp)) {
                case OPOK:
                    return 20;
                case OPER:
                    return 19;
                default:
                    publishProgress(DIALOG_COMMAND_ERROR);
                    break;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            showDialog(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "CheckSecurityPassTask",e);
            }
            // A non-null code goes to the handler, which either starts the order (20) or asks for
            // the password again (19).
            if (result!=null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }
    }



    /**
     * Renames all SecurityModule rows with the sensor's type and zone code, then updates mSensor
     * and the label.
     */
    private void updateSensorName(String newName)
    {
        int associatedZoneCode = mSensor.getAssociatedZone().getCode();
        ContentValues values = new ContentValues();
        values.put("name", newName);

        try {
            long result = mApplication.getDb().update("SecurityModule",
                    values,
                    "moduleType" + "=" + mSensor.getType()
                            + " AND "
                            + "associatedZone" + "="
                            + associatedZoneCode, null);
            if (result >= 0)
            {
                // Keeping the new name in mSensor means a later edit is compared against it rather
                // than the name the screen opened with.
                mSensor.setName(newName);
                mTVname.setText(newName);
            }
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread through IncomingHandler. Codes 7 and 8 mirror the order result in
     * the UI and in mSensor, and codes 19 and 20 come from CheckSecurityPassTask; any other code
     * passes with no action.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case 7:
                // Module activated
                mBactivate.setText(R.string.deactivate);
                mTVstatus.setText(getString(R.string.active));
                mTVstatus.setTextColor(getResources().getColor(R.color.green_active));
                // Updating mSensor keeps the next click in step with the screen: state 2 makes the
                // button send DEACTIVATE next time.
                mSensor.setState(2);
                break;
            case 8:
                // Module deactivated
                mBactivate.setText(R.string.activate);
                mTVstatus.setText(getString(R.string.inactive));
                mTVstatus.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                mSensor.setState(1);
                break;
            case 19:
                // Wrong security password
                askForSecurityPassword(false);
                break;
            case 20:
                // Security password accepted
                if(mSensor.getState() != 1)
                {
                    new OrderAsyncTask().execute(DEACTIVATE);
                }
                else
                {
                    new OrderAsyncTask().execute(ACTIVATE);
                }
                break;
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity; the weak reference lets a
     * finished activity be collected, and any message arriving after that is dropped.
     */
    static class IncomingHandler extends Handler
    {
        private final WeakReference<SensorActivation> mActivity; 

        IncomingHandler(SensorActivation activity)
        {
            mActivity = new WeakReference<SensorActivation>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SensorActivation activity = mActivity.get();
            if (activity != null)
            {
                activity.handleMessage(msg);
            }
        }

    }
}
