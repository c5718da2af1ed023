/*
 * Builds more-games backends by class name, keeps them by module identifier and runs their work on
 * the UI thread. create() loads the class through createBackend() and stores the instance. init(),
 * dispose() and displayMoreGames() look the backend up and post the call with
 * FrameworkWrapper.getActivity().runOnUiThread, so it runs later and not on the caller's thread.
 * An identifier with no backend is ignored. configure() must come before
 * fireOnPlayButtonClicked(), which sends the event to native code with the callback object it set.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Registry of more-games backends keyed by module identifier. Work is posted to the UI thread, and
 * the play-button event goes to native code through the callback object.
 */
public class MoreGamesManager {

	/**
	 * Calling create() again with the same identifier replaces the stored backend without calling
	 * dispose() on the earlier one.
	 */
	private static HashMap<String, MoreGamesBackend> sBackends = new HashMap<String, MoreGamesBackend>();
	/**
	 * Stays 0 until configure() is called.
	 */
	private static int sCallbackObject = 0;

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}

	/**
	 * Returns false when the class cannot be loaded or built; the map is then left as it was.
	 */
	public static boolean create(final String moduleIdentifier, final String moduleClass, final HashMap<String, String> backendData) {
		boolean result = false;
		MoreGamesBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			result = true;
		}
		return result;
	}

	public static void init(final String moduleIdentifier) {
		final MoreGamesBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}

	public static void dispose(final String moduleIdentifier) {
		// The backend leaves the map before dispose() runs, so any later call for this identifier
		// finds nothing.
		final MoreGamesBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}

	public static void displayMoreGames(final String moduleIdentifier) {
		final MoreGamesBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.displayMoreGames();
				}
			});
		}
	}

	public static void fireOnPlayButtonClicked(String moduleIdentifier) {
		// The native side gets the constant's position, 0 here, so putting a new constant ahead of
		// this one would change the id it receives.
		int methodId = CallbackMethods.CALLBACK_ON_PLAY_BUTTON_CLICKED.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier);
	}

	private static enum CallbackMethods {
		CALLBACK_ON_PLAY_BUTTON_CLICKED
	}

	@SuppressWarnings("unchecked")
	private static MoreGamesBackend createBackend(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
		MoreGamesBackend backend = null;
		try {
			Class<? extends MoreGamesBackend> backendClass = (Class<? extends MoreGamesBackend>)Class.forName(moduleClass);
			// getConstructor finds only a public constructor whose parameter types are exactly
			// (String, HashMap).
			Constructor<? extends MoreGamesBackend> constructor = backendClass.getConstructor(String.class, HashMap.class);
			backend = constructor.newInstance(moduleIdentifier, backendData);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// An exception thrown inside the backend's own constructor arrives here, wrapped.
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return backend;
	}

}
