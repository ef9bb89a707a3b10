/*
 * Settings screen that exchanges commands with the home controller and moves configuration between
 * devices over UDP. It sets the controller clock, toggles the external-server flag, runs the
 * initial installation and resynchronization, and sends or receives the configuration to or from a
 * peer device. Button listeners check Wi-Fi, the wrong-installation flag and the
 * communications-blocked flag, then start one of several AsyncTasks. Each task does its network
 * work in the background and reports back either through publishProgress, which shows a dialog by
 * id, or by posting an integer code to mInHandler. handleMessage turns those codes into dialogs or
 * the next task, so send and receive always run CheckSyncAsyncTask first, and checkSync then
 * compares the ids it parsed with the local General table.
 */
package com.bravalin.farhodomotica;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.programs.Program;
import com.bravalin.farhodomotica.programs.ProgramDay;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.dbentities.Scene;
import com.bravalin.farhodomotica.utils.dbentities.Sensor;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps the dialog builders, the ids parsed from the controller's OPS1 reply and the flag mirrored
 * into the toggle; these are read and written from this activity's callbacks and its inner tasks.
 */
public class SettingsCommunications extends Activity
{
	/**
	 * Dialog ids handed to showDialog and built in onCreateDialog; tasks pass them through
	 * publishProgress. The value 9 (DIALOG_RECEPTION_ERROR) is also posted to mInHandler after a
	 * wrong password, and handleMessage's case 9 answers it by reopening the password prompt
	 * rather than showing this dialog.
	 */
	private static final int DIALOG_COMMAND_ERROR = 3;
	private static final int DIALOG_COMMUNICATIONS_ERROR = 4;
	private static final int DIALOG_NO_CONNECTION = 2;
	private static final int DIALOG_OPER = 1;
	private static final int DIALOG_INITIAL_WIFI_REQUIRED = 5;
	private static final int DIALOG_SOCKET_BIND_ERROR = 6;
	private static final int DIALOG_WIFI_REQUIRED = 8;
	private static final int DIALOG_WRONG_INSTALLATION = 7;
	private static final int DIALOG_FIRMWARE_ERROR = 10;
	private static final int DIALOG_RECEPTION_ERROR = 9;

	/**
	 * Values of Message.what for CommAsyncTask: SEND_HOUR selects the 45000 wait and the
	 * module-list handling of an OPER reply, while DATA_TO_EXTERNAL_SERVER takes the 5000 path.
	 */
	private static final int SEND_HOUR = 1;

	private static final int DATA_TO_EXTERNAL_SERVER = 2;
	
	private static final String LOG_TAG = "SettingsCommunications";

	/**
	 * Announcement exchanged between peers on port 6654: WantToReceiveTask sends it to the address
	 * taken from an OPOK,<address> reply, and WantToSendTask listens for a packet starting with it
	 * to learn the receiver's IP.
	 */
	public static final String MSG_RCVR_READY 	= "RCVR_READY";

	private Button mBsend;	
	private Button mBresync;
	private Button mBrecv;
	private Button mBsendTime;
	private ToggleButton mTBsendDataExtServer;

	private ImageButton mBreinstalll;

	private ProgressDialog mProgressBar;
	private BravalinApplication mApplication = null;
	/**
	 * Rebuilt on every askForPassword call, so each prompt gets a fresh EditText.
	 */
	AlertDialog.Builder mPasswordDialog;

	/**
	 * Built once in createDialogs and shown repeatedly: OK on the first starts
	 * InitialInstallationAsyncTask, Yes on the second starts SynchronizationAsyncTask.
	 */
	private AlertDialog.Builder mNewInstallationDialog;
	private AlertDialog.Builder mSyncDialog;

	/**
	 * Read by getInstallationPassword just before askForPassword; the prompt's OK handler compares
	 * the typed text with it, so it must be non-null whenever the prompt is open.
	 */
	private String mInstalationPwd;
	/**
	 * Filled by CheckSyncAsyncTask from fields 2, 7 and 8 of the OPOK,OPS1 reply; checkSync and
	 * chekNT compare them with the General table, so they only hold current values after that task
	 * has posted code 23 or 24.
	 */
	private int mServerSyncID;	
	private int mIdA;
	private int mIdB;

	/**
	 * Created in onCreate on the main thread, so messages posted from background tasks are handled
	 * on the UI thread.
	 */
	private IncomingHandler mInHandler;
	/**
	 * Written by CommAsyncTask from the reply's first parameter and read by handleMessage case 13
	 * to set the toggle.
	 */
	private boolean mSendConnectivityDataFlag = false;	// Send connectivity data to external server

	/**
	 * Target of the cloneInfo, cloneInfoFromAnotherApp and startInitialInstallation calls made by
	 * the tasks; one instance per activity, finished in onDestroy.
	 */
	private CloningManager mCM = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView and the custom title layout
		// set after it; requesting a feature once content exists makes the framework throw.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_communications);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_settings);

		mApplication = (BravalinApplication) getApplication();
		// Created before any listener can start a task that posts to it.
		mInHandler = new IncomingHandler(this);

		// Builds mNewInstallationDialog and mSyncDialog, which the listeners and handleMessage
		// show later.
		createDialogs();

		// Assign buttons
		mBresync = (Button) findViewById(R.id.b_settings_comm_resync);
		mBsend = (Button) findViewById(R.id.b_settinsg_comm_send_data);
		mBrecv = (Button)findViewById(R.id.b_settings_comm_recv_data);
		mBsendTime = (Button) findViewById(R.id.b_settings_comm_send_time);
		mTBsendDataExtServer = (ToggleButton) findViewById(R.id.tb_settings_comm);
		mBreinstalll = (ImageButton) findViewById(R.id.title_reinstall);

		// Every listener re-reads the application flags at click time rather than once here.
		setButtonsActions();

		if (mCM == null)
		{
			mCM = new CloningManager(this, mApplication);
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// When the app comes back from the background, the task is restarted with MainActivity as
		// its root instead of resuming this screen; makeRestartActivityTask produces an intent
		// that clears the existing task.
		if (MyLifecycleHandler.isApplicationInBackground() == true)
		{
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent i = new Intent(this.getApplicationContext(), MainActivity.class);
			ComponentName cn = i.getComponent();
			Intent mainIntent = Intent.makeRestartActivityTask(cn);
			startActivity(mainIntent);
		}
	}

	@Override
	protected void onDestroy() 
	{
		// Finishes the manager created in onCreate before the activity itself is torn down.
		if (mCM != null)
		{
			mCM.finish();
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Called by showDialog the first time an id is shown; the framework keeps the dialog and
		// reuses it for later calls with the same id. Every dialog here is non-cancelable with a
		// single OK button that only closes it.
		try
		{
			AlertDialog.Builder builder;

			switch(id) 
			{
			case DIALOG_OPER:
				builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.op_err);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						// Nothing to do
					}
						});
				return builder.create();

			case DIALOG_NO_CONNECTION:
				builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.impossible_conn);
				builder.setMessage(R.string.check_conn);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						// Nothing to do
					}
						});
				return builder.create();

			case DIALOG_COMMAND_ERROR:
				builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.command_error_title);
				builder.setMessage(R.string.command_error_msg);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						// Nothing to do
					}
						});
				return builder.create();

			case DIALOG_COMMUNICATIONS_ERROR:
				builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.server_comm_error_title);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						// Nothing to do
					}
						});
				return builder.create();

			case DIALOG_INITIAL_WIFI_REQUIRED:
				builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.initial_installation);
				builder.setMessage(R.string.wifi_comm_required_title);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						// Nothing to do
					}
						});
				return builder.create();

			case DIALOG_SOCKET_BIND_ERROR:
				builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.socket_bind_error_title);
				builder.setMessage(R.string.socket_bind_error_msg);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						// Nothing to do
					}
						});
				return builder.create();

			case DIALOG_WRONG_INSTALLATION:
				builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.wrong_installation_title);
				builder.setMessage(R.string.wrong_installation_msg);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						// Nothing to do
					}
						});
				return builder.create();

			case DIALOG_WIFI_REQUIRED:
				builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.wifi_comm_required_title);
				builder.setMessage(R.string.wifi_comm_required_msg);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						// Nothing to do
					}
						});
				return builder.create();

			case DIALOG_RECEPTION_ERROR:
				builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.not_received_error_title);
				builder.setMessage(R.string.not_received_error_msg);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						// Nothing to do
					}
						});
				return builder.create();

			case DIALOG_FIRMWARE_ERROR:
				builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
				builder.setCancelable(false);
				builder.setTitle(R.string.error_nexhont_firmware_title);
				builder.setMessage(R.string.error_nexhont_firmware_msg);
				builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int which)
					{
						// Nothing to do
					}
						});
				return builder.create();

			default:
				return super.onCreateDialog(id);
			}
		}
		catch (WindowManager.BadTokenException e)
		{
			// With the window token gone, the default implementation is returned, which gives no
			// dialog for these ids.
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			return super.onCreateDialog(id);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		switch (item.getItemId()) 
		{
		// Same flow as the reinstall title button: Wi-Fi is required, then the installation starts
		// at once when no password row exists, or the password is asked for before the local data
		// is wiped.
		case R.id.menu_initial_installation:
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// getNetworkInfo can return null on a device without Wi-Fi; null counts as
			// disconnected.
			if (wifi == null || wifi.isConnected() == false)
			{
				showDialog(DIALOG_INITIAL_WIFI_REQUIRED);
				return true;
			}

			// Null means the General table has no row or reading it failed, so there is nothing to
			// protect and the installation starts immediately.
			mInstalationPwd = getInstallationPassword();
			if (mInstalationPwd == null)
			{
				new InitialInstallationAsyncTask().execute();
			}
			else
			{
				askForPassword(true);
			}

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * requestOldPWD true gives the first-time title and message; false gives the wrong-password
	 * title used when the prompt repeats after a mismatch.
	 */
	private void askForPassword(boolean requestOldPWD)
	{
		final EditText input = new EditText(SettingsCommunications.this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());

		mPasswordDialog = new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme);
		mPasswordDialog.setCancelable(false);
		if (requestOldPWD == true)
		{
			mPasswordDialog.setTitle(R.string.config_pwd);
			mPasswordDialog.setMessage(R.string.unpair_app);
		}
		else
		{
			mPasswordDialog.setTitle(R.string.wrong_pwd);
		}

		mPasswordDialog.setView(input);
		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Nothing to do
			}
				});

		mPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Hides the keyboard before the follow-up dialog appears.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				// Exact, case-sensitive match against the password read from the General table.
				if (input.getText().
						toString().
						compareTo(mInstalationPwd) == 0)
				{
					// Delete all internal data and reinstall
					mApplication.getDbHelper().cleanDatabase();
					// After the database is cleaned, stored preference entries are overwritten and
					// sentTokenToServer is reset, so the next installation starts from empty local
					// state; the new-installation dialog then offers to run
					// InitialInstallationAsyncTask.
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApplication);
					sharedPref.edit().putString("", "")
					.apply();
					sharedPref.edit().putString("", "")
					.apply();
					sharedPref.edit().putBoolean("sentTokenToServer", false)
					.apply();

					try 
					{
						// Show dialog
						mNewInstallationDialog.show();
					}
					catch (WindowManager.BadTokenException e)
					{
						Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
					}
				}
				else		//Incorrect password
				{
					// Code 9 makes handleMessage call askForPassword(false), so the prompt repeats
					// until the right password is typed or Cancel is pressed.
					mInHandler.sendEmptyMessage(DIALOG_RECEPTION_ERROR);
				}
			}
				});

		try 
		{
			// Show dialog
			mPasswordDialog.show();
		} 
		catch (WindowManager.BadTokenException e) 
		{
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}

	/**
	 * Returns true when a synchronization is needed before a transfer. It checks the installation
	 * ids through chekNT first; on a mismatch it shows the wrong-installation dialog, sets the
	 * application flag and returns false, so callers must test isWrongInstallation to tell that
	 * case apart from being in sync.
	 */
	private boolean checkSync()
	{
		if (chekNT())
		{
			Cursor cursor = null;

			try 
			{
				String [] columns = new String[]{"synchronizationId"};

				// Only the first row of General is read.
				cursor = mApplication.getDb().query("General", columns, null, null, null, null, null);

				// Not found: synchronization needed
				if (cursor.moveToFirst() == false)
				{
					// With no stored sync id there is nothing to compare, so a synchronization is
					// requested.
					return true;
				}

				int synchId = cursor.getInt(0);
				// Example: stored id 7 and server id 7 return false (in sync); stored 6 and server
				// 7 return true, and handleMessage then shows mSyncDialog instead of transferring.
				if (synchId == mServerSyncID)
				{
					return false;
				}
				else
				{
					return true;
				}
			} 
			catch (Exception e) 
			{
				// A failed query falls through to return false, so the transfer goes ahead without
				// a resync.
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null && cursor.isClosed() == false)
				{
					cursor.close();
				}
			}

			// If error, don't force synchronization
			return false;
		}
		showDialog(DIALOG_WRONG_INSTALLATION);
		mApplication.setWrongInstallation(true);	// The installation is not the same

		return false;
	}

	/**
	 * True only when the first General row exists and both instalationIdA and instalationIdB equal
	 * the ids from the last OPS1 reply; an empty table or any exception counts as a mismatch,
	 * which checkSync reports as a wrong installation.
	 */
	private boolean chekNT()
	{
		Cursor cursor = null;
		try 
		{
			String [] columns = new String[] {"instalationIdA", "instalationIdB"};

			cursor = mApplication.getDb().query("General", columns, null, null, null, null, null);

			// Not found
			if (cursor.moveToFirst() == false)
			{
				return false;
			}

			int idA = cursor.getInt(0);
			int idB = cursor.getInt(1);
			if (idA != mIdA)
			{
				return false;
			}

			if (idB != mIdB)
			{
				return false;
			}

			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && cursor.isClosed() == false)
			{
				cursor.close();
			}
		}

		return false;
	}

	private void createDialogs()
	{
		mNewInstallationDialog = new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme);
		mNewInstallationDialog.setTitle(R.string.initial_installation);
		mNewInstallationDialog.setMessage(R.string.initial_installation_msg);
		mNewInstallationDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int which)
			{
				new InitialInstallationAsyncTask().execute();
			}
				});

		mSyncDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mSyncDialog.setTitle(R.string.resynchronization_title);
		mSyncDialog.setMessage(R.string.resynchronization_msg);
		mSyncDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// Execute can be reached after the activity's window is gone; the exception is
					// only logged.
					new SynchronizationAsyncTask().execute();
				}
				catch (WindowManager.BadTokenException e)
				{
					Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
				}
			}
				});

		mSyncDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Nothing to do
			}
				});
	}

	/**
	 * Reads instalationPassword from the first General row. An empty table returns null, which
	 * callers treat as no installation yet; a null column is replaced by a fixed default so an
	 * existing row always yields a password. On a query exception the activity is finished and
	 * null is returned.
	 */
	private String getInstallationPassword()
	{
		SQLiteDatabase db = mApplication.getDb();
		Cursor cursor = null;
		try 
		{
			String[] columns = {"instalationPassword"};
			cursor = db.query("General", columns, null, null, null, null, null);

			// Not found
			if (cursor.moveToFirst() == false)
			{
				return null;
			}

			String pwd = cursor.getString(0);
			if (pwd == null)
			{
				pwd = "bravalin";
			}

			return pwd;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			this.finish();
		}
		finally
		{
			if (cursor != null && cursor.isClosed() == false)
			{
				cursor.close();
			}
		}
		return null;
	}

	@SuppressLint("DefaultLocale")
	private String getLocalNetMask()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifi != null && wifi.isConnected())
		{
			Context context = getApplicationContext();
			WifiManager mWifiMgr = (WifiManager) context.getSystemService(WIFI_SERVICE);
			WifiInfo mWifiInfo = mWifiMgr.getConnectionInfo();
			int ip = mWifiInfo.getIpAddress();
			return String.format("%d.%d.%d", 
					(ip & 0xff),
					(ip >> 8 & 0xff),
					(ip >> 16 & 0xff)) + ".255";
		}
		else
		{
			return "255.255.255.255";
		}
	}

	/**
	 * Listeners apply the same gates in this order: Wi-Fi where required, then the
	 * wrong-installation flag, which offers a new installation, then the communications-blocked
	 * flag, which shows DIALOG_WRONG_INSTALLATION; a task starts only when all pass.
	 */
	private void setButtonsActions()
	{
		mBreinstalll.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (wifi == null || wifi.isConnected() == false)
				{
					// Wi-fi connection needed
					showDialog(DIALOG_INITIAL_WIFI_REQUIRED);
				}
				else
				{
					mInstalationPwd = getInstallationPassword();
					if (mInstalationPwd == null)
					{
						new InitialInstallationAsyncTask().execute();
					}
					else
					{
						askForPassword(true);
					}
				}
			}
		});

		mBresync.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View arg0) 
			{
				// No Wi-Fi check here; a connection failure comes back from cloneInfo as CONN_ERR
				// and is shown as DIALOG_NO_CONNECTION.
				if (mApplication.isWrongInstallation() == true)
				{
					try 
					{
						// Show dialog
						mNewInstallationDialog.show();
					}
					catch (WindowManager.BadTokenException e)
					{
						Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
					}
				}
				else
				{
					if (mApplication.areCommunicationsBlocked() == true)
					{
						// Show dialog "You must use the application in the installation mode!"
						showDialog(DIALOG_WRONG_INSTALLATION);
					}
					else
					{
						try
						{
							new SynchronizationAsyncTask().execute();
						}
						catch (WindowManager.BadTokenException e)
						{
							Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
						}
					}
				}
			}
		});

		mBsend.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (wifi == null || wifi.isConnected() == false)
				{
					// Wi-fi connection needed
					showDialog(DIALOG_WIFI_REQUIRED);
				}
				else
				{
					if (mApplication.isWrongInstallation() == true)
					{
						// Show dialog
						mNewInstallationDialog.show();
					}
					else
					{
						if (mApplication.areCommunicationsBlocked() == true)
						{
							// Show dialog "You must use the application in the installation mode!"
							showDialog(DIALOG_WRONG_INSTALLATION);
						}
						else
						{
							// The argument is compared with the same literal in CheckSyncAsyncTask
							// to produce code 23, which leads through checkSync to WantToSendTask
							// or the resync dialog.
							new CheckSyncAsyncTask().execute("enviar");
						}
					}
				}
			}
		});

		mBrecv.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View arg0) 
			{
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (wifi == null || wifi.isConnected() == false)
				{
					// Wi-fi connection needed
					showDialog(DIALOG_WIFI_REQUIRED);
				}
				else
				{
					if (mApplication.isWrongInstallation() == true)
					{
						// Show dialog
						mNewInstallationDialog.show();
					}
					else
					{
						if (mApplication.areCommunicationsBlocked() == true)
						{
							// Show dialog "You must use the application in the installation mode!"
							showDialog(DIALOG_WRONG_INSTALLATION);
						}
						else
						{
							// Any argument other than the send literal yields code 24, leading to
							// WantToReceiveTask.
							new CheckSyncAsyncTask().execute("recibir");
						}
					}
				}
			}
		});

		mBsendTime.setOnClickListener(new View.OnClickListener()									// 'Send hour' button
		{
			public void onClick(View v)
			{
				if (mApplication.isWrongInstallation() == true)
				{
					try 
					{
						// Show dialog
						mNewInstallationDialog.show();
					}
					catch (WindowManager.BadTokenException e)
					{
						Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
					}
				}
				else
				{
					if (mApplication.areCommunicationsBlocked() == true)
					{
						// Show dialog "You must use the application in the installation mode!"
						showDialog(DIALOG_WRONG_INSTALLATION);
					}
					else
					{
						// Builds the time command from the device clock: the month is made
						// 1-based, the year has 2000 subtracted and is not zero-padded, and the
						// remaining fields are padded to two digits.
						Calendar c = Calendar.getInstance();
						int hour = c.get(Calendar.HOUR_OF_DAY);
						int minutes = c.get(Calendar.MINUTE);
						int seconds = c.get(Calendar.SECOND);
						int day = c.get(Calendar.DAY_OF_MONTH);
						int month = c.get(Calendar.MONTH) + 1;
						int year = c.get(Calendar.YEAR) - 2000;
						int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

						/*
						 * Days of the week number:
						 * 			java.util.Calendar	Sent value
						 * 	Monday		2		0
						 * 	Tuesday		3		1
						 * 	Wednesday	4		2
						 *  Thursday	5		3
						 * 	Friday		6		4
						 * 	Saturday	7		5
						 * 	Sunday		1		6
						 */
						if (dayOfWeek == 1)
						{
							// Sunday (1) becomes 6; Monday (2) to Saturday (7) are shifted down by
							// 2 to 0–5, matching the table above.
							dayOfWeek = 6;
						}
						else
						{
							dayOfWeek -= 2;
						}

						String hh = pad(hour);	
						String mm = pad(minutes);
						String ss = pad(seconds);
						String dn = String.valueOf(dayOfWeek);
						String dd = pad(day);
						String mo = pad(month);
						String yy = String.valueOf(year);

						// Example: at 09:05:07 on a Monday the command begins OPH0905070/ and
						// continues with day, month and year separated by commas and a closing
						// slash.
						String time = "OPH" + hh + mm + ss + dn + "/" + dd + "," + mo + "," + yy + "/";		// Time: hhmmss + day of week / DD,MM,YY

						Message msg = new Message();
						msg.obj = time;
						msg.what = SEND_HOUR;
						// An OPER reply to this command lists the module types that did not take
						// the time; CommAsyncTask posts them as handler code 0.
						new CommAsyncTask().execute(msg);
					}
				}
			}

			// Left-pads single digits: 5 becomes 05 and 12 stays 12; the values passed here are
			// clock and calendar fields below 100.
			private String pad(int dd)
			{
				String res;
				if (dd >= 10)
				{
					res = String.valueOf(dd);
				}
				else
				{
					res = "0" + String.valueOf(dd);
				}

				return res;
			}
		});

		mTBsendDataExtServer.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				// The click has already flipped the toggle, so the blocked paths set it back to
				// off; the checked state is otherwise set from the controller's reply through
				// handler code 13.
				if (mApplication.isWrongInstallation() == true)
				{
					try 
					{
						// Show dialog
						mNewInstallationDialog.show();
					}
					catch (WindowManager.BadTokenException e)
					{
						Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
					}
					((ToggleButton) v).setChecked(false);
				}
				else
				{
					if (mApplication.areCommunicationsBlocked() == true)
					{
						// Show dialog "You must use the application in the installation mode!"
						showDialog(DIALOG_WRONG_INSTALLATION);
						((ToggleButton) v).setChecked(false);
					}
					else
					{
						// The command differs only in its last parameter, 1 when switching on and
						// 0 when switching off; CommAsyncTask parses the reply's first parameter
						// into mSendConnectivityDataFlag and code 13 then sets the toggle to
						// match.
						Message msg = new Message();
						if (((ToggleButton)v).isChecked())
						{
							msg.obj = "OPMW3898,1/";
							msg.what = DATA_TO_EXTERNAL_SERVER;
							new CommAsyncTask().execute(msg);
						}
						else
						{
							msg.obj = "OPMW3898,0/";
							msg.what = DATA_TO_EXTERNAL_SERVER;
							new CommAsyncTask().execute(msg);
						}
					}
				}
			}
		});
	}


	/**
	 * Handles the handler messages
	 * @param msg
	 */
	private void handleMessage(Message msg) 
	{
		// Runs on the UI thread through IncomingHandler and turns codes posted by the tasks into
		// dialogs or the next step; codes without a case are ignored. A BadTokenException from
		// showing a dialog after the window is gone is only logged.
		try
		{
			switch (msg.what)
			{
			case 0:		// Time sending error, obj holds the failing module types
				try 
				{
					// obj holds the module names joined by getModString, inserted into the
					// resource message with String.format.
					String name = (String) msg.obj;

					AlertDialog.Builder ad = new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme);
					ad.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
							{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Dummy buttons
						}
							});
					ad.setTitle(R.string.send_time_error_title);
					ad.setMessage(String.format(getResources().getString(R.string.send_time_error_msg), name));
					ad.show();
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "mHandler", e);
				}
				break;

			case 2:
				// Code 2 equals the DIALOG_NO_CONNECTION id and shows that dialog.
				showDialog(DIALOG_NO_CONNECTION);
				break;

			case 9:		// Incorrect password, ask again
				askForPassword(false);
				break;

			case 13:	// External server flag received
				// Reflects the value CommAsyncTask parsed from the controller's reply, not the
				// user's click.
				if (mSendConnectivityDataFlag)
				{
					mTBsendDataExtServer.setChecked(true);
				}
				else
				{
					mTBsendDataExtServer.setChecked(false);
				}
				break;

			case 15:	// Initial installation finished
				// Clearing both flags re-enables the buttons' normal paths before the first
				// synchronization starts.
				mApplication.setWrongInstallation(false);
				mApplication.setCommunicationsBlocked(false);
				new SynchronizationAsyncTask().execute();
				break;

			case 21:
				// Nothing to do
				break;

			case 23:	// Send settings
				// checkSync relies on mServerSyncID, mIdA and mIdB, set by CheckSyncAsyncTask just
				// before it returned this code. A false result means either in sync or wrong
				// installation, hence the extra flag test; a true result offers a
				// resynchronization instead of sending.
				if (checkSync() == false)
				{
					if (mApplication.isWrongInstallation() == false)	// checkSync found no other installation
					{
						new WantToSendTask().execute();
					}
				}
				else
				{
					mSyncDialog.show();
				}
				break;

			case 24:	// Receive settings
				// Same decision as code 23, ending in WantToReceiveTask.
				if (checkSync() == false)
				{
					if (mApplication.isWrongInstallation() == false)	// checkSync found no other installation
					{
						new WantToReceiveTask().execute();
					}
				}
				else
				{
					mSyncDialog.show();
				}
				break;

			case 26:	// One more step of the synchronization done
				// mProgressBar exists only after SynchronizationAsyncTask.onPreExecute, so step
				// messages are expected only while a synchronization runs; its maximum is 43.
				mProgressBar.incrementProgressBy(1);
				break;

			case 32:
				showDialog(DIALOG_SOCKET_BIND_ERROR);
				break;
			}
		}
		catch (WindowManager.BadTokenException e)
		{
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}

	/**
	 * Negotiates the peer address for sending. The result is the receiver's address or null;
	 * onPostExecute starts SendDataAsyncTask with it unless the reply was a command error, and a
	 * null address makes that task broadcast.
	 */
	private class WantToSendTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * Each task owns its wait dialog, shown in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		private boolean mmNeedUpdateFlag = false;
		private boolean mmCommErr = false;


		@Override
		protected void onPreExecute() 
		{
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) 
		{
			// Replies handled below: exactly OPOK, OPOK,<address> other than OPOK,OPS..., exactly
			// OP, or anything else. A null reply sets no flag and leaves the address null.
			String nsRespMsg = mApplication.getConnection().sendDataAndRcvResp("OPBS/", 5, 5000);
			String nsDestId = null;
			if (nsRespMsg != null)
			{
				if (nsRespMsg.equals("OPOK"))	// Wait for the receiver to announce itself
				{
					// Binds port 6654 and waits up to 30 s for the peer's announcement; the
					// sender's IP becomes the destination. Sixteen bytes suffice because only the
					// prefix is checked.
					byte [] buffer = new byte[16];
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					DatagramSocket socket = null;
					try 
					{
						socket = new DatagramSocket(6654);
						socket.setSoTimeout(30000);				// 30 second timeout to receive response
						socket.receive(packet);

						String rcvStr = new String(packet.getData(), 0, packet.getLength());
						if (rcvStr.startsWith(MSG_RCVR_READY))	// The receiver is waiting for send data
						{
							nsDestId = packet.getAddress().getHostAddress();	// Destination id for send data
						}
					} 
					catch (SocketTimeoutException e) 
					{
						try 
						{
							// The address stays null after a timeout, so the data later goes out
							// by broadcast.
							mApplication.getConnection().sendDatagram("OPBI/"); 	// Send operation finished if an error has occurred
						} 
						catch (IOException e1) 
						{
							// Ignored
						}
					} 
					catch (Exception e) 
					{							
						Log.e(LOG_TAG, "WantToSendTask", e);
						// Other failures, such as port 6654 already being bound, send OPBI/ and
						// wait for a reply instead of sending a bare datagram.
						mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);		// Send operation finished if an error has occurred
					}
					finally
					{
						if (socket != null)
						{
							socket.close();
						}
					}
				}
				else if (nsRespMsg.startsWith("OPOK,") && nsRespMsg.startsWith("OPOK,OPS")== false)
				{
					// OPOK,<address> splits into two fields and field 1 is taken as the
					// destination.
					String [] msgContent = nsRespMsg.split(",");
					nsDestId = msgContent[1];
				}
				else if (nsRespMsg.equals("OP"))
				{
					// OP alone sets the flag that shows DIALOG_FIRMWARE_ERROR in onPostExecute.
					mmNeedUpdateFlag = true;
				}
				else	// Other cases
				{
					mmCommErr = true;
				}
			}

			// Check that the address is valid and wait before sending
			if (nsDestId != null)
			{
				try
				{
					// Resolving the text rejects an unusable address before the transfer; a
					// literal IP resolves without a lookup. The transfer then starts 3 s later.
					InetAddress.getByName(nsDestId);
					Thread.sleep(3000); 	// Wait before sending
				}
				catch (UnknownHostException e)
				{
					//send Operation finished because error
					mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);
					nsDestId = null;
				}
				catch (InterruptedException e)
				{
					// Do nothing
				}
			}

			return nsDestId;
		}

		@Override
		protected void onPostExecute(String destAddress) 
		{
			try
			{
				// Apart from a command error SendDataAsyncTask always starts, with a null address
				// when none was found.
				if (mmCommErr)
				{
					showDialog(DIALOG_COMMAND_ERROR);
				}
				else
				{
					new SendDataAsyncTask().execute(destAddress);
				}

				if (mmNeedUpdateFlag)
				{
					showDialog(DIALOG_FIRMWARE_ERROR);
				}

				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			catch (Exception e) {}

			super.onPostExecute(destAddress);
		}
	}

	/**
	 * Asks the controller with OPBR/ and returns how ReceiveDataAsyncTask should run: NEWWAY makes
	 * it also send OPBI/ after a connection error, OLDWAY does not, and COMMANDERR shows the
	 * command-error dialog instead of receiving.
	 */
	private class WantToReceiveTask extends AsyncTask<Void, Void, Integer>
	{
		private static final int COMMANDERR = 3;
		private static final int NEWWAY 	= 1;
		private static final int OLDWAY 	= 2;

		private ProgressDialog dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);

		private boolean mmNeedUpdateFlag = false;

		@Override
		protected void onPreExecute() 
		{
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... arg0) 
		{
			int res = OLDWAY;

			// A null reply keeps OLDWAY, so the receive still starts.
			String rcvCmdResp = mApplication.getConnection().sendDataAndRcvResp("OPBR/", 5, 5000);

			// No response
			if (rcvCmdResp == null)
			{
				return res;
			}
			else if (rcvCmdResp.equals("OPOK"))
			{
				res = NEWWAY;
			}
			else if (rcvCmdResp.startsWith("OPOK,") && rcvCmdResp.startsWith("OPOK,OPS")== false)
			{
				// For OPOK,<address> this device announces itself to that address on port 6654
				// with MSG_RCVR_READY, the message WantToSendTask listens for.
				String [] msgContent = rcvCmdResp.split(",");

				String destAddress = msgContent[1];
				try 
				{
					UDPConnection conn = new UDPConnection(Prefs.getIdu(SettingsCommunications.this),
							mApplication.getNodeServerInUse(),
							6654, 
							destAddress, 
							UDPConnection.ConnType.LAN);

					conn.sendDatagram(MSG_RCVR_READY);
					res = NEWWAY;
				}
				catch (Exception e)
				{							
					// If the announcement fails, OPBI/ is sent and the result stays OLDWAY.
					Log.e(LOG_TAG, "WantToReceiveTask", e);
					mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);		// Send operation finished if an error has occurred
				}
			}
			else if (rcvCmdResp.equals("OP"))
			{
				// res stays OLDWAY here, so the receive still runs and the firmware dialog follows
				// it.
				mmNeedUpdateFlag = true;
			}
			else	// COMMANDERR
			{
				res = COMMANDERR;
				//send Operation finished because error
				mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);
			}

			return res;
		}

		@Override
		protected void onPostExecute(Integer nComm) 
		{
			try
			{
				switch (nComm.intValue())
				{
				case NEWWAY:
					// Execute runs the next task's onPreExecute immediately, so its dialog is up
					// before this task's wait dialog is dismissed below.
					new ReceiveDataAsyncTask().execute(true);		// sendOPBI
					break;

				case OLDWAY:
					new ReceiveDataAsyncTask().execute(false);		// dont sendOPBI
					break;

				case COMMANDERR:
					showDialog(DIALOG_COMMAND_ERROR);
					break;

				default:
					showDialog(DIALOG_OPER);
					break;
				}
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}

				if (mmNeedUpdateFlag)
				{
					showDialog(DIALOG_FIRMWARE_ERROR);
				}
			}
			catch(Exception e){}

			super.onPostExecute(nComm);
		}
	}

	/**
	 * Receive data from another app
	 */
	private class ReceiveDataAsyncTask extends AsyncTask<Boolean, Integer, Integer>
	{
		private ProgressDialog dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() 
		{
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Boolean ... params) 
		{
			// The flag comes from WantToReceiveTask: true (NEWWAY) also sends OPBI/ as a datagram
			// after a connection error.
			boolean isNewWay = false;

			if (params != null && params.length > 0)
			{
				isNewWay = params[0].booleanValue();
			}

			// CONN_ERR shows DIALOG_RECEPTION_ERROR, APP_ERROR returns code 21, which
			// handleMessage ignores, ER shows DIALOG_OPER, and any other code ends without a
			// dialog.
			Constants.ServerRespCode respCode = mCM.cloneInfoFromAnotherApp();

			if (respCode == Constants.ServerRespCode.CONN_ERR)	// Connection error
			{
				publishProgress(DIALOG_RECEPTION_ERROR);
				if (isNewWay)
				{
					try 
					{
						// Send operation finished if an error has ocurred
						mApplication.getConnection().sendDatagram("OPBI/");
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			else if (respCode == Constants.ServerRespCode.APP_ERROR)
			{
				return 21;
			}
			else if (respCode == Constants.ServerRespCode.ER)
			{
				publishProgress(DIALOG_OPER);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			try
			{
				// values[0] is a dialog id passed to publishProgress.
				showDialog(values[0].intValue());
			}
			catch (WindowManager.BadTokenException e) {}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer msg) 
		{
			try
			{
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			catch(IllegalArgumentException e){}

			if (msg != null)
			{
				// Only code 21 reaches the handler from this task.
				mInHandler.sendEmptyMessage(msg.intValue());
			}

			super.onPostExecute(msg);
		}
	}

	/**
	 * Serializes the local configuration into one XML string, splits it into UDP packets for port
	 * 6654 and sends them to the given address, or broadcasts on the local subnet when the address
	 * is null. It always returns null; problems surface only through publishProgress dialogs.
	 */
	private class SendDataAsyncTask extends AsyncTask<String, Integer, Integer>
	{
		private ProgressDialog dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() 
		{
			dialog.setMessage(getString(R.string.connecting_bravalin));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String ... params) 
		{
			String destAddr = null;
			if (params != null && params.length > 0)
			{
				destAddr = params[0];
			}

			DatagramSocket socket = null;

			try
			{
				// Make string with the xml file content =============
				String send = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
				send += "<configuration>";

				// Zones with zoneloads
				send += "<zones>";

				// Zones and zoneloads come from the same query, with 0 here and 200 below as the
				// second argument.
				List<Zone> zones = Zone.getAllZones(mApplication.getDb(), 0);
				for (Zone zone : zones)
				{
					send += "<zone>";
					send += "<identifier>" + zone.getCode() + "</identifier>";
					send += "<zonename>" + zone.getName() + "</zonename>";
					send += "</zone>";
				}

				send += "</zones>";
				// End of zones

				send += "<zoneloads>";

				List<Zone> zoneLoads = Zone.getAllZones(mApplication.getDb(), 200);
				for (Zone zoneLoad : zoneLoads)
				{
					send += "<zoneload>";
					send += "<zoneloadidentifier>" + zoneLoad.getCode() + "</zoneloadidentifier>";
					send += "<zoneloadname>" + zoneLoad.getName() + "</zoneloadname>";
					send += "</zoneload>";
				}

				send += "</zoneloads>";
				// End of zoneloads

				// Security modules ====================
				send += "<securitymodules>";

				List<Sensor> secMods = Sensor.getAllSecurityModules(mApplication.getDb());
				for (Sensor secMod : secMods)
				{
					send += "<securitymodule>";
					send += "<type>" + secMod.getType() + "</type>";
					// Each security module must have an associated zone; its code is written, not
					// its name.
					send += "<associatedzoneid>" + secMod.getAssociatedZone().getCode() + "</associatedzoneid>";
					send += "<sensorname>" + secMod.getName() + "</sensorname>";
					send += "</securitymodule>";
				}

				send += "</securitymodules>";
				// End of security modules

				// General scenes
				send += "<scenes>";

				List<Scene> scenes = Scene.getAllGeneralScenes(mApplication.getDb());
				for (Scene scene : scenes)
				{
					send += "<scene>";
					send += "<sceneidentifier>" + scene.getIdGeneralScene() + "</sceneidentifier>";
					send += "<scenename>" + scene.getName() + "</scenename>";
					send += "</scene>";
				}

				send += "</scenes>";
				// End of general scenes --------------


				// Heating programs
				send += "<heatingprograms>";

				// One heatingprogram element is written per ProgramDay, so a program with seven
				// days yields seven elements, each repeating the program's zone and status.
				List<Program> programs = Program.getPrograms(mApplication.getDb(), 199);
				for (Program program : programs)
				{
					List<ProgramDay> programDays = ProgramDay.getProgramDays(mApplication.getDb(), program.getId());

					for (ProgramDay programDay : programDays)
					{
						send += "<heatingprogram>";
						send += "<associatedheatingzoneid>" + program.getAssociatedZone() + "</associatedheatingzoneid>";
						send += "<heatingprogramstatus>" + program.getStatus() + "</heatingprogramstatus>";

						send += "<dayofweek>" + programDay.day + "</dayofweek>";
						send += "<block1init>" + formatTime(programDay.block1Init) + "</block1init>";
						send += "<block1finish>" + formatTime(programDay.block1Finish) + "</block1finish>";
						send += "<block1command>" + programDay.block1Command + "°C" + "</block1command>";
						// Block 1 is always written; blocks 2–6 with a start of -1 are unused and
						// written as empty elements, so every heatingprogram carries the same set
						// of tags.
						if (programDay.block2Init != -1)
						{
							send += "<block2init>" + formatTime(programDay.block2Init) + "</block2init>";
							send += "<block2finish>" + formatTime(programDay.block2Finish) + "</block2finish>";
							send += "<block2command>" + programDay.block2Command + "°C" + "</block2command>";
						}
						else
						{
							send += "<block2init></block2init>";
							send += "<block2finish></block2finish>";
							send += "<block2command></block2command>";
						}

						if (programDay.block3Init != -1)
						{
							send += "<block3init>" + formatTime(programDay.block3Init) + "</block3init>";
							send += "<block3finish>" + formatTime(programDay.block3Finish) + "</block3finish>";
							send += "<block3command>" + programDay.block3Command + "°C" + "</block3command>";
						}
						else
						{
							send += "<block3init></block3init>";
							send += "<block3finish></block3finish>";
							send += "<block3command></block3command>";
						}

						if (programDay.block4Init != -1)
						{
							send += "<block4init>" + formatTime(programDay.block4Init) + "</block4init>";
							send += "<block4finish>" + formatTime(programDay.block4Finish) + "</block4finish>";
							send += "<block4command>" + programDay.block4Command + "°C" + "</block4command>";
						}
						else
						{
							send += "<block4init></block4init>";
							send += "<block4finish></block4finish>";
							send += "<block4command></block4command>";
						}

						if (programDay.block5Init != -1)
						{
							send += "<block5init>" + formatTime(programDay.block5Init) + "</block5init>";
							send += "<block5finish>" + formatTime(programDay.block5Finish) + "</block5finish>";
							send += "<block5command>" + programDay.block5Command + "°C" + "</block5command>";
						}
						else
						{
							send += "<block5init></block5init>";
							send += "<block5finish></block5finish>";
							send += "<block5command></block5command>";
						}

						if (programDay.block6Init != -1)
						{
							send += "<block6init>" + formatTime(programDay.block6Init) + "</block6init>";
							send += "<block6finish>" + formatTime(programDay.block6Finish) + "</block6finish>";
							send += "<block6command>" + programDay.block6Command + "°C" + "</block6command>";
						}
						else
						{
							send += "<block6init></block6init>";
							send += "<block6finish></block6finish>";
							send += "<block6command></block6command>";
						}

						send += "</heatingprogram>";
					}
				}

				send += "</heatingprograms>";
				// Heating programs
				//=================================================
				send += "</configuration>";

				byte[] bytes = send.getBytes();
				send = new String(bytes, "UTF-8"); 	// Force file encoding

				// Send file
				//==================================================================
				socket = new DatagramSocket();

				InetAddress localBroadcastAddr;

				// Without a peer address the socket is switched to broadcast and aimed at the
				// x.y.z.255 address from getLocalNetMask.
				if (destAddr == null)
				{
					socket.setBroadcast(true);
					String mask = getLocalNetMask();
					localBroadcastAddr = InetAddress.getByName(mask);
				}
				else
				{
					localBroadcastAddr = InetAddress.getByName(destAddr);
				}

				// Split the content in packets of at most 1400 characters
				int maxTimes = send.length() / 1400;
				// Packets = length / 1400 + 1. Example: 3000 characters give 3 packets covering
				// 0–1399, 1400–2799 and 2800–2999; a length of exactly 2800 also gives 3, the last
				// carrying only its prefix.
				maxTimes++;		// Number of packets

				int nTimesSent = 0;
				boolean needAck = true;
				// Each round resends every packet. The loop repeats while no ACK has arrived, for
				// at most 6 rounds in total, because nTimesSent is incremented before the test
				// against 5.
				do
				{
					int i = 0;
					nTimesSent++;
					for (i = 0; i < maxTimes - 1; i++)
					{
						// The prefix carries the chunk index and the last index: for 3 packets it
						// is ,,0,2,, then ,,1,2,, then ,,2,2,,.
						String prefix = "," + "," + i + "," + (maxTimes - 1) + "," + ",";

						// Send packet
						String chunk = prefix + send.substring(i * 1400, (i * 1400) + 1400);
						DatagramPacket packet_send = new DatagramPacket(chunk.getBytes(), chunk.getBytes().length);
						packet_send.setAddress(localBroadcastAddr);
						packet_send.setPort(6654);
						socket.send(packet_send);
					}

					// Last packet, sent with the rest of the content
					String lastPrefix = "," + "," + i + "," + (maxTimes - 1) + "," + ",";
					// Send packet
					String lastChunk = lastPrefix + send.substring(i * 1400);
					DatagramPacket packet_send = new DatagramPacket(lastChunk.getBytes(), lastChunk.getBytes().length);
					packet_send.setAddress(localBroadcastAddr);
					packet_send.setPort(6654);

					DatagramSocket rcvSocket = null;
					try
					{
						byte [] buffer = new byte[8];
						DatagramPacket packet_rcv = new DatagramPacket(buffer, buffer.length);

						// The reply socket is bound before the last packet goes out, so an ACK
						// sent straight after it cannot arrive before anything is listening; each
						// read waits at most 5 s.
						rcvSocket = new DatagramSocket(6654);
						rcvSocket.setSoTimeout(5000);				// 5 second timeout
						socket.send(packet_send);	// Send last packet

						// If this is needed, wait the ACK
						if (destAddr != null)
						{
							String rcvStr;
							// Every receive restarts the 5 s timeout, so a steady stream of
							// packets starting with ,, keeps this loop reading.
							do
							{
								rcvSocket.receive(packet_rcv);

								rcvStr = new String(packet_rcv.getData(), 0, packet_rcv.getLength());
							}
							while (rcvStr.startsWith(",,"));	// Skip our own packets

							// Any packet other than exactly ACK leaves needAck set, and the round
							// is repeated.
							if (rcvStr.equals("ACK"))
							{
								needAck = false;
							}
						}
						else
						{
							// A broadcast is sent once with no acknowledgement.
							needAck = false;
						}
					}
					catch (SocketTimeoutException ex)
					{
						// A timeout or error ends only this round; the outer loop decides whether
						// to retry.
						Log.w(LOG_TAG, "SendDataAsyncTask --> Timeout");
					}
					catch (Exception e)
					{							
						Log.e(LOG_TAG, "SendDataAsyncTask", e);
					}
					finally
					{
						if (rcvSocket != null)
						{
							rcvSocket.close();
						}
					}
				}
				while (needAck && nTimesSent <= 5);

				// If error, send timeout
				if (needAck && nTimesSent > 5)
				{
					// After 6 unacknowledged rounds the communications error is shown; OPBI/ below
					// is sent either way.
					publishProgress(DIALOG_COMMUNICATIONS_ERROR);
				}
				//==================================================================
				mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);		// Send operation finished
			}
			catch (Exception e)
			{							
				// An exception while building the XML or creating the socket skips both the
				// retries and the OPBI/ message.
				publishProgress(DIALOG_COMMUNICATIONS_ERROR);
			}
			finally
			{
				if (socket != null)
				{
					socket.close();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			showDialog(values[0].intValue());
			super.onProgressUpdate(values);
		}

		/**
		 * Formats minutes of the day as hh:mm:ss
		 */
		private String formatTime(int time)
		{
			// Input is minutes of the day. Example: 450 gives 7 and 30, so 07:30:00; seconds are
			// always 00.
			int hour = time / 60;
			int minutes = time % 60;

			String res = pad(hour) + ":" + pad(minutes) + ":" + pad(0);

			return res;
		}

		private String pad(int dd)
		{
			String res;
			if (dd >= 10)
			{
				res = String.valueOf(dd);
			}
			else
			{
				res = "0" + String.valueOf(dd);
			}

			return res;
		}

		@Override
		protected void onPostExecute(Integer msg) 
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}

			// doInBackground always returns null, so nothing is posted.
			if (msg != null)
			{
				mInHandler.sendEmptyMessage(msg.intValue());
			}

			super.onPostExecute(msg);
		}
	}

	/**
	 * Queries the controller with OPS1/, stores its sync id and installation ids for checkSync,
	 * and returns 23 for the send literal or 24 otherwise; every failure shows a dialog and
	 * returns null.
	 */
	private class CheckSyncAsyncTask extends AsyncTask<String, Integer, Integer>
	{
		private ProgressDialog dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() 
		{
			dialog.setMessage(getString(R.string.checking_sync));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String ... params) 
		{
			int res = 0;
			String rcvCmdResp = null;
			rcvCmdResp = mApplication.getConnection().sendDataAndRcvResp("OPS1/", 5, 5000);
			String [] sRespMsg;

			if (rcvCmdResp == null)
			{
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}
			else
			{
				sRespMsg = rcvCmdResp.split(",");
			}

			// The reply must start with OPOK,OPS1 and have at least 9 comma fields because fields
			// 2, 7 and 8 are read; a non-numeric field lands in the catch and gives the
			// command-error dialog.
			if (rcvCmdResp.startsWith("OPOK,OPS1") && sRespMsg.length >= 9)
			{
				try 
				{
					switch (DirectMessage.getRespCode(rcvCmdResp))
					{
					case OK_PARAM:
						// Written on the worker thread; checkSync reads them only after the
						// handler receives the returned code.
						mServerSyncID 	= Integer.parseInt(sRespMsg[2]);
						mIdA 			= Integer.parseInt(sRespMsg[7]);
						mIdB 			= Integer.parseInt(sRespMsg[8]);
						// The task must be executed with one string argument.
						if (params[0].equals("enviar"))
						{
							res = 23;	// Send settings
						}
						else
						{
							res = 24;	// Receive settings
						}
						return res;
					default:
						publishProgress(DIALOG_COMMAND_ERROR);
						return null;
					}
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "CheckSyncAsyncTask. " + e.getMessage());
					publishProgress(DIALOG_COMMAND_ERROR);
					return null;
				}
			}
			else
			{
				publishProgress(DIALOG_COMMAND_ERROR);
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			showDialog(values[0].intValue());
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer msg) 
		{
			try
			{
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			catch(IllegalArgumentException e){}

			if (msg != null)
			{
				mInHandler.sendEmptyMessage(msg.intValue());
			}

			super.onPostExecute(msg);
		}
	}

	private class CommAsyncTask extends AsyncTask<Message, Integer, Integer>
	{
		private ProgressDialog dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() 
		{
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Message ... params) 
		{
			String serverMsg = null;
			String [] sRespMsg = null;
			// msg.obj is the complete command string; msg.what only chooses the wait and how an
			// OPER reply is treated.
			Message msg = params[0];
			int nParam = 0;
			String time = (String) msg.obj;

			if (msg.what == SEND_HOUR)
			{
				// Time needs more time to answer
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Changed through runOnUiThread because the dialog cannot be touched from
						// this worker thread.
						dialog.setMessage(getString(R.string.setting_time));
					}
				});
				serverMsg = mApplication.getConnection().sendDataAndRcvResp(time, 5, 45000);
			}
			else
			{
				serverMsg = mApplication.getConnection().sendDataAndRcvResp(time, 5, 5000);
			}

			if (serverMsg == null)
			{
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}
			else
			{
				sRespMsg = serverMsg.split(",");
			}

			// OK_PARAM parses field 1 and returns code 13; OPER either reports the failing modules
			// or shows DIALOG_OPER; OPOK ends without a dialog; anything else is a command error.
			switch (DirectMessage.getRespCode(serverMsg))
			{
			case OK_PARAM:
				try
				{
					nParam = Integer.parseInt(sRespMsg[1]);
				}
				catch (Exception e)
				{
					publishProgress(DIALOG_COMMAND_ERROR);
					return null;
				}
				break;

			case OPER:
				if (msg.what == SEND_HOUR)
				{
					String mods = getModString(sRespMsg);
					// Posted directly with its obj, since onPostExecute only forwards empty
					// messages.
					mInHandler.obtainMessage(0, mods).sendToTarget();
				}
				else
				{
					// Unknown operation
					publishProgress(DIALOG_OPER);
				}
				return null;

			case OPOK:
				// Nothing else to do
				return null;

			default:
				// Command error
				publishProgress(DIALOG_COMMAND_ERROR);
				return null;
			}

			// Example: field 1 equal to 1 sets the flag; 0 or any other number clears it.
			if (nParam == 1)
			{
				mSendConnectivityDataFlag = true;
			}
			else
			{
				mSendConnectivityDataFlag = false;
			}
			return 13;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			try
			{
				showDialog(values[0].intValue());
			}
			catch (WindowManager.BadTokenException e) {}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer msg) 
		{
			try
			{
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			catch(IllegalArgumentException e){}

			if (msg != null)
			{
				mInHandler.sendEmptyMessage(msg.intValue());
			}

			super.onPostExecute(msg);
		}

		/**
		 * Join all modules string in one
		 * @param modStr
		 * @return
		 */
		private String getModString(String[] modStr)
		{
			// Starts at field 1 and joins the type names with ", ". Example: fields [x, 201, 199]
			// give the strings for 201 and 199 separated by a comma; a non-numeric field throws
			// NumberFormatException.
			String res 	= "";
			int length 	= modStr.length;

			for (int i = 1; i < length; i++)
			{
				int nMod = Integer.parseInt(modStr[i]);
				if (i != 1)
				{
					res += ", " + getModuleTypeString(nMod);
				}
				else
				{
					res += getModuleTypeString(nMod);
				}
			}

			return res;
		}

		/**
		 * Get nModule type string in user language
		 * @param nModule
		 * @return
		 */
		private String getModuleTypeString(int nModule)
		{
			// Type numbers without a case show as ?.
			String res = "?";
			switch (nModule)
			{
			case 201:
				res = getString(R.string.ligths);
				break;

			case 202:
				res = getString(R.string.blinds);
				break;

			case 199:
				res = getString(R.string.temp);
				break;

			case 200:
				res = getString(R.string.others);
				break;
			}
			return res;
		}
	}

	/**
	 * Runs startInitialInstallation with mInHandler. Success posts code 15, which clears the
	 * installation flags and starts SynchronizationAsyncTask; a null result or an exception marks
	 * the installation wrong, making the resync, send, receive, time and toggle buttons offer a
	 * new installation.
	 */
	private class InitialInstallationAsyncTask extends AsyncTask<Void, Integer, Void>
	{
		private ProgressDialog dialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		@Override
		protected void onPreExecute() 
		{
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void ... params) 
		{
			boolean errors = false;

			try
			{
				if (mCM.startInitialInstallation(mInHandler) == null)
				{
					errors = true;
				}
			}
			catch (Exception e)
			{
				// An exception also shows DIALOG_OPER; a null result only sets the flag.
				publishProgress(DIALOG_OPER);
				mApplication.setWrongInstallation(true);
				errors = true;
			}

			if (errors == false)
			{
				mInHandler.sendEmptyMessage(15);	// Initial installation finished
			}
			else
			{
				mApplication.setWrongInstallation(true);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			try
			{
				showDialog(values[0].intValue());
			}
			catch (WindowManager.BadTokenException e) {}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			try
			{
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			catch(IllegalArgumentException e){}
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs cloneInfo with mInHandler behind a determinate progress bar kept in mProgressBar, so
	 * that code-26 messages to the handler can advance it one step each.
	 */
	private class SynchronizationAsyncTask extends AsyncTask<Void, Integer, Integer>
	{
		@Override
		protected void onPreExecute() 
		{
			mProgressBar = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
			mProgressBar.setMessage(getString(R.string.synchronizing));
			mProgressBar.setCancelable(false);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
			mProgressBar.setProgress(0);
			// Each code 26 adds 1 toward this maximum.
			mProgressBar.setMax(43);		// Number of synchronization steps
			if (Build.VERSION.SDK_INT >= 22)
			{
				mProgressBar.setProgressDrawable(getDrawable(R.drawable.customprogressbar));
			}
			else
			{
				mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.customprogressbar));
			}

			mProgressBar.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void ... params) 
		{
			Constants.ServerRespCode respCode;

			try
			{
				respCode = mCM.cloneInfo(mInHandler);
			}
			catch (NumberFormatException e)
			{
				// A malformed number in a reply shows the command error; any other exception
				// finishes the activity.
				publishProgress(DIALOG_COMMAND_ERROR);
				return null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				finish();
				return null;
			}

			// Other response codes end without a dialog.
			if (respCode == Constants.ServerRespCode.CONN_ERR)
			{
				publishProgress(DIALOG_NO_CONNECTION);
			}
			else if (respCode == Constants.ServerRespCode.OPER)
			{
				publishProgress(DIALOG_OPER);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			try
			{
				showDialog(values[0].intValue());
			}
			catch (WindowManager.BadTokenException e) {}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			try
			{
				if (mProgressBar.isShowing())
				{
					mProgressBar.dismiss();
				}
				// doInBackground only returns null, so nothing is posted from here.
				if (result != null)
				{
					mInHandler.sendEmptyMessage(result);
				}
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Excepción: " + e.getMessage());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Inner class
	 *
	 */
	static class IncomingHandler extends Handler
	{
		/**
		 * A weak reference keeps queued messages from holding a destroyed activity; once it is
		 * collected, arriving messages are dropped.
		 */
		private final WeakReference<SettingsCommunications> mActivity;

		IncomingHandler(SettingsCommunications activity) 
		{
			mActivity = new WeakReference<SettingsCommunications>(activity);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			SettingsCommunications curActivity = mActivity.get();
			if (curActivity != null) 
			{
				curActivity.handleMessage(msg);
			}
		}
	}
}
