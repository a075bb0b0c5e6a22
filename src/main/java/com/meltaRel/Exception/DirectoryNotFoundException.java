/*
 * Checked exception that logs a fixed error line under the tag "Exception" as soon as it is
 * constructed.
 */
package com.meltaRel.Exception;

import android.util.Log;

public class DirectoryNotFoundException extends Exception {

	public DirectoryNotFoundException() {
		Log.e("Exception", "DirectoryNotFoundException");
	}
}
