/*
 * Checked exception that logs a fixed error line under the tag "Exception" as soon as it is
 * constructed.
 */
package com.meltaRel.Exception;

import android.util.Log;

public class NoSDCardException extends Exception {
	public NoSDCardException() {
		Log.e("Exception", "NoSDCardException");
	}
}
