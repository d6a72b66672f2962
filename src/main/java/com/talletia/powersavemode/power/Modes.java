/*
 * Holds the content URI of the mode table; ModeColumns also inherits the _id column name from
 * BaseColumns.
 */
package com.talletia.powersavemode.power;

import android.net.Uri;
import android.provider.BaseColumns;

public class Modes {
	

	public static class ModeColumns implements BaseColumns {
		private ModeColumns() {
		}

		public static final Uri CONTENT_URI = Uri
				.parse("content://com.talletia.powersavemode.power.provider/mode");

	}
}
