/*
 * Carries a snapshot of the player's state (current item, position, buffering, flags, error and
 * auto mode) across process boundaries as a Parcelable. The Parcel constructor reads fields in
 * exactly the order that writeToParcel writes them, and CREATOR connects the two for the Android
 * framework.
 */
package com.velvelix;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayerState implements Parcelable
{
    private PlaylistItem playlistItem;
    private int numTracks;
    private int currentTrackIndex;
    private int offset;
    private int duration;
    private int percentBuffered;
    private boolean loop;
    private boolean shuffle;
    private boolean error;
    int errorCode;
    private boolean nagging;
    private boolean playing;
    private boolean paused;
    private int autoMode;
    
    public PlayerState(PlaylistItem playlistItem, int numTracks, int currentTrackIndex, int offset, int duration, int percentBuffered, boolean loop, boolean shuffle, boolean error, int errorCode, boolean nagging, boolean playing, boolean paused, int autoMode)
    {
        this.playlistItem = playlistItem;
        this.numTracks = numTracks;
        this.currentTrackIndex = currentTrackIndex;
        this.offset = offset;
        this.duration = duration;
        this.percentBuffered = percentBuffered;
        this.loop = loop;
        this.shuffle = shuffle;
        this.error = error;
        this.errorCode = errorCode;
        this.nagging = nagging;
        this.playing = playing;
        this.paused = paused;
        this.autoMode = autoMode;
    }
    
    /**
     * The read order must match writeToParcel: item, five ints, errorCode, the six booleans, then
     * autoMode.
     */
    public PlayerState(Parcel in)
    {
        playlistItem = PlaylistItem.CREATOR.createFromParcel(in);
        numTracks = in.readInt();
        currentTrackIndex = in.readInt();
        offset = in.readInt();
        duration = in.readInt();
        percentBuffered = in.readInt();
        errorCode = in.readInt();
        // The array must have the same length as the written one, six, or readBooleanArray rejects
        // it; the index order matches the written array.
        boolean[] bools = new boolean[6];
        in.readBooleanArray(bools);
        loop = bools[0];
        shuffle = bools[1];
        error = bools[2];
        nagging = bools[3];
        playing = bools[4];
        paused = bools[5];
        autoMode = in.readInt();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The item is written first and without a null check, so a snapshot can be parceled only
        // if it has an item.
        playlistItem.writeToParcel(out, flags);
        out.writeInt(numTracks);
        out.writeInt(currentTrackIndex);
        out.writeInt(offset);
        out.writeInt(duration);
        out.writeInt(percentBuffered);
        out.writeInt(errorCode);
        // The booleans are packed into one array; adding a flag means changing both this array and
        // the reader's size of six.
        boolean[] bools = new boolean[] { loop, shuffle, error, nagging, playing, paused };
        out.writeBooleanArray(bools);
        out.writeInt(autoMode);
    }
    
    public PlaylistItem getPlaylistItem()
    {
        return playlistItem;
    }

    public int getNumTracks()
    {
        return numTracks;
    }

    public int getCurrentTrackIndex()
    {
        return currentTrackIndex;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getDuration()
    {
        return duration;
    }

    public int getBuffered()
    {
        return percentBuffered;
    }

    public boolean getLoop()
    {
        return loop;
    }

    public boolean getShuffle()
    {
        return shuffle;
    }

    public boolean getError()
    {
        return error;
    }
    
    public int getErrorCode()
    {
        return errorCode;
    }

    public boolean getNagging()
    {
        return nagging;
    }
    
    public boolean getPlaying()
    {
        return playing;
    }
    
    public boolean getPaused()
    {
        return paused;
    }

    public int getAutoMode()
    {
        return autoMode;
    }
    
    public static final Parcelable.Creator<PlayerState> CREATOR = new Parcelable.Creator<PlayerState>()
    {
        public PlayerState createFromParcel(Parcel in)
        {
            return new PlayerState(in);
        }

        public PlayerState[] newArray(int size)
        {
            return new PlayerState[size];
        }
    };
}
