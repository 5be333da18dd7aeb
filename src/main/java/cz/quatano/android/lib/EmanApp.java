package cz.quatano.android.lib;

import android.app.Application;

import com.bugsense.trace.BugSenseHandler;

/**
 * Generic application class keeping a static instance of itself. Subclasses
 * can set up {@link BugSenseHandler} crash reporting.
 */
public class EmanApp extends Application {
	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static EmanApp instance;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
	
	public static EmanApp getInstance(){
		return instance;
	}

	/**
	 * Sets up BugSense crash reporting with the given key.
	 */
	protected void setupBugsense(String key) {
		BugSenseHandler.setup(this, key);
	}
	
}
