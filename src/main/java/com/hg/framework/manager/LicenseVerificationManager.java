package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.ILicenseVerificationBackendListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The license verification manager class is an interface to the available
 * license verification backend modules.
 */
public class LicenseVerificationManager
{

    /**
     * The ordinal of each constant is the method index passed to the native side in
     * fireOnLicenseVerified, so reordering or inserting constants changes which native callback
     * fires.
     */
    public enum CallbackMethods
    {
        CALLBACK_ON_LICENSE_VERIFIED,
    }

    /**
     * The currently registered license verification backend listeners.
     */
    private static ArrayList<ILicenseVerificationBackendListener>               backendListeners    = new ArrayList<ILicenseVerificationBackendListener>();

    /**
     * The collection of registered modules at runtime. Grouped by module
     * identifier.
     */
    private static HashMap<String, LicenseVerificationBackend>                  sBackends           = new HashMap<String, LicenseVerificationBackend>();

    /**
     * Stays 0 until configure is called; fireOnLicenseVerified passes whatever value is held at
     * that moment.
     */
    private static int                                                          sCallbackObject     = 0;

    /**
     * Stores the native callback object used to fire native callbacks.
     *
     * @param callbackObject
     *            a pointer to the native callback class instance.
     */
    public static void configure(int callbackObject)
    {
        sCallbackObject = callbackObject;
    }

    /**
     * Create a new license verification module instance with a module specific
     * identifier. After the module has been created it can be referenced by
     * this identifier to execute plugin specific methods.
     *
     * @param moduleIdentifier
     *            the module identifier e.g. "amazon" or "google".
     * @param moduleClass
     *            the fully qualified name of the module implementation class.
     * @param backendData
     *            the plugin specific string keys mapping to string values.
     */
    public static boolean create(final String moduleIdentifier, String moduleClass,
            HashMap<String, String> backendData)
    {
        // A null result means the class could not be loaded or constructed; the reason is only
        // printed, not returned.
        LicenseVerificationBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
        if (backend != null)
        {
            // An existing backend under the same identifier is replaced in the map, and the
            // replaced instance is not disposed here.
            sBackends.put(moduleIdentifier, backend);
            return true;
        }
        return false;
    }

    /**
     * Initialize the {@link LicenseVerificationBackend}
     * identified by the passed module identifier.
     *
     * @param moduleIdentifier
     *            the module identifier e.g. "amazon" or "google".
     */
    public static void init(final String moduleIdentifier)
    {
        // The lookup happens on the calling thread, while init itself runs later on the UI thread.
        final LicenseVerificationBackend backend = sBackends.get(moduleIdentifier);
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                backend.init();
            }
        });
    }

    /**
     * Dispose the {@link LicenseVerificationBackend}
     * identified by the passed module identifier.
     *
     * @param moduleIdentifier
     *            the module identifier e.g. "amazon" or "google".
     */
    public static void dispose(final String moduleIdentifier)
    {
        // Removed from the map before dispose runs, so lookups already miss it while the UI-thread
        // dispose is still pending.
        LicenseVerificationBackend backend = sBackends.remove(moduleIdentifier);
        if (backend != null)
        {
            // A final copy lets the anonymous Runnable capture the backend.
            final LicenseVerificationBackend disposeBackend = backend;
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    disposeBackend.dispose();
                }
            });
        }
    }

    /**
     * The module class must expose a public constructor taking (String, HashMap). Every reflective
     * failure is printed and yields null, including exceptions thrown by that constructor, which
     * arrive wrapped in InvocationTargetException.
     */
    @SuppressWarnings("unchecked")
    private static LicenseVerificationBackend createBackend(final String moduleIdentifier, String moduleClass,
            HashMap<String, String> backendData)
    {
        LicenseVerificationBackend backend = null;
        try
        {
            Class<LicenseVerificationBackend> clazz = (Class<LicenseVerificationBackend>) Class.forName(moduleClass);
            Constructor<LicenseVerificationBackend> constructor = clazz.getConstructor(String.class,
                    HashMap.class);
            backend = constructor.newInstance(moduleIdentifier, backendData);
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        return backend;
    }

    /**
     * Uses equals-based contains, so each listener is held at most once and registering twice has
     * no effect.
     */
    public static void registerBackendListener(ILicenseVerificationBackendListener listener)
    {
        if (!backendListeners.contains(listener))
        {
            backendListeners.add(listener);
        }
    }

    public static void unregisterBackendListener(ILicenseVerificationBackendListener listener)
    {
        backendListeners.remove(listener);
    }

    /**
     * Returns the live list, so changes made by callers affect registration directly.
     */
    public static ArrayList<ILicenseVerificationBackendListener> getBackendListeners()
    {
        return backendListeners;
    }

    /**
     * Only the native callback fires here; the registered backend listeners are not notified by
     * this method.
     */
    public static void fireOnLicenseVerified(String moduleIdentifier)
    {
        NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_LICENSE_VERIFIED.ordinal(), moduleIdentifier);
    }

}
