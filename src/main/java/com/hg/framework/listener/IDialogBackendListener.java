package com.hg.framework.listener;

/**
 * A listener that the expansion-file manager keeps in its notify list.
 */
public interface IDialogBackendListener
{
}
