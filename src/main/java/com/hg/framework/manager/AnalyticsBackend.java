package com.hg.framework.manager;

/**
 * An analytics module that AnalyticsManager creates by class name, through a public
 * (String moduleIdentifier, HashMap&lt;String, String&gt; backendData) constructor.
 */
public interface AnalyticsBackend
{
    void init();

    void dispose();

    void logEvent(String eventName);

    void logEvent(String eventName, int eventValue);

    void logEvent(String eventName, String parameterName, String parameterValue);

    void logEvent(String eventName, String parameterName, int parameterValue);

    void logEvent(String eventName, String parameterName, String parameterValue, int eventValue);

    void enterView(String viewName);
}
