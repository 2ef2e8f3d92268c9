// Stand-in for the host messenger app's SendMessagesHelper: only the members this plug-in calls.
package org.telegram.messenger;

public class SendMessagesHelper {

    /** A media file to send: its path and whether it is a video. */
    public static class SendingMediaInfo {
        public String path;
        public boolean isVideo;
    }
}
