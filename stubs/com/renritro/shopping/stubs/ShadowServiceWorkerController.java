/*
 * Stand-in, not part of the app: Robolectric's WebView has no ServiceWorkerController, which
 * Cordova's SystemWebViewClient asks for at start. This shadow hands out one controller that keeps
 * the client it is given. Registered in src/test/resources/robolectric.properties.
 */
package com.renritro.shopping.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final KeptClientController CONTROLLER = new KeptClientController();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    public static class KeptClientController extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Gives null here, unlike the platform controller, which returns its settings.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
