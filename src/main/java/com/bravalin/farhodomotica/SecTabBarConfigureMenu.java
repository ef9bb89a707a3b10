/*
 * Shows the configuration tab for either scenes (module type 203) or sensors (any other type),
 * chosen from the "ModuleType" intent extra. onCreate labels the buttons for that type, may lock
 * the screen behind the installation password stored in the "General" table, and wires each button
 * to open a selection, edit, delete or alert-configuration activity. The associate button runs
 * AssocAsyncTask, which sends a command over the application connection off the UI thread. The
 * task reports back through IncomingHandler with codes 0, 2 and 20, and the password dialog posts
 * code 9. handleMessage turns these codes into alerts, a renewed password prompt or the scene
 * association screen.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravalin.farhodomotica.camera.AlertConfiguration;
import com.bravalin.farhodomotica.utils.DirectMessage;

import java.lang.ref.WeakReference;

public class SecTabBarConfigureMenu extends Activity {
	private static final String LOG_TAG = "SecTabBarConfigureMenu";

	private BravalinApplication mApplication = null;
	
	/**
	 * Shared error alert with an OK button that only dismisses it; AssocAsyncTask or handleMessage
	 * case 2 sets its title and message before it is shown.
	 */
	private AlertDialog.Builder 
		mAlertBox;
	
	private ImageView
		mIVicon;
	
	private Button mBadd,
		mBedit,
		mBdel,
		mBassocScenes,
		mBeditalerts;
	
	/**
	 * The value 203 selects scene behaviour throughout the class, and -1 means the extra was
	 * absent.
	 */
	private int mModuleType;
	
	/**
	 * Created on the main thread, so handleMessage runs on the UI thread even when AssocAsyncTask
	 * posts from its background thread.
	 */
	private IncomingHandler mInHandler;
	
	/**
	 * Stays null when no password is required; requestPassword fills it just before the first
	 * prompt.
	 */
	private String mConfigPwd;
	
	private LinearLayout mLLfullScreen;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.second_tabbar_config_menu);
		
		mApplication = (BravalinApplication)getApplication();
		
		// Must exist before requestPassword, because the password dialog's OK listener posts code
		// 9 through it.
		mInHandler = new IncomingHandler(this);
		
		createAlertBox();
		
		mModuleType = getIntent().getIntExtra("ModuleType",-1);
		// Without the extra the activity closes before any view lookup, and the return stops
		// further setup on a finishing activity.
		if(mModuleType == -1) { // Error fatal
			finish();
			return;
		}
		
		mLLfullScreen = (LinearLayout)findViewById(R.id.ll_sec_tabar_conf);
		mIVicon = (ImageView)findViewById(R.id.iv_second_tabbar_config_icon);
		mBadd = (Button)findViewById(R.id.b_second_tabbar_config_add);
		mBedit = (Button)findViewById(R.id.b_secod_tabbar_config_edit);
		mBdel = (Button)findViewById(R.id.b_second_tabbar_config_rmv);
		mBassocScenes = (Button)findViewById(R.id.b_second_tabbar_config_assoc);
		mBeditalerts = (Button)findViewById(R.id.b_second_tabbar_edit_alerts);
		
		// Must run after the findViewById calls above, since it dereferences these views.
		setIconAndTexts();
	
		// Only opens a dialog and returns, so the buttons are still wired next; the non-cancelable
		// dialog blocks the menu until it is answered.
		requestPassword();
		
		setButtonsActions();
	}
	
	AlertDialog.Builder mPasswordDialog;
	
	
	
	/**
	 * Builds a new EditText and dialog on each call. first=true shows the config_pwd title, while
	 * the retry reached through code 9 passes false and shows wrong_pwd.
	 */
	private void askForConfigPassword(boolean first) {
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | 
							  InputType.TYPE_TEXT_VARIATION_FILTER);
		
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		mPasswordDialog = new AlertDialog.Builder(SecTabBarConfigureMenu.this,R.style.MyDialogTheme);
		// Back and outside touches cannot dismiss it, so the user must choose OK or Cancel.
		mPasswordDialog.setCancelable(false);
		if(first)
			mPasswordDialog.setTitle(R.string.config_pwd);
		else
			mPasswordDialog.setTitle(R.string.wrong_pwd);
		
		mPasswordDialog.setView(editText);
		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling hides the whole layout and every button, leaving this tab empty
				// without finishing the activity.
				mLLfullScreen.setVisibility(View.GONE);
				mBadd.setVisibility(View.GONE);
				mBdel.setVisibility(View.GONE);
				mBedit.setVisibility(View.GONE);
				mBassocScenes.setVisibility(View.GONE);
				mBeditalerts.setVisibility(View.GONE);
			}
		});
		mPasswordDialog.setPositiveButton(R.string.ok_alertbox,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strPassword = editText.getText().toString();
				
				// A match just lets the dialog close and the menu stays usable. Any other text
				// posts code 9, which reopens the prompt, repeating until a match or Cancel.
				if(strPassword.equals(mConfigPwd))
					return;
				mInHandler.sendEmptyMessage(9);
			}
		});

		mPasswordDialog.show();
	}
	
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {	
			}
		});	
	}
	
	/**
	 * Returns instalationPassword from the first row of General, or null when the table has no
	 * rows or the query throws (the exception is printed).
	 */
	private String getConfPwd() {
		Cursor cursor = null;
		String password = null;
		try {
			String[] colsToReturn = {"instalationPassword"};
			cursor = mApplication.getDb().query("General", colsToReturn, null, null, null, null, null);
			if(!cursor.moveToFirst())
				return null;
			
				password = cursor.getString(0);
				
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return, so the cursor is always released.
			if(cursor != null && ! cursor.isClosed() )
				cursor.close();
		}
		return password;
	}
	
	private void requestPassword() {
		Cursor cursor = null;
		try {
			// Scenes read requestPasswdInSceneConf, all other types read
			// requestPasswdInSensorConf; a missing row or a 0 flag skips the prompt entirely.
			if(mModuleType == 203)
				cursor = mApplication.getDb().query("General", new String[]{"requestPasswdInSceneConf"}, null, null, null, null, null);
			else
				cursor = mApplication.getDb().query("General", new String[]{"requestPasswdInSensorConf"}, null, null, null, null, null);
			if(cursor == null || !cursor.moveToFirst())
				return;
			
			if(cursor.getInt(0) == 0)
				return;
			
			// Si se solicita contraseña, se obtiene de la bd la pwd de configuración
			mConfigPwd = getConfPwd();
				
			askForConfigPassword(true);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while checking the flag closes the screen rather than leaving it
			// unprotected.
			finish();
		} finally {
			if(cursor != null && ! cursor.isClosed() )
				cursor.close();
		}
	}

	
	/**
	 * Every intent carries ModuleType. For scenes, edit and delete both open
	 * SceneEditSelectionList, told apart by EditionFlag true or false.
	 */
	private void setButtonsActions() {
		mBadd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent;
				if(mModuleType == 203)
					intent = new Intent(SecTabBarConfigureMenu.this, SceneSelectionList.class);
				else
					intent = new Intent(SecTabBarConfigureMenu.this, SensorSelectionList.class);
				intent.putExtra("ModuleType", mModuleType);
				startActivity(intent);
			}
		});
		
		mBedit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent;
				if(mModuleType == 203) {
					intent = new Intent(SecTabBarConfigureMenu.this, SceneEditSelectionList.class);
					intent.putExtra("EditionFlag", true);
				} else {
					intent = new Intent(SecTabBarConfigureMenu.this, SensorEditSelectionList.class);
				}
				
				intent.putExtra("ModuleType", mModuleType);	
				startActivity(intent);
			}
		});
		
		mBdel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent;
				if(mModuleType == 203) {
					intent = new Intent(SecTabBarConfigureMenu.this, SceneEditSelectionList.class);
					intent.putExtra("EditionFlag", false);
				} else {
					intent = new Intent(SecTabBarConfigureMenu.this, SensorDeleteSelectionList.class);
				}
				intent.putExtra("ModuleType", mModuleType);	
				startActivity(intent);
			}
		});
		
		mBassocScenes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AssocAsyncTask().execute();
			}
		});
		
		mBeditalerts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SecTabBarConfigureMenu.this, AlertConfiguration.class);
				startActivity(intent);
			}
		});
	}

	private void setIconAndTexts() {
		// Hides the button that does not apply: association for sensors, alert editing for scenes.
		if(mModuleType != 203) {
			mIVicon.setImageResource(R.drawable.img_configuracion);
			mBadd.setText(R.string.add_sensor);
			mBedit.setText(R.string.edit_sensor);
			mBdel.setText(R.string.delete_sensor);
			mBassocScenes.setVisibility(View.GONE);
		} else {
			mIVicon.setImageResource(R.drawable.img_escena);
			mBadd.setText(R.string.add_scene);
			mBedit.setText(R.string.edit_scene);
			mBdel.setText(R.string.delete_scene);
			mBeditalerts.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The Integer result is a handler code; null means doInBackground already posted code 20 with
	 * the response, so onPostExecute posts nothing.
	 */
	private class AssocAsyncTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Built when the task is constructed, so the task must be created while the activity is
		 * alive.
		 */
		private ProgressDialog dialog = new ProgressDialog(SecTabBarConfigureMenu.this,R.style.MyDialogTheme);
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			// Blocking request to the module, which is why it runs here rather than on the main
			// thread.
			String resp = mApplication.getConnection().	sendDataAndRcvResp("OPZA203,0,0,1/", 
	        		5,  45*1000);
	        
	        // No response becomes code 2, which shows the connection-error alert.
	        if(resp == null) 
	        	return 2;
	               
	        switch(DirectMessage.getRespCode(resp)) {
			// The raw response travels in msg.obj with code 20, where handleMessage passes it to
			// the association screen.
			case OK_PARAM:{
				Message msg = new Message();
				msg.obj = resp;
				msg.what = 20;
				mInHandler.sendMessage(msg);
			}
				return null;
			// Only prepares the shared alert; returning 0 makes handleMessage show it on the UI
			// thread.
			case OPER:{
				mAlertBox.setTitle(R.string.op_err);
				mAlertBox.setMessage(R.string.op_err);
			}
				return 0;
			default:
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				return 0;
			}
		}
		protected void onPostExecute(Integer result) {
			try {
				// dismiss can throw IllegalArgumentException once the dialog's window is no longer
				// attached, so that case is ignored.
				if(dialog != null && dialog.isShowing())
					dialog.dismiss();
			} catch(IllegalArgumentException e) {
				
			}
			if(result != null)
				mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Static with a weak reference so queued messages do not keep the activity alive; messages
	 * arriving after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<SecTabBarConfigureMenu> mActivity; 
		
		IncomingHandler(SecTabBarConfigureMenu activity) {
			mActivity = new WeakReference<SecTabBarConfigureMenu>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			SecTabBarConfigureMenu activity = mActivity.get();
			if(activity != null)
				activity.handleMessage(msg);
		}
	}
	
	/**
	 * Maps codes: 0 shows the prepared alert, 2 shows the connection error, 9 re-asks the
	 * password, and 20 opens the association screen.
	 */
	private void handleMessage(Message msg) {
		try {				
			switch(msg.what) {
		case 0:
			mAlertBox.show();
			break;
		case 2:
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			mAlertBox.show();
			break;
		case 9:
			askForConfigPassword(false);
			break;
		case 20:
			// Se lanza la actividad de asociaciones pasándole la respuesta del módulo.
			Intent intent = null;
			// Only the scene module builds an association intent with the response attached.
			if(mModuleType == 203) {
				intent = new Intent(SecTabBarConfigureMenu.this, SceneAssociation.class);
				intent.putExtra("AssocResp", (String)msg.obj);
			}
			startActivity(intent);
			break;
			default:
			}
		} 
		catch(WindowManager.BadTokenException e) {
			// Showing a dialog after the activity's window is gone throws BadTokenException; it is
			// logged instead of crashing.
			Log.e(LOG_TAG,"Imposible mostrar el diálogo",e);
		}
	}
}
