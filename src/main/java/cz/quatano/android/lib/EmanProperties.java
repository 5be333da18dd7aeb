/*
 * Shared constants: XML namespaces, map API key values and short emergency phone numbers kept as
 * strings.
 */
package cz.quatano.android.lib;

public class EmanProperties {
	
	/** Namespaces, etc */
	public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
	/**
	 * Namespace for the library's own layout attributes, built from the library package name.
	 */
	public static final String LIB_NAMESPACE = "http://schemas.android.com/apk/res/cz.quatano.android.lib";	
	
	/** Map API keys */
	public static final String MAP_DEBUG_API_KEY = "YOUR_MAP_DEBUG_API_KEY";
	public static final String MAP_RELEASE_KEY = "YOUR_MAP_RELEASE_KEY";

	/** PHONE NUMBERS */
	public static final String PHONE_NUMBER_EMERGENCY = "112";
	public static final String PHONE_NUMBER_AMBULANCE = "155";
	public static final String PHONE_NUMBER_FIREMEN = "150";
	public static final String PHONE_NUMBER_POLICE = "158";

}
