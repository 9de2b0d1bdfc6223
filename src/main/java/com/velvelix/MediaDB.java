/*
 * Loads four media lists (artists, albums, genres, playlists) from a server and hands each
 * finished list to a registered DBCallback. Each start*Query method stops the previous fetch for
 * its list, builds a new SimpleListDB and then either starts a JSONThread or renders the list as
 * it stands. JSONThread posts JSON chunks to dbHandler, tagged with the list's code. Each chunk is
 * inserted by a background task, and the callback fires once the list stops reporting that it is
 * still loading. Callbacks may be set before or after a load finishes, because setting one on a
 * finished list renders it at once.
 */
package com.velvelix;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

public class MediaDB 
{
    /**
     * Receives a list once it has fully loaded; it is called on the thread that runs dbHandler's
     * looper or AsyncTask's post-execute step, or directly by the method that triggers it.
     */
    public interface DBCallback { public void render(SimpleListDB sdb); }
    
    /**
     * The current list of each kind, replaced by every start*Query call and null until the first
     * one.
     */
    SimpleListDB playlistsDB = null;
    SimpleListDB artistsDB = null;
    SimpleListDB albumsDB = null;
    SimpleListDB genresDB = null;
    
    /**
     * The render targets; a null callback means a finished list is simply not shown.
     */
    DBCallback playlistsCB = null;
    DBCallback artistsCB = null;
    DBCallback albumsCB = null;
    DBCallback genresCB = null;
    
    /**
     * The fetch of each kind; a field keeps its last thread even when a later query used the
     * stored list, which checkAndStopThread tolerates because it checks isAlive.
     */
    JSONThread artistsThread;
    JSONThread playlistsThread;
    JSONThread albumsThread;
    JSONThread genresThread;
    
    /**
     * Message codes: JSONThread tags each chunk with one of these, and removeMessages uses them to
     * drop one kind's queued chunks.
     */
    final int ARTISTS = 1;
    final int PLAYLISTS = 2;
    final int ALBUMS = 3;
    final int GENRES = 4;
    
    /**
     * Prefix for every query; the parameters are appended directly, so it must already end in a
     * separator such as '?' or '&'.
     */
    String mediaQueryUrl;
    
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built this MediaDB.
     */
    final Handler dbHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // Every chunk is expected to carry a JSONObject; the cast fails for any other payload.
            final JSONObject json = (JSONObject)msg.obj;
    
            switch (msg.what)
            {
            case ARTISTS:
                final SimpleListDB artists = artistsDB;
                // The insert runs off the handler's thread, and a new task is started for each
                // chunk.
                new AsyncTask<Object, Object, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(Object... params)
                    {
                        // The list is the one current when the message arrived, read on the
                        // handler's thread.
                        artists.insertJSON(json);
                        // True only after the chunk that ends the load, so earlier chunks never
                        // trigger a render.
                        return !artists.getStillLoading();
                    }
                    
                    @Override
                    protected void onPostExecute(final Boolean fullyLoaded)
                    {
                        // This renders whatever list artistsDB holds at this moment, not the local
                        // copy captured above.
                        if (fullyLoaded)
                        	handleArtists();
                    }
                }.execute(new Object());
                break;
            case PLAYLISTS:
                final SimpleListDB playlists = playlistsDB;
                new AsyncTask<Object, Object, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(Object... params)
                    {
                        playlists.insertJSON(json);
                        return !playlists.getStillLoading();
                    }
                    
                    @Override
                    protected void onPostExecute(final Boolean fullyLoaded)
                    {
                        if (fullyLoaded)
                        	handlePlaylists();
                    }
                }.execute(new Object());
                break;
                
            case ALBUMS:
                final SimpleListDB albums = albumsDB;
                new AsyncTask<Object, Object, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(final Object... params)
                    {
                        albums.insertJSON(json);
                        return !albums.getStillLoading();
                    }
                    
                    @Override
                    protected void onPostExecute(final Boolean fullyLoaded)
                    {
                        if (fullyLoaded)
                        	handleAlbums();
                    }
                }.execute(new Object());
                break;
                
            case GENRES:
                final SimpleListDB genres = genresDB;
                new AsyncTask<Object, Object, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(final Object... params)
                    {
                        genres.insertJSON(json);
                        return !genres.getStillLoading();
                    }
                    
                    @Override
                    protected void onPostExecute(final Boolean fullyLoaded)
                    {
                        if (fullyLoaded)
                        	handleGenres();
                    }
                }.execute(new Object());
                break;
            }
        }
    };
    
    /**
     * Threads that are null or already finished are skipped; die() is called before interrupt() so
     * that the thread can see the stop request when it wakes from a blocking call.
     */
    private void checkAndStopThread(JSONThread t)
    {
        if (t != null && t.isAlive())
        {
            t.die();
            t.interrupt();
        }
    }
    
    private void closeDB(SimpleListDB db)
    {
    }
    
    /**
     * The URL is stored before any query is built, so this must run before restartQueries or any
     * start*Query is called.
     */
    public void startLoad(String mediaQueryUrl)
    {
        this.mediaQueryUrl = mediaQueryUrl;
        restartQueries(false);
    }
    
    public void restartQueries(boolean forceUpdate)
    {
        startArtistsQuery(forceUpdate);
        startAlbumsQuery(forceUpdate);
        startGenresQuery(forceUpdate);
        // Playlists are always forced to reload, whatever forceUpdate is.
        startPlaylistsQuery(true);
    }
    
    public void startArtistsQuery(boolean forceUpdate)
    {
        // The old thread is stopped before the list is replaced, so that it cannot post more
        // ARTISTS chunks that would be inserted into the new list; those already posted are dropped.
        checkAndStopThread(artistsThread);        
        dbHandler.removeMessages(ARTISTS);
        closeDB(artistsDB);
        
        // A new list is made on every call, and the force flag is passed in as well as being
        // tested below.
        artistsDB = new SimpleListDB("Artists", "ArtETagV3", forceUpdate);
                
        // Example: with forceUpdate false and a list that reports it needs no update, no thread
        // starts and the callback gets the stored list at once.
        if (artistsDB.needsUpdate() || forceUpdate)
        {
            // The list is prepared before the thread starts, so the first chunk lands in a list
            // that is ready for it.
            artistsDB.prepareForReload();
            
            String query = mediaQueryUrl + "getArtists=1&sort=name";
            artistsThread = new JSONThread(query, ARTISTS, dbHandler, true);
            artistsThread.start();
        }
        else
        {
        	// The cached case renders on the caller's thread, right away.
        	handleArtists();
        }
    }

    public void startPlaylistsQuery(boolean forceUpdate)
    {
        checkAndStopThread(playlistsThread);
        dbHandler.removeMessages(PLAYLISTS);
        closeDB(playlistsDB);

        playlistsDB = new SimpleListDB("Playlists", "PlsETagV3", forceUpdate);        
        
        if (playlistsDB.needsUpdate() || forceUpdate)
        {
            playlistsDB.prepareForReload();
            
            String query = mediaQueryUrl + "getPlaylists=1";
            // Unlike the other three fetches, playlists pass false as JSONThread's last argument.
            playlistsThread = new JSONThread(query, PLAYLISTS, dbHandler, false);
            playlistsThread.start();
        }
        else
        {
        	handlePlaylists();
        }        
    }
    
    public void startAlbumsQuery(boolean forceUpdate)
    {
        checkAndStopThread(albumsThread);
        dbHandler.removeMessages(ALBUMS);
        closeDB(albumsDB);
        
        albumsDB = new SimpleListDB("Albums", "AlbETagV3", forceUpdate);
        
        if (albumsDB.needsUpdate() || forceUpdate)
        {
            albumsDB.prepareForReload();
            
            String query = mediaQueryUrl + "getAlbumsGroup=1";
            albumsThread = new JSONThread(query, ALBUMS, dbHandler, true);
            albumsThread.start();
        }
        else
        {
        	handleAlbums();
        }
    }

    public void startGenresQuery(boolean forceUpdate)
    {
        checkAndStopThread(genresThread);
        dbHandler.removeMessages(GENRES);
        closeDB(genresDB);

        genresDB = new SimpleListDB("Genres", "GenETagV3", forceUpdate);
        
        if (genresDB.needsUpdate() || forceUpdate)
        {
            genresDB.prepareForReload();
            
            String query = mediaQueryUrl + "getGenres=1";
            genresThread = new JSONThread(query, GENRES, dbHandler, true);
            genresThread.start();
        }
        else
        {
        	handleGenres();
        }
    }

    /**
     * The four handle* methods render the current field value, and do nothing while no callback is
     * set.
     */
    private void handlePlaylists()
    {
    	if (playlistsCB != null)
    	{
    		playlistsCB.render(playlistsDB);
    	}
    }
    
    private void handleArtists()
    {
    	if (artistsCB != null)
    	{
    		artistsCB.render(artistsDB);
    	}
    }
    
    private void handleAlbums()
    {
    	if (albumsCB != null)
    	{
    		albumsCB.render(albumsDB);
    	}
    }
    
    private void handleGenres()
    {
    	if (genresCB != null)
    	{
    		genresCB.render(genresDB);
    	}
    }
    
    /**
     * If the list has finished loading, the new callback renders right away; otherwise it renders
     * later, when the handler sees the last chunk.
     */
    public void setPlaylistsCallback(DBCallback cb)
    {
    	playlistsCB = cb;
    	if (playlistsDB != null && !playlistsDB.getStillLoading())
    	{
    		handlePlaylists();
    	}
    }
    
    public void setArtistsCallback(DBCallback cb)
    {
    	artistsCB = cb;
    	if (artistsDB != null && !artistsDB.getStillLoading())
    	{
    		handleArtists();
    	}
    }
    
    public void setAlbumsCallback(DBCallback cb)
    {
    	albumsCB = cb;
    	if (albumsDB != null && !albumsDB.getStillLoading())
    	{
    		handleAlbums();
    	}
    }
    
    public void setGenresCallback(DBCallback cb)
    {
    	genresCB = cb;
    	if (genresDB != null && !genresDB.getStillLoading())
    	{
    		handleGenres();
    	}
    }
    
    public String getMediaQueryUrl()
    {
    	return mediaQueryUrl;
    }
    
    /**
     * Stops all four fetches and clears the callbacks, but keeps the lists and the queued
     * messages; chunks already posted may still be inserted, but with no callbacks no render
     * follows.
     */
    public void resetAll()
    {
        checkAndStopThread(playlistsThread);
        closeDB(playlistsDB);
        playlistsCB = null;
        checkAndStopThread(artistsThread);
        closeDB(artistsDB);
        artistsCB = null;
        checkAndStopThread(albumsThread);
        closeDB(albumsDB);
        albumsCB = null;
        checkAndStopThread(genresThread);
        closeDB(genresDB);
        genresCB = null;
    }
}
