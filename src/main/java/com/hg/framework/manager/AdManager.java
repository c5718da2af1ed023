/*
 * Keeps a registry of ad backends keyed by module identifier, builds each one by reflection from a
 * class name, and forwards request, visibility and animation commands to them on the Android UI
 * thread. Callers run configure and create first, then init, which only proceeds while GDPR
 * consent is above NONE. onConsentChanged disposes every backend when consent drops and runs init
 * on each registered one when it rises. Backends report back through the static fire methods.
 * These pass the handle stored by configure, a CallbackMethods ordinal and the module identifier
 * to NativeMessageHandler.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IAdBackendListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AdManager {

	public static final String BACKEND_KEY_COCOS_SCALE_FACTOR = "admanager.internal.cocos2d.scalefactor";
	private static ArrayList<IAdBackendListener> backendListeners = new ArrayList<IAdBackendListener>();
	/**
	 * Shared by every static method; only create adds entries and only dispose removes them. The
	 * map is read and written on the calling thread, while the backend calls themselves are posted
	 * to the UI thread.
	 */
	private static HashMap<String, AdBackend> sBackends = new HashMap<String, AdBackend>();
	/**
	 * Forwarded unchanged to every native callback; stays 0 until configure runs.
	 */
	private static int sCallbackObject = 0;

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Returns false when reflection fails, leaving the map unchanged. A second create with the
	 * same identifier replaces the entry, and the earlier backend gets no dispose call from here.
	 */
	public static boolean create(final String moduleIdentifier, final String moduleClass, final HashMap<String, String> backendData) {
		boolean result = false;
		AdBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			result = true;
		}
		return result;
	}

	public static void init(final String moduleIdentifier) {
		// Backends are only initialised while the consent level is above NONE. Otherwise the call
		// does nothing, and onConsentChanged runs init again once consent rises.
		if (FrameworkWrapper.getGDPRConsent(false) > FrameworkWrapper.GDPR_CONSENT_NONE) {
			final AdBackend backend = sBackends.get(moduleIdentifier);
			// An identifier that was never created, or was already disposed, is silently ignored.
			if (backend != null) {
				FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						backend.init();
					}
				});
			}
		}
	}

	public static void dispose(final String moduleIdentifier) {
		// The entry is removed before the post, so any later call with this identifier finds no
		// backend even while dispose is still queued on the UI thread.
		final AdBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	public static void requestAd(String moduleIdentifier) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestAd();
				}
			});
		}
	}

	public static void setAdVisibility(String moduleIdentifier, final boolean visibility) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.setAdVisibility(visibility);
				}
			});
		}
	}

	/**
	 * Read directly on the calling thread rather than posted, since a value has to be returned; an
	 * unknown identifier yields 0.
	 */
	public static int getAdWidth(String moduleIdentifier) {
		int result = 0;
		AdBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			result = backend.getAdWidth();
		}
		return result;
	}

	/**
	 * Same as getAdWidth: a synchronous read that gives 0 when no backend is registered.
	 */
	public static int getAdHeight(String moduleIdentifier) {
		int result = 0;
		AdBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			result = backend.getAdHeight();
		}
		return result;
	}

	public static void startRemoveAdButtonAnimation(String moduleIdentifier) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.startRemoveAdButtonAnimation();
				}
			});
		}
	}
	
	public static void stopRemoveAdButtonAnimation(String moduleIdentifier, final boolean reenableButton) {
		final AdBackend backend = sBackends.get(moduleIdentifier);
		// Unlike the start call, this one also requires the backend to report itself initialised,
		// and that check runs on the calling thread before posting.
		if (backend != null && backend.isInitialized()) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.stopRemoveAdButtonAnimation(reenableButton);
				}
			});
		}
	}
	
	/**
	 * Loads moduleClass by name and calls its public (String, HashMap) constructor with the
	 * identifier and config map. Each caught reflection failure, including an exception thrown
	 * inside that constructor, is printed and leaves null, which create turns into false.
	 */
	@SuppressWarnings("unchecked")
	private static AdBackend createBackend(String moduleIdentifier, String moduleClass,
			HashMap<String, String> backendData) {
		AdBackend backend = null;
		try {
			Class<? extends AdBackend> backendClass = (Class<? extends AdBackend>)Class.forName(moduleClass);
			Constructor<? extends AdBackend> constructor = backendClass.getConstructor(String.class, HashMap.class);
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
	
	public static void onConsentChanged(int consentDifference) {
		
		// Only the sign matters. For example, -1 disposes and removes every backend, so a later +1
		// finds an empty map and inits nothing until create is called again; 0 does nothing.
		if (consentDifference < 0)  {
			disposeAllBackends();
		} else if (consentDifference > 0) {
			initAllBackends();
		}
		
	}
	
	private static void initAllBackends() {

		// Iterating the live key set works here because init never changes the map.
		for (String key : sBackends.keySet()) {
			init(key);
		}
		
	}
	
	private static void disposeAllBackends() {

		// The keys are copied first because dispose removes entries, and removing from a HashMap
		// while iterating its own key set would throw ConcurrentModificationException.
		final Set<String> keyCollection = new HashSet<String>(sBackends.keySet());
		for (String key : keyCollection) {
			dispose(key);
		}
		
	}
	
	/**
	 * Adds the given backend listener to the notify list if it has not been
	 * added yet.
	 * 
	 * @param listener
	 *            The backend listener to be notified.
	 */
	public static void registerBackendListener(IAdBackendListener listener) {
		// contains compares with equals, so a listener equal to one already held is not added
		// twice.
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
	public static void unregisterBackendListener(IAdBackendListener listener) {
		backendListeners.remove(listener);
	}

	public static ArrayList<IAdBackendListener> getBackendListeners() {
		// Returns the live list, so changes the caller makes affect the stored listeners.
		return backendListeners;
	}
	
	public static void fireOnRequestAdSuccess(String moduleIdentifier) {
		int methodId = CallbackMethods.CALLBACK_ON_REQUEST_AD_SUCCESS.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier);
	}

	public static void fireOnRequestAdFailure(String moduleIdentifier, AdError errorCode) {
		int methodId = CallbackMethods.CALLBACK_ON_REQUEST_AD_FAILURE.ordinal();		
		// The error is sent as its ordinal in decimal text inside a one-element array; an AdError
		// constant with ordinal 2 goes out as {"2"}.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier, new String[]{String.valueOf(errorCode.ordinal())} );
	}

	public static void fireOnPresentAd(String moduleIdentifier) {
		int methodId = CallbackMethods.CALLBACK_ON_PRESENT_AD.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier);
	}

	public static void fireOnDismissAd(String moduleIdentifier) {
		int methodId = CallbackMethods.CALLBACK_ON_DISMISS_AD.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier);
	}

	public static void fireOnLeaveApplication(String moduleIdentifier) {
		int methodId = CallbackMethods.CALLBACK_ON_LEAVE_APPLICATION.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier);
	}

	public static void fireOnPressRemoveAdButton(String moduleIdentifier) {
		int methodId = CallbackMethods.CALLBACK_ON_PRESS_REMOVE_AD_BUTTON.ordinal();		
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier);
	}
	
	/**
	 * Each constant's ordinal is the method id sent to the native side, from 0 for
	 * CALLBACK_ON_REQUEST_AD_SUCCESS to 5 for CALLBACK_ON_PRESS_REMOVE_AD_BUTTON. Reordering or
	 * inserting constants changes those ids.
	 */
	public static enum CallbackMethods {
		CALLBACK_ON_REQUEST_AD_SUCCESS,
		CALLBACK_ON_REQUEST_AD_FAILURE,
		CALLBACK_ON_PRESENT_AD,
		CALLBACK_ON_DISMISS_AD,
		CALLBACK_ON_LEAVE_APPLICATION,
		CALLBACK_ON_PRESS_REMOVE_AD_BUTTON
	}
	
}
