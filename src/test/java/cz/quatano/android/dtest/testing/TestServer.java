package cz.quatano.android.dtest.testing;

import java.lang.reflect.Method;

/**
 * The stub server of stubs/server, run once per test JVM. It is reached through the system class loader, so
 * every Robolectric sandbox talks to the same server.
 */
public final class TestServer {

	private TestServer() {
	}

	/** Starts the server unless it runs already, and gives it its stored data back. */
	public static void start() {
		call("start");
		call("reset");
	}

	public static void stop() {
		call("stop");
	}

	/** The JSON array of the request bodies that the named API method or endpoint received. */
	public static String received(String name) {
		return (String) call("received", name);
	}

	/** Replaces the server's data file stubs/data/NAME.json by the given JSON until the next start(). */
	public static void setData(String name, String json) {
		call("setData", name, json);
	}

	private static Object call(String name, String... args) {
		try {
			Class<?> server = ClassLoader.getSystemClassLoader().loadClass("stub.StubServer");
			Class<?>[] types = new Class<?>[args.length];
			java.util.Arrays.fill(types, String.class);
			Method method = server.getMethod(name, types);
			return method.invoke(null, (Object[]) args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
