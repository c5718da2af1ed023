/*
 * Stand-in for an analytics service's SDK, a host that is not rebuilt here: it sends nothing and
 * keeps what it is told in EVENTS, one line a call.
 */
package com.hg.stubs;

import com.hg.framework.manager.AnalyticsBackend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AnalyticsBackendStandIn implements AnalyticsBackend
{
    /**
     * The list is static and nothing here clears it, so it gathers the lines of every instance.
     */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private final String mModuleIdentifier;

    public AnalyticsBackendStandIn(String moduleIdentifier, HashMap<String, String> backendData)
    {
        mModuleIdentifier = moduleIdentifier;
    }

    private void keep(String line)
    {
        EVENTS.add(mModuleIdentifier + ": " + line);
    }

    public void init()
    {
        keep("init");
    }

    public void dispose()
    {
        keep("dispose");
    }

    public void logEvent(String eventName)
    {
        keep("event " + eventName);
    }

    public void logEvent(String eventName, int eventValue)
    {
        keep("event " + eventName + " value=" + eventValue);
    }

    public void logEvent(String eventName, String parameterName, String parameterValue)
    {
        keep("event " + eventName + " " + parameterName + "=\"" + parameterValue + "\"");
    }

    public void logEvent(String eventName, String parameterName, int parameterValue)
    {
        keep("event " + eventName + " " + parameterName + "=" + parameterValue);
    }

    public void logEvent(String eventName, String parameterName, String parameterValue, int eventValue)
    {
        keep("event " + eventName + " " + parameterName + "=\"" + parameterValue + "\" value=" + eventValue);
    }

    public void enterView(String viewName)
    {
        keep("view " + viewName);
    }
}
