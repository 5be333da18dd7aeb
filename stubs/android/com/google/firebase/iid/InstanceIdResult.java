// Stand-in for Firebase Cloud Messaging's com.google.firebase.iid.InstanceIdResult (Google's push service is not reachable here): the result of FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid;

/**
 * The registration token of this app install.
 */
public interface InstanceIdResult {

	/**
	 * The token the push registry knows this install by.
	 */
	String getToken();
}
