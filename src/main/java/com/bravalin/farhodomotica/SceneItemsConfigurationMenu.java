/*
 * Lets the user build or edit a scene as a list of items, each pairing a zone with an instruction
 * for one module type, then sends the scene to the module and stores it in the local database.
 * onCreate reads the intent extras to decide between editing an existing scene and creating one of
 * a given type. It then loads any stored items into mSceneItemList and binds them through
 * SceneItemAdapter. The four type buttons launch SceneItemsZoneSelectionList, onActivityResult
 * appends what it returns, and tapping a row asks before removing it. Saving runs OrderAsyncTask,
 * which builds a text order from the list, sends it, writes the scene on success and posts a
 * result code to IncomingHandler, which shows an alert or closes the activity with RESULT_OK.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.Utils;
import com.bravalin.farhodomotica.utils.dbentities.Scene;
import com.bravalin.farhodomotica.utils.dbentities.SceneItem;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneItemsConfigurationMenu extends ListActivity
{
	private static final String LOG_TAG = "SceneItConfMenu";
	private boolean				mEditionFlag;	// If true an existing scene is being edited.
												// If false a new scene is being created.
	private AlertDialog.Builder		mAlertBox;
	private BravalinApplication		mApplication = null;
	private IncomingHandler			mInHandler;
	private Cursor					mCursor;
	/**
	 * Scene type being built: the ModuleType extra for a new scene, or the stored scene's type
	 * when editing. Type 0 marks a scene the user names, which also needs a general scene
	 * identifier when saved.
	 */
	private int						mSceneType;
	private Scene					mScene;							// Valid if EditionFlag is true
	/**
	 * Single list shared by the adapter, the type buttons, the delete dialog and OrderAsyncTask;
	 * the adapter keeps this same object, so changes only need notifyDataSetChanged.
	 */
	private List<SceneItem>			mSceneItemList = null;
	private SceneItemAdapter		mAdapter;
	/**
	 * Row picked by onListItemClick, held until the user answers the delete dialog.
	 */
	private SceneItem				mSelectedSceneItem = null;
	private AlertDialog.Builder		mConfirmationDialog;
	
	private TextView				mTVtype;
	private EditText				mETname;
	private Button					mBheating;
	private Button					mBlighing;
	private Button					mBblinds;
	private Button					mBothers;
	private Button					mBsave;
	
	/**
	 * Request code that ties the zone selection launches to onActivityResult.
	 */
	private final int				REQUEST_ZONE_SELECTION = 1;
	
	/**
	 * Scroll state saved in onPause and restored in onResume: the first visible row and the pixel
	 * offset of its top edge.
	 */
	private int						mCurrentPosition = 0;
	private int						mTopOffset = 0;
	/**
	 * Heating unit setting from preferences, -1 when absent, passed to Utils when row instructions
	 * are rendered.
	 */
	private int						mHeatingUnits;
	
	public void onCreate(Bundle icicle)
	{
	    super.onCreate(icicle);
	    // The custom title feature must be requested before setContentView, and the title layout
	    // is set after it.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.scene_edition);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	    ((TextView)findViewById(R.id.textTitle)).setText(R.string.scenes_title);
	    
	    mApplication = (BravalinApplication) getApplication();
	    mInHandler = new IncomingHandler(this);
	    createAlertBox();
	    createDialog();
	    // Order matters: getExtras sets mEditionFlag, mScene and mSceneType, and referenceViews
	    // binds the widgets, before the branch below reads them.
	    getExtras();
	    referenceViews();
	    
	    if (mEditionFlag)
	    {
	    	// The scene type title is filled.
		    mTVtype.setText(getSceneTypeAsString(mScene.getType()));		    	
	    	// Only type 0 scenes carry an editable name; for other types the label from
	    	// getSceneTypeAsString is stored as the name, so the field is hidden.
	    	if (mScene.getType() == 0)
	    	{
	    		mETname.setText(mScene.getName(), TextView.BufferType.EDITABLE);
	    	}
	    	else
	    	{
	    		mETname.setVisibility(View.GONE);
	    	}
	    }
	    else
	    {
	    	// The scene type title is filled.
		    mTVtype.setText(getSceneTypeAsString(mSceneType));
	    	if (mSceneType != 0)
	    	{
	    		mETname.setVisibility(View.GONE);
	    	}
	    }
	    setButtonsActions();
	    // Loads stored items when editing and creates the adapter; the button listeners read
	    // mSceneItemList only when clicked, after this has run.
	    showSceneItems();
	    
	    mHeatingUnits = Prefs.get(this).getInt("heating_units", -1);
	}
	
	@Override
	protected void onResume()
	{
		// Restores the scroll saved by onPause; on the first resume both values are 0, so the list
		// starts at the top.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		
		super.onResume();
		// If the application had gone to the background, the task is restarted with MainActivity
		// as its root instead of resuming this screen.
		if (MyLifecycleHandler.isApplicationInBackground())
        {
        	MyLifecycleHandler.setApplicationIsInForeground();
        	// We were in background, restart application
        	Intent startActivity = new Intent(getApplicationContext(), MainActivity.class);
        	startActivity(Intent.makeRestartActivityTask(startActivity.getComponent()));
        }
	}
	
	@Override
	protected void onPause()
	{
		// Records the first visible row and its top offset; an empty list has no child, so the
		// offset falls back to 0.
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		mTopOffset = (v == null) ? 0 : v.getTop();
		
		super.onPause();
	}
	
	@Override
    protected void onDestroy()
    {
    	if ((mCursor != null) && (!mCursor.isClosed()))
    	{
    		mCursor.close();
    	}
    	super.onDestroy();
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only an OK result from the zone selection adds an item; a cancelled selection is passed
		// to the superclass and leaves the list as it was.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ZONE_SELECTION)
		{
			int modType, modInstruction;
			Zone mZone;
			
			// The extras come back as Instruction, ModuleType and the chosen Zone under the key
			// zones; -1 is the default when an int extra is missing.
			modInstruction = data.getIntExtra("Instruction", -1);
			modType = data.getIntExtra("ModuleType", -1);
			mZone = (Zone)data.getSerializableExtra("zones"); 
			
			if (modInstruction == -1 || mZone == null || modType == -1)
			{
				Log.e(LOG_TAG, "Error al obtener los valores del intent");
			}
			
			// The new item gets id 0 and is appended at the end, so it appears as the last row
			// after notifyDataSetChanged.
			SceneItem sceneItem = new SceneItem(0, modInstruction, mZone, modType);
			mSceneItemList.add(sceneItem);
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The clicked item is kept in a field because the dialog's positive button runs later and
		// reads it from there.
		mSelectedSceneItem = (SceneItem) l.getItemAtPosition(position);
		mConfirmationDialog.show();
	}
	
	private void createAlertBox()
	{
		// One builder is shared by every alert: each show() builds a new dialog from the title and
		// message set last, so callers set both before showing.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    }
		});
	}
	
	private void createDialog()
	{
		// Built once and shown on each row tap; only the Yes button changes anything.
		mConfirmationDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mConfirmationDialog.setTitle(R.string.delete);
		mConfirmationDialog.setMessage(R.string.want_to_delete);
		mConfirmationDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		mConfirmationDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Removes the item chosen in onListItemClick; List.remove(Object) drops the first
				// element equal to it.
				mSceneItemList.remove(mSelectedSceneItem);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void getExtras()
	{
		Intent intent = getIntent();
		// EditionFlag defaults to false, so a caller that sends nothing starts a new scene.
		mEditionFlag = intent.getBooleanExtra("EditionFlag", false);
		mScene = (Scene) intent.getSerializableExtra("Scene");
		
		// Edit mode needs a Scene, and creation needs either a Scene or a ModuleType; otherwise
		// finish() is requested.
		if ((mScene == null) && (mEditionFlag))
		{
			// Edition mode without a scene to edit.
			finish();
			return;
		}
    	mSceneType = intent.getIntExtra("ModuleType", -1);
    	if ((mScene == null) && (mSceneType == -1))
		{
			// Neither a scene nor a scene type was given.
			finish();
			return;
		}
    	// When a Scene is present, its type replaces whatever the ModuleType extra held.
    	if (mScene != null) mSceneType = mScene.getType(); 
	}
	
	private String getSceneTypeAsString(int type)
	{
		// Maps a scene type to its label; types not listed, such as 0, fall through to the general
		// label. For example, 212 yields the flooding sensor string.
		switch(type)
		{
			case 211:
				return getString(R.string.sensor_presence);
			
			case 212:
				return getString(R.string.sensor_flooding);
				
			case 213:
				return getString(R.string.sensor_fire);
				
			case 214:
				return getString(R.string.sensor_gas);
				
			case 225:
				return getString(R.string.scene_generec1);
				
			case 226:
				return getString(R.string.scene_generec2);
				
			case 227:
				return getString(R.string.scene_generec3);
				
			case 228:
				return getString(R.string.scene_generec4);
				
			case 229:
				return getString(R.string.scene_generec5);
				
			case 230:
				return getString(R.string.scene_generec6);
		}
		
		return getString(R.string.general);
	}
	
	private void referenceViews()
	{
		mTVtype = (TextView) findViewById(R.id.tv_scene_edition_scene_type);
		mETname = (EditText) findViewById(R.id.et_scene_edition_mod_type);
		mBheating = (Button) findViewById(R.id.b_config_scene_heating);
		mBlighing = (Button) findViewById(R.id.b_config_scene_ligthing);
		mBblinds = (Button) findViewById(R.id.b_config_scene_blinds);
		mBothers = (Button) findViewById(R.id.b_config_scene_others);
		mBsave = (Button) findViewById(R.id.b_save_scene_edition);
	}
	
	private void setButtonsActions()
	{
		mBheating.setOnClickListener(new View.OnClickListener()
		{	
			public void onClick(View v)
			{
				// Each type button counts the items already of its module type and allows at most
				// eight; with eight present, the limit alert names the type instead of opening the
				// selection.
				int count = 0;
				for (SceneItem sceneItem : mSceneItemList)
				{
					if (sceneItem.getModType() == 199) count++;
				}
				if (count >= 8)
				{
					mAlertBox.setTitle(R.string.maximum_reache_title);
					mAlertBox.setMessage(String.format(getResources().getString(R.string.maximum_of_mod_type), getString(R.string.temp)));
					mAlertBox.show();
				}
				else
				{
					// The selection screen gets the scene type and this button's module type, plus
					// the current name text for type 0 scenes; its answer arrives in
					// onActivityResult.
					Intent intent = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
					intent.putExtra("SceneType", mSceneType);
					intent.putExtra("ModuleType", 199);
					if (mSceneType == 0)
					{
						intent.putExtra("Name", mETname.getText().toString());
					}
					SceneItemsConfigurationMenu.this.startActivityForResult(intent, REQUEST_ZONE_SELECTION);
				}
			}
		});
		
		mBlighing.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Same flow as the heating button, with module type 201 and the lights label.
				int count = 0;
				for (SceneItem sceneItem : mSceneItemList)
				{
					if (sceneItem.getModType() == 201) count++;
				}
				if (count >= 8)
				{
					mAlertBox.setTitle(R.string.maximum_reache_title);
					mAlertBox.setMessage(String.format(getResources().getString(R.string.maximum_of_mod_type), getString(R.string.ligths)));
					mAlertBox.show();
				}
				else
				{
					Intent intent = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
					intent.putExtra("SceneType", mSceneType);
					intent.putExtra("ModuleType", 201);
					if (mSceneType == 0)
					{
						intent.putExtra("Name", mETname.getText().toString());
					}
					SceneItemsConfigurationMenu.this.startActivityForResult(intent, REQUEST_ZONE_SELECTION);
				}
			}
		});
		
		mBblinds.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Same flow, with module type 202 and the blinds label.
				int count = 0;
				for (SceneItem sceneItem : mSceneItemList)
				{
					if (sceneItem.getModType() == 202) count++;
				}
				if (count >= 8)
				{
					mAlertBox.setTitle(R.string.maximum_reache_title);
					mAlertBox.setMessage(String.format(getResources().getString(R.string.maximum_of_mod_type), getString(R.string.blinds)));
					mAlertBox.show();
				}
				else
				{
					Intent intent = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
					intent.putExtra("SceneType", mSceneType);
					intent.putExtra("ModuleType", 202);
					if (mSceneType == 0)
					{
						intent.putExtra("Name", mETname.getText().toString());
					}
					SceneItemsConfigurationMenu.this.startActivityForResult(intent, REQUEST_ZONE_SELECTION);
				}
			}
		});
		
		mBothers.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Same flow, with module type 200 and the others label.
				int count = 0;
				for (SceneItem sceneItem : mSceneItemList)
				{
					if (sceneItem.getModType() == 200) count++;
				}
				if (count >= 8)
				{
					mAlertBox.setTitle(R.string.maximum_reache_title);
					mAlertBox.setMessage(String.format(getResources().getString(R.string.maximum_of_mod_type), getString(R.string.others)));
					mAlertBox.show();
				}
				else
				{
					Intent intent = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
					intent.putExtra("SceneType", mSceneType);
					intent.putExtra("ModuleType", 200);
					if (mSceneType == 0)
					{
						intent.putExtra("Name", mETname.getText().toString());
					}
					SceneItemsConfigurationMenu.this.startActivityForResult(intent, REQUEST_ZONE_SELECTION);
				}
			}
		});
		
		mBsave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only type 0 scenes have a name to check; other types go straight to the item
				// check.
				if (mSceneType == 0)
				{
					// Commas are replaced by spaces.
					String name = mETname.getText().toString().replace(',', ' ');
					// This is to be safe when the text is interpreted as html on XML
					name = name.replace('<', ' ');
					name = name.replace('>', ' ');
					name = name.replace('&', ' ');
					
					// The cleaned name is written back to the field, which is where OrderAsyncTask
					// reads it when storing the scene.
					mETname.setText(name);
					
					// Only a zero-length name is rejected; for example, a name made only of commas
					// becomes spaces and passes.
					if (name.compareToIgnoreCase("") == 0)	// The string is empty
					{
						mAlertBox.setTitle(R.string.empty_name_scene_title);
						mAlertBox.setMessage(R.string.empty_name_scene_msg);
						mAlertBox.show();
						return;
					}						
				}
				// A scene needs at least one item before the order is sent.
				if (mSceneItemList.size() <= 0)
				{
					mAlertBox.setTitle(R.string.zone_error);
					mAlertBox.setMessage(R.string.indicate_zone_and_action);
					mAlertBox.show();
				}
				else
				{
					// A fresh task is created for each save, since an AsyncTask instance can be
					// executed only once.
					new OrderAsyncTask().execute();
				}
			}
		});
	}
    
	private void showSceneItems()
	{
		if (mEditionFlag)
		{
			// When editing, the stored items are loaded by scene id; a null result becomes an
			// empty list, so the adapter and the counters never see null.
			mSceneItemList = mApplication.getDbHelper().getSceneItemsAndItemsLoads(mScene.getId());
			if (mSceneItemList == null) mSceneItemList = new ArrayList<SceneItem>();
		}
		else
		{
			mSceneItemList = new ArrayList<SceneItem>();
		}
		
		mAdapter = new SceneItemAdapter(this, mSceneItemList);
		setListAdapter(mAdapter);
	}
	
	static class IncomingHandler extends Handler
    {
		/**
		 * Held weakly so that a message still queued after the activity is gone does not keep it
		 * in memory; such a message is then dropped.
		 */
		private final WeakReference<SceneItemsConfigurationMenu> mActivity;
		
		IncomingHandler(SceneItemsConfigurationMenu activity)
		{
			mActivity = new WeakReference<SceneItemsConfigurationMenu>(activity);
		}
		@Override
		public void handleMessage(Message msg)
		{
			SceneItemsConfigurationMenu activity = mActivity.get();
            if (activity != null)
            {
            	activity.handleMessage(msg);
            }
		}
    }
	
	private void handleMessage(Message msg)
	{
		// Codes come from OrderAsyncTask: 0 shows the alert whose title and message the task
		// already set, 2 a connection failure, 21 an operation or database error, and 13 success,
		// which returns RESULT_OK and closes the screen.
		switch (msg.what)
        {
            case 0:
                mAlertBox.show();
                break;
            
            case 2:
            	// Impossible connection
                mAlertBox.setTitle(R.string.impossible_conn);
                mAlertBox.setMessage(R.string.check_conn);
                mAlertBox.show();
                break;
                
            case 21:
            	mAlertBox.setTitle(R.string.op_err);
            	mAlertBox.setMessage(R.string.op_err);
            	mAlertBox.show();
            	break;
                
            case 13:
            	setResult(Activity.RESULT_OK, new Intent());
            	finish();
            	break;
        }
	}
	
	/**
	 * This method obtains the new general scene index for the new one.
	 * @return Returns the next free General Scene Identifier number. If there are no more it returns -1, on error -2.
	 */
	public int getNewGeneralSceneID()
	{
		String[] projection;
		String order;
		Cursor cursor = null;
		int id = 1;
		
		projection = new String[] {
				"identifierGeneralScene"};
		// Only type 0 scenes own a general scene identifier; they are read sorted ascending by the
		// single projected column.
		String where = "sceneType="
				+ String.valueOf(0);
		order = "1 ASC";
		try
		{
			cursor = mApplication.getDb().query("Scene", projection,
					where, null, null, null, order);
			if (cursor != null && cursor.moveToFirst())
			{
				// Ten or more such scenes means there is no identifier left to give.
				if (cursor.getCount() >= 10)
				{
					return -1;		// There are no more General Scenes
				}
				
				// Walks the sorted identifiers from 1 and stops at the first gap. Example: stored
				// 1, 2, 4 moves id to 2, then 3, and 4 differs from 3, so 3 is returned; stored 1,
				// 2, 3 returns 4.
				do
				{
					if (cursor.getInt(0) != id)
					{						
						break;
					}
					else
					{
						id++;
					}
				} while (cursor.moveToNext());
				
				return id;
			}
			else
			{
				// No type 0 scene exists yet, so the first identifier is 1.
				return 1;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -2;
		}
		finally
		{
			// The cursor is closed on every path, including the early return of -1.
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
	}
	
	/**
	 * Per-row cache of the two text views and the bound item, stored as the row view's tag.
	 */
	public class ViewHolder
	{
		SceneItem	sceneItem;
		TextView	tvZoneName, tvInstruction;
	}
	
	private class SceneItemAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		List<SceneItem> fullList;
		
		public SceneItemAdapter(Context context, List<SceneItem> data)
		{
			fullList = data;
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() { return fullList.size(); }
		public Object getItem(int position) { return fullList.get(position); }
		public long getItemId(int position) { return position; }
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Inflates a new row when there is nothing to recycle or the recycled view has no
			// holder; otherwise the holder found in the tag is reused.
			if ((convertView == null) || (convertView.getTag() == null))
			{
				convertView = mInflater.inflate(R.layout.scene_item_row, null);
				holder = new ViewHolder();	
				holder.tvZoneName = (TextView) convertView.findViewById(R.id.tv_scene_item_zone_name);
				holder.tvInstruction = (TextView) convertView.findViewById(R.id.tv_scene_item_instruction);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.sceneItem = (SceneItem) getItem(position);
			holder.tvZoneName.setText(holder.sceneItem.getZone().getName());
			// The instruction text comes from Utils, using the item's module type, its command and
			// the heating unit setting.
			holder.tvInstruction.setText(new Utils(SceneItemsConfigurationMenu.this).getActionAsString(holder.sceneItem.getModType(),
					holder.sceneItem.getCommand(), mHeatingUnits));
			convertView.setTag(holder);
			return convertView;
		}
	}
	
	private class OrderAsyncTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Shown, and not cancelable, for the whole send-and-save, so the user cannot act while the
		 * module answers.
		 */
		private ProgressDialog dialog = new ProgressDialog(SceneItemsConfigurationMenu.this,
				R.style.MyDialogTheme);
		
		protected void onPreExecute()
		{
	        dialog.setMessage(getString(R.string.waiting_for_module));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Edited scenes keep their position; new ones get it from Scene.getFirstScenePosition.
			// A new type 0 scene first needs a free general identifier, and a negative one aborts
			// with 21 before anything is sent.
			int sceneFirstPosition, generalSceneID = 0;
			Integer ret = 0;
			if (mEditionFlag)
			{
				// If the scene is being edited, we will use the same scene position
				sceneFirstPosition = mScene.getFirstScenePosition();
			}
			else
			{
				if (mSceneType == 0)
				{
					generalSceneID = getNewGeneralSceneID();
					if (generalSceneID < 0)
					{
						return 21;	// Any error before sending the order
					}
					sceneFirstPosition = Scene.getFirstScenePosition(0, generalSceneID);
				}
				else
				{
					sceneFirstPosition = Scene.getFirstScenePosition(mSceneType, 0);
				}
			}
			// Order layout: OPW, the position and the position plus 96, then four groups in the
			// fixed order 199, 200, 201, 202. Each group holds a zone code, slave count and
			// command per item, padded with 0,0,0 triplets up to eight, and a slash closes it.
			// Example: position 3 starts the order as OPW3,99.
			String order = "OPW" + sceneFirstPosition + ',' + (96+sceneFirstPosition);
			
			//HEATING
			int counter = 0;
			for (SceneItem sceneItem : mSceneItemList)
			{
				if (sceneItem.getModType() == 199)
				{
					Zone zone = sceneItem.getZone();
					counter++;
					// The slave count is the value getNumberOfModules returns for this zone and
					// module type, using the database handle.
					int slaves = zone.getNumberOfModules(mApplication.getDb(), 199);
					order += "," + zone.getCode() + "," + slaves + "," + sceneItem.getCommand();					
				}
			}
			while (counter < 8)
			{
				counter++;
				order += ",0,0,0";
			}
			
			// OTHERS
			counter = 0;
			for (SceneItem sceneItem : mSceneItemList)
			{
				if (sceneItem.getModType() == 200)
				{
					Zone zone = sceneItem.getZone();
					counter++;
					int slaves = zone.getNumberOfModules(mApplication.getDb(), 200);
					order += "," + zone.getCode() + "," + slaves + "," + sceneItem.getCommand();					
				}
			}
			while (counter < 8)
			{
				counter++;
				order += ",0,0,0";
			}
			
			// LIGHTS
			counter = 0;
			for (SceneItem sceneItem : mSceneItemList)
			{
				if (sceneItem.getModType() == 201)
				{
					Zone zone = sceneItem.getZone();
					counter++;
					int slaves = zone.getNumberOfModules(mApplication.getDb(), 201);
					order += "," + zone.getCode() + "," + slaves + "," + sceneItem.getCommand();					
				}
			}
			while (counter < 8)
			{
				counter++;
				order += ",0,0,0";
			}
			
			// BLINDS
			counter = 0;
			for (SceneItem sceneItem : mSceneItemList)
			{
				if (sceneItem.getModType() == 202)
				{
					Zone zone = sceneItem.getZone();
					counter++;
					int slaves = zone.getNumberOfModules(mApplication.getDb(), 202);
					order += "," + zone.getCode() + "," + slaves + "," + sceneItem.getCommand();					
				}
			}
			while (counter < 8)
			{
				counter++;
				order += ",0,0,0";
			}			
			
			order += "/";
			
			// Sent through the application connection with 5 and 5000 as the remaining arguments;
			// a null response is treated as no connection and mapped to code 2.
			String response = mApplication.getConnection().sendDataAndRcvResp(order,
									5,
									5000);
			if (response == null)
			{
				ret = 2;				// Impossible connection
			}
			else
			{
				switch (DirectMessage.getRespCode(response))
				{
					// On OPOK the module has accepted the order, and the database is brought in
					// line with it.
					case OPOK:
						try
						{
							long id = 0;
							String name = mETname.getText().toString();
							
							// First we insert the scene into the database.
							ContentValues values = new ContentValues();
							values.put("name", (mSceneType == 0) ? name : getSceneTypeAsString(mSceneType));
							// Editing updates the existing row by id, and for type 0 also by its
							// general identifier; anything other than exactly one changed row
							// returns 21.
							if (mEditionFlag)
			    			{
							    id = mScene.getId();
							    String where = "id=" + String.valueOf(id);
							    if (mSceneType == 0)
							    {
								    where += " AND identifierGeneralScene"
								    		+ '=' + mScene.getIdGeneralScene(); 
							    }
							    int result = mApplication.getDb().update(
							    		"Scene",
							    		values, where, null);
							    if (result != 1)
							    {
							    	return 21;
							    }
			    			}
							else
							{
								// A new row first gets the type label as its name, which type 0
								// overwrites with the typed name, alongside its general
								// identifier.
								values.put("sceneType", mSceneType);
								values.put("name", 
										getSceneTypeAsString(mSceneType));
								if (mSceneType == 0)
								{
									values.put("identifierGeneralScene", generalSceneID);
									values.put("name", name);
								}
								// The generated row id keys the item rows saved below.
								id = (int) mApplication.getDb().insertOrThrow(
										"Scene", null, values);
							}
							values.clear();
							
							// Now the SceneItemsLoads are saved
							String where = "associatedScene=" + String.valueOf(id);
							// Old loads for the scene are deleted first, so the stored set matches
							// the list, removals included; only type 200 items go to
							// SceneItemLoad.
							mApplication.getDb().delete("SceneItemLoad", where, null);
							for (SceneItem sceneItem : mSceneItemList)
							{
								if (sceneItem.getModType() == 200)
								{
									// Others are saved as SceneItemLoad
									values.put("moduleType", String.valueOf(200));
									values.put("value", String.valueOf(sceneItem.getCommand()));
									values.put("associatedScene", String.valueOf(id));
									values.put("associatedZone", String.valueOf(sceneItem.getZone().getCode()));
									mApplication.getDb().insertOrThrow("SceneItemLoad", null, values);
									values.clear();
								}
							}
							values.clear();
							
							// And now the SceneItems are saved
							where = "associatedScene=" + String.valueOf(id);
							// Same replace-all for SceneItem, taking every item not of type 200.
							mApplication.getDb().delete("SceneItem", where, null);
							for (SceneItem sceneItem : mSceneItemList)
							{
								if (sceneItem.getModType() != 200)
								{
									// The rest are saved as SceneItem
									values.put("moduleType", String.valueOf(sceneItem.getModType()));
									values.put("value", String.valueOf(sceneItem.getCommand()));
									values.put("associatedScene", String.valueOf(id));
									values.put("associatedZone", String.valueOf(sceneItem.getZone().getCode()));
									mApplication.getDb().insertOrThrow("SceneItem", null, values);
									values.clear();
								}
							}
							
							// Increments synchronizationId in every General row after each
							// successful save.
							mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");
							
							ret = 13;	// OPOK
						}
				    	catch (Exception e)
		    			{
				    		e.printStackTrace();
		    				ret = 21;	// Database error
		    			}
						break;
					// For OPER and unknown replies, the task only sets the alert text and returns
					// 0; handleMessage then shows that alert.
					case OPER:	// The operation has generated an error
						mAlertBox.setTitle(R.string.op_err);
						mAlertBox.setMessage(R.string.op_err);
						ret = 0;
						break;
					default:
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						ret = 0;
						break;
				}
			}
			
			return ret;
		}
		
		protected void onPostExecute(Integer result)
		{
			try
			{ 
				// The dialog may no longer be attached to a window, so an IllegalArgumentException
				// from dismiss is ignored.
				if (dialog.isShowing()) dialog.dismiss();
			}
			catch (IllegalArgumentException e) {}
			// The result code is posted to IncomingHandler, created in onCreate on the main
			// thread, which passes it to handleMessage.
			if (result != null) mInHandler.sendEmptyMessage(result);
	        super.onPostExecute(result);
		}
	}
}
