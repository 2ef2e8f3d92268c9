// Stand-in for the host messenger app's MediaController: only the members this plug-in calls.
package org.telegram.messenger;

public class MediaController {

    /** One gallery image (or video): ids, date, file path, EXIF orientation. */
    public static class PhotoEntry {
        public int bucketId;
        public int imageId;
        public long dateTaken;
        public String path;
        public int orientation;
        public boolean isVideo;
        /** Path of an edited copy of the image, if any. */
        public String imagePath;
        public boolean canDeleteAfter;

        public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation, boolean isVideo) {
            this.bucketId = bucketId;
            this.imageId = imageId;
            this.dateTaken = dateTaken;
            this.path = path;
            this.orientation = orientation;
            this.isVideo = isVideo;
        }

        /** Drops the edited copy; the entry goes back to its original file. */
        public void reset() {
            // The host app's reset also drops the caption, crop, filters and paint of the entry.
            imagePath = null;
        }
    }
}
