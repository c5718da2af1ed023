/*
 * Four kinds of ad error, one constant each, with no data attached.
 */
package com.hg.framework.manager;

public enum AdError
{
    AD_ERROR_NETWORK,
    AD_ERROR_NO_FILL,
    AD_ERROR_INVALID_REQUEST,
    AD_ERROR_UNKNOWN
}
