/*
 * Holds a fixed sender id constant for cloud messaging registration.
 */
package org.obsatix.notifies;

public final class Config {
	
	final public static String APP_GCM_SENDER_ID = "123456";	
}
