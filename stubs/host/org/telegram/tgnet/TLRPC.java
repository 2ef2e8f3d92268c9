// Stand-in for the host messenger app's TLRPC types: only the members this plug-in calls.
package org.telegram.tgnet;

public class TLRPC {

    /** Size of a saved image. */
    public static class PhotoSize {
        public int w;
        public int h;
    }

    public static class TL_channelLocation {
    }

    public static class User {
    }
}
