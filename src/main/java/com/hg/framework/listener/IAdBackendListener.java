package com.hg.framework.listener;

/**
 * A listener that the ad manager keeps in its notify list.
 */
public interface IAdBackendListener
{
}
