/*
 * Runs the inherited initialization and then sets the inherited initActivityTV field to false once
 * super.onCreate has returned.
 */
package com.pririvex.anysign.anysignjs.view;

import android.os.Bundle;

public class HandDevicesInitializationActivity extends InitializationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActivityTV = false;
    }
}
