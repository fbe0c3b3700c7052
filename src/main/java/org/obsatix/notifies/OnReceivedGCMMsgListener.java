/*
 * Callback handed a received push message as an Intent; it returns a boolean.
 */
package org.obsatix.notifies;

import android.content.Intent;

public interface OnReceivedGCMMsgListener {
	boolean onHandleMesssage(Intent data);
}
