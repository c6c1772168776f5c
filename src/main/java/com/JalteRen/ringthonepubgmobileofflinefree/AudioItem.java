/*
 * Holds one track's text fields and its ItemType, and classifies the track by uri and type:
 * isStream looks at the URL scheme, and isAsset and isDownloadable combine that with the type.
 * Identity is by uri through matches. The item travels between components as a Parcelable, whose
 * field order must stay the same in writeToParcel and CREATOR.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset name relative to the playlist's folder, or an http(s)
 * URL. Any text field may be null.
 */
public class AudioItem implements Parcelable {
    /**
     * What a track is, from the playlist's track_types array: "asset" (packaged), "remote" (a
     * file on a server) or "live" (a live stream).
     */
    public enum ItemType {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Matching ignores case, so "Remote" gives REMOTE; null or any unknown word falls back to
         * ASSET.
         */
        static ItemType parse(String text) {
            for (ItemType type : values()) {
                if (type.name().equalsIgnoreCase(text)) return type;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public ItemType type = ItemType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = ItemType.parse(type);
    }

    /** A non-null item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri is a network URL worth appending to share text. */
    public boolean isStream() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        // An item typed ASSET whose uri is an http URL counts as a stream, not an asset.
        return type == ItemType.ASSET && !isStream();
    }

    /** A remote file that may be kept in the download cache. */
    public boolean isDownloadable() {
        // Example: an https uri typed LIVE is a stream but not downloadable; typed REMOTE or ASSET
        // it is downloadable.
        return isStream() && !type.isLiveStream();
    }

    public boolean matches(AudioItem other) {
        // Items without a uri never match, and the empty item matches nothing, not even itself.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        // The type goes out as its constant name and comes back through valueOf, which throws on a
        // name it does not know.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.type = ItemType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
