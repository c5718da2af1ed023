/*
 * Registry of interstitial backends keyed by module identifier, built by reflection and driven on
 * the Android UI thread. Callers configure the callback handle, create a backend and init it,
 * which is skipped while GDPR consent is NONE. They then request an interstitial, poll
 * isInterstitialReady and show it. onConsentChanged disposes every backend when consent drops and
 * runs init on each registered one when it rises. Backends report progress through the fire
 * methods, which send a CallbackMethods ordinal, the module identifier and sometimes a numeric
 * argument to NativeMessageHandler.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IInterstitialBackendListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class InterstitialManager {

	private static ArrayList<IInterstitialBackendListener> backendListeners = new ArrayList<IInterstitialBackendListener>();
	/**
	 * Only create adds entries and only dispose removes them; all lookups happen on the calling
	 * thread.
	 */
	private static HashMap<String, InterstitialBackend> sBackends = new HashMap<String, InterstitialBackend>();
	/**
	 * It is 0 until configure is called and is forwarded as is to every native callback.
	 */
	private static int sCallbackObject = 0;

	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Returns false when reflection fails. A reused identifier replaces the entry without
	 * disposing the previous backend.
	 */
	public static boolean create(final String moduleIdentifier, final String moduleClass, final HashMap<String, String> backendData) {
		boolean result = false;
		InterstitialBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			result = true;
		}
		return result;
	}

	public static void init(final String moduleIdentifier) {
		// Backends are only initialised while the consent level is above NONE; onConsentChanged calls
		// init again when consent rises.
		if (FrameworkWrapper.getGDPRConsent(false) > FrameworkWrapper.GDPR_CONSENT_NONE) {
			final InterstitialBackend backend = sBackends.get(moduleIdentifier);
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
		// Removed before posting, so calls made afterwards find nothing even while dispose is
		// still queued.
		final InterstitialBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	public static void requestInterstitial(String moduleIdentifier) {
		final InterstitialBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestInterstitial();
				}
			});
		}
	}

	/**
	 * Answered synchronously on the calling thread, not posted; false when no backend is
	 * registered.
	 */
	public static boolean isInterstitialReady(String moduleIdentifier) {
		boolean result = false;
		InterstitialBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			result = backend.isInterstitialReady();
		}
		return result;
	}

	public static void showInterstitial(String moduleIdentifier) {
		final InterstitialBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.showInterstitial();
				}
			});
		}
	}
	
	/**
	 * Instantiates moduleClass through its public (String, HashMap) constructor. Each caught
	 * reflection failure, including one thrown by the constructor, is printed and yields null, so
	 * create returns false.
	 */
	@SuppressWarnings("unchecked")
	private static InterstitialBackend createBackend(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
		InterstitialBackend backend = null;
		try {
			Class<? extends InterstitialBackend> backendClass = (Class<? extends InterstitialBackend>)Class.forName(moduleClass);
			Constructor<? extends InterstitialBackend> constructor = backendClass.getConstructor(String.class, HashMap.class);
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
		
		// Only the sign counts. For example, -2 disposes and removes everything, so a following +1
		// has nothing to init until create runs again; 0 changes nothing.
		if (consentDifference < 0)  {
			disposeAllBackends();
		} else if (consentDifference > 0) {
			initAllBackends();
		}
		
	}
	
	private static void initAllBackends() {

		// The live key set can be iterated here because init does not modify the map.
		for (String key : sBackends.keySet()) {
			init(key);
		}
		
	}
	
	private static void disposeAllBackends() {

		// The keys are copied first because dispose removes map entries, and removing from a
		// HashMap while iterating its key set would throw ConcurrentModificationException.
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
	public static void registerBackendListener(IInterstitialBackendListener listener) {
		// Uses equals, so a listener equal to one already registered is not added again.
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
	public static void unregisterBackendListener(IInterstitialBackendListener listener) {
		backendListeners.remove(listener);
	}

	public static ArrayList<IInterstitialBackendListener> getBackendListeners() {
		// Returns the live list, so the caller's edits change the stored listeners.
		return backendListeners;
	}
	
	public static void fireOnInterstitialReceived(String moduleIdentifier) {
		int methodId = CallbackMethods.CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier);
	}

	public static void fireOnRewardedInterstitialReceived(String moduleIdentifier, int reward) {
		int methodId = CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_RECEIVED.ordinal();
		// The reward is sent as decimal text in a one-element array, so 50 becomes {"50"}.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier, new String[]{String.valueOf(reward)} );
	}

	public static void fireOnRewardedInterstitialFinished(String moduleIdentifier, int reward) {
		// A reward of 0 or less sends no callback at all, so only finished rewarded interstitials
		// with a positive reward are reported.
		if (reward > 0) {
			int methodId = CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_FINISHED.ordinal();
			NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier, new String[]{String.valueOf(reward)} );
		}
	}

	public static void fireOnFailedToReceiveInterstitial(String moduleIdentifier, InterstitialErrors errorCode) {
		int methodId = CallbackMethods.CALLBACK_FAILED_INTERSTITIAL.ordinal();
		// The error is sent as its ordinal: INTERSTITIAL_ERROR_NO_FILL goes out as {"1"} and
		// INTERSTITIAL_ERROR_UNKNOWN as {"3"}.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier, new String[]{String.valueOf(errorCode.ordinal())});
	}

	public static void fireOnPresentInterstitial(String moduleIdentifier) {
		int methodId = CallbackMethods.CALLBACK_PRESENT_INTERSTITIAL.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier);
	}

	public static void fireOnInterstitialDismissed(String moduleIdentifier) {
		int methodId = CallbackMethods.CALLBACK_DISMISS_INTERSTITIAL.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier);
	}

	public static void fireOnLeaveApplication(String moduleIdentifier) {
		int methodId = CallbackMethods.CALLBACK_LEAVE_APPLICATION.ordinal();
		NativeMessageHandler.fireNativeCallback(sCallbackObject, methodId, moduleIdentifier);
	}
	
	public static enum InterstitialRequestStatus {		
		INTERSTITIAL_REQUESTED,
		INTERSTITIAL_AVAILABLE,
		INTERSTITIAL_FAILED		
	}

	/**
	 * fireOnFailedToReceiveInterstitial transmits these ordinals, so reordering the constants
	 * changes the codes sent.
	 */
	public static enum InterstitialErrors {			
		INTERSTITIAL_ERROR_NETWORK,
		INTERSTITIAL_ERROR_NO_FILL,
		INTERSTITIAL_ERROR_INVALID_REQUEST,
		INTERSTITIAL_ERROR_UNKNOWN
	}

	/**
	 * Ordinals 0 to 6 are the method ids the fire methods send, from
	 * CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED = 0 to CALLBACK_LEAVE_APPLICATION = 6. Inserting or
	 * reordering constants shifts them.
	 */
	public static enum CallbackMethods {			
		CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_FINISHED,
		CALLBACK_FAILED_INTERSTITIAL,
		CALLBACK_PRESENT_INTERSTITIAL,
		CALLBACK_DISMISS_INTERSTITIAL,
		CALLBACK_LEAVE_APPLICATION
	}

}
