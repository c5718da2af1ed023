package com.hg.framework.manager;

/**
 * A more-games module that MoreGamesManager creates by class name, through a public
 * (String moduleIdentifier, HashMap&lt;String, String&gt; backendData) constructor. It reports
 * through MoreGamesManager's fire method.
 */
public interface MoreGamesBackend
{
    void init();

    void dispose();

    void displayMoreGames();
}
