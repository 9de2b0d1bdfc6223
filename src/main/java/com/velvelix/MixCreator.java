/*
 * Builds a mix request from a set of sources and options, posts it as a form through JSONThread,
 * and acts on the JSON reply. A preview reply is passed on to the caller's handler under the
 * caller's own message code. A created-mix reply starts playback of the returned songs, shows a
 * toast, broadcasts a notice and closes the owning activity. The handler is bound to the thread
 * that builds the MixCreator, so toasts and finish() run there.
 */
package com.velvelix;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velvelix.fragments.SongListAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MixCreator
{
    /**
     * Values sent as the "type" form field.
     */
    public static final String MIX_TYPE_ARTIST = "artist", MIX_TYPE_GENRE = "genre";
    
    public static final int MIX_NONE = 0, MIX_ARTIST = 1, MIX_GENRE = 2;
    
    static final int PREVIEW_LOADED = 1, MIX_CREATED = 2;
    
    /**
     * Maps MIX_ARTIST and MIX_GENRE to their type strings; MIX_NONE or any other value gives null.
     */
    public static String GetTypeForMix(final int mixType)
    {
        String type = null;
        
        switch (mixType)
        {
        case MIX_ARTIST:
            type = MIX_TYPE_ARTIST;
            break;
        case MIX_GENRE:
            type = MIX_TYPE_GENRE;
            break;
        }
        return type;
    }
    
    final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // A preview is not handled here; it is rewrapped in a new Message so that the caller's
            // code replaces PREVIEW_LOADED, with the JSON payload left as it was.
            if (msg.what == PREVIEW_LOADED)
            {
                final Message m = new Message();
                m.what = previewMesg;
                m.obj = msg.obj;
                previewHandler.sendMessage(m);
            }
            else if (msg.what == MIX_CREATED)
            {
                startMix((JSONObject)msg.obj);
            }
        }
    };
    
    Handler previewHandler;
    int previewMesg;
    Activity owner;
    
    public MixCreator(final Handler previewHandler, final int previewMsg, Activity owner)
    {
        this.previewHandler = previewHandler;
        previewMesg = previewMsg;
        this.owner = owner;
    }
    
    /**
     * Sources are joined with tabs, so {"a","b"} becomes "a\tb" and an empty array sends an empty
     * source. The preview field is added only for previews, and the same flag picks which reply
     * code JSONThread will post.
     */
    public void startExtendedRequest(final boolean preview, final String type, final String[] src, final boolean newMusic, final int depth, final int length, final boolean voice)
    {
        final HttpPost post = new HttpPost(AccountInfo.getCreateMixUrl());
        StringBuilder srcBuilder = new StringBuilder();
        for (int i = 0; i < src.length; i++) {
            if (i > 0) srcBuilder.append("\t");
            srcBuilder.append(src[i]);
        }
        final List<NameValuePair> nvps = new ArrayList<NameValuePair>(4);
        nvps.add(new BasicNameValuePair("formNonce", AccountInfo.GetNonce()));
        nvps.add(new BasicNameValuePair("source", srcBuilder.toString()));
        nvps.add(new BasicNameValuePair("type", type));
        nvps.add(new BasicNameValuePair("useNewMusic", newMusic ? "1" : "0"));
        nvps.add(new BasicNameValuePair("voice", voice ? "1" : "0"));
        nvps.add(new BasicNameValuePair("depth", Integer.toString(depth)));
        nvps.add(new BasicNameValuePair("lengthHours", Integer.toString(length)));
        if (preview) nvps.add(new BasicNameValuePair("preview", "1"));
        
        // The message code is the only thing that routes the reply to either the preview path or
        // startMix.
        final int message = preview ? PREVIEW_LOADED : MIX_CREATED;
        
        try
        {
            post.setEntity(new UrlEncodedFormEntity(nvps));
            new JSONThread(post, message, handler).start();
        }
        catch (final UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }
    }
    
    private void startMix(final JSONObject jsonObject)
    {
        // A null reply, or one without "success", counts as a temporary failure and leaves the
        // activity open.
        if (jsonObject != null && jsonObject.has("success"))
        {
            try
            {
                Toast toast;
                if (jsonObject.getBoolean("success"))
                {
                    final String title = jsonObject.getString("mixName");
                    final String id = jsonObject.getString("mixId");
                    
                    // The returned "songs" array is turned into a playlist through
                    // SongListAdapter, with no view attached.
                    final SongListAdapter sla = new SongListAdapter(null, jsonObject.getJSONArray("songs"), false, false);
                    ArrayList<PlaylistItem> playlist = sla.getAsPlaylist();
                    AG.getInstance().play(title, id, playlist, true);
                    toast = Toast.makeText(owner, "Created mix: " + title, Toast.LENGTH_LONG);
                    
                    // Notify folks that we've got a new mix going.
                    AG.getInstance().getApplicationContext().sendBroadcast(new Intent("com.velvelix.action.MIX_CREATED"));
                }
                else
                    toast = Toast.makeText(owner, R.string.mix_create_error, Toast.LENGTH_LONG);
                toast.show();
                // The activity closes after both a successful mix and a refused one.
                owner.finish();
            }
            catch (final JSONException e)
            {
                e.printStackTrace();
                Toast.makeText(owner, R.string.mix_create_temp_error, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final Toast toast = Toast.makeText(owner, R.string.mix_create_temp_error, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    
}
