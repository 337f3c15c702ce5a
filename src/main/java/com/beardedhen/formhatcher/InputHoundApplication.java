/*
 * Creates one FormDefinitionManager when the Application object is constructed and exposes it
 * statically; the manager is null before that.
 */
package com.beardedhen.formhatcher;

import android.app.Application;

import com.beardedhen.formhatcher.definitions.FormDefinitionManager;

public class InputHoundApplication extends Application {

    private static FormDefinitionManager formManager;

    public InputHoundApplication() {
        super();
        formManager = new FormDefinitionManager(this);
    }

    public static FormDefinitionManager getFormManager() {
        return formManager;
    }

}
