/*
 * Binds to the player service and forwards playback commands to it. Calls made before the
 * connection exists are buffered: the last play request, the queued track lists in order, the
 * shuffle flag and the waiting callbacks. onServiceConnected replays them. If the shuffle flag is
 * set, it replaces the pending play and queues. Queries made while disconnected return defaults
 * instead of failing.
 */
package com.velvelix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

public class PlayerConn
{
    protected IPlayer player;
    /**
     * Callbacks that asked for the player before it connected, served in the order they were
     * added.
     */
    LinkedList<PlayerCallback> waitingCBs = new LinkedList<PlayerCallback>();
    /**
     * The pending play request; the latest play() call overwrites the earlier one.
     */
    ArrayList<PlaylistItem> pendingPlay = new ArrayList<PlaylistItem>();
    LinkedList<ArrayList<PlaylistItem>> pendingQueues = new LinkedList<ArrayList<PlaylistItem>>();
    String pendingPlaylistTitle, pendingPlaylistID;
    boolean pendingIsMix;
    boolean pendingShuffleCollection = false;
    
    public PlayerConn(final Context context)
    {
        // The binding is never undone here; the intent is named after IPlayer and kept to this
        // package.
        context.bindService(new Intent(IPlayer.class.getName()).setPackage(context.getPackageName()), mConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * The callback is called at once on this thread when the player is connected; otherwise it
     * waits for the connection.
     */
    public void requestPlayer(final PlayerCallback cb)
    {
        if (player == null)
        {
            waitingCBs.add(cb);
        }
        else
        {
            cb.OnGetPlayer(player);
        }
    }
    
    public void play(final String title, final String id, final ArrayList<PlaylistItem> tracks, final boolean isMix)
    {
        if (player == null)
        {
            pendingPlaylistTitle = title;
            pendingPlaylistID = id;
            pendingPlay = tracks;
            pendingIsMix = isMix;
            // A new pending play discards lists queued before it, while lists queued afterwards
            // are kept and replayed after it.
            pendingQueues.clear();
        }
        else if (tracks.size() != 0 || isMix)
        {
            try
            {
                player.setTracks(title, id, tracks, isMix);
                player.start(0);
            }
            catch (final RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public void shuffleCollection()
    {
        if (player == null)
        {
            // Shuffling replaces any pending play or queue requests; the list is the caller's, so it
            // is dropped, not emptied.
            pendingPlay = new ArrayList<PlaylistItem>();
            pendingQueues.clear();
            pendingShuffleCollection = true;
        }
        else
        {
            try
            {
                // auto mode 2: shuffle the whole collection
                player.setAutoMode(BackgroundPlayer.AUTOMODE_RANDOM);
            }
            catch (final RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public void stopShuffleCollection()
    {
        if (player == null)
        {
            pendingShuffleCollection = false;
        }
        else
        {
            try
            {
                // auto mode 0: off
                player.setAutoMode(BackgroundPlayer.AUTOMODE_OFF);
            }
            catch (final RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void queue(final ArrayList<PlaylistItem> tracks, final boolean playNow)
    {
        if (player == null)
        {
            // Each list is kept as its own entry and later replayed with playNow false, whatever
            // playNow was here.
            pendingQueues.add(tracks);
        }
        else
        {
            try
            {
                player.queueTracks(tracks, playNow, 0);
            }
            catch (final RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public void stopForLogout()
    {
        if (player == null)
        {
            // The pending play and queues are dropped, but a pending shuffle flag is kept.
            pendingPlay = new ArrayList<PlaylistItem>();
            pendingQueues.clear();
        }
        else
        {
            try
            {
                player.stopForLogout();
            }
            catch (final RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Gives false when disconnected or when the remote call fails.
     */
    public boolean isPlaying()
    {
        boolean playing = false;
        if (player != null)
        {
            try
            {
                playing = player.isPlaying();
            }
            catch (final RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return playing;
    }
    
    /**
     * Gives AUTOMODE_OFF when disconnected or when the remote call fails.
     */
    public int getAutoMode()
    {
        if (player != null)
        {
            try
            {
                return player.getAutoMode();
            }
            catch (final RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return BackgroundPlayer.AUTOMODE_OFF;
    }
    
    public void performLike(final PlaylistItem item, final boolean value)
    {
        if (player != null)
        {
            try
            {
                player.performLikeAction(item, value);
                // The item is marked only after the remote call succeeds; while disconnected,
                // nothing changes.
                item.setIsLiked(value);
            }
            catch (final RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public String getPlaylistId()
    {
        if (player != null)
        {
            try
            {
                return player.getPlaylistId();
            }
            catch (final RemoteException e)
            {
                e.printStackTrace();
            }
        }
        // Null means either no connection or a failed remote call.
        return null;
    }
    
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // player is set before the replay, so the calls below go to the service instead of
            // back into the pending state.
            player = IPlayer.Stub.asInterface(service);

            if (pendingShuffleCollection)
            {
                shuffleCollection();
            }
            else
            {
                // With nothing pending, pendingPlay is empty and pendingIsMix is false, so this
                // replay sends nothing.
                play(pendingPlaylistTitle, pendingPlaylistID, pendingPlay, pendingIsMix);
                for (final ArrayList<PlaylistItem> tracks : pendingQueues)
                {
                    queue(tracks, false);
                }                
            }

            // The pending requests are cleared after replay, because a call made while disconnected
            // would otherwise be sent again on reconnect.
            pendingQueues.clear();
            pendingPlay = new ArrayList<PlaylistItem>();
            pendingIsMix = false;
            pendingShuffleCollection = false;
            
            // player is already set, so a callback that calls requestPlayer here is served at once
            // and does not add to the list being iterated.
            for (final PlayerCallback cb : waitingCBs)
            {
                cb.OnGetPlayer(player);
            }
            waitingCBs.clear();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            Log.i("PlayerConn", "in onServiceConnected");
            // With player null again, later calls are buffered until the next connection.
            player = null;
        }
    };
}
