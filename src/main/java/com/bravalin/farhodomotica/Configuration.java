/*
 * Shows the configuration menu for one module type, optionally behind a password prompt, and its
 * buttons open the zone add, edit and delete screens and the power-control screen. onCreate
 * finishes when no ModuleType extra is present. Otherwise requestPassword reads the General table
 * and, when requestPasswdInModuleConf is nonzero, loads the stored password and opens the prompt.
 * A wrong entry posts message 9 to the IncomingHandler, which reopens the prompt with the
 * wrong-password title, so the prompt repeats until the right password is entered or Cancel is
 * pressed. Cancel hides the whole layout and every button.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class Configuration extends Activity {
	  
	private static final String LOG_TAG = "Configuration";
	private Button mBaddZone, mBeditZone, mBdelZone, mBpwrControl;
	private ImageView mIVicon;
	private int mModuleType;
	private LinearLayout mLLfullScreen;

	private AlertDialog.Builder mAlertBox;
	/**
	 * Stored password read by getConfPwd; it is null when the query finds no row or fails.
	 */
	private String mConfPassword;
	AlertDialog.Builder mPasswordDialog;
	  
	private BravalinApplication mApplication = null;
	private IncomingHandler mInHandler;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
             
        setContentView(R.layout.config_actions);
        
        mApplication = (BravalinApplication)getApplication();
        mInHandler = new IncomingHandler(this);
        
        createAlertBox();
		
        mLLfullScreen = (LinearLayout) findViewById(R.id.ll_conf_actions);
        mIVicon = (ImageView) findViewById(R.id.iv_conf_icon);
        mBaddZone = (Button) findViewById(R.id.b_config_add);
        mBeditZone = (Button) findViewById(R.id.b_config_edit);
        mBdelZone = (Button) findViewById(R.id.b_config_rmv);
        mBpwrControl = (Button) findViewById(R.id.b_power_control);
        
        final Intent intent = getIntent();
        mModuleType = intent.getIntExtra("ModuleType", -1);

           
        if(mModuleType == -1)
        {
        	finish();
        	return;
        }
        
        requestPassword();
        
        setIcon();
        
        setButtonsActions();
        
    }
	
	/**
	 * Holds the activity only weakly so a queued message does not keep a finished activity in
	 * memory; messages that arrive after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler 
	{
		private final WeakReference<Configuration> mActivity; 

		IncomingHandler(Configuration conf) 
		{
			mActivity = new WeakReference<Configuration>(conf);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			Configuration conf = mActivity.get();
			if (conf != null) 
			{
				conf.handleMessage(msg);

			}
		}
	};
	
	private void handleMessage (Message msg) 
	{
		int type = msg.what;  
		
		// 0 shows the info box, 9 means the entered password was wrong
		switch(type)
		{
			case 0:
			{
				// Showing a dialog from an activity that is finishing fails on Android, so the box
				// is skipped then.
				if( !isFinishing() )
		    		mAlertBox.show();
				break;
			}
			case 9:
			{
				askForPassword(false);
				break;
			}
		}       
    }
	
	private void createAlertBox()
	{
		    	
    	mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

    	mAlertBox.setPositiveButton(R.string.ok_alertbox,
    		new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick(
    					DialogInterface dialog,
    					int which)
    			{                    		
    			}
    		});	
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		if(MyLifecycleHandler.isApplicationInBackground())
		{
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			Intent mStartActivity = Intent.makeRestartActivityTask(intent.getComponent());
			startActivity(mStartActivity);
		}
	}
    
	/**
	 * Returns column 0 of the first row of General; on any exception it prints the trace and
	 * returns null, and the cursor is closed either way.
	 */
	private String getConfPwd()
	{
		int i = 0;
		Cursor cursor = null;
		
		try
		{
			cursor = mApplication.getDb().query("General", 
					new String[]{"instalationPassword"}, 
					null, 
					null, 
					null, 
					null, 
					null);
			
			if (cursor != null && cursor.moveToFirst())
			{		
				return cursor.getString(i);
				
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();

		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return null;
	}

	private void requestPassword() 
	{
		Cursor cursor = null;
		try
		{
			cursor = mApplication.getDb().query("General", new String[]{"requestPasswdInModuleConf"}, null, null, null, null, null);	    	
	    	
			if(cursor != null && cursor.moveToFirst())
			{
				// A stored value of 0 turns the prompt off; an empty General table also leaves the
				// menu open, since nothing is asked.
				if(cursor.getInt(0) == 0)
					return;
				
				mConfPassword = getConfPwd();
				askForPassword(true);
	        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			// Any query failure closes the menu instead of showing it without a check.
			finish();
	        
		}
		finally 
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	/**
	 * The flag only picks the title: true for the first prompt, false for the retry after a wrong
	 * entry.
	 */
	private void askForPassword(boolean settingsIsEmpty) {
			
		final EditText editText = new EditText(this);
		// no suggestions flag combined with a text variation
	    editText.setInputType(524464);
	    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    	    
	    mPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
	    // Not cancelable, so Back or a tap outside cannot dismiss the prompt and skip the check;
	    // only OK or Cancel close it.
	    mPasswordDialog.setCancelable(false);
	    
	    if(settingsIsEmpty)
	     	mPasswordDialog.setTitle(R.string.config_pwd);
	    else
	     	mPasswordDialog.setTitle(R.string.wrong_pwd);
	    
	    mPasswordDialog.setView(editText);
	    mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() 
	    {
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				// Cancel leaves the activity open but empty, so none of the actions can be
				// reached.
				mLLfullScreen.setVisibility(View.GONE);
				mBaddZone.setVisibility(View.GONE);
				mBdelZone.setVisibility(View.GONE);
				mBeditZone.setVisibility(View.GONE);
				mBpwrControl.setVisibility(View.GONE);
			}
		});
	    mPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() 
	    {    	
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// A match simply lets the dialog close; a mismatch goes through the handler, so
				// the new prompt is built after this dialog has closed.
				if(!editText.getText().toString().equals(mConfPassword))
				{
					mInHandler.sendEmptyMessage(9);
				}
			}
	    });
	    
	    if( !isFinishing())
	    	mPasswordDialog.show();  
	    
	}

	private void setButtonsActions() 
	{
		mBaddZone.setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick(View v) 
			{
				// Each zone screen gets the same ModuleType extra this menu was opened with.
				Intent intent = new Intent (Configuration.this, ConfigZone.class);
				intent.putExtra("ModuleType", mModuleType);
				startActivity(intent);
				
			}
			
		});
		
		mBeditZone.setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent (Configuration.this, ConfigEditZone.class);
				intent.putExtra("ModuleType", mModuleType);
				startActivity(intent);
				
			}
			
		});
		
		mBdelZone.setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent (Configuration.this, ConfigDeleteZone.class);
				intent.putExtra("ModuleType", mModuleType);
				startActivity(intent);
				
			}
			
		});
		
		mBpwrControl.setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick(View v) 
			{
				// The power-control screen is started without the module type.
				Intent intent = new Intent (Configuration.this, HeatingPowerControl.class);
				startActivity(intent);
				
			}
			
		});
		
		// power control is only offered for the heating module
		if(mModuleType == 199)
			mBpwrControl.setVisibility(View.VISIBLE);
		
	}

	private void setIcon()
	{
		
		// Module types other than 199, 201 and 202 fall through to the generic icon.
		switch(mModuleType)
		{
			case 199:
			{
				mIVicon.setImageResource(R.drawable.img_climatizacion);
				break;
			}
			case 201:
			{
				mIVicon.setImageResource(R.drawable.img_luces);
				break;
			}
			case 202:
			{
				mIVicon.setImageResource(R.drawable.img_persianas);
				break;
			}
			default:
			{
				mIVicon.setImageResource(R.drawable.img_otros_equipos);
				
			}
		}
	}

}
