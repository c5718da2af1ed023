package com.hg.framework;

public interface HttpRequestCallback
{
    /**
     * @param statusCode   The HTTP status, or 0 when the request failed.
     * @param responseData The body, or null when there is none.
     */
    void onRequestFinished(int statusCode, byte[] responseData);
}
