/*
 * Lists the stored scenes and, depending on the "EditionFlag" intent extra, either opens the
 * chosen scene for editing or deletes it after a Yes/No confirmation. Scenes are read from the
 * local database into mSceneList, which SceneAdapter displays. A list click sets mSelectedScene,
 * which the dialogs, background tasks and handler all read later. The background tasks send
 * commands over the application's connection and report integer codes to IncomingHandler, which
 * runs handleMessage on the main thread to show an alert, remove the deleted row, ask for the
 * password again or start the editor. Scenes whose type is not 0 may need a numeric security
 * password, checked over the connection, before they can be edited.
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
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Scene;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneEditSelectionList extends ListActivity {

	private static final String LOG_TAG = "SceneEditSelectionList";

	private BravalinApplication mApplication = null;
	private IncomingHandler mInHandler;	
	private SceneAdapter mAdapter;

	/**
	 * True when opened for editing, false for deleting; onCreate reads it once from the intent,
	 * and it chooses both the header text and what a list click does.
	 */
	private boolean mEditionFlag = false;
	private List<Scene> mSceneList = null;
	/**
	 * Set on every list click and read later by the confirmation dialog, the password flow and
	 * handler codes 16 and 27, so it must still be the clicked scene when those run.
	 */
	private Scene mSelectedScene = null;

	private TextView mTVheader;

	/**
	 * Saved in onPause and restored in onResume so the list reopens at the same scroll position;
	 * mTopOffset is the pixel top of the first visible row, so a partly scrolled row also comes
	 * back in place.
	 */
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;

	private Cursor mCursor;

	private AlertDialog.Builder mNumericPasswordDialog;

	private AlertDialog.Builder mAlertBox;

	private AlertDialog.Builder mConfirmationDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.list_simple_menu_with_header);

		mApplication = (BravalinApplication) getApplication();
		mInHandler = new IncomingHandler(this);

		//set custom title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.scenes_title);

		createAlertBox();
		createDialog();

		mEditionFlag = getIntent().getBooleanExtra("EditionFlag", false);

		mTVheader = (TextView) findViewById(R.id.tv_simple_list_header);

		if (mEditionFlag) {

			mTVheader.setText(R.string.scene_to_edit);

		} else {

			mTVheader.setText(R.string.select_scene_delete);

		} 

		showScenes();
	}

	@Override
	protected void onResume() {

		// Restores the scroll state saved by onPause; on first start both values are 0, which is
		// the top of the list.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);

		super.onResume();

		// Check if the app was in background, and if so, change the flag value and return to the beginning
		if (MyLifecycleHandler.isApplicationInBackground()){

			// The flag is reset before the task is restarted at MainActivity;
			// makeRestartActivityTask clears this activity from the back stack.
			MyLifecycleHandler.setApplicationIsInForeground();

			Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(intent.getComponent()));

		}
	}	

	@Override
	protected void onPause() {
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// With no rows visible, as with an empty list, getChildAt(0) is null and the offset falls
		// back to 0.
		mTopOffset = (v == null) ? 0 : v.getTop();

		super.onPause();
	}

	/**
	 * 
	 * @category OVERLOAD FUNCTIONS
	 */


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// finish if an event handler tells you to.
		if(resultCode == RESULT_OK && requestCode == 1) {

			// Both places that start SceneItemsConfigurationMenu use request code 1, so a
			// successful edit closes this list as well.
			finish();    			        	

		} else {

			// else continue up the hierarchy.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		mSelectedScene = (Scene) l.getItemAtPosition(position);

		if (mEditionFlag) {

			// Type 0 scenes open the editor at once; any other type may first need the security
			// password.
			if (mSelectedScene.getType() == 0) {

				Intent intent = new Intent(this, SceneItemsConfigurationMenu.class);
				intent.putExtra("Scene", mSelectedScene);
				intent.putExtra("EditionFlag", true);
				startActivityForResult(intent, 1);

			} else {

				// Check if the app needs to request the security password, and, if so, launch the action
				// If not, the activity to edit the alarm zone is directly launched
				if(requestPassword()){

					askForSecurityPassword(true);

				} else {

					mInHandler.sendEmptyMessage(27);

				}
			}

		} else {

			// Deletion always goes through this dialog; its Yes button starts the delete for
			// mSelectedScene.
			mConfirmationDialog.show();

		}

	} // End of the ListItemClick funtion

	/**
	 * 
	 * @category AUXILIARY FUNCTIONS
	 */
	// Function to view the numeric dialog and request the security keyboard password, if necessary
	private void askForSecurityPassword(boolean firstTry) {

		// A new non-cancelable dialog is built on each call, and firstTry picks the title, so the
		// retry that follows handler code 19 shows the wrong-password title. Input is masked and
		// limited to digits.
		final EditText input = new EditText(this);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		input.setKeyListener(new DigitsKeyListener());


		mNumericPasswordDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mNumericPasswordDialog.setCancelable(false);

		// Set if it is the first try, or is a retry
		if(firstTry){

			mNumericPasswordDialog.setTitle(R.string.security_pwd);

		} else {

			mNumericPasswordDialog.setTitle(R.string.wrong_pwd);

		}

		mNumericPasswordDialog.setView(input);

		mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Empty, used to not finish the activity

			}
		});

		mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Extracts the digits one by one and adds it to the direct message command
				String cad = "OPKT";
				// Worked example: input 1234 gives OPKT1,2,3,4/, while an empty input gives OPKT/,
				// which CheckSecPwdAsyncTask rejects by length without sending it.
				char value[] = input.getText().toString().toCharArray();
				int size = value.length;

				for(int index = 0; index < size; index++){

					// We need to check zero because the first value does not have to be preceded of comma
					if(index != 0) {

						cad += ","+value[index];

					} else {

						cad += value[0];

					}

				}

				cad += "/";

				// Starts the asynctask with the password message created
				Message localMessage = new Message();
				localMessage.obj = cad;
				// The check runs off the main thread and returns its result code through
				// mInHandler.
				new CheckSecPwdAsyncTask().execute(localMessage);

			}
		});

		mNumericPasswordDialog.show();

	}

	private void createAlertBox(){

		// Shared alert with only an OK button; the background tasks set its title and message just
		// before they return code 0, which makes the handler show it.
		mAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {			

			}
		});	

	}

	private void createDialog(){

		mConfirmationDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mConfirmationDialog.setTitle(R.string.delete);
		mConfirmationDialog.setMessage(R.string.want_to_delete);

		mConfirmationDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {			

			}
		});

		mConfirmationDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Scene data = mSelectedScene;
				// The scene is read when Yes is pressed, so this is the most recently clicked row.
				new DeleteAsyncTask().execute(data);

			}
		});

	}

	/**
	 * Returns type 0 scenes first and then all other types, each group ordered by the first result
	 * column, id, because ORDER BY 1 in SQL refers to that column. It returns null on any
	 * exception, which showScenes turns into an empty list.
	 */
	private List<Scene> getScenes() {

		List<Scene> list = new ArrayList<Scene>();

		mCursor = null;

		try {

			// First we add the normal scenes
			String columns[] = new String[4];

			columns[0] = "id";
			columns[1] = "identifierGeneralScene";
			columns[2] = "sceneType";
			columns[3] = "name";

			mCursor = mApplication.getDb().query("Scene", columns, "sceneType=0", null, null, null, "1 ASC");

			if(mCursor != null) {

				if(mCursor.moveToFirst()){

					do{

						int id = mCursor.getInt(0);
						int identifierGeneralScene = mCursor.getInt(1);
						String name = mCursor.getString(3);

						// Type 0 rows come only from the sceneType=0 query, so the type is passed
						// as 0 and the sceneType column is not read here.
						Scene scene = new Scene(id, identifierGeneralScene, 0, name);
						list.add(scene);

					} while (mCursor.moveToNext());			

				}

			}

			// Second we add the security and other different scenes
			columns = new String[4];

			columns[0] = "id";
			columns[1] = "identifierGeneralScene";
			columns[2] = "sceneType";
			columns[3] = "name";

			mCursor = mApplication.getDb().query("Scene", columns, "sceneType!=0", null, null, null, "1 ASC");

			if(mCursor != null) {

				if(mCursor.moveToFirst()){

					do{

						int id = mCursor.getInt(0);
						int identifierGeneralScene = mCursor.getInt(1);
						int sceneType = mCursor.getInt(2);
						String name = mCursor.getString(3);

						Scene scene = new Scene(id, identifierGeneralScene, sceneType, name);
						list.add(scene);

					} while (mCursor.moveToNext());			

				}

			}    		

		} catch (Exception e) {
			e.printStackTrace();
			return null;			
		}

		return list;
	}

	private void showScenes(){

		mSceneList = getScenes();

		if(mSceneList == null){

			mSceneList = new ArrayList<Scene>();

		}

		// The adapter holds this same list object, so when handler code 16 removes from
		// mSceneList, notifyDataSetChanged updates the screen.
		mAdapter = new SceneAdapter(this, mSceneList);

		setListAdapter(mAdapter);
	}

	// Function to know if it is necessary to request the security password
	private boolean requestPassword(){

		// Reads the first General row and returns false only when requestPasswdInSensorConf is 0.
		// A null cursor or no rows give true, so the password is requested. After an exception the
		// activity is finished and true is still returned, and the finally block closes the cursor
		// in every case.
		Cursor cursor = null;

		try {

			String[] columns = new String[1];
			columns [0]= "requestPasswdInSensorConf";

			cursor = mApplication.getDb().query("General", columns, null, null, null, null, null);

			if (cursor != null)
			{
				if(cursor.moveToFirst())
				{

					int requestPasswd = cursor.getInt(0);

					if(requestPasswd == 0){

						return false;

					} else {

						return true;

					}

				} else {

					return true;

				}					
			} else {

				return true;

			}

		} catch (Exception e) {
			e.printStackTrace();

			finish();

		} finally {

			if(cursor != null && !cursor.isClosed()){

				cursor.close();

			}

		}

		return true;

	}

	private void handleMessage(Message msg) {

		// Codes come from the background tasks or from onListItemClick: 0 shows the prepared
		// alert, 16 removes the deleted scene from the list, 19 asks for the password again and 27
		// opens the editor. Any other code is ignored.
		switch(msg.what){						

		case 0:

			mAlertBox.show();												

			break;	

		case 16:

			// The break right after remove is needed, because continuing a for-each loop after
			// changing the list can throw ConcurrentModificationException; only the first scene
			// with a matching id is removed.
			for(Scene scene:mSceneList){

				if(scene.getId() == mSelectedScene.getId()){

					mSceneList.remove(scene);

					// out of the inner loop
					break;

				}

			}

			mAdapter.notifyDataSetChanged();																	

			break;

		case 19:	

			askForSecurityPassword(false);

			break;

		case 27:	

			// Launch of the activity to edit the selected alarm
			Intent intent = new Intent(this, SceneItemsConfigurationMenu.class);
			// Same launch as the type 0 path in onListItemClick; request code 1 lets
			// onActivityResult close this list after a successful edit.
			intent.putExtra("Scene", mSelectedScene);
			intent.putExtra("EditionFlag", true);
			startActivityForResult(intent, 1);

			break;

		default:
			break;
		}
	}

	/**
	 * 
	 * @category ASYNCTASK
	 */
	private class DeleteAsyncTask extends AsyncTask<Scene, Void, Integer> {

		private ProgressDialog dialog;

		public DeleteAsyncTask(){
			// The progress dialog is non-cancelable and stays up for the whole command, so the
			// user cannot start another action meanwhile.
			dialog = new ProgressDialog(SceneEditSelectionList.this, R.style.MyDialogTheme);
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
		protected Integer doInBackground(Scene... value) {

			// Stays null when the command succeeds, so no message is sent
			Integer endCode = null;

			Scene scene = value[0];

			int firstOutputScene = scene.getFirstScenePosition();				

			// Worked example: a first scene position of 5 gives OPW5,101/.
			String cad = "OPW"+String.valueOf(firstOutputScene)+","+String.valueOf((firstOutputScene+96))+"/";

			String response = mApplication.getConnection().sendDataAndRcvResp(cad, 5, 5000);

			if(response != null){										

				Constants.ServerRespCode respCode = DirectMessage.getRespCode(response);

				switch(respCode) {	    		

				case OPOK: // Command applied successfully!									

					String cad2 = "";

					// A type 0 scene is deleted by its type plus its general identifier, while any
					// other type deletes every Scene row of that type.
					if(scene.getType() == 0){

						cad2 = "sceneType="+scene.getType()+" AND identifierGeneralScene="+scene.getIdGeneralScene();

					} else {

						cad2 = "sceneType="+scene.getType();

					}

					int deletedScene = mApplication.getDb().delete("Scene", cad2, null);

					// The SceneItem and SceneItemLoad rows for this scene id are deleted, and code
					// 16 is posted, only when at least one Scene row was actually removed.
					if(deletedScene > 0) {

						cad2 = "associatedScene="+ scene.getId();

						// If the scene is deleted, all associated items are also deleted
						mApplication.getDb().delete("SceneItem", cad2, null);
						mApplication.getDb().delete("SceneItemLoad", cad2, null);								

						mInHandler.sendEmptyMessage(16);

					}
					
					// Increments the synchronizationId due to changes in the database
					mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");

					break;					

				default: 

					// Title and message are set here, before code 0 is returned, so the handler's
					// mAlertBox.show displays the command error.
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);

					endCode = 0;

					break;

				} 

			} else {

				// When no response comes back, code 2 is returned.
				endCode = 2;

			} 							


			return endCode;

		}

		@Override
		protected void onPostExecute(Integer result) {

			try 
			{
				// Dismissing can throw IllegalArgumentException when the dialog's window is no
				// longer attached to the activity; that exception is swallowed.
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}                  
			}
			catch(IllegalArgumentException e) {}

			// Null means the command succeeded with nothing to report, because the row removal was
			// already posted from doInBackground.
			if(result != null){

				mInHandler.sendEmptyMessage(result);	
			}

			super.onPostExecute(result);
		}   	

	}

	private class CheckSecPwdAsyncTask extends AsyncTask<Message, Void, Integer> {

		private ProgressDialog dialog;

		public CheckSecPwdAsyncTask(){

			dialog = new ProgressDialog(SceneEditSelectionList.this,R.style.MyDialogTheme);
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
		protected Integer doInBackground(Message... value) {

			Integer messageToHandle;

			Message message = value[0];

			String cad = (String) message.obj;		

			// The command is OPKT, then n digits with n-1 commas, then a slash, which is 2n+4
			// characters, so a length below 11 means three digits or fewer. For example, 123 gives
			// OPKT1,2,3/, which is 10 characters; it is treated as a wrong password and nothing is
			// sent.
			if(cad.length() < 11){

				messageToHandle = 19;				

			} else {

				String response = mApplication.getConnection().sendDataAndRcvResp(cad, 5, 5000);

				if(response != null){

					Constants.ServerRespCode respCode = DirectMessage.getRespCode(response);

					// OPOK posts 27 to open the editor, OPER posts 19 to ask for the password
					// again, and any other response code shows the command error alert.
					switch(respCode){

					case OPOK:

						messageToHandle = 27;

						break;

					case OPER:

						messageToHandle = 19;

						break;

					default:	

						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);

						messageToHandle = 0;

						break;
					}

				} else {

					messageToHandle = 2;

				}
			}

			return messageToHandle;   		
		}


		@Override
		protected void onPostExecute(Integer result) {

			try 
			{
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}                  
			}
			catch(IllegalArgumentException e) {}	    	

			if(result != null){

				mInHandler.sendEmptyMessage(result);	
			}

			super.onPostExecute(result);
		}  	
	}		

	/**
	 * 
	 * @category DATA SHOWED ON SCREEN 
	 */
	public class ViewHolder {

		/**
		 * Caches the row's views so that recycled rows skip findViewById; scene is the item last
		 * bound to the row.
		 */
		TextView tvName;
		ImageView ivIcon;

		Scene scene;
	}

	private class SceneAdapter extends BaseAdapter  {

		List<Scene> fullList;
		private LayoutInflater mInflater;

		public SceneAdapter(Context ctx, List<Scene> fullList) {

			this.fullList = fullList;

			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {

			return fullList.size();
		}

		@Override
		public Object getItem(int position) {

			return fullList.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Row ids are list positions, not scene ids.
			return position;  
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// A recycled view without a tag is inflated again, because its holder cannot be
			// recovered.
			if(convertView == null || (convertView !=null && convertView.getTag() == null)){

				convertView = mInflater.inflate(R.layout.simple_icon_row, null);

				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_simple_icon_row);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_simple_icon_row);

				convertView.setTag(holder);

			} else{

				holder = (ViewHolder) convertView.getTag();

			}

			holder.scene = (Scene) getItem(position);

			holder.tvName.setText(holder.scene.getName());

			// Type 0 rows get the scene icon and every other type gets the security icon.
			if (holder.scene.getType() == 0)
			{

				holder.ivIcon.setImageResource(R.drawable.icn_escena);

			} else {

				holder.ivIcon.setImageResource(R.drawable.icn_seguridad);

			}

			convertView.setTag(holder);

			return convertView;
		}		

	}


	static class IncomingHandler extends Handler {

		/**
		 * Holding the activity weakly keeps queued messages from keeping it in memory; a message
		 * that arrives after the activity has been collected is dropped.
		 */
		private final WeakReference<SceneEditSelectionList> mActivity; 

		IncomingHandler(SceneEditSelectionList activity) {
			mActivity = new WeakReference<SceneEditSelectionList>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			SceneEditSelectionList activity = mActivity.get();

			if (activity != null) {
				activity.handleMessage(msg);
			}

		} 

	}
}
