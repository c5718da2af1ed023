/*
 * Holds analytics backends in a map keyed by module identifier, creating each one by reflection
 * from a class name and its config map. Every logging and view call looks up the backend and posts
 * the matching backend method to the Android UI thread; unknown identifiers are ignored. The flow
 * is create, then init, then logging calls. dispose removes the entry, so later calls for it do
 * nothing. Nothing is reported back to the native side from here.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class AnalyticsManager {

	/**
	 * Written by create and dispose and read by the other methods, all on the calling thread.
	 */
	private static HashMap<String, AnalyticsBackend> sBackends = new HashMap<String, AnalyticsBackend>();
	
	/**
	 * The callback handle is ignored; this manager stores no handle and sends no native callbacks.
	 */
	public static void configure(int callbackObject) {
		
	}
	
	/**
	 * Returns false if reflection fails. A repeated identifier overwrites the earlier entry
	 * without disposing it.
	 */
	public static boolean create(final String moduleIdentifier, final String moduleClass, final HashMap<String, String> backendData) {
		boolean result = false;
		AnalyticsBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			result = true;
		}
		return result;
	}

	/**
	 * Unlike the ad managers, init does not check consent; it is posted for any created backend.
	 */
	public static void init(final String moduleIdentifier) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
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
		// Removed before the post, so calls made after this see no backend even if dispose has not
		// run yet.
		final AnalyticsBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	public static void logEvent(String moduleIdentifier, final String eventName) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEvent(eventName);
				}
			});
		}
	}
	
	/**
	 * The event value is handed on as a plain int, which selects the (String, int) overload of
	 * backend.logEvent.
	 */
	public static void logEventWithValue(String moduleIdentifier, final String eventName, final int eventValue) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEvent(eventName, eventValue);
				}
			});
		}
	}

	public static void logEventWithStringParameter(String moduleIdentifier, final String eventName, final String parameterName, final String parameterValue) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEvent(eventName, parameterName, parameterValue);
				}
			});
		}
	}
	
	/**
	 * Takes the same number of arguments as logEventWithStringParameter, but the int
	 * parameterValue makes the compiler pick backend.logEvent(String, String, int) instead of the
	 * String overload.
	 */
	public static void logEventWithIntegerParameter(String moduleIdentifier, final String eventName, final String parameterName, final int parameterValue) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEvent(eventName, parameterName, parameterValue);
				}
			});
		}
	}
	
	/**
	 * Sends both the string parameter and a numeric event value in a single backend call.
	 */
	public static void logEventWithStringParameterAndValue(String moduleIdentifier, final String eventName, final String parameterName, final String parameterValue, final int eventValue) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEvent(eventName, parameterName, parameterValue, eventValue);
				}
			});
		}
	}
	
	public static void enterView(String moduleIdentifier, final String viewName) {
		final AnalyticsBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.enterView(viewName);
				}
			});
		}
	}
	
	// private methods
	
	@SuppressWarnings("unchecked")
	private static AnalyticsBackend createBackend(String moduleIdentifier, String moduleClass, HashMap<String,String> backendData) {
		// Requires moduleClass to name a class with a public (String, HashMap) constructor. Any
		// caught reflection failure, including one thrown by that constructor, is printed and null
		// is returned, so create reports false.
		AnalyticsBackend backend = null;
		try {
			Class<? extends AnalyticsBackend> backendClass = (Class<? extends AnalyticsBackend>)Class.forName(moduleClass);
			Constructor<? extends AnalyticsBackend> constructor = backendClass.getConstructor(String.class, HashMap.class);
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

}
