/*
 * Keeps expansion-file backends keyed by module identifier, builds them by reflection, and posts
 * init, dispose and checkForExpansionFiles to the Android UI thread. Results come back through the
 * fire methods, which pass the handle stored by configure, a CallbackMethods ordinal and the
 * module identifier to NativeMessageHandler. configure and create must run before init and
 * checkForExpansionFiles, because each call looks the backend up in the map. An identifier that
 * was never created is ignored everywhere.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IDialogBackendListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class ExpansionFileManager {

	private static ArrayList<IDialogBackendListener> backendListeners = new ArrayList<IDialogBackendListener>();
	private static HashMap<String, ExpansionFileBackend> sBackends = new HashMap<String, ExpansionFileBackend>();
	/**
	 * Passed unchanged to each native callback; it is 0 until configure runs.
	 */
	private static int sCallbackObject = 0;
	
	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Returns false on reflection failure. A reused identifier replaces the entry without
	 * disposing the old backend.
	 */
	public static boolean create(final String moduleIdentifier, final String moduleClass, final HashMap<String, String> backendData) {
		boolean result = false;
		ExpansionFileBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			result = true;
		}
		return result;
	}
	
	/**
	 * No consent check; init is posted for any created backend.
	 */
	public static void init(final String moduleIdentifier) {		
		final ExpansionFileBackend backend = sBackends.get(moduleIdentifier);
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
		// Removal happens before the post, so any later call for this identifier does nothing.
		final ExpansionFileBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	public static void checkForExpansionFiles(final String moduleId) {
		// Looked up on the calling thread; only the check itself is posted to the UI thread.
		final ExpansionFileBackend backend = sBackends.get(moduleId);
		if (backend != null) {			
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.checkForExpansionFiles();
				}
			});	
		}
	}
	
	/**
	 * Looks up moduleClass by name and invokes its public (String, HashMap) constructor. Each
	 * caught reflection error is printed and yields null, which create reports as false.
	 */
	@SuppressWarnings("unchecked")
	private static ExpansionFileBackend createBackend(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
		ExpansionFileBackend backend = null;
		try {
			Class<? extends ExpansionFileBackend> backendClass = (Class<? extends ExpansionFileBackend>)Class.forName(moduleClass);
			Constructor<? extends ExpansionFileBackend> constructor = backendClass.getConstructor(String.class, HashMap.class);
			backend = constructor.newInstance(moduleIdentifier, backendData);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return backend;
	}
	
	/**
	 * Adds the given backend listener to the notify list if it has not been
	 * added yet.
	 * 
	 * @param listener
	 *            The backend listener to be notified.
	 */
	public static void registerBackendListener(IDialogBackendListener listener) {
		// Membership is tested with equals, so equal listeners are kept only once.
		if (!backendListeners.contains(listener)) {
			backendListeners.add(listener);
		}
	}

	/**
	 * Removes the specified backend listener from the notify list.
	 * 
	 * @param listener
	 *            The backend listener to be removed.
	 */
	public static void unregisterBackendListener(IDialogBackendListener listener) {
		backendListeners.remove(listener);
	}

	public static ArrayList<IDialogBackendListener> getBackendListeners() {
		// Hands out the live list, so the caller's changes affect it.
		return backendListeners;
	}
	
	public static void fireOnExpansionFileAvailable(String moduleIdentifier, String expansionFilePath) {
		int methodId = CallbackMethods.CALLBACK_ON_EXPANSIONFILE_AVAILABLE.ordinal();
		// The path is the only element of the argument array sent with the callback.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier, new String[]{expansionFilePath});
	}

	public static void fireOnDownloadCanceled(String moduleIdentifier) {
		int methodId = CallbackMethods.CALLBACK_ON_DOWNLOAD_CANCELED.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier);
	}

	/**
	 * The ordinals are the method ids: 0 for expansion file available and 1 for download canceled.
	 * Reordering the constants changes what the native side receives.
	 */
	private static enum CallbackMethods {
		CALLBACK_ON_EXPANSIONFILE_AVAILABLE,
		CALLBACK_ON_DOWNLOAD_CANCELED
	}
	
}
