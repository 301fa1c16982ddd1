/*
 * Abstract activity base holding only STATE_NONE, set to zero.
 */
package app.dfu;

import android.app.Activity;

public abstract class BaseDfuActivity extends Activity {

	public static final int STATE_NONE;

	static {
		STATE_NONE = 0;
	}
}
