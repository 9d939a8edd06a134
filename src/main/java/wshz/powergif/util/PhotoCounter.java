/*
 * Process-wide list of saved photo paths in capture order. CameraController adds to it and
 * GifMakeActivity reads it.
 */
package wshz.powergif.util;

import java.util.ArrayList;
import java.util.List;

public final class PhotoCounter {
    private static final PhotoCounter instance = new PhotoCounter();
    private final List<String> photos = new ArrayList<String>();

    public static PhotoCounter getInstance() {
        return instance;
    }

    /**
     * Returns the new size, e.g. 1 for the first photo.
     */
    public int add(String path) {
        photos.add(path);
        return photos.size();
    }

    /**
     * The live list, not a copy, so changes made through it change the count.
     */
    public List<String> getPhotos() {
        return photos;
    }

    public int getCount() {
        return photos.size();
    }

    public void clear() {
        photos.clear();
    }
}
