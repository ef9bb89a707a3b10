/*
 * Shows and sets a temperature setpoint for the zones passed in the "zones" extra. Background
 * tasks query one zone's readings, or send a setpoint to each zone in turn. They leave their
 * results in fields and in the shared alert builder, then post an integer code to IncomingHandler,
 * and handleMessage applies it to the views on the UI thread. The plus and minus buttons only edit
 * the displayed setpoint text. The modify button parses that text, shows it as formatted by
 * DirectMessage, and starts the order task. The order task also saves each zone as a favorite.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.dbentities.Favorite;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

public class TemperatureMenu extends ListActivity 
{
	private List<Zone> mZoneList;
	private ZoneAdapter mAdapter;
	private DirectMessage mMessage;
	private TextView mTVroomTemp;
	private TextView mTVmoduleTemp;
	private Button mBplus, mBless, mBmodify;
	private IncomingHandler mInHandler;
	/**
	 * Read from the "heating_units" preference; it is -1 when unset, which takes the Celsius
	 * branches everywhere.
	 */
	private int mUnits;
	/**
	 * Written by QueryAsyncTask off the UI thread and read by handleMessage case 3. ERROR_VALUE
	 * marks a reading that could not be parsed.
	 */
	private int mCurrentRoomValueInDegrees;
	private int mCurrentModValueInDegrees;
	/**
	 * The last value the modify button accepted; handleMessage case 4 formats and displays it.
	 */
	private int mCurrentInstructionValue;
	private int mModuleType;
	private String LOG_TAG = "TemperatureMenu";
	public static final int ERROR_VALUE = -1;
	public static final int CELSIUS_MAX_VALUE = 30;
	public static final int CELSIUS_MIN_VALUE = 0;
	public static final int FAHRENHEIT_MAX_VALUE = 99;
	public static final int FAHRENHEIT_MIN_VALUE = 32;
	private AlertDialog.Builder mAlertBox;
	private BravalinApplication mApplication = null;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.action_temperature_menu);
		mApplication = (BravalinApplication) this.getApplication();
		mInHandler = new IncomingHandler(this);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView)findViewById(R.id.textTitle);
        title.setText(R.string.temp);
        // The module type is fixed for this screen; it is used for building messages, counting a
        // zone's modules and saving favorites.
        mModuleType = 199;
        createAlertDialog();
		// The list must be non-empty, because the initial query below reads element 0.
		mZoneList = (List<Zone>)getIntent().getSerializableExtra("zones");
        mUnits = Prefs.get(this).getInt("heating_units", -1);
		mBplus = (Button) findViewById(R.id.plus_button_temp);
		mBless = (Button) findViewById(R.id.less_button_temp);
		mTVmoduleTemp = (TextView) findViewById(R.id.tv_module_temp);
		mTVroomTemp = (TextView) findViewById(R.id.tv_room_temp);
		mBmodify = (Button) findViewById(R.id.modify_temp);
		mTVmoduleTemp.setBackgroundResource(R.drawable.rounded_corners);
		setButtonsActions();
		mAdapter = new ZoneAdapter(this,mZoneList);
	    this.setListAdapter(mAdapter);
	    // The first query targets the first zone, using that zone's module count from the
	    // database.
	    mMessage = new DirectMessage(1,mZoneList.get(0),mModuleType);
	    mMessage.setModuleCount(mZoneList.get(0).getNumberOfModules(mApplication.getDb(),mModuleType));
	    new QueryAsyncTask().execute(mMessage);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// On return from the background, restarts the task at MainActivity.
		// makeRestartActivityTask clears the existing task stack.
		if (MyLifecycleHandler.isApplicationInBackground())
		{
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
	        ComponentName cn = mainIntent.getComponent();
	        Intent restartIntent = Intent.makeRestartActivityTask(cn);
	        startActivity(restartIntent);
		}
	}
	
	@Override
	protected void onListItemClick(ListView parent, View view, int position, long id) 
	{
		// The existing message is reused, so after an order it is the last order message, re-aimed
		// at the clicked zone.
		Zone zone = (Zone)parent.getItemAtPosition(position);
		mMessage.setZone(zone);
		// The count is 1 while createQueryMessage runs. It is then replaced by the zone's real
		// count, which is the number the ER alert reports.
		mMessage.setModuleCount(1);
		mMessage.createQueryMessage();
		mMessage.setModuleCount(mApplication.getDbHelper().getNumberOfModules(mModuleType,zone.getCode()));
		new QueryAsyncTask().execute(mMessage);
	}
	
	private void createAlertDialog()
	{
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {

	           public void onClick(DialogInterface dialog, int whichButton) {}});
	}
	
	// Unit codes 36 and 136 are shown in Fahrenheit, any other in Celsius
	private void setButtonsActions()
	{
		mBplus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				// Displayed text has the form "<number> ºC" or "ºF", so the number is everything
				// before the first space. Text with no space makes substring throw, and the catch
				// resets to minimum plus one.
				String temperature = mTVmoduleTemp.getText().toString();
				if (mUnits == 36 || mUnits == 136)
				{
					// OFF stands for the minimum, so plus steps to the first real value: "1 ºC" or
					// "33 ºF". At the maximum (30 or 99) the text is left unchanged.
					if (temperature.equalsIgnoreCase("OFF"))
						mTVmoduleTemp.setText(String.valueOf(FAHRENHEIT_MIN_VALUE + 1) + " \u00baF");
					else
					{
						try
						{
							int number = Integer.parseInt(temperature.substring(0,temperature.indexOf(' ')));
							if (number >= FAHRENHEIT_MAX_VALUE) return;
							mTVmoduleTemp.setText(String.valueOf(number+1) + " \u00baF");	
						}catch(Exception e)
						{
							mTVmoduleTemp.setText(String.valueOf(FAHRENHEIT_MIN_VALUE + 1) + " \u00baF");
						}
					}
				}
				else
				{
					if (temperature.equalsIgnoreCase("OFF"))
						mTVmoduleTemp.setText(String.valueOf(CELSIUS_MIN_VALUE + 1) + " \u00baC");
					else
					{
						try
						{
							int number = Integer.parseInt(temperature.substring(0,temperature.indexOf(' ')));
							if (number >= CELSIUS_MAX_VALUE) return;
							mTVmoduleTemp.setText(String.valueOf(number+1) + " \u00baC");	
						}catch(Exception e)
						{
							mTVmoduleTemp.setText(String.valueOf(CELSIUS_MIN_VALUE + 1) + " \u00baC");
						}
					}
					
				}
			}
		});
		
		mBless.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				String temperature = mTVmoduleTemp.getText().toString();
				if (mUnits == 36 || mUnits == 136)
				{
					if (temperature.equalsIgnoreCase("OFF")) return;
					else
					{
						try
						{
							int number = Integer.parseInt(temperature.substring(0,temperature.indexOf(' ')));
							// Decrementing from minimum plus one gives OFF rather than the minimum
							// itself. For example, "33 ºF" becomes OFF and "1 ºC" becomes OFF.
							if (number <= FAHRENHEIT_MIN_VALUE + 1) mTVmoduleTemp.setText("OFF");
							else
							{
								number--;
								mTVmoduleTemp.setText(String.valueOf(number) + " \u00baF");
							}	
						}catch(Exception e)
						{
							mTVmoduleTemp.setText("OFF");
						}
					}
				}
				else
				{
					if (temperature.equalsIgnoreCase("OFF")) return;
					else
					{
						try
						{
							int number = Integer.parseInt(temperature.substring(0,temperature.indexOf(' ')));
							if (number <= CELSIUS_MIN_VALUE + 1) mTVmoduleTemp.setText("OFF");
							else
							{
								number--;
								mTVmoduleTemp.setText(String.valueOf(number) + " \u00baC");
							}	
						}catch(Exception e)
						{
							mTVmoduleTemp.setText("OFF");
						}
					}
					
				}
			}
		});
		
		mBmodify.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				String temperature = mTVmoduleTemp.getText().toString();
				int value;
				// OFF is sent as the minimum value, 0 or 32. Out-of-range or unparsable text sends
				// nothing and leaves the display unchanged.
				if (temperature.equalsIgnoreCase("OFF"))
				{
					if (mUnits == 36 || mUnits == 136)
						value = FAHRENHEIT_MIN_VALUE;
					else value = CELSIUS_MIN_VALUE;
				}
				else
				{
					try
					{
						value = Integer.parseInt(temperature.substring(0,temperature.indexOf(' ')));
						if (mUnits == 36 || mUnits == 136)
						{
							if (value < FAHRENHEIT_MIN_VALUE || value > FAHRENHEIT_MAX_VALUE)
								return;	
						}else
						{
							if (value < CELSIUS_MIN_VALUE || value > CELSIUS_MAX_VALUE)
								return;
						}
					}catch(Exception e){return;}
				}
				mCurrentInstructionValue = value;
				// The display update is posted through the handler before the order task starts.
				mInHandler.sendEmptyMessage(4);
				new OrderAsyncTask().execute(value);
			}
		});
	}
	
	/**
	 * Codes come from the async tasks and the modify button. 0 and 2 show the prepared alert. 1
	 * shows it after putting "?" into the readings. 3 shows the queried values. 4 shows the sent
	 * setpoint.
	 */
	private void handleMessage(Message msg)
	{
		try
		{
			switch (msg.what)
			{
			case 0: mAlertBox.show();
				break;
			case 1:
				if (mUnits == 36 || mUnits == 136)
				{
					mTVroomTemp.setText("? \u00baF");
					// The module field is only replaced when it holds a bare "?", so a value
					// already on screen is kept.
					if (mTVmoduleTemp.getText().toString().equals("?")) mTVmoduleTemp.setText("? \u00baF");
				}
				else
				{
					mTVroomTemp.setText("? \u00baC");
					if (mTVmoduleTemp.getText().toString().equals("?")) mTVmoduleTemp.setText("? \u00baC");
				}
				mAlertBox.show();
				break;
			case 2: mAlertBox.show();
				break;
			case 3:
				
				String units;
				if (mUnits == 36 || mUnits == 136)
					units = "F"; else units = "C";
				if (mCurrentRoomValueInDegrees == ERROR_VALUE)
					mTVroomTemp.setText("? " + "\u00ba" + units);
				else
					mTVroomTemp.setText(String.valueOf(mCurrentRoomValueInDegrees) + " \u00ba" + units);
				
				// Both 0 and 32 show as OFF, whatever the units. Because the query clamps low
				// setpoints to the unit minimum, a Celsius reply of -5 becomes 0 and is also shown
				// as OFF.
				if (mCurrentModValueInDegrees == 0 ||
						mCurrentModValueInDegrees == TemperatureMenu.FAHRENHEIT_MIN_VALUE)
					mTVmoduleTemp.setText("OFF");
				else
				{
					if (mCurrentModValueInDegrees == ERROR_VALUE)
						mTVmoduleTemp.setText("? " + "\u00ba" + units);
					else
						mTVmoduleTemp.setText(String.valueOf(mCurrentModValueInDegrees) + " \u00ba" + units);
				}
				break;
			case 4:
				String text = DirectMessage.getValueToDisplayFromResp(mCurrentInstructionValue, mModuleType,mUnits);
				mTVmoduleTemp.setText(text);
				break;
			}
		}catch(WindowManager.BadTokenException e)
		{
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}
	
	/**
	 * Holds the activity weakly, so queued messages do not keep it alive. Messages arriving after
	 * it is collected are ignored.
	 */
	static class IncomingHandler extends Handler 
    {
        private final WeakReference<TemperatureMenu> mActivity; 

        IncomingHandler(TemperatureMenu activity) 
        {
            mActivity = new WeakReference<TemperatureMenu>(activity);
        }
        @Override
        public void handleMessage(Message msg) 
        {
            TemperatureMenu activity = mActivity.get();
            if (activity != null) 
            {
                activity.handleMessage(msg);
            }
        }
    }
	
	private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer>
	{
		/**
		 * Created when the task is constructed on the UI thread, and dismissed in onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(TemperatureMenu.this, R.style.MyDialogTheme);
		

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
		protected Integer doInBackground(DirectMessage... params) 
		{
			DirectMessage msg = params[0];
			String values = mApplication.getConnection().sendDataAndRcvResp(msg.getMessageString(), 5, 5000);
			// No reply at all is reported as code 2, with the connection title and message
			// prepared on the builder first.
			if(values == null)
			{
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				return 2;
			}
			// For OK_PARAM, field 1 of the comma-separated reply is the room temperature and field
			// 2 is the module setpoint.
			String [] array = values.split(",");
			switch(DirectMessage.getRespCode(values))
				{
				case OK_PARAM:
					try
					{
						mCurrentRoomValueInDegrees = Integer.valueOf(array[1]);
					}catch(NumberFormatException e){mCurrentRoomValueInDegrees = ERROR_VALUE;}
					try
					{
						// A setpoint below the unit minimum is raised to it. For example, a reply
						// of 20 in Fahrenheit becomes 32, which case 3 displays as OFF.
						mCurrentModValueInDegrees = Integer.valueOf(array[2]);
						if (mUnits == 36 || mUnits == 136)
						{if (mCurrentModValueInDegrees < TemperatureMenu.FAHRENHEIT_MIN_VALUE)
							mCurrentModValueInDegrees = TemperatureMenu.FAHRENHEIT_MIN_VALUE;
						}else
						{
							if (mCurrentModValueInDegrees < TemperatureMenu.CELSIUS_MIN_VALUE)
								mCurrentModValueInDegrees = TemperatureMenu.CELSIUS_MIN_VALUE;
						}
					}catch(NumberFormatException e){mCurrentModValueInDegrees = ERROR_VALUE;}
					return 3;
				case ER:
					// The format arguments are the number of reply fields after the first, the
					// message's module count and the zone name.
					mAlertBox.setMessage(String.format(getResources().getString(R.string.
							impossible_to_comm_with), (array.length -1), msg.getModuleCount(), msg.getZone().getName()));
					return 1;
			default:
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				return 0;
				}    
		}
		@Override
		protected void onPostExecute(Integer result) 
		{
			try
			{
				if (dialog.isShowing())
					dialog.dismiss();
			}catch(IllegalArgumentException e){Log.e(LOG_TAG,"QueryCommAsyncTask",e );}
			// doInBackground returns only 0 to 3, so a handler message is always posted.
			if (result != null) mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}
	
	
	
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer>
	{
		private ProgressDialog dialog = new ProgressDialog(TemperatureMenu.this,R.style.MyDialogTheme);
		@Override
		protected void onPreExecute() 
		{
			dialog.setMessage(getString(R.string.sending_consingment));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			// Sends the same value to each zone in order. The loop stops early on a zone with no
			// modules, a missing reply or an unexpected response code.
			int value = params[0];
			boolean thisIsTheFirst = true;
			for (Zone zone : mZoneList)
			{
				int modCount = mApplication.getDbHelper().getNumberOfModules(mModuleType, zone.getCode());
				if (modCount <= 0) return 21;
				// The favorite id is increased once per order, just before the first zone's
				// favorite is saved.
				if (thisIsTheFirst) //if it is the first, generate an id for the favorite
				{
					Favorite.increaseFavID(mApplication.getDb(), mModuleType);
					thisIsTheFirst = false;
				}
				// A single-zone list saves its favorite with the flag false; two or more zones
				// save theirs with it true.
				if (mZoneList.size() < 2) // if it is an individual zone
					Favorite.saveFavorite(mApplication.getDb(),mModuleType,value,false,zone.getCode());
				else
					Favorite.saveFavorite(mApplication.getDb(),mModuleType,value,true,zone.getCode());
				// The field is replaced for each zone, so afterwards it holds the last zone's
				// message, which list clicks then reuse.
				mMessage = new DirectMessage(modCount, zone, mModuleType, value);
				String values = mApplication.getConnection().sendDataAndRcvResp(mMessage.getMessageString(), 5, 5000);
				if(values == null)
				{
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return 2;
				}
				String [] array = values.split(",");
				switch(DirectMessage.getRespCode(values))
				{
				case OK:
					break;
				// An ER reply shows the alert at once through code 0 and continues with the next
				// zone instead of returning.
				case ER:
					mAlertBox.setMessage(String.format(getResources().getString(R.string.
							impossible_to_comm_with), (array.length -1), mMessage.getModuleCount(), mMessage.getZone().getName()));
					mInHandler.sendEmptyMessage(0);
					break;
				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return 2;
				}
			}
			// Null means the loop finished, so onPostExecute posts no message.
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			try
			{
				if (dialog.isShowing())
					dialog.dismiss();
			}catch(IllegalArgumentException e){Log.e(LOG_TAG,"OrderAsyncTask",e );}
			if (result != null) mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Caches a row's name view and the zone shown in it, stored as the row's tag.
	 */
	private class ViewHolder 
	{
		TextView tvZoneName;
		Zone zone;
	}
	
	private class ZoneAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		List<Zone> fullList;
		public ZoneAdapter(Context context,List<Zone> fullList)
		{
			this.fullList = fullList;
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {return fullList.size();}
		public Object getItem(int position) { return fullList.get(position); }
		public long getItemId(int position) { return position; }
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			 ViewHolder holder; 
			 // A recycled row is reused only when it already carries a holder; otherwise a new row
			 // is inflated and tagged.
			 if (convertView != null && convertView.getTag() != null) 
		            holder = (ViewHolder)convertView.getTag();
			 else
			 {
				 // Inflated with a null parent, so the row layout's own layout parameters from its
				 // root are not applied.
				 convertView = mInflater.inflate(R.layout.list_action_selecteds, null);
				 holder = new ViewHolder();
				 holder.tvZoneName = (TextView) convertView.findViewById(R.id.zone_name);
				 convertView.setTag(holder);
			 }

			holder.zone = (Zone)getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());
			convertView.setTag(holder);
			return convertView;
		}
	}
}
