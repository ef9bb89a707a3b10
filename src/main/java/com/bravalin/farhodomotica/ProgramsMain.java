/*
 * Lists the zones that have modules of the module type given in the launching intent, each with
 * its programming status read from the local SQLite database, and lets the user pick one zone,
 * several, or all before opening ProgOptionsMenu with the chosen zones. Three checked views set
 * the selection mode. In one-zone mode a row tap launches straight away; otherwise rows show
 * checkboxes and a proceed button sends the checked rows. Each onResume rebuilds the list and
 * adapter through setCurrentStatus and starts a sync check whose results come back through
 * IncomingHandler, where messages 48, 49 and 51 rebuild the list again.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.programs.ProgOptionsMenu;
import com.bravalin.farhodomotica.programs.Program;
import com.bravalin.farhodomotica.utils.Constants;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProgramsMain extends ListActivity {

	private static final String					LOG_TAG					= "ProgramsMain";

	private BravalinApplication					mApplication			= null;

	private CheckedTextView						mChkOneZone, mChkMultipleZones, mChkAllZones;
	/**
	 * Reassigned by getAllZones in onResume and by getZonesWithProgrammationState; the latter
	 * writes statuses into its Zone objects and returns this same list.
	 */
	private List<Zone>							mZoneFullList;								// Todas las zonas.
	private List<Zone>							mProgrammedZones;							// Zonas con su estado de programacion (o todas)
	private ZoneAdapter							mAdapter;
	private Button								mBproceed;
	/**
	 * True while one-zone mode is active; the all-zones click uses it to choose between launching
	 * at once and checking every row.
	 */
	private boolean								prevStateOneZoneButton;
	private IncomingHandler						mInHandler;
	private ProgressDialog						mProgressBar;
	private AlertDialog.Builder					mAlertBox;
	/**
	 * Scroll position captured in onPause and re-applied whenever the list is rebuilt, so
	 * returning to this screen keeps the viewport.
	 */
	private int									mCurrentPosition		= 0, mTopOffset = 0;
	/**
	 * Read from the launching intent; a missing extra gives -1 and finishes the activity, and the
	 * value 200 switches every query to the Load tables.
	 */
	private int									mModuleType;

	/**
	 * Cached row subviews stored as the row view's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {

		TextView	tvZoneName;
		TextView	tvProgStatus;
		ImageView	ivIcon, ivArrow;
		CheckBox	cb;

	}

	@Override
	public void onCreate( Bundle aSavedInstanceState ) {
		super.onCreate( aSavedInstanceState );
		this.setContentView( R.layout.programs_zones );
		mApplication = (BravalinApplication) getApplication();
		mInHandler = new IncomingHandler( this );
		createDialogs();

		// Must run before any query, since mModuleType selects tables and filters; finish() does
		// not return early, so onCreate still completes with -1.
		getExtras();

		mChkOneZone = (CheckedTextView) findViewById( R.id.prog_one_zone );
		mChkMultipleZones = (CheckedTextView) findViewById( R.id.prog_some_zones );
		mChkAllZones = (CheckedTextView) findViewById( R.id.prog_all_zones );

		mBproceed = (Button) findViewById( R.id.b_prog_proceed );

		// mAdapter is first assigned in onResume via setCurrentStatus, and the listeners set here
		// rely on it when clicks arrive.
		setButtonsActions();

	}

	@Override
	protected void onResume() {

		// Builds a fresh adapter, so every resume resets the mode to one-zone and drops all row
		// checks.
		setCurrentStatus();
		getListView().setSelectionFromTop( mCurrentPosition, mTopOffset );
		super.onResume();
		// Coming back from the background relaunches MainActivity as a restarted task instead of
		// running the sync check.
		if ( MyLifecycleHandler.isApplicationInBackground() ) {
			MyLifecycleHandler.setApplicationIsInForeground();
			startActivity( Intent.makeRestartActivityTask( new Intent( getApplicationContext(), MainActivity.class ).getComponent() ) );
		} else {
			// Refetches zones without statuses for the sync check; mProgrammedZones was already
			// rebuilt separately by setCurrentStatus above.
			mZoneFullList = getAllZones(); // TODO: No se puede hacer esto al querer volver, tiene que ser solo al update?
			Program.checkSync( this, mInHandler, mModuleType, mZoneFullList );
		}
	}

	@Override
	protected void onRestart() {
		// Clears row checks when returning from another activity; onResume then rebuilds the
		// adapter as well.
		if ( mAdapter != null ) {
			mAdapter.clearChecked();
			mAdapter.notifyDataSetChanged();
		}
		super.onRestart();
	}

	@Override
	protected void onPause() {
		// Saves the first visible row and its pixel offset; with no rows, v is null and the offset
		// is 0.
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt( 0 );
		mTopOffset = ( v == null ) ? 0 : v.getTop();
		super.onPause();
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id ) {
		Log.d( LOG_TAG, "Pulsado la zona " + ( position + 1 ) );
		mCurrentPosition = position;
		Intent mIntent;
		Zone tempZone = (Zone) l.getItemAtPosition( position );

		CheckBox cb = (CheckBox) ( v.findViewById( R.id.checkbox ) );
		// The tap lands on the row, so the checkbox is toggled in code and its new state is copied
		// into the adapter array, where it survives rebinding.
		cb.toggle();
		mAdapter.set( position, cb.isChecked() );

		// Only one-zone mode launches from a row tap; in the other modes the tap just toggles the
		// check.
		if ( mChkOneZone.isChecked() ) {
			mIntent = new Intent( this, ProgOptionsMenu.class );
			ArrayList<Zone> tempZones = new ArrayList<Zone>();
			tempZones.add( tempZone );
			mIntent.putExtra( "zones", tempZones );
			mIntent.putExtra( "ModuleType", mModuleType );
			startActivityForResult( mIntent, 1 );
		}
	}

	private void createDialogs() {

		mAlertBox = new AlertDialog.Builder( this, R.style.MyDialogTheme );
		mAlertBox.setPositiveButton( R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				// Nothing to do.
			}
		} );

	}

	private void getExtras() {

		mModuleType = getIntent().getIntExtra( "ModuleType", -1 );
		if ( mModuleType == -1 )
			finish();

	}

	/**
	 * Loads zones via getAllZones, then reads status and zone pairs from Program filtered by
	 * programType, or from ProgramLoad for type 200, and copies each matching status onto the zone
	 * with that code. Returns null if there are no zones or the query fails, otherwise the list
	 * held in mZoneFullList. Example: for zones with codes 3 and 5 and a single row (status 1,
	 * zone 5), zone 5 receives setProgramStatus(1) and zone 3 is left unchanged.
	 */
	private List<Zone> getZonesWithProgrammationState() {
		SQLiteDatabase mDb = mApplication.getDb();
		mZoneFullList = getAllZones();

		if ( mZoneFullList == null || mZoneFullList.isEmpty() ) {
			mZoneFullList = new ArrayList<Zone>();
			return null;
		}

		Cursor mCur = null;
		try {
			if ( mModuleType != 200 ) {
				mCur = mDb.query( "Program", new String[] { "status", "associatedZone" }, "programType = " + mModuleType, null, null, null, "1 ASC" );
			} else {
				mCur = mDb.query( "ProgramLoad", new String[] { "status", "associatedZoneLoad" }, null, null, null, null, "1 ASC" );
			}

			List<Integer> tempZoneStatus, tempAssZones;
			// The loop below reads tempZoneStatus at the same index j as tempAssZones, relying on
			// both lists pairing up row for row.
			tempAssZones = Constants.getIntegerList( mCur, 1, true );
			tempZoneStatus = Constants.getIntegerList( mCur, 0, false );

			/* Ahora modificamos nuestro array de zonas, para indicar qu√© estado de programacion tienen. */
			if ( tempAssZones != null ) {
				for ( int i = 0; i < mZoneFullList.size(); i++ ) {
					int tempZoneCode = mZoneFullList.get( i ).getCode();
					// There is no break, so if a zone appears in several rows the status from the
					// last matching row wins.
					for ( int j = 0; j < tempAssZones.size(); j++ ) {
						if ( tempZoneCode == tempAssZones.get( j ) ) {
							mZoneFullList.get( i ).setProgramStatus( tempZoneStatus.get( j ) );
						}
					}
				}
			}
			return mZoneFullList;
		} catch ( Exception e ) {
			e.printStackTrace();
			return null;
		} finally {
			if ( mCur != null && !mCur.isClosed() )
				mCur.close();
		}

	}

	/**
	 * Finds the zones linked to modules of mModuleType in Module, or in ModuleLoad and ZoneLoad
	 * for type 200, then fetches each zone's name by identifier with one query per zone. It
	 * returns null when no zone is linked or when any exception occurs; the catch prints the
	 * exception and does not rethrow it.
	 */
	private List<Zone> getAllZones() {

		SQLiteDatabase mDb = mApplication.getDb();
		Cursor mCur = null;
		List<Zone> tempFullZoneList;
		try {
			if ( mModuleType != 200 ) {
				// Buscamos las zonas que tienen modulos asociados
				mCur = mDb.query( "Module", new String[] { "id", "associatedZone" }, "moduleType = " + mModuleType, null, null, null, "1 ASC" );
				List<Integer> zonesWithModules;
				zonesWithModules = Constants.getIntegerList( mCur, 1, true );
				if ( zonesWithModules != null ) {
					tempFullZoneList = new ArrayList<Zone>();
					String[] resultColumns = new String[] { "name" };
					for ( int zoneId : zonesWithModules ) {
						// Closes the previous cursor before mCur is reused, so only one cursor is
						// open at a time; finally closes the last one.
						if ( mCur != null && !mCur.isClosed() )
							mCur.close();
						mCur = mDb.query( "Zone", resultColumns, "identifier = " + zoneId, null, null, null, null );
						// If the zone row is missing, moveToFirst fails and getString throws, so
						// the catch below discards the whole list and returns null.
						mCur.moveToFirst();
						tempFullZoneList.add( new Zone( zoneId, mCur.getString( 0 ) ) );
					}
				} else {
					tempFullZoneList = null;
				}
			} else {
				// Buscamos las zonas que tienen modulos asociados
				mCur = mDb.query( "ModuleLoad", new String[] { "id", "associatedZone" }, "moduleType = " + mModuleType, null, null, null, "1 ASC" );
				List<Integer> zonesWithModules;
				zonesWithModules = Constants.getIntegerList( mCur, 1, true );
				if ( zonesWithModules != null ) {
					String[] resultColumns = new String[] { "name" };
					tempFullZoneList = new ArrayList<Zone>();
					for ( int zoneId : zonesWithModules ) {
						if ( mCur != null && !mCur.isClosed() )
							mCur.close();
						mCur = mDb.query( "ZoneLoad", resultColumns, "identifier = " + zoneId, null, null, null, null );
						mCur.moveToFirst();
						tempFullZoneList.add( new Zone( zoneId, mCur.getString( 0 ) ) );
					}
				} else {
					tempFullZoneList = null;
				}
			}
			return tempFullZoneList;
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			if ( mCur != null && !mCur.isClosed() )
				mCur.close();
		}
		return null;

	}

	/**
	 * Maps checked indices back to mProgrammedZones, relying on the adapter array having the same
	 * length and order. Example: [false, true, true] returns the second and third zones.
	 */
	private ArrayList<Zone> getSelectedZones() {

		ArrayList<Zone> selectedZones = new ArrayList<Zone>();

		boolean[] selectedArray = mAdapter.getItemSelection();
		if ( selectedArray == null )
			return new ArrayList<Zone>();
		for ( int i = 0, len = selectedArray.length; i < len; i++ ) {
			if ( selectedArray[i] ) {
				selectedZones.add( mProgrammedZones.get( i ) );
			}
		}

		return selectedZones;
	}

	/**
	 * Resets to one-zone mode with the proceed button hidden; runs on every list rebuild.
	 */
	private void initialState() {

		mChkOneZone.setChecked( true );
		prevStateOneZoneButton = true;
		mChkMultipleZones.setChecked( false );
		mChkAllZones.setChecked( false );
		mBproceed.setVisibility( View.GONE );

	}

	private void setButtonsActions() {

		mChkOneZone.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Acts only when one-zone mode is not already on; switching to it also unchecks
				// every row.
				if ( !mChkOneZone.isChecked() ) {
					mChkOneZone.toggle();
					mBproceed.setVisibility( View.GONE );
					prevStateOneZoneButton = true;
					/* Desmarcar todos */
					mChkMultipleZones.setChecked( false );
					mChkAllZones.setChecked( false );
					mAdapter.setItemSelection( false );
					mAdapter.notifyDataSetChanged();
				}
			}
		} );
		// Keeps the existing row checks and shows the proceed button; the redraw swaps the row
		// arrows for checkboxes.
		mChkMultipleZones.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( !mChkMultipleZones.isChecked() ) {
					mChkMultipleZones.toggle();
					mBproceed.setVisibility( View.VISIBLE );
					/* Desmarcar todos */
					mChkOneZone.setChecked( false );
					mChkAllZones.setChecked( false );
					prevStateOneZoneButton = false;
					mAdapter.notifyDataSetChanged();
				}
			}
		} );
		mChkAllZones.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// From one-zone mode, tapping all-zones launches the options screen with every
				// zone without changing the checked views; otherwise it checks all rows and leaves
				// the launch to the proceed button.
				if ( prevStateOneZoneButton ) {
					Intent mIntent = new Intent( ProgramsMain.this, ProgOptionsMenu.class );
					// mProgrammedZones is always an ArrayList built in this class, so the
					// Serializable cast holds.
					mIntent.putExtra( "zones", (Serializable) mProgrammedZones );
					mIntent.putExtra( "ModuleType", mModuleType );
					startActivityForResult( mIntent, 1 );
				} else {
					mChkAllZones.setChecked( true );
					mAdapter.setItemSelection( true );
				}
			}
		} );
		mBproceed.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				List<Zone> selectedZones = getSelectedZones();
				// Nothing is launched when no row is checked.
				if ( selectedZones == null || selectedZones.isEmpty() )
					return;
				Intent mIntent = new Intent( ProgramsMain.this, ProgOptionsMenu.class );
				mIntent.putExtra( "zones", (Serializable) selectedZones );
				mIntent.putExtra( "ModuleType", mModuleType );
				startActivityForResult( mIntent, 1 );
			}
		} );

	}

	/**
	 * Substitutes an empty list for null so the adapter never wraps null, then resets the mode,
	 * replaces the adapter, which discards all selections, and restores the scroll position.
	 */
	private void setCurrentStatus() {

		mProgrammedZones = getZonesWithProgrammationState(); // TODO: Comprobar si no tiene programacion.

		if ( mProgrammedZones == null )
			mProgrammedZones = new ArrayList<Zone>();

		initialState();

		/* Adapter Zones scroll list */
		mAdapter = new ZoneAdapter(ProgramsMain.this, mProgrammedZones);
		setListAdapter(mAdapter);
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);

	}

	/**
	 * Code 0 shows the alert with whatever title and message it last held, so after a code 2 it
	 * repeats the connection texts. Codes 48, 49 and 51 reload from the database, and any other
	 * code is ignored.
	 */
	private void handleMessage( Message msg ) {

		switch ( msg.what ) {
			case 0:
				mAlertBox.show();
				break;
			case 2:
				mAlertBox.setTitle( R.string.impossible_conn );
				mAlertBox.setMessage( R.string.check_conn );
				mAlertBox.show();
				break;
			case 48:
			case 49:
			case 51:
				setCurrentStatus();
				break;
			default:
				break;
		}
	}

	/**
	 * Holds the activity weakly so a pending message does not keep it alive; messages that arrive
	 * after it has been collected are dropped.
	 */
	static class IncomingHandler extends Handler {

		private final WeakReference<ProgramsMain>	mActivity;

		IncomingHandler( ProgramsMain activity ) {
			mActivity = new WeakReference<ProgramsMain>( activity );
		}

		@Override
		public void handleMessage( Message msg ) {
			ProgramsMain activity = mActivity.get();
			if ( activity != null ) {
				activity.handleMessage( msg );
			}
		}
	}

	/**
	 * itemSelection is sized once from the list at construction, so the list must keep its size
	 * while this adapter is in use.
	 */
	private class ZoneAdapter extends BaseAdapter {

		List<Zone>	fullList;
		private LayoutInflater	mInflater;
		private boolean[]		itemSelection;

		public ZoneAdapter( Context ctx, List<Zone> elements ) {
			this.fullList = elements;
			mInflater = LayoutInflater.from( ctx );
			this.itemSelection = new boolean[fullList.size()];
		}

		@Override
		public int getCount() {
			return fullList.size();
		}

		@Override
		public Object getItem( int position ) {
			return fullList.get( position );
		}

		public int getItemsLength() {

			if ( itemSelection == null )
				return 0;
			else
				return itemSelection.length;

		}

		/**
		 * There is no bounds check, so p must be a valid row index.
		 */
		public void set( int p, boolean value ) {

			itemSelection[p] = value;

		}

		public boolean[] getItemSelection() {

			return itemSelection;

		}

		public void clearChecked() {

			if ( itemSelection != null ) {
				for ( int i = 0, len = itemSelection.length; i < len; i++ ) {
					itemSelection[i] = false;
				}
			}

		}

		/**
		 * Counts the checked rows of the activity's current mAdapter; for example [true, false,
		 * true] gives 2.
		 */
		public int anyChecked() {

			boolean[] selectedArray = mAdapter.getItemSelection();
			int rc = 0;
			for ( int i = 0; i < selectedArray.length; i++ ) {
				if ( selectedArray[i] )
					rc++;
			}
			return rc;

		}

		/**
		 * Sets every row through the activity's current mAdapter, then redraws this adapter.
		 */
		public void setItemSelection( boolean value ) {

			for ( int i = 0; i < mAdapter.getItemsLength(); i++ ) {
				mAdapter.set( i, value );
			}
			notifyDataSetChanged();

		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {

			ViewHolder holder;

			// A view without a holder tag is treated like a missing one and inflated fresh.
			if ( convertView == null || convertView.getTag() == null ) {
				convertView = mInflater.inflate( R.layout.programs_zones_row, null );
				holder = new ViewHolder();
				holder.tvZoneName = (TextView) convertView.findViewById( R.id.chk_prog_zone );
				holder.tvProgStatus = (TextView) convertView.findViewById( R.id.tv_prog_status );
				holder.ivIcon = (ImageView) convertView.findViewById( R.id.iv_prog_row );
				holder.ivArrow = (ImageView) convertView.findViewById( R.id.iv_item_select_arrow );
				holder.cb = (CheckBox) convertView.findViewById( R.id.checkbox );
				convertView.setTag( holder );
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Row decoration follows the mode: an arrow in one-zone mode, a checkbox otherwise.
			if ( mChkOneZone.isChecked() ) {
				holder.cb.setVisibility( View.INVISIBLE );
				holder.ivArrow.setVisibility( View.VISIBLE );
			} else {
				holder.ivArrow.setVisibility( View.INVISIBLE );
				holder.cb.setVisibility( View.VISIBLE );
			}
			holder.tvZoneName.setText( ( (Zone) getItem( position ) ).getName() );
			// Each bind reapplies the stored state, so a recycled row never keeps another row's
			// check.
			holder.cb.setChecked( itemSelection[position] );
			holder.tvProgStatus.setText( getStatus( (Zone) getItem( position ) ) );

			setIcon( holder.ivIcon );
			convertView.setTag( holder );

			return convertView;

		}

		/**
		 * The icon depends only on mModuleType and is the same for every row; unknown types get
		 * the same icon as 200.
		 */
		private void setIcon( ImageView iv ) {

			switch ( mModuleType ) {
				case 199:
					iv.setImageResource( R.drawable.icn_climatizacion );
					break;
				case 201:
					iv.setImageResource( R.drawable.icn_luces );
					break;
				case 200:
					iv.setImageResource( R.drawable.icn_otros_equipos );
					break;
				case 202:
					iv.setImageResource( R.drawable.icn_persianas );
					break;
				default:
					iv.setImageResource( R.drawable.icn_otros_equipos );
					break;
			}

		}

		/**
		 * Any status other than INACTIVE or ACTIVE shows the not-programmed text.
		 */
		private String getStatus( Zone tempZone ) {

			switch ( tempZone.getProgramStatus() ) {
				case INACTIVE:
					return getString( R.string.prog_inactive );
				case ACTIVE:
					return getString( R.string.prog_active );
				default:
					return getString( R.string.not_progrmmed );
			}

		}

		@Override
		public long getItemId( int position ) {
			return position;
		}

	}

}
