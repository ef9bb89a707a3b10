package com.bravalin.farhodomotica.dialogs;

import android.content.DialogInterface;

/**
 * Provides a callback for the button clicks.
 *
 */
public interface DialogClicks {
	/**
	 * The message is the dialog's tag, letting one caller tell dialogs apart.
	 */
	public void onDialogPositiveClick(DialogInterface dialog, String message);
	public void onDialogNegativeClick(DialogInterface dialog, String message);
}
