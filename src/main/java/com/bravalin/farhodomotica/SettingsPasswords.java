/*
 * Lets the user choose which settings areas ask for a password, storing each choice as a 1/0 flag
 * in the General table, and change two passwords: the installation password kept in that table and
 * the numeric security password held by the remote device. Buttons open dialogs whose callbacks
 * post integer codes to IncomingHandler, and handleMessage turns each code into the next dialog or
 * an alert. The security-password path sends frames through CommAsyncTask, which returns such a
 * code to the handler. mAlertBox is shared: callers set its title and message before posting code
 * 0, and mCurrentSecPwd must be filled by a successful compare before a change frame can be built.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravalin.farhodomotica.utils.DirectMessage;

import java.lang.ref.WeakReference;

public class SettingsPasswords extends Activity {
	private final static String LOG_TAG = "SettingsPasswords";
	private final static String TABLE_GENERAL = "General";
	
	
	/**
	 * Stored in Message.what of the messages handed to CommAsyncTask to say which frame they
	 * carry; they are not handler codes, and handleMessage has no case for 5 or 6.
	 */
	private final static int COMPARE_PASS = 5;
	private final static int SET_SEC_PASS = 6;
	private final static int SEC_PASS_LENGTH = 4;
	private final static int MIN_VALUE = 5;
	private final static int MAX_VALUE = 15;
	
	/**
	 * One builder shared by every alert; since a builder keeps earlier settings, a path that only
	 * sets the message (OPER on a change frame) shows whatever title was set last.
	 */
	private AlertDialog.Builder mAlertBox = null;
	/**
	 * Each ask method sets the view and buttons again before showing, so one builder can serve
	 * repeated dialogs; mNumericPasswordDialog is replaced with a fresh builder on every
	 * askForSecurityPassword call.
	 */
	private AlertDialog.Builder mPasswordDialog = null;
	private AlertDialog.Builder mNewPasswordDialog = null;
	private AlertDialog.Builder mNumericPasswordDialog = null;
	private AlertDialog.Builder mNewNumericPasswordDialog = null;
	private ToggleButton mTBgeneralPwd = null;
	private ToggleButton mTBmodPwd = null;
	private ToggleButton mTBscenesPwd = null;
	private ToggleButton mTBsecPwd = null;
	private ToggleButton mTBactSecPwd = null;
	private Button mBchangeConfigPwd = null;
	private Button mBchangeSecPwd = null;
	/**
	 * Filled when the change-configuration button is clicked; askForPassword compares against it,
	 * so it must not be null before that dialog opens.
	 */
	private String mCurrentInstalationPwd = null;
	/**
	 * Set only in CommAsyncTask after the device answers OPOK to an OPKT compare;
	 * askForNewSecPassword puts its digits in the OPKW frame as the old password.
	 */
	private String mCurrentSecPwd = null;
	private BravalinApplication mApplication = null;
	/**
	 * Built in onCreate, so its messages run on the main thread after the current click callback
	 * returns; this is how one dialog's button opens the next dialog.
	 */
	private IncomingHandler mInHandler = null;
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Layout
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestWindowFeature above must come before setContentView, and the custom title layout
        // can only be set after it.
        setContentView(R.layout.settings_passwords);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView title = (TextView) this.findViewById(R.id.textTitle);
		title.setText(R.string.passwords);
    	
        // Obtenemos la aplicacion
		mApplication = (BravalinApplication) this.getApplication();
        
        mInHandler = new IncomingHandler(this);
        
        // Creamos el cuadro de dialogo
        createAlertBox();
        
        mPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mNewPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mNumericPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mNewNumericPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        
        // Layout
        mTBgeneralPwd = (ToggleButton) this.findViewById(R.id.tb_pwd_general);
        mTBmodPwd = (ToggleButton) this.findViewById(R.id.tb_pwd_mod);
        mTBscenesPwd = (ToggleButton) this.findViewById(R.id.tb_pwd_scenes);
        mTBsecPwd = (ToggleButton) this.findViewById(R.id.tb_pwd_sec);
        mTBactSecPwd = (ToggleButton) this.findViewById(R.id.tb_pwd_act_sec);
        mBchangeConfigPwd = (Button) this.findViewById(R.id.b_change_config_pwd);
        mBchangeSecPwd = (Button) this.findViewById(R.id.b_change_sec_pwd);
        
        // setChecked in setCurrentState does not fire OnClickListener, so loading the stored flags
        // does not write them back to the database.
        setListeners();
        setCurrentState();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Si la aplicacion estaba en el background, se reinicia
        // desde MainActivity
		if (MyLifecycleHandler.isApplicationInBackground()){
			// The flag is cleared first, then the task is restarted from MainActivity;
			// makeRestartActivityTask clears the existing task, so this screen is not kept behind
			// it.
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
	        ComponentName cn = i.getComponent();
	        Intent mainIntent = Intent.makeRestartActivityTask(cn);
			this.startActivity(mainIntent);
		}
	}
	
	/**
	 * First step of changing the installation password: an exact, case-sensitive compareTo against
	 * mCurrentInstalationPwd posts 10 on a match, which opens the new-password dialog, and 9
	 * otherwise, which reopens this dialog titled as wrong.
	 */
	private void askForPassword(){
		
		// Ponemos el cuadro de texto como dialogo personalizado
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Ponemos el teclado para que se pueda escribir directamente
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethod.SHOW_EXPLICIT);
		mPasswordDialog.setView(editText);
		
		// Tecla Cancelar
		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            		
            }
        });
		// Tecla Aceptar
		mPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            		if (editText.getText().toString().compareTo(mCurrentInstalationPwd) == 0)
            			mInHandler.sendEmptyMessage(10);
            		else
            			mInHandler.sendEmptyMessage(9);

            }
        });

		
		mPasswordDialog.show();
	}
	
	/**
	 * Two-pass entry of the new installation password. With pass null the text must be 5 to 15
	 * characters; if it is, code 11 reopens this dialog with the text as pass. On the second pass
	 * the text must equal pass before it is saved. A mismatch shows an alert and ends the flow.
	 */
	private void askForNewPassword(final String pass){
		
		// Ponemos el cuadro de texto como dialogo personalizado
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Ponemos el teclado para que se pueda escribir directamente
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethod.SHOW_EXPLICIT);
		mNewPasswordDialog.setView(editText);

		
		// Tecla Cancelar
		mNewPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            		
            }
        });
		// Tecla Aceptar
		mNewPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Si es la primera vez que ponemos la contraseña
            	if (pass == null){
            		// Bounds are inclusive: "abcd" (4) and a 16-character text are rejected,
            		// "abcde" (5) is accepted.
            		if (editText.getText().toString().length() < 5 || editText.getText().toString().length() > 15){
            			mAlertBox.setTitle(R.string.wrong_new_pass);
            			mAlertBox.setMessage(R.string.pass_between_5_15);
            			mInHandler.sendEmptyMessage(0);
            		}
            		else{
            			Message message = new Message();
            			message.obj = editText.getText().toString();
            			message.what = 11;
            			mInHandler.sendMessage(message);
            		}
            	}
            	// Si estamos repiendo para que esten de acuerdo
            	else{
            		if (editText.getText().toString().compareTo(pass) != 0){
            			mAlertBox.setTitle(R.string.wrong_new_pass);
            			mAlertBox.setMessage(R.string.pass_not_match);
            			mInHandler.sendEmptyMessage(0);
            		}
            		else{
						try {
							ContentValues values = new ContentValues();
							values.put("instalationPassword", pass);
							// With a null where clause every row of General gets the new password.
							mApplication.getDb().update(TABLE_GENERAL, values, null, null);
						} catch (Exception e) {
							e.printStackTrace();
							// A database failure closes the screen instead of leaving the password
							// half-changed in the UI.
							finish();
							return;
						}
            		}
            	}

            }
        });
		
		mNewPasswordDialog.show();
	}
	
	/**
	 * Same two-pass pattern for the security password, limited to digits by DigitsKeyListener and
	 * exactly 4 characters. A confirmed entry is not stored locally; it is sent to the device in
	 * an OPKW frame.
	 */
	private void askForNewSecPassword(final String pass){
		
		// Ponemos el cuadro de texto como dialogo personalizado
		final EditText editText = new EditText(this);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		editText.setKeyListener(new DigitsKeyListener());
		// Ponemos el teclado para que se pueda escribir directamente
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethod.SHOW_EXPLICIT);
		mNewNumericPasswordDialog.setView(editText);

		
		// Tecla Cancelar
		mNewNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            		
            }
        });
		// Tecla Aceptar
		mNewNumericPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Si es la primera vez que ponemos la contraseña
            	if (pass == null){
            		if (editText.getText().toString().length() != 4){
            			mAlertBox.setTitle(R.string.wrong_new_pass);
            			mAlertBox.setMessage(R.string.pass_4_characters);
            			mInHandler.sendEmptyMessage(0);
            		}
            		else{
            			Message message = new Message();
            			message.obj = editText.getText().toString();
            			message.what = 18;
            			mInHandler.sendMessage(message);
            		}
            	}
            	// Si estamos repiendo para que esten de acuerdo
            	else{
            		if (editText.getText().toString().compareTo(pass) != 0){
            			mAlertBox.setTitle(R.string.wrong_new_pass);
            			mAlertBox.setMessage(R.string.pass_not_match);
            			mInHandler.sendEmptyMessage(0);
            		}
            		else{
            			// Mandamos la nueva contraseña
            			char[] oldNewPass = editText.getText().toString().toCharArray();
            			// Requires mCurrentSecPwd, which is reached only through code 17, posted
            			// after a successful compare has set it.
            			char[] oldPass = mCurrentSecPwd.toCharArray();
            			int length = oldPass.length;
            			String data = "OPKW";
            			// Builds "OPKW" plus old then new digits, comma-separated: old "1234" and
            			// new "5678" give "OPKW1", then ",2", ",3", ",4", then ",5" to ",8", and
            			// finally "/" to get "OPKW1,2,3,4,5,6,7,8/".
            			for (int i = 0; i < length; i++){
            				if (i != 0)
            					data += "," + oldPass[i];
            				else
            					data += oldPass[0];
            			}
            			length = oldNewPass.length;
            			for (int i = 0; i < length; i++)
            				data += "," + oldNewPass[i];
            			
            			data += "/";
    	    			Message message = new Message();
    	    			message.obj = data;
    	    			message.what = SET_SEC_PASS;
    	    			// On OPOK this task returns null, so no further dialog is posted after a
    	    			// successful change.
    	    			new CommAsyncTask().execute(message);
            		}
            	}

            }
        });
		
		mNewNumericPasswordDialog.show();
	}
	
	/**
	 * Asks for the current security password before it can be changed; first picks the normal
	 * title, and false, used after a rejected attempt, picks the wrong-password title. Checking
	 * happens on the device, not locally.
	 */
	private void askForSecurityPassword(boolean first){
		
		// Ponemos el cuadro de texto como dialogo personalizado
		final EditText editText = new EditText(this);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		editText.setKeyListener(new DigitsKeyListener());
		// Ponemos el teclado para que se pueda escribir directamente
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethod.SHOW_EXPLICIT);
		mNumericPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		// Back and outside touches do not dismiss it; only the two buttons do.
		mNumericPasswordDialog.setCancelable(false);
		if (first)
			mNumericPasswordDialog.setTitle(R.string.security_pwd);
		else
			mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
		mNumericPasswordDialog.setView(editText);

		
		// Tecla Cancelar
		mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            		
            }
        });
		// Tecla Aceptar
		mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            		// Comprobamos que la password es correcta
        			String pass = editText.getText().toString();
        			// Only length is checked here; the digits themselves are judged by the
        			// device's answer.
        			if (pass.length() != 4){
        				mAlertBox.setTitle(R.string.wrong_new_pass);
            			mAlertBox.setMessage(R.string.pass_4_characters);
            			mInHandler.sendEmptyMessage(0);
            		}
            		else{
            			char[] oldPass = pass.toCharArray();
            			int length = oldPass.length;
            			String data = "OPKT";
            			// "1234" becomes "OPKT1,2,3,4/": the first digit is appended bare, each
            			// later one after a comma, and "/" closes the frame.
            			for (int i = 0; i < length; i++){
            				if (i != 0)
            					data += "," + oldPass[i];
            				else
            					data += oldPass[0];
            			}
            			data += "/";
    	    			Message message = new Message();
    	    			message.obj = data;
    	    			message.what = COMPARE_PASS;
    	    			// The plain password travels as a second message so the task can store it
    	    			// in mCurrentSecPwd if the device accepts it.
    	    			Message messagePass = new Message();
    	    			messagePass.obj = pass;
    	    			new CommAsyncTask().execute(message, messagePass);
            		}
            }
        });
		
		mNumericPasswordDialog.show();
	}
	
	private void createAlertBox () {
		// The OK handler does nothing; pressing it only dismisses the alert.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					
				}
	    });
	}
	
	/**
	 * Reads the five flags from the first row of General into the toggles in the same order as
	 * columns; only the value 1 checks a toggle. An empty table leaves the layout defaults, and a
	 * query failure closes the screen.
	 */
	private void setCurrentState(){
		Cursor cursor = null;
		try {
			String[] columns = {
				"requestPasswdInConfiguration",
				"requestPasswdInModuleConf",
				"requestPasswdInSceneConf",
				"requestPasswdInSensorConf",
				"requestPasswdInSecurityActivation"
			};
			cursor = mApplication.getDb().query(TABLE_GENERAL, columns, null, null, null, null, null);
			
			if (!cursor.moveToFirst())
				return;
			
			if (cursor.getInt(0) == 1)
				mTBgeneralPwd.setChecked(true);
			else
				mTBgeneralPwd.setChecked(false);
			
			if (cursor.getInt(1) == 1)
				mTBmodPwd.setChecked(true);
			else
				mTBmodPwd.setChecked(false);
			
			if (cursor.getInt(2) == 1)
				mTBscenesPwd.setChecked(true);
			else
				mTBscenesPwd.setChecked(false);
			
			if (cursor.getInt(3) == 1)
				mTBsecPwd.setChecked(true);
			else
				mTBsecPwd.setChecked(false);
			
			if (cursor.getInt(4) == 1)
				mTBactSecPwd.setChecked(true);
			else
				mTBactSecPwd.setChecked(false);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	private void setListeners(){
		// ToggleButton flips its state before calling onClick, so isChecked is the new state; it
		// is saved as 1 or 0 on every row of General. The other four toggles repeat this with
		// their own columns.
		mTBgeneralPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean checked = ((ToggleButton) v).isChecked();
				int value = 0;
				if (checked)
					value = 1;
				try {
						ContentValues values = new ContentValues();
						values.put("requestPasswdInConfiguration", value);
						mApplication.getDb().update(TABLE_GENERAL, values, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					finish();
					return;
				}
			}
		});
		mTBmodPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean checked = ((ToggleButton) v).isChecked();
				int value = 0;
				if (checked)
					value = 1;
				try {
					ContentValues values = new ContentValues();
					values.put("requestPasswdInModuleConf", value);
					mApplication.getDb().update(TABLE_GENERAL, values, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					finish();
					return;
				}
			}
		});
		mTBscenesPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean checked = ((ToggleButton) v).isChecked();
				int value = 0;
				if (checked)
					value = 1;
				try {
						ContentValues values = new ContentValues();
						values.put("requestPasswdInSceneConf", value);
						mApplication.getDb().update(TABLE_GENERAL, values, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					finish();
					return;
				}
			}
		});
		mTBsecPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean checked = ((ToggleButton) v).isChecked();
				int value = 0;
				if (checked)
					value = 1;
				try {
						ContentValues values = new ContentValues();
						values.put("requestPasswdInSensorConf", value);
						mApplication.getDb().update(TABLE_GENERAL, values, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					finish();
					return;
				}
			}
		});
		mTBactSecPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean checked = ((ToggleButton) v).isChecked();
				int value = 0;
				if (checked)
					value = 1;
				try {
						ContentValues values = new ContentValues();
						values.put("requestPasswdInSecurityActivation", value);
						mApplication.getDb().update(TABLE_GENERAL, values, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					finish();
					return;
				}
			}
		});
		// Loads the installation password before asking for it; with no row or a null value,
		// "bravalin" is used as the current password. A query exception returns without opening
		// any dialog.
		mBchangeConfigPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Obtenemos la contraseña actual
				Cursor cursor = null;
				try {
					String[] columns = {
						"instalationPassword"
					};
					cursor = mApplication.getDb().query(TABLE_GENERAL, columns, null, null, null, null, null);
					
					if (!cursor.moveToFirst()){
						Log.e(LOG_TAG, "Error accediendo a General.instalationPassword");
						mCurrentInstalationPwd = "bravalin";
					}
					else{
						if (cursor.getString(0) == null)
							mCurrentInstalationPwd = "bravalin";
						else
							mCurrentInstalationPwd = cursor.getString(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				finally{
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
				
				mPasswordDialog.setTitle(R.string.config_pwd);
				askForPassword();
			}
        });
		
		mBchangeSecPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Antes de nada, comprobamos que se pueden enviar las tramas
	            if (mApplication.areCommunicationsBlocked()){
	            	mAlertBox.setTitle(R.string.wrong_installation_title);
		    		mAlertBox.setMessage(R.string.wrong_installation_msg);
            		mAlertBox.show();
	            	return;
	            }
				
				askForSecurityPassword(true);
			}
		});
	}
	
	/**
	 * Turns result codes into the next step: 0 shows mAlertBox as already prepared, 2 the
	 * no-connection alert, 9/10/11 the installation-password dialogs, and 17/18/19 the
	 * security-password dialogs. Any other code is ignored.
	 */
	private void handleMessage (Message msg) {
		switch (msg.what) {
			case 0:
				mAlertBox.show();
				break;
			case 2:		// Sin conexión
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				mAlertBox.show();
				break;
			case 9:
				mPasswordDialog.setTitle(R.string.wrong_pwd);
				askForPassword();
				break;
			case 10:
				mNewPasswordDialog.setTitle(R.string.new_pass);
				askForNewPassword(null);
				break;
			case 11:
				mNewPasswordDialog.setTitle(R.string.repeat_new_pass);
				askForNewPassword((String) msg.obj);
				break;
			case 17:
				mNewNumericPasswordDialog.setTitle(R.string.new_pass);
				askForNewSecPassword(null);
				break;
			case 18:
				mNewNumericPasswordDialog.setTitle(R.string.repeat_new_pass);
				askForNewSecPassword((String) msg.obj);
				break;
			case 19:
				mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
				askForSecurityPassword(false);
				break;
		}
	}

	
	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; if it
	 * has been collected, the message is dropped.
	 */
	static class IncomingHandler extends Handler {
    	private final WeakReference<SettingsPasswords> mActivity; 
    	
    	IncomingHandler(SettingsPasswords activity) {
    		mActivity = new WeakReference<SettingsPasswords>(activity);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		SettingsPasswords activity = mActivity.get();
    		if (activity != null) {
    			activity.handleMessage(msg);
    		}
    	}
	}
	
	/**
	 * Sends one frame to the device off the main thread and returns a handler code for
	 * onPostExecute to post; null means nothing more to show.
	 */
	private class CommAsyncTask extends AsyncTask<Message, Void, Integer> {
		
		/**
		 * Created when the task object is built, which happens in dialog callbacks on the main
		 * thread.
		 */
		private ProgressDialog dialog = new ProgressDialog(SettingsPasswords.this, R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {
			/* Show progress dialog */
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Message ... messages) {
			Message message = messages[0];
			String dataMessage = (String) message.obj;
			
			// A 4-digit compare frame is 12 characters ("OPKT1,2,3,4/"), so only a shorter frame
			// gets here; it is answered with 19 without contacting the device.
			if ((message.what == COMPARE_PASS) && (dataMessage.length() < 11))
				return 19;
				
    		// Enviamos el mensaje y esperamos la respuesta
    		String receivedData = mApplication.getConnection().sendDataAndRcvResp(dataMessage, 5, 5000);
	   		// A null reply is reported as code 2, the no-connection alert.
	   		if (receivedData == null)
	   			return 2;
	   		
	   		switch(DirectMessage.getRespCode(receivedData)){
	 		case OPOK:
	 			// An accepted change marks synchronism with 1 through the database helper and ends
	 			// the flow with null.
	 			if (message.what == SET_SEC_PASS){
	 				mApplication.getDbHelper().updateSynchronism(1);
	 				return null;
	 			}
	 			else{
	 				// An accepted compare stores the entered password for the OPKW frame and
	 				// returns 17 to ask for the new one.
	 				mCurrentSecPwd = (String) messages[1].obj;
	 				return 17;
	 			}
		 	case OPER:
		 		// A rejected change sets only the error message and shows it through code 0; a
		 		// rejected compare returns 19 to ask again.
		 		if (message.what == SET_SEC_PASS)
		 			mAlertBox.setMessage(R.string.op_err);
		 		else
		 			return 19;
				return 0;
		 	default:
		 		// Any other response code shows the generic command-error alert through code 0.
		 		mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				return 0;
	 		}
		}
		
		@Override
        protected void onPostExecute(Integer msg) {
            // An IllegalArgumentException from dismissing the progress dialog is ignored, so the
            // result code is still posted.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {}
            if (msg != null){
            	mInHandler.sendEmptyMessage(msg);
            }
            super.onPostExecute(msg);
        }
	}
}
