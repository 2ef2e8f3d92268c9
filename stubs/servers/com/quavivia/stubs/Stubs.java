// Starts the server stand-ins the app talks to, inside this JVM: the partner server, the pin server
// and the outside HTTPS services (Kontur, Yandex geocoder, Mercury).
package com.quavivia.stubs;

public class Stubs {

    /** Starts the stand-ins not running yet; calling it again changes nothing. */
    public static synchronized void startAll() {
        PartnerServer.start();
        PinServer.start();
        ExternalServers.start();
    }

    /** Reloads every stand-in's data and forgets what it was sent. */
    public static void resetAll() {
        PartnerServer.reset();
        PinServer.reset();
        ExternalServers.reset();
    }
}
