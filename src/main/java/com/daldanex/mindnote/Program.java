/*
 * Loads saved settings and creates the document folders once at application start, before any
 * activity runs.
 */
package com.daldanex.mindnote;

import android.app.Application;

import com.daldanex.mindnote.utils.AppSettings;
import com.daldanex.mindnote.utils.DocumentManager;

public class Program extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.loadSettings(this);
        DocumentManager.InitDocumentDir(this);
    }
}
