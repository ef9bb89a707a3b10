/*
 * Shows an AlertDialog around a TimePicker that holds the chosen minute on a quarter hour and puts
 * the chosen time, in the device's time format, in the title. Each change in the picker goes to
 * StartTimeChangedListener, which runs updateDisplay to snap the minute, write it back and
 * retitle. The positive button hands the picker's current hour and minute to the OnTimeSetListener
 * given at construction. Hour, minute and the 24-hour flag are saved to and restored from the
 * dialog's Bundle.
 */
package com.bravalin.farhodomotica.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.bravalin.farhodomotica.R;

import java.text.DateFormat;
import java.util.Calendar;

public class TimePickerDialog15By15 extends AlertDialog implements DialogInterface.OnClickListener,TimePicker.OnTimeChangedListener {

    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String IS_24_HOUR = "is24hour";
    private final DateFormat mDateFormat;
    private final TimePicker mTimePicker;
    private final OnTimeSetListener mCallback;
    /**
     * Reused for every title; updateTitle sets only its hour and minute, so its other fields keep
     * the values from when the dialog was built.
     */
    private final Calendar mCalendar;

    boolean mIs24HourView;
    int mInitialHourOfDay;
    int mInitialMinute;

	private TimePicker.OnTimeChangedListener StartTimeChangedListener = new TimePicker.OnTimeChangedListener(){

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			updateDisplay(view, hourOfDay, minute);
		}

	};
	/**
	 * Does nothing; updateDisplay installs it while writing snapped values back, so those writes
	 * do not run updateDisplay again.
	 */
	private TimePicker.OnTimeChangedListener NullTimeChangedListener = new TimePicker.OnTimeChangedListener(){

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		}

	};

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    /**
     * @param context Parent.
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minuteOfHour The initial minute.
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     */
    public TimePickerDialog15By15(Context context,
            OnTimeSetListener callBack,
            int hourOfDay, int minuteOfHour,
            boolean is24HourView) {
        this(context, android.R.style.Theme_Dialog,
                callBack, hourOfDay, minuteOfHour, is24HourView);
    }

    /**
     * @param context Parent.
     * @param theme the theme to apply to this dialog
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minuteOfHour The initial minute.
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     */
    public TimePickerDialog15By15(Context context,
            int theme,
            OnTimeSetListener callBack,
            int hourOfDay,
            int minuteOfHour,
            boolean is24HourView) {
        super(context, theme);
        // An hour of 24 or more becomes 0, e.g. 24 gives midnight; the minute is not checked.
        if(hourOfDay >= 24)
        	hourOfDay = 0;
        mCallback = callBack;
        mInitialHourOfDay = hourOfDay;
        mInitialMinute = minuteOfHour;
        mIs24HourView = is24HourView;
        mDateFormat = android.text.format.DateFormat.getTimeFormat(context);
        mCalendar = Calendar.getInstance();
        updateTitle(mInitialHourOfDay, mInitialMinute);
        // Only the positive button routes to onClick; the negative button has no listener and just
        // closes the dialog.
        setButton(BUTTON_POSITIVE, context.getText(R.string.accept), this);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel_alertbox), (OnClickListener) null);
        setIcon(R.drawable.ic_dialog_time);
        View view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.time_picker_dialog, null);
        setView(view);
        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
		mTimePicker.setCurrentHour(mInitialHourOfDay);
		mTimePicker.setCurrentMinute(mInitialMinute);
		mTimePicker.setIs24HourView(mIs24HourView);
		// The listener is registered only after the initial values are written, so an initial
		// minute such as 10 is shown as given rather than snapped.
		mTimePicker.setOnTimeChangedListener(StartTimeChangedListener);
    }

	@Override
    public void onClick(DialogInterface dialog, int which) {
        if (mCallback != null) {
            // Clearing focus first lets the picker take in a value still being typed before its
            // hour and minute are read.
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
                    mTimePicker.getCurrentMinute());
        }
    }

    /**
     * Wraps the hour and retitles without snapping; the picker is registered with
     * StartTimeChangedListener, not with this dialog.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if(hourOfDay >= 24)
        	hourOfDay = 0;
        updateTitle(hourOfDay, minute);
    }

    /**
     * When these writes change a value, the picker's listener snaps the minute and refreshes the
     * title, e.g. 9:20 becomes 9:15.
     */
    public void updateTime(int hourOfDay, int minuteOfHour) {
        if(hourOfDay >= 24)
        	hourOfDay = 0;
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minuteOfHour);
    }

    private void updateTitle(int hour, int minute) {
    	if(hour >= 24)
    		hour = 0;
        mCalendar.set(Calendar.HOUR_OF_DAY, hour);
        mCalendar.set(Calendar.MINUTE, minute);
        // The format comes from the device's time setting, so 14:30 may show in 12- or 24-hour
        // form whatever mIs24HourView says.
        setTitle(mDateFormat.format(mCalendar.getTime()));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, mTimePicker.getCurrentHour());
        state.putInt(MINUTE, mTimePicker.getCurrentMinute());
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int hour = savedInstanceState.getInt(HOUR);
        int minute = savedInstanceState.getInt(MINUTE);
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        mTimePicker.setOnTimeChangedListener(StartTimeChangedListener);
        updateTitle(hour, minute);
    }
    
    // Snaps the picked minute to a quarter hour; a single-minute step jumps to the neighbouring quarter.
    private void updateDisplay(TimePicker view, int hourOfDay, int minute){
    	int H = hourOfDay;
    	int M = minute;
    	
    	// Out-of-range minutes fall to default, which shares case 0 and keeps the minute.
    	// Otherwise a minute goes to its nearest quarter, e.g. 23 to 28 give 30, while 1, 16, 31
    	// and 46 go up one quarter and 14, 29, 44 and 59 go down one.
    	switch(minute){
			default:
			case 0:
				break;
			case 1:
				M = 15; 
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				M = 0; 
				break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				M = 15; 
				break;
			case 14:
				M = 0;
				break;
			case 15:
				break;
			case 16:
				M = 30; 
				break;
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				M = 15; 
				break;
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
				M = 30; 
				break;
			case 29:
				M = 15; 
				break;
			case 30:
				break;
			case 31:
				M = 45; 
				break;
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
				M = 30;  
				break;
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
				M = 45; 
				break;
			case 44:
				M = 30;
				break;
			case 45: 
				break;
			case 46: 
				M = 0;  
				break;
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52: 
				M = 45; 
				break;
			// Minutes 53 to 58, like 46, give 0 while H keeps hourOfDay, so 10:55 becomes 10:00.
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58: 
				M = 0; 
				break;
			case 59: 
				M = 45; 
				break;
    	}
    	// The null listener has to be in place during the writes, or setCurrentMinute would
    	// re-enter updateDisplay; StartTimeChangedListener is put back at the end.
    	view.setOnTimeChangedListener(NullTimeChangedListener);
    	view.setCurrentMinute(M);
    	view.setCurrentHour(H);
        updateTitle(H, M);
		view.setOnTimeChangedListener(StartTimeChangedListener);
    }
}
