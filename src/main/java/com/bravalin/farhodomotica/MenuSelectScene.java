/*
 * Shows the general scenes (rows of the Scene table with sceneType 0) as an icon list, and reloads
 * them every time the activity starts. A tap does one of two things. When the launching intent
 * sets AssociationFlag, the chosen Scene goes back to the caller as a result. Otherwise the tap
 * opens SceneActivation with that Scene. The scroll position is saved in onPause and restored in
 * onResume, and a return from the background restarts the task at MainActivity.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.dbentities.Scene;

import java.util.ArrayList;
import java.util.List;

public class MenuSelectScene extends ListActivity {
	
	private static final String LOG_TAG = "MenuSelectScene";
	
	private Cursor mCursor;	
	private BravalinApplication mApplication = null;
	
	private List<Scene> mSceneList = null;
	private SceneAdapter mAdapter;
	private AlertDialog.Builder mAlertBox; 
	private Boolean mAssociationFlag = false;
	
	private int mCurrentPosition = 0; 
	private int mTopOffset = 0;
	
	/**
	 * Row cache kept in each row view's tag, so getView can skip findViewById on recycled rows;
	 * scene is the item last bound to that row.
	 */
	public class ViewHolder {
		TextView tvName;
		ImageView ivIcon;
		Scene scene;
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false, so a plain launch opens scenes for activation rather than picking
        // one.
        mAssociationFlag = this.getIntent().getBooleanExtra("AssociationFlag", false);

        // Android needs the custom title feature requested before setContentView adds content, so
        // this check comes first and the title layout is set only after the content.
        if(mAssociationFlag){
        	//Para cargar el icono apropiado en el titulo
        	this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
        }        
        
        setContentView(R.layout.scenes_menu);
        
		//Titulo custom necesario para mostrar el icono de Sistema
		if (mAssociationFlag) {
			this.getWindow()
					.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,					
					R.layout.custom_title);
	        TextView t = ((TextView) this.findViewById(R.id.textTitle));
	        t.setText(R.string.scenes_title);
		}
               
        // The OK listener is empty, so that button only closes the dialog.
        createAlertBox();        
        
        mApplication = (BravalinApplication) this.getApplication();        
    }    
    
    @Override
	protected void onStart() {
    	
    	// Loading in onStart rebuilds the list and adapter whenever the activity becomes visible
    	// again, so scenes changed elsewhere show up on return.
    	showGeneralScenes();
    	
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Restores the first visible row and its pixel offset captured in onPause, or the top of
		// the list on the first run.
		this.getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		
		super.onResume();
		
		// After the app comes back from the background, the task is cleared and restarted at
		// MainActivity instead of staying on this screen.
		if(MyLifecycleHandler.isApplicationInBackground()) {		    
	        MyLifecycleHandler.setApplicationIsInForeground();
	        startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		}
	}
    
    @Override
	protected void onPause() {
		mCurrentPosition = this.getListView().getFirstVisiblePosition(); 		
		View v = this.getListView().getChildAt(0);
		// getTop of the first child is its offset from the list top, zero or negative when partly
		// scrolled out; with no children the offset is 0.
		mTopOffset = (v == null) ? 0 : v.getTop(); 

		super.onPause();
	}

	@Override
    protected void onDestroy() {
        // getGeneralScenes leaves its cursor open in mCursor, so it is closed here.
        if (mCursor != null && mCursor.isClosed() == false) {
            mCursor.close();
        }
        
        super.onDestroy();
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		mCurrentPosition = position;
		
		Scene selectedScene = (Scene) l.getItemAtPosition(position);
			
		// In association mode the Scene travels back in the result intent with RESULT_OK, and this
		// screen finishes.
		if (mAssociationFlag){
			Intent returnIntent = new Intent(this, SceneAssociation.class);
			returnIntent.putExtra("Scene", selectedScene);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
		else{		
			Intent intent = new Intent(MenuSelectScene.this, SceneActivation.class);
			intent.putExtra("Scene", selectedScene);
			startActivity(intent);
		}		
	}
    
    private void createAlertBox(){
    	
    	mAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);

		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});
    	
    	
    }
    
    /**
     * Builds a Scene from id, identifierGeneralScene and name for each row with sceneType 0.
     * Returns null when no row matches or when any exception is thrown while querying or reading.
     */
    private List<Scene> getGeneralScenes(){
    	List<Scene> scenes = new ArrayList<Scene>();
    	
		mCursor = null;
		
		int sceneId;
		int sceneIdentifier;
		String sceneName;
		
		try {
			
			String[] itemRequest = { "id", "identifierGeneralScene",
					"name" };
			
			// In SQLite an integer in ORDER BY names a result column, so "1 ASC" sorts by id.
			mCursor = mApplication.getDb().query("Scene",
					itemRequest, "sceneType=0", 
					null, null, null, "1 ASC");
				
				if (mCursor != null) { 
					if (mCursor.moveToFirst() == false) {
						return null;
					}					
				}
				
				
				while ((mCursor.isAfterLast() == false)){
					sceneId = mCursor.getInt(0);
					sceneIdentifier = mCursor.getInt(1); 
					
					sceneName = mCursor.getString(2);			

					scenes.add(new Scene(sceneId, sceneIdentifier, 0, sceneName));					
					
					mCursor.moveToNext();
				}

		} catch (Exception ex) {
			//Falta escribir algo aquí
			return null;
		}
    	
		return scenes;
		
    }
    
    private void showGeneralScenes(){
    	mSceneList = getGeneralScenes();
    	
    	// A null from getGeneralScenes becomes an empty list, so the adapter always has a list to
    	// count.
    	if (mSceneList == null){
    		mSceneList = new ArrayList<Scene>();
    	}
    	
		mAdapter = new SceneAdapter(this, mSceneList);
		
		this.setListAdapter(mAdapter);   
		
    }
    
    private class SceneAdapter extends BaseAdapter {
        /* Lista con todas las escenas
        */
        List<Scene> fullList;
    	private LayoutInflater mInflater;
    	
    	public SceneAdapter(Context context, List<Scene> initialList){
	    	
	    	this.fullList = initialList;
	    	this.mInflater = LayoutInflater.from(context);
	    	
    	}
    	
		@Override
		public int getCount() {
			return this.fullList.size();
		}

		@Override
		public Object getItem(int position) {
			
			return this.fullList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
									
			ViewHolder holder;
			
			// A recycled row reuses its holder. Otherwise the row is inflated, its views are
			// looked up once and the scene icon is set, since that icon is the same for every row.
			if ((convertView != null) && (convertView.getTag() != null)) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.simple_icon_row,
						null);
				
				holder = new ViewHolder();

				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_simple_icon_row);
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_simple_icon_row);	
				holder.ivIcon.setImageResource(R.drawable.icn_escena);
				
				convertView.setTag(holder);
			}

			Scene scene = (Scene) getItem(position);
			holder.scene = scene;
			
			holder.tvName.setText(holder.scene.getName());		
			
			convertView.setTag(holder);
			
			return convertView;
		}
		
    }
}
