/*
 * Setup screen for TV devices, identical to InitializationActivity except that it sets the static
 * TV flag ShowActivity reads.
 */
package com.pririvex.anysign.anysignjs.view;

import android.os.Bundle;

public class TVInitializationActivity extends InitializationActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivityTV = true;
    }
}
