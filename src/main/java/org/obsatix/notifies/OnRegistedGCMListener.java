/*
 * Callback taking a registration id; the tests give GCMAsyncTask a lambda for it.
 */
package org.obsatix.notifies;

public interface OnRegistedGCMListener {
	void onSuccessRegister(String registeredId);
}
