/*
 * Capacitor host activity; both plugins are registered before super.onCreate, which builds the
 * bridge that exposes them to the web page.
 */
package com.cydera.pos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public final class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(MyKadReaderPlugin.class);
        registerPlugin(SecondaryDisplayPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
