/*
 * Picks, from the media files and companion banners of a VAST ad, the one closest to a wanted
 * format. Each selection builds a throwaway selector around the current format: items whose type
 * the format accepts compete by a distance score, and if none is accepted, the closest item of any
 * type wins. Formats passed as null to the constructor fall back to MP3/MPEG at the default
 * bitrate and to a 640x640 image.
 */
package com.pelrorio.vast;

import android.util.Log;

import com.pelrorio.format.IFormat;
import com.pelrorio.format.ImageFormat;
import com.pelrorio.format.MediaFormat;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTFile;
import com.pelrorio.vast.model.VASTMedia;

import java.util.List;

public class VASTSelector {
    private static final String TAG = VASTSelector.class.getSimpleName();

    public static final MediaFormat DEFAULT_MEDIA = new MediaFormat(new String[]{MediaFormat.MIMETYPE_AUDIO_MP3, MediaFormat.MIMETYPE_AUDIO_MPEG});
    public static final ImageFormat DEFAULT_IMAGE = new ImageFormat(640, 640);

    private MediaFormat mediaFormat;
    private ImageFormat imageFormat;

    private interface ISelector<T extends VASTFile> {
        T select(final List<T> list);
    }

    /**
     * Holds the selection loop shared by both selectors; subclasses supply only the distance, and
     * a lower distance is better.
     */
    private abstract class BaseSelector<T extends VASTFile, F extends IFormat> implements ISelector<T> {
        protected final F format;

        public BaseSelector(final F format) {
            super();
            this.format = format;
        }

        @Override
        public T select(final List<T> list) {
            T best = null;
            int bestDistance = Integer.MAX_VALUE;
            int anyBestDistance = Integer.MAX_VALUE;
            T anyBest = null;
            // One pass tracks two winners: the closest accepted item and the closest item overall.
            // Ties keep the earlier item because the comparisons are strict, and an empty list
            // returns null.
            for(final T item : list) {
                final int distance = calcDistance(item);
                if (format.contains(item.type) && distance < bestDistance) {
                    bestDistance = distance;
                    best = item;
                }
                if(distance < anyBestDistance) {
                    anyBestDistance = distance;
                    anyBest = item;
                }
            }
            if(best == null) {
                best =  anyBest;
            }
            Log.d(TAG, "select: " + ((best == null) ? "null" : best));
            return best;
        }

        protected abstract int calcDistance(final T item);
    }

    private class MediaSelector extends BaseSelector<VASTMedia, MediaFormat> {

        public MediaSelector(final MediaFormat format) {
            super(format);
        }

        @Override
        protected int calcDistance(VASTMedia item) {
            // With the default format at 320000, a 128000 MP3 scores 192000 and a 320000 OGG
            // scores 0, yet the MP3 is chosen because OGG is not an accepted type.
            return Math.abs(format.bitrate - item.bitrate);
        }
    }

    private class ImageSelector extends BaseSelector<VASTCompanion, ImageFormat> {

        public ImageSelector(final ImageFormat format) {
            super(format);
        }

        @Override
        protected int calcDistance(VASTCompanion item) {
            // The width and height differences are summed as absolute values: a 640x640 target
            // and a 600x600 item give 80.
            return Math.abs(format.width - item.width) + Math.abs(format.height - item.height);
        }
    }

    public VASTSelector(final MediaFormat mediaFormat, final ImageFormat imageFormat) {
        this.mediaFormat = (mediaFormat == null) ? DEFAULT_MEDIA : mediaFormat;
        this.imageFormat = (imageFormat == null) ? DEFAULT_IMAGE : imageFormat;
    }

    public VASTSelector() {
        this(null, null);
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public void setMediaFormat(MediaFormat mediaFormat) {
        // Unlike the constructor, the setters store the format as given, with no default
        // substitution.
        this.mediaFormat = mediaFormat;
    }

    public ImageFormat getImageFormat() {
        return imageFormat;
    }

    public void setImageFormat(ImageFormat imageFormat) {
        this.imageFormat = imageFormat;
    }

    public VASTMedia selectMedia(final List<VASTMedia> list) {
        return new MediaSelector(mediaFormat).select(list);
    }

    public VASTCompanion selectCompanion(final List<VASTCompanion> list) {
        return new ImageSelector(imageFormat).select(list);
    }
}
