/*
 * Main menu of the app: it lists the module types, scenes, security, settings and help, and opens
 * the matching screen when a row is tapped. On first launch it shows a disclaimer, and only after
 * acceptance does it run CheckConnectionAsyncTask. That task reads the stored address and ids from
 * the "General" table, sends OPS1/ over the LAN and then through the gateway, and compares the
 * reply with the stored installation and sync ids. onPostExecute turns the task's result code into
 * an alert, which can lead on to SettingsCommunications. Opening settings may first require the
 * installation password, depending on a flag in the same table.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.comms.Globals;
import com.bravalin.farhodomotica.comms.UDPConnection;
import com.bravalin.farhodomotica.dialogs.DialogClicks;
import com.bravalin.farhodomotica.dialogs.DisclaimerDialog;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.Prefs;

import java.util.ArrayList;

// Pantalla principal: menú con los tipos de módulo, escenas, seguridad, configuración y ayuda
public class MainActivity extends ListActivity implements DialogClicks {

	private static final String LOG_TAG = "MainActivity";
	private static final String DISCLAIMER_TAG = "disclaimer";
	/**
	 * Menu types for rows that open local screens rather than a module list; onListItemClick tests
	 * them before falling back to the module case.
	 */
	private static final int SETTINGS = -1;
	private static final int HELP = -2;
	/**
	 * Result codes of CheckConnectionAsyncTask, used alongside the Constants codes in one switch,
	 * so they must differ from SHOW_NEW_INSTALLATION_DIALOG and APP_NEED_SYNC or that switch will
	 * not compile.
	 */
	private static final int CONNECTION_BLOCKED = 0;
	private static final int WRONG_INSTALLATION = 1;
	private static final int NO_CONNECTION = 2;

	private BravalinApplication mApplication;
	/**
	 * Insertion order is list order: onListItemClick reads the type by row position, so the
	 * adapter and this list must stay the same object.
	 */
	private ArrayList<ItemHolder> mOptions = new ArrayList<ItemHolder>();

	/** Called when the activity is created */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, and setFeatureInt after it, for
		// the custom title layout to be applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu_with_header);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		mApplication = (BravalinApplication) getApplication();
		// MainActivity is where other screens restart to when the background flag is set, so it
		// clears that flag here to stop the restart from looping.
		MyLifecycleHandler.setApplicationIsInForeground();

		((TextView) findViewById(R.id.textTitle)).setText(R.string.app_name);
		((TextView) findViewById(R.id.tv_simple_list_header)).setText(R.string.app_name);

		addOption(R.string.ligths, R.drawable.icn_luces, Constants.ILUMINACION_CODE);
		addOption(R.string.blinds, R.drawable.icn_persianas, Constants.PERSIANAS_CODE);
		addOption(R.string.temp, R.drawable.icn_climatizacion, Constants.CLIMATIZACION_CODE);
		addOption(R.string.others, R.drawable.icn_otros_equipos, Constants.CARGAS_CODE);
		addOption(R.string.scenes_title, R.drawable.icn_escena, Constants.ESCENAS_CODE);
		addOption(R.string.security_title, R.drawable.icn_seguridad, Constants.SECURITY_CODE);
		addOption(R.string.configuration_title, R.drawable.ic_tab_settings, SETTINGS);
		addOption(R.string.help_title, R.drawable.ic_dialog_alert, HELP);
		// The adapter wraps mOptions itself, so the rows added above are what the list shows.
		setListAdapter(new IconListViewAdapter(this, R.layout.simple_icon_row, mOptions));

		// La primera vez se muestra el aviso legal; aceptado, se comprueba la conexión con el equipo
		if (!Prefs.get(this).getBoolean("disclaimerAccepted", false)) {
			// This activity is passed as the listener, so the dialog's buttons land in
			// onDialogPositiveClick or onDialogNegativeClick.
			new DisclaimerDialog(this, DISCLAIMER_TAG, this).show();
		} else {
			new CheckConnectionAsyncTask().execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLifecycleHandler.setApplicationIsInForeground();
	}

	@Override
	public void onDialogPositiveClick(DialogInterface dialog, String message) {
		// commit() writes the flag synchronously, so it is stored before the check starts and
		// later launches skip the disclaimer.
		Prefs.get(this).edit().putBoolean("disclaimerAccepted", true).commit();
		dialog.dismiss();
		new CheckConnectionAsyncTask().execute();
	}

	@Override
	public void onDialogNegativeClick(DialogInterface dialog, String message) {
		dialog.dismiss();
		// Declining the disclaimer closes the main screen and gives no access to the app.
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int type = mOptions.get(position).type;
		Intent i;
		if (type == SETTINGS) {
			// Only the first row of "General" is used; if the table is empty, moveToFirst fails
			// and Settings opens with no password prompt.
			Cursor cursor = mApplication.getDb().query("General",
					new String[] { "requestPasswdInConfiguration", "instalationPassword" }, null, null, null, null, null);
			try {
				if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
					// Settings is started from the password dialog instead; the finally block
					// still closes the cursor on this early return.
					askForPassword(cursor.getString(1), R.string.config_pwd);
					return;
				}
			} finally {
				cursor.close();
			}
			i = new Intent(this, Settings.class);
		} else if (type == HELP) {
			i = new Intent(this, HelpActivity.class);
		} else {
			// Scenes and security use SecondaryTabBar, and every other module code uses TabBar;
			// the code travels as the "ModuleType" extra.
			i = new Intent(this, (type == Constants.ESCENAS_CODE || type == Constants.SECURITY_CODE)
					? SecondaryTabBar.class : TabBar.class);
			i.putExtra("ModuleType", type);
		}
		startActivity(i);
	}

	private void addOption(int name, int icon, int type) {
		ItemHolder item = new ItemHolder();
		item.name = getString(name);
		item.icon = icon;
		item.type = type;
		mOptions.add(item);
	}

	// Con "General" activado en Ajustes > Contraseñas, se pide la contraseña de la instalación para entrar en la configuración
	private void askForPassword(final String password, int title) {
		final EditText editText = new EditText(this);
		// Input type given as a raw constant; the transformation method on the next line masks the
		// typed text.
		editText.setInputType(524464);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		builder.setCancelable(false).setTitle(title).setView(editText);
		// A null listener means Cancel just dismisses the dialog and opens nothing.
		builder.setNegativeButton(R.string.cancel_alertbox, null);
		builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Exact string comparison with the stored password; a wrong entry reopens the
				// dialog with the wrong_pwd title, and this repeats until a match or Cancel.
				if (editText.getText().toString().equals(password)) {
					startActivity(new Intent(MainActivity.this, Settings.class));
				} else {
					askForPassword(password, R.string.wrong_pwd);
				}
			}
		});
		builder.show();
	}

	/**
	 * Alert with a single OK button; when next is null, OK only dismisses it.
	 */
	private void showAlert(int title, int message, final Class<?> next) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		builder.setTitle(title).setMessage(message);
		builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (next != null) {
					startActivity(new Intent(MainActivity.this, next));
				}
			}
		});
		builder.show();
	}

	// Clases privadas
	private class ItemHolder {
		private String name;
		private int icon;
		private int type;
	}

	private class IconListViewAdapter extends ArrayAdapter<ItemHolder> {

		public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<ItemHolder> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A row is inflated only when the list has no recycled view to reuse; text and
				// icon are rebound on every call.
				v = vi.inflate(R.layout.simple_icon_row, null);
			}
			ItemHolder item = getItem(position);
			((TextView) v.findViewById(R.id.tv_simple_icon_row)).setText(item.name);
			((ImageView) v.findViewById(R.id.iv_simple_icon_row)).setImageResource(item.icon);
			return v;
		}
	}

	/*
	 * Restablece la conexión con el equipo guardada en la instalación (General.mainUrl/mainPort) y comprueba
	 * con OPS1/ que la instalación y la sincronización son las del teléfono. Si el equipo no contesta en la
	 * red local, se prueba a través del servidor (pasarela en la nube).
	 */
	private class CheckConnectionAsyncTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute; it is not cancelable, so the
		 * menu is blocked while the check runs.
		 */
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);
			dialog.setMessage(getString(R.string.connecting_bravalin));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// mainUrl stays null if "General" has no row or the query throws, and either case is
			// reported as a new installation.
			String mainUrl = null;
			int mainPort = 0, idA = 0, idB = 0, syncId = 0, nodeServer = 0;
			Cursor cursor = null;
			try {
				String[] columns = { "mainUrl", "mainPort", "instalationIdA", "instalationIdB", "synchronizationId", "nodeServerToUse" };
				cursor = mApplication.getDb().query("General", columns, null, null, null, null, null);
				if (cursor.moveToFirst()) {
					mainUrl = cursor.getString(0);
					mainPort = cursor.getInt(1);
					idA = cursor.getInt(2);
					idB = cursor.getInt(3);
					syncId = cursor.getInt(4);
					nodeServer = cursor.getInt(5);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			if (mainUrl == null) {
				return Constants.SHOW_NEW_INSTALLATION_DIALOG;
			}

			String response;
			try {
				// La conexión se crea de nuevo con el idU guardado en la sincronización
				mApplication.setConnection(new UDPConnection(Prefs.getIdu(MainActivity.this), nodeServer));
				// The stored LAN address is tried first with the LAN retry and timeout values.
				mApplication.setConnectionAddress(mainUrl, mainPort, UDPConnection.ConnType.LAN);
				response = mApplication.getConnection().sendDataAndRcvResp("OPS1/",
						Globals.RETRIES_INITIAL_SYNC_LAN, Globals.TIMEOUT_INITIAL_SYNC_LAN);
				if (response == null) {
					// A stored node server of 0 or less falls back to node 1 before switching to
					// the gateway.
					mApplication.setNodeServer(nodeServer > 0 ? nodeServer : 1);
					mApplication.setConnectionGw();
					response = mApplication.getConnection().sendDataAndRcvResp("OPS1/",
							Globals.RETRIES_INITIAL_SYNC_REMOTE, Globals.TIMEOUT_INITIAL_SYNC_REMOTE);
				}
				if (response == null) {
					// After both routes fail, the address is put back to LAN so later sends start
					// from the local address.
					mApplication.setConnectionAddress(mainUrl, mainPort, UDPConnection.ConnType.LAN);
					return NO_CONNECTION;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return NO_CONNECTION;
			}

			// For a reply such as "OPOK,OPS1,12,a,b,c,d,100,200", fields[2]=12 is checked against
			// syncId, and fields[7]=100 and fields[8]=200 against idA and idB.
			String[] fields = response.split(",");
			// A reply with the wrong prefix or fewer than 9 fields marks communications as
			// blocked.
			if (!response.startsWith("OPOK,OPS1,") || fields.length < 9) {
				mApplication.setCommunicationsBlocked(true);
				return CONNECTION_BLOCKED;
			}
			if (Integer.parseInt(fields[7]) != idA || Integer.parseInt(fields[8]) != idB) {
				mApplication.setWrongInstallation(true);
				return WRONG_INSTALLATION;
			}
			// Same installation but a different sync id means the phone must resynchronize.
			if (Integer.parseInt(fields[2]) != syncId) {
				return Constants.APP_NEED_SYNC;
			}
			return Constants.CONNECTION_OK;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// CONNECTION_OK has no case, so a good check shows no alert.
			switch (result) {
			case Constants.SHOW_NEW_INSTALLATION_DIALOG:
				showAlert(R.string.initial_installation, R.string.initial_installation_msg, SettingsCommunications.class);
				break;
			case Constants.APP_NEED_SYNC:
				showAlert(R.string.resynchronization_title, R.string.resynchronization_msg, SettingsCommunications.class);
				break;
			case WRONG_INSTALLATION:
				showAlert(R.string.wrong_installation_title, R.string.wrong_installation_msg, SettingsCommunications.class);
				break;
			case CONNECTION_BLOCKED:
				// No follow-up screen in this case, so OK only closes the alert.
				showAlert(R.string.command_error_title, R.string.command_error_msg, null);
				break;
			case NO_CONNECTION:
				showAlert(R.string.impossible_conn, R.string.check_conn, null);
				break;
			}
		}
	}
}
