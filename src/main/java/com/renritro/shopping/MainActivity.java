package com.renritro.shopping;

import android.os.Bundle;

import com.renritro.shopping.shoppingcordovaplugin.TNDActivity;

/**
 * Entry activity; TNDActivity supplies the web view setup and launchUrl used below.
 */
public class MainActivity extends TNDActivity {

    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which must run before loadUrl can use the web view.
        loadUrl(launchUrl);
    }    
}
