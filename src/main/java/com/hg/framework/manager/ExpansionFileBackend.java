package com.hg.framework.manager;

/**
 * An expansion-file module that ExpansionFileManager creates by class name, through a public
 * (String moduleIdentifier, HashMap&lt;String, String&gt; backendData) constructor. It reports
 * through ExpansionFileManager's fire methods.
 */
public interface ExpansionFileBackend
{
    void init();

    void dispose();

    void checkForExpansionFiles();
}
