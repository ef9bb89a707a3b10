/*
 * Lists the Wi-Fi networks a camera can see and moves the camera onto the network the user taps.
 * onCreate starts DiscoverWiFisTask, which asks the camera to scan, waits, fetches the results and
 * parses them into WifiItem objects. Each item is posted to IncomingHandler, which adds it to
 * WifiAdapter on the main thread. An open network goes straight to SetWifiTask; an encrypted one
 * first prompts for its key. A 401 from the camera opens a camera-password prompt whose
 * CheckPassTask stores the password and sends CHANGE_SSID to rerun discovery. SetWifiTask reboots
 * the camera, waits for it and sends FINISH_CHANGE_SSID to close the screen; all tasks share the
 * lazily created mCamConnection.
 */
package com.bravalin.farhodomotica.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.dbentities.Camera;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Activity that lets the user pick one of the camera's visible networks; the result set here is
 * RESULT_CANCELED.
 */
public class WifiSelectionList extends ListActivity {

	private static final String LOG_TAG = "WifiSelectionList";
	/**
	 * Message codes understood by handleMessage; CHANGE_SSID is also passed through CheckPassTask
	 * as the action to run after a password is accepted.
	 */
	private static final int CHANGE_SSID = 20;
	private static final int FINISH_CHANGE_SSID = 22;
	/**
	 * Carries one parsed WifiItem in Message.obj from the background parser to the adapter.
	 */
	private static final int SSID_OBJECT = 16;
	
	/**
	 * Ids for showDialog and onCreateDialog. DIALOG_REQUEST_PWD is never built as a dialog: the
	 * tasks' onProgressUpdate intercepts it and opens the password prompt instead.
	 */
	private static final int DIALOG_NO_CONNECTION_WITH_CAMERA = 0;
	private static final int DIALOG_CAMERA_ERROR = 1;
	private static final int DIALOG_REQUEST_PWD = 2;
	
	private BravalinApplication mApplication;
	
	private IncomingHandler mInHandler;
	/**
	 * Created by whichever task first needs it, on a background thread, and reused afterwards by
	 * discovery and by the Wi-Fi change.
	 */
	private CameraConnection mCamConnection;
	
	/**
	 * Camera handed over by the caller under the "Camera" extra; CheckPassTask writes an accepted
	 * password back into it.
	 */
	private Camera mCamera;
	private WifiAdapter mWifiAdapter;
	
	/**
	 * Holds the activity only weakly, so queued messages do not keep a closed activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<WifiSelectionList> mActivity; 
		
		IncomingHandler(WifiSelectionList activity) {
			mActivity = new WeakReference<WifiSelectionList>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			WifiSelectionList activity = mActivity.get();
			if (activity != null) activity.handleMessage(msg); 
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.camera_selection_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_dialog_title);
        
        TextView dialogTitle = (TextView) findViewById(R.id.dialog_title);
        dialogTitle.setText(R.string.camera_wifis_available);
        
        // Starts as cancelled; the cancel button and every finish() in this class leave it
        // unchanged.
        setResult(RESULT_CANCELED);
        
        mApplication = (BravalinApplication)getApplication();
        
        mInHandler = new IncomingHandler(this); 
        
        mCamera = (Camera)getIntent().getSerializableExtra("Camera");
        
        mWifiAdapter = new WifiAdapter(this, R.layout.camera_list_item, R.id.tv_camera_list_name, new ArrayList<WifiItem>());
        setListAdapter(mWifiAdapter);
        
        Button b_cancel = (Button) findViewById(R.id.b_cancel);
        b_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // Discovery starts as soon as the screen is built, showing a blocking progress dialog.
        DiscoverWiFisTask task = new DiscoverWiFisTask();
        task.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On return from background the app restarts at MainActivity in a fresh task rather than
		// resuming this screen.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), 
					MainActivity.class).getComponent()));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.new_cameras, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// The old entries are cleared first, because the new scan adds items one at a time
			// through SSID_OBJECT instead of replacing the list.
			mWifiAdapter.clear();
			DiscoverWiFisTask task = new DiscoverWiFisTask();
			task.execute();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Both error ids build the same non-cancelable alert. If the window token is gone, the
		// BadTokenException is logged and the base implementation is returned instead.
		switch (id) {
			case DIALOG_NO_CONNECTION_WITH_CAMERA:
				try {
					return new AlertDialog.Builder(WifiSelectionList.this, R.style.MyDialogTheme)
					.setCancelable(false)
					.setTitle(R.string.impossible_conn_camera_title)
					.setMessage(R.string.impossible_conn_camera_msg)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						// The button only closes the alert; the list stays open.
						public void onClick(DialogInterface dialog, int which) {
							//nothing
						}
					})
					.create();
				} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
					return super.onCreateDialog(id);
				}
			case DIALOG_CAMERA_ERROR:
				try {
					return new AlertDialog.Builder(WifiSelectionList.this, R.style.MyDialogTheme)
					.setCancelable(false)
					.setTitle(R.string.impossible_conn_camera_title)
					.setMessage(R.string.impossible_conn_camera_msg)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//nothing
						}
					})
					.create();
				} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
					return super.onCreateDialog(id);
				}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		WifiItem item = (WifiItem) l.getItemAtPosition(position);
		// An encryption value of 0 needs no key, so the network is applied at once; any other
		// value asks for the key first.
		if (item.getEncrypt() == 0) {
			SetWifiTask task = new SetWifiTask();
			task.execute(item);
		}
		else {
			askForWifiPassword(item);
		}
	}

	/**
	 * Prompts for the camera's own password and passes nextAction, a handler message code, through
	 * CheckPassTask to run once the password is accepted. Cancelling closes the whole screen,
	 * because the camera cannot be queried without it.
	 */
	private void askForCameraPassword(final int nextAction) {
		AlertDialog.Builder alert = new AlertDialog.Builder(WifiSelectionList.this, R.style.MyDialogTheme);
		final EditText input = new EditText(WifiSelectionList.this);
		input.setInputType(524464);
		input.setTransformationMethod (PasswordTransformationMethod.getInstance());
		alert.setView(input);
		alert.setTitle(R.string.camera_pwd);
		alert.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String enteredPwd = input.getText().toString();
				CheckPassTask task = new CheckPassTask();
				// The password must be set before execute so that doInBackground reads it.
				task.setPwd(enteredPwd);
				task.execute(nextAction);
			}
		});
		// Skipped while finishing, since showing an alert on a closing activity can fail.
		if (!isFinishing()) alert.show();
	}
	
	/**
	 * Prompts for the selected network's key, stores it on the item and starts SetWifiTask.
	 * Cancelling only closes the prompt, so the user can pick another network.
	 */
	private void askForWifiPassword(final WifiItem item) {
		AlertDialog.Builder alert = new AlertDialog.Builder(WifiSelectionList.this, R.style.MyDialogTheme);
		final EditText input = new EditText(WifiSelectionList.this);
		input.setInputType(524464);
		input.setTransformationMethod (PasswordTransformationMethod.getInstance());
		alert.setView(input);
		alert.setTitle(R.string.camera_wifi_pwd);
		alert.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Hides the soft keyboard before the progress dialog of SetWifiTask appears.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getApplicationWindowToken(),
		                InputMethodManager.HIDE_NOT_ALWAYS);
				String enteredPwd = input.getText().toString();
				item.setWpa_psk(enteredPwd);
				SetWifiTask task = new SetWifiTask();
				task.execute(item);
			}
		});
		if (!isFinishing()) alert.show();
	}
	
	/**
	 * Runs on the main thread for every message posted by the tasks; codes other than the three
	 * below are ignored.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
			case SSID_OBJECT:
				mWifiAdapter.add((WifiItem)msg.obj);
				break;
			case CHANGE_SSID:
				// Sent after a camera password is accepted, so the scan reruns with the new
				// credentials stored in mCamera.
				DiscoverWiFisTask task = new DiscoverWiFisTask();
				task.execute();
				break;
			case FINISH_CHANGE_SSID:
				// Sent when SetWifiTask has confirmed the camera is back after the reboot.
				if (!isFinishing()) finish();
				break;
		}
	}
	
	/**
	 * Only remembers the bound item; the text view is looked up again on each bind.
	 */
	private static class ViewHolder {
		WifiItem wifiNetwork;
	}
	
	/**
	 * getCount and getItem read wifiList, which starts as the very list given to ArrayAdapter, so
	 * add() and clear() on the superclass show up here.
	 */
	private class WifiAdapter extends ArrayAdapter<WifiItem> {
		
		List<WifiItem> wifiList;
		private LayoutInflater mInflater;
		private int resource;
		private int textViewResourceName;
		
		public WifiAdapter(Context context, int resource,
				int textViewResourceId, List<WifiItem> objects) {
			super(context, resource, textViewResourceId, objects);
			wifiList = objects;
			this.resource = resource;
			this.textViewResourceName = textViewResourceId;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return wifiList.size();
		}

		public WifiItem getItem(int position) {
			return wifiList.get(position);
		}
		
		public void setList(List<WifiItem> objects) {
			wifiList = objects;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
		    // A recycled row without a tag is re-inflated like a new one.
		    if (convertView == null || convertView.getTag() == null) {
		    	convertView = mInflater.inflate(resource, null); 
		        holder = new ViewHolder();
		        convertView.setTag(holder);
		        
		    } else {
		        holder = (ViewHolder) convertView.getTag();
		    }
		    
		    // Each row shows only the network's SSID.
		    holder.wifiNetwork = getItem(position);
		    ((TextView) convertView.findViewById(textViewResourceName)).setText(holder.wifiNetwork.getSsid());
		    convertView.setTag(holder);
		    return convertView;
		}
	}
	
	/**
	 * Scans for networks on the camera. Items reach the list through mInHandler while the task is
	 * still running, not through its return value.
	 */
	private class DiscoverWiFisTask extends AsyncTask<Void, Integer, List<WifiItem>> {
		
		private ProgressDialog dialog;
		
		public DiscoverWiFisTask() {
			dialog = new ProgressDialog(WifiSelectionList.this, R.style.MyDialogTheme);
		}
		
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.buscando));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();
	        
		    super.onPreExecute();
		}
		
		@Override
		protected List<WifiItem> doInBackground(Void... params) {
			// A host that cannot be resolved shows the camera-error dialog, and mCamConnection
			// stays null so a later attempt tries again.
			if (mCamConnection == null) {
				try {
					mCamConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
				} catch (UnknownHostException e) {
					publishProgress(DIALOG_CAMERA_ERROR);
					return null;
				}
			}
			
			HttpResponse response = mCamConnection.wifiScanCGI();
            if (response == null) {
            	publishProgress(DIALOG_CAMERA_ERROR);
        		return null;
            }
            
            // 200 means the scan was accepted; results are fetched by a second request.
            if (response.getStatusLine().getStatusCode() == 200) {
        		try {
        			// The body is read only to consume the response; its content is not used.
        			EntityUtils.toString(response.getEntity());
                }
                catch (IOException e) {}
        		
        		try {
        			// Gives the camera 20 seconds to finish scanning before asking for results,
        			// while the progress dialog stays up; an interrupt simply ends the wait early.
        			Thread.sleep(20000);
                } catch (InterruptedException e) {}
        		
        		HttpResponse response2 = mCamConnection.getWifiScanResultCGI(0);
        		if (response2 == null || response2.getStatusLine().getStatusCode() != 200) {
                	publishProgress(DIALOG_CAMERA_ERROR);
            		return null;
                }
        		
                try {
                	processWifiScanner(EntityUtils.toString(response2.getEntity()));
                }
                catch (IOException e) {
                	e.printStackTrace();
                }
        	}
        	else if (response.getStatusLine().getStatusCode() == 401) {
        		publishProgress(DIALOG_REQUEST_PWD);
        		return null;
        	}
        	else {
        		publishProgress(DIALOG_CAMERA_ERROR);
            	return null;
        	}
    	    
			return null;
		}
		
		/**
		 * Parses one of two reply formats: an XML-like CGI_Result with elements ap0, ap1 and so
		 * on, or script-like assignments such as ap_ssid[n]='...'. Each accepted network is posted
		 * to the handler.
		 */
		private void processWifiScanner(String ok_msg) {
    		String curData, curSearch;
    		WifiItem adding;
    		boolean stopSearch = false;
            
    		if (ok_msg.indexOf("<CGI_Result>")>=0) {
    			//parseamos el mensaje de la camara que utiliza cgi_result
    			//el valor de totalCnt no se utiliza
    			curSearch = "<totalCnt>";
    			curData = ok_msg.substring(ok_msg.indexOf(curSearch)+curSearch.length(), ok_msg.indexOf("</totalCnt>"));
             	Integer.parseInt(curData);
             	
             	curSearch = "<curCnt>";
             	curData = ok_msg.substring(ok_msg.indexOf(curSearch)+curSearch.length(), ok_msg.indexOf("</curCnt>"));
             	// The number of apN elements to read, from ap0 up to ap(curCnt-1).
             	int curCnt = Integer.parseInt(curData);
             	for (int i = 0; i < curCnt; i++) {
             		// Cuts out the whole element including its tags; for i = 2 it spans from
             		// "<ap2>" to the end of "</ap2>".
             		String mensajeSSID = ok_msg.substring(ok_msg.indexOf("<ap" + Integer.toString(i)+">"), ok_msg.indexOf("</ap"+Integer.toString(i)+">")+("</ap"+Integer.toString(i)+">").length());
             		// The SSID runs from after the opening tag up to the first "%2B" (a
             		// URL-encoded '+') in the element.
             		String netSSID = mensajeSSID.substring(mensajeSSID.indexOf("<ap" + Integer.toString(i)+">")+("<ap" + Integer.toString(i)+">").length(), mensajeSSID.indexOf("%2B"));
             		
             		//no usado ap_mode
             		String ap_mode_st = "0";
             		
             		//encriptado
             		String ap_encrypt_st = mensajeSSID.substring(mensajeSSID.indexOf("</ap"+Integer.toString(i)+">") - 1, mensajeSSID.indexOf("</ap"+Integer.toString(i)+">"));
             		
             		// The encryption value is the single character just before the closing tag;
             		// for "...%2B3</ap0>" it is "3".
             		try{
             			int ap_mode = Integer.parseInt(ap_mode_st);
             			int ap_encrypt = Integer.parseInt(ap_encrypt_st);
             			
             			adding = new WifiItem(netSSID, ap_encrypt, ap_mode);
             			// Posted through the handler because this runs on the background thread
             			// and the adapter may only change on the main thread.
             			mInHandler.obtainMessage(SSID_OBJECT, adding).sendToTarget();
             		}
             		catch(NumberFormatException nfe){
             			// A value that does not parse skips only this network; the loop continues
             			// with the next.
             			nfe.printStackTrace();
             		}
             		
             	}
     		} else {
     			// Each step below cuts curData past what it consumed, so the search moves forward.
     			// For "ap_ssid[0]='Home';ap_mode[0]=0;ap_security[0]=2;" the SSID is "Home", the
     			// mode "0" and the security "2".
     			curData = ok_msg;
                while (!stopSearch) {
                    int index = curData.indexOf("ap_ssid[");
                    // The loop ends once no further "ap_ssid[" is found.
                    if (index >= 0) {
                    	curData = curData.substring(index + 8);
                    	index = curData.indexOf("]='");
                    	if (index >= 0) {
                    		curData = curData.substring(index + 3);
                    		index = curData.indexOf("';");
                    		if (index >= 0) {
                    			String netSSID = curData.substring(0, index);
                    			curData = curData.substring(index + 2);
                    			
                    			// cogemos y guardamos el modo de las Wifi encontradas
                    			index = curData.indexOf("ap_mode[");
                    			if (index >= 0) {
                    				curData = curData.substring(index + 8);
                    				index = curData.indexOf("]=");
                    				if (index >= 0) {
                    					curData = curData.substring(index + 2);
                    					index = curData.indexOf(";");
                    					if (index >= 0) {
                    						String ap_mode_st = curData.substring(0, index);
                    						curData = curData.substring(index + 1);
                    						
                    						// buscamos el tipo de seguridad de las Wifi
                    						// en la variable ap_encrypt
                    						if (curData.indexOf("ap_security[") >= 0) {
                    							// "]=" is searched from the current position, which
                    							// right after the mode's ';' is the one closing
                    							// ap_security[n].
                    							index = curData.indexOf("]=");
                    							if (index >= 0) {
                    								curData = curData.substring(index + 2);
                    								index = curData.indexOf(";");
                    								if (index >= 0) {
                    									// curData is not moved past this ';', so the next
                    									// pass searches for ap_ssid from here.
                    									String ap_encrypt_st = curData.substring(0, index);
                    									
                    									// descartamos las redes con seguridad 1
                    									if (!ap_encrypt_st.equals("1")) {
                    										try {
                    											int ap_mode = Integer.parseInt(ap_mode_st);
                    											int ap_encrypt = Integer.parseInt(ap_encrypt_st);
                    											
                    											adding = new WifiItem(netSSID, ap_encrypt, ap_mode);
                    											mInHandler.obtainMessage(SSID_OBJECT, adding).sendToTarget();
                    										}
                    										catch (NumberFormatException nfe) {
                    											nfe.printStackTrace();
                    										}
                    									}
                    								}
                    							}
                    						}
                    					}
                    				}
                    			}
                    		}
                    	}
                    }
                    else stopSearch = true;
                 }
             }
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread; a password request continues with CHANGE_SSID, and any
			// other value is a dialog id.
			if (values[0] == DIALOG_REQUEST_PWD) {
				askForCameraPassword(CHANGE_SSID);
			}
			else showDialog(values[0]);
			
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<WifiItem> result) {
			try {
				// The progress dialog's window may already be detached, which raises
				// IllegalArgumentException; it is logged and ignored.
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "DiscoverWiFisTask", e);
			}
			
			if (result != null && result.size() > 0) {
				mWifiAdapter.setList(result);
				mWifiAdapter.notifyDataSetChanged();
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Tests a typed camera password; params[0] is the handler message to send once it is accepted.
	 */
	private class CheckPassTask extends AsyncTask<Integer, Integer, Integer> {
		private ProgressDialog dialog;
		private String pwd;
		
		public CheckPassTask() {
			dialog = new ProgressDialog(WifiSelectionList.this, R.style.MyDialogTheme);
		}
		
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();
	        
		    super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			//Utilizamos el objeto DefaultCameraConnection, porque necesitamos saber el código 401
			DefaultCameraConnection cameraConnection = new DefaultCameraConnection(Camera.DEFAULT_USER, pwd);
			
			// A null address means the camera cannot be reached over the current connection.
			String connAddress = DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(), mCamera);
		    if (connAddress == null) {
		    	publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
		    	
		    	return null;
		    }	    
		    HttpResponse response = cameraConnection.getParamsCGI(connAddress, mCamera.getPort());

		    if (response == null) {
		    	publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
		    	
		    	return null;
		    }
		    
		    int code = response.getStatusLine().getStatusCode();
		    if (code == 200) {
		    	// On 200 the password is kept both in mCamera and in the database, and only the
		    	// "pwd" value is written.
		    	if (pwd != null) {
		    		mCamera.setPwd(pwd);
		    		ContentValues values = new ContentValues();
		    		values.put("pwd", pwd);
		    		mApplication.getDbHelper().update(mCamera, values);
		    		
		    		// Sent straight from the background thread; the handler runs it on the main
		    		// thread.
		    		mInHandler.obtainMessage(params[0]).sendToTarget();
		    	}
		    }
		    else if (code == 401) {
		    	// A wrong password gives 401 again: the prompt reopens, carrying the same
		    	// follow-up code in the second value.
		    	publishProgress(DIALOG_REQUEST_PWD, params[0]);
		    }
		    else {
		    	publishProgress(DIALOG_CAMERA_ERROR);
		    }

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values[0] == DIALOG_REQUEST_PWD) {
				// values[1] is only published together with DIALOG_REQUEST_PWD, so it exists on
				// this branch.
				askForCameraPassword(values[1]);
			}
			else showDialog(values[0]);

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CheckPassTask", e);
			}

			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}
			
			super.onPostExecute(result);
		}
		
		public void setPwd(String pwd) {
			this.pwd = pwd;
		}
	}
	
	/**
	 * Writes the chosen network to the camera, reboots it and waits until it answers again, then
	 * returns FINISH_CHANGE_SSID.
	 */
	private class SetWifiTask extends AsyncTask<WifiItem, Integer, Integer> {

		private ProgressDialog dialog;
		
		public SetWifiTask() {
			dialog = new ProgressDialog(WifiSelectionList.this, R.style.MyDialogTheme);
		}
		
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_setting_camera));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();
	        
		    super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(WifiItem... params) {
			WifiItem item = params[0];
			
			if (mCamConnection == null) {
				try {
					mCamConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
				} catch (UnknownHostException e) {
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
					return null;
				}
			}
			
			// The item carries the SSID, the encryption value and, for encrypted networks, the key
			// set in askForWifiPassword.
			HttpResponse response = mCamConnection.setWifiCGI(item);
            if (response == null) {
            	publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
        		return null;
            }
            
            if (response.getStatusLine().getStatusCode() == 200) {
                try {
                    EntityUtils.toString(response.getEntity());
                }
                catch (IOException e) {}
                
                // The reboot uses the address and port stored in mCamera.
                response = mCamConnection.reboot(mCamera.getIpAddress(), mCamera.getPort());
                if (response != null && response.getStatusLine().getStatusCode() == 200) {
                    try {
                        EntityUtils.toString(response.getEntity());
                    }
                    catch (IOException e) {}
                    
            		boolean next_repeat = false;
            		int counter = 0;
            		// Polls at most five times, sleeping 5 seconds after each null response, so it
            		// waits about 25 seconds plus request time. Any non-null response counts as
            		// the camera being back, whatever its status code.
            		while (!next_repeat && counter < 5) {
                        response = mCamConnection.getStatusCGI();
                        if (response == null) {
                        	try {
        						Thread.sleep(5000);
        					} catch (InterruptedException e) {
        						//no pasa nada
        					}
                        	counter++;
                        } else {
                        	next_repeat = true;
                        	
                            try {
                                EntityUtils.toString(response.getEntity());
                            }
                            catch (IOException e) {}
                        }
                    }
                    // The counter reaches 5 only when all five polls came back null.
                    if (counter == 5) {
                    	publishProgress(DIALOG_CAMERA_ERROR);
                    	return null;
                    }
                    
                    // onPostExecute forwards this to the handler, which closes the screen.
                    return FINISH_CHANGE_SSID;                 
                }
                else {
                	publishProgress(DIALOG_CAMERA_ERROR);
            		return null;
                }
        	}
        	else {
        		publishProgress(DIALOG_CAMERA_ERROR);
        		return null;
        	}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only dialog ids are published by this task, so no password case is needed.
			showDialog(values[0]);

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// A detached dialog window is ignored here, unlike in the other tasks, where it is
				// logged.
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e) {}

			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}
			
			super.onPostExecute(result);
		}
	}
}
