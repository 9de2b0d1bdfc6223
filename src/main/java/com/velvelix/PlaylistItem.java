/*
 * Holds one track's metadata and carries it between Android components as a Parcelable. The
 * constructor fills all fifteen fields. writeToParcel flattens them in a fixed order, and the
 * Parcel constructor, used by CREATOR, rebuilds them through readFromParcel in that same order.
 * Apart from the public readFromParcel, setIsLiked is the only method that changes a field after
 * construction.
 */
package com.velvelix;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistItem implements Parcelable
{
    private int songID;
	private String artist;
	private String song;
	private String album;
	private String genre;
	private String playUrl;
	private String artUrl;
	private boolean online;
    private boolean isLiked;
    private boolean isMix;
	private String bitrate;
    private int playTimeSecs;
    private int cfID;
    private String suggStr;
    private long fsID;
	
	public PlaylistItem(int songID, String artist, String song, String album, String genre, String playUrl, String artUrl, boolean online, boolean isLiked, boolean isMix, String bitrate, int playTimeSecs, int cfID, String suggStr, long fsID)
	{
	    this.songID = songID;
		this.artist = artist;
		this.song = song;
		this.album = album;
		this.genre = genre;
		this.playUrl = playUrl;
		this.artUrl = artUrl;
		this.online = online;
        this.isLiked = isLiked;
        this.isMix = isMix;
		this.bitrate = bitrate;
		this.playTimeSecs = playTimeSecs;
		this.cfID = cfID;
		this.suggStr = suggStr;
		this.fsID = fsID;
	}

	public PlaylistItem(Parcel in)
	{
		readFromParcel(in);
	}

	@Override
	public int describeContents()
	{
	    return 0;
	}

    /**
     * The Android Parcel framework looks up this static CREATOR to rebuild items; single items go
     * through the Parcel constructor, and newArray only allocates an empty array of the requested
     * size.
     */
    public static final Parcelable.Creator<PlaylistItem> CREATOR = new Parcelable.Creator<PlaylistItem>()
    {
        public PlaylistItem createFromParcel(Parcel in)
        {
            return new PlaylistItem(in);
        }

        public PlaylistItem[] newArray(int size)
        {
            return new PlaylistItem[size];
        }
    };
    
    /**
     * A Parcel stores values without names, so this order must match readFromParcel exactly;
     * bitrate comes before the flags here, unlike in the constructor, and changing one method
     * without the other shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(songID);
    	dest.writeString(artist);
        dest.writeString(song);
        dest.writeString(album);
        dest.writeString(genre);
        dest.writeString(playUrl);
        dest.writeString(artUrl);
        dest.writeString(bitrate);
        // The three flags travel as one boolean array whose fixed order is online, isLiked, isMix.
        boolean[] vals = new boolean[] {online, isLiked, isMix};
        dest.writeBooleanArray(vals);
        dest.writeInt(playTimeSecs);
        dest.writeInt(cfID);
        dest.writeString(suggStr);
        dest.writeLong(fsID);
    }

    public void readFromParcel(Parcel in)
    {
        songID = in.readInt();
    	artist = in.readString();
        song = in.readString();
        album = in.readString();
        genre = in.readString();
        playUrl = in.readString();
        artUrl = in.readString();
        bitrate = in.readString();
        // The array is sized 3 to match the length that writeToParcel writes; readBooleanArray
        // throws if the parcel holds a different length.
        boolean[] vals = new boolean[3];
        in.readBooleanArray(vals);
        online = vals[0];
        isLiked = vals[1];
        isMix = vals[2];
        playTimeSecs = in.readInt();
        cfID = in.readInt();
        suggStr = in.readString();
        fsID = in.readLong();
    }

    public int getSongID()
    {
        return songID;
    }
    
    public String getPlayUrl()
    {
    	return playUrl;
    }
    
    public String getSongName()
    {
    	return song;
    }

    public String getArtist()
    {
    	return artist;
    }
    
    public String getAlbum()
    {
    	return album;
    }

    /**
     * An empty genre is shown as "Unknown", so "" returns "Unknown" and "Jazz" returns "Jazz".
     */
    public String getGenre()
    {
        return (genre.length() == 0) ? "Unknown" : genre;
    }

    public String getArtUrl()
    {
    	return artUrl;
    }
    
    public boolean getOnline()
    {
    	return online;
    }

    public boolean isLiked() {
        return isLiked;
    }
    
    public String getBitrate()
    {
    	return bitrate;
    }

    public int getPlayTimeSecs()
    {
        return playTimeSecs;
    }

    public int getCFID()
    {
        return cfID;
    }

    public String getSuggStr()
    {
        return suggStr;
    }

    /**
     * This is the only setter, so isLiked is the one field callers can change on an existing item.
     */
    public void setIsLiked(boolean isLiked){
        this.isLiked = isLiked;
    }

    public long getFSID()
    {
        return fsID;
    }

    public boolean isMix() {
        return isMix;
    }
}
