/*
 * Builds a mix in two rounds through a MixCreator. The first request asks for a preview; its JSON
 * reply, delivered through the handler, supplies the depth, the new-music flag, the artists and an
 * hours-per-depth table, which are shown for the user to adjust with the seek bar and checkbox. OK
 * sends a second, final request with the chosen values. The state field moves from
 * WAITING_FOR_PREVIEW to WAITING_FOR_OK to WAITING_FOR_MIX, and setControls maps each state onto
 * view visibility and enablement.
 */
package com.velvelix.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvelix.MixCreator;
import com.velvelix.R;
import com.velvelix.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateMixFragment extends AGContentFragment {

    /**
     * Created on a fresh start; it posts its preview result to handler with the code
     * PREVIEW_LOADED.
     */
    MixCreator creator;

    String type;

    String[] names;
    
    boolean isVoice;

    /**
     * One of the constants below; like the other fields it stays with this instance across a view
     * rebuild, which onActivityCreated relies on.
     */
    int state;

    static final int WAITING_FOR_PREVIEW = 1;
    static final int WAITING_FOR_OK = 2;
    /**
     * Also the message code handed to MixCreator and matched in handleMessage; onActivityCreated
     * treats it like WAITING_FOR_OK.
     */
    static final int PREVIEW_LOADED = 3;
    static final int WAITING_FOR_MIX = 4;
    
    /**
     * Starts at 99, the seek bar's maximum, so the preview request asks for the deepest mix until
     * the server sends its own depth.
     */
    int depth = 99;
    boolean useNewMusic = true;
    /**
     * Zero until a preview arrives; afterwards taken from lengths at the current depth.
     */
    int lengthHours;
    
    /**
     * The last preview reply; null means no reply has been stored, which onActivityCreated uses to
     * tell a fresh start from a rebuild.
     */
    JSONObject serverJSON = null;
    JSONArray artists;
    /**
     * Hours per depth, indexed by depth: with depth 5 the mix length is the entry at index 5.
     */
    JSONArray lengths;
    
    // views
    Button okButton, cancelButton;
    TextView headingLabel, artistList, numSongsText;
    ProgressBar throbber;
    CheckBox checkBox;
    SeekBar seekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentView(R.layout.create_mix);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On a fresh start the arguments are read and a preview is requested; on a rebuild with a
        // stored reply the saved fields are kept and the preview is redrawn from serverJSON
        // without a new request. In WAITING_FOR_MIX neither happens.
        if (serverJSON == null) {
            creator = new MixCreator(handler, PREVIEW_LOADED, getActivity());
    
            Bundle args = getArguments();
            type = args.getString("type");
            names = args.getStringArray("names");
            isVoice = args.getBoolean("isVoice");
            state = WAITING_FOR_PREVIEW;
        }
        
        doLayout();
        // doLayout must run first, since setControls uses the view fields it looks up.
        setControls();

        if (state == WAITING_FOR_PREVIEW) {
            creator.startExtendedRequest(true, type, names, useNewMusic, depth, lengthHours, isVoice);
        } else if (state == PREVIEW_LOADED || state == WAITING_FOR_OK) {
            showPreview(serverJSON);
        }
    }

    private void setControls() {
        checkBox.setChecked(useNewMusic);
        switch (state) {
            case WAITING_FOR_PREVIEW:
                checkBox.setEnabled(false);
                okButton.setVisibility(View.GONE);
                seekBar.setEnabled(false);
                // Max is set before progress so depth 99 is applied against the final 0–99 range.
                seekBar.setMax(99);
                seekBar.setProgress(depth);
                break;
            case WAITING_FOR_OK:
                checkBox.setEnabled(true);
                throbber.setVisibility(View.GONE);
                artistList.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.VISIBLE);
                break;
            case WAITING_FOR_MIX:
                okButton.setVisibility(View.GONE);
                rootView.findViewById(R.id.artistPreviewGroup).setVisibility(View.GONE);
                throbber.setVisibility(View.VISIBLE);
                break;
            // Other states, PREVIEW_LOADED included, leave the views as they are.
            default:
                break;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * showPreview runs there; other message codes are ignored.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PREVIEW_LOADED) {
                showPreview((JSONObject) msg.obj);
                return;
            }
        }
    };

    private void showPreview(JSONObject obj) {
        // Switching to WAITING_FOR_OK first hides the throbber and shows the OK button before the
        // reply is checked, on success and error paths alike.
        state = WAITING_FOR_OK;
        setControls();
        int numArtists = 0;
        // A null reply or one without a success key counts as a temporary error; a reply with
        // success false, no artists or a JSON error counts as a creation error. Either error shows
        // a toast and closes the screen after 1000 ms.
        if (obj != null && obj.has("success")) {
            serverJSON = obj;
            try {
                if (obj.getBoolean("success")) {
                    depth = obj.getInt("depth");
                    useNewMusic = obj.getBoolean("useNewMusic");
                    artists = obj.getJSONArray("artists");
                    lengths = obj.getJSONArray("depthLengthHours");
                    // Throws if the table has no entry at depth; the catch below then leaves
                    // numArtists at 0, so the screen reports a creation error.
                    lengthHours = lengths.getInt(depth);
                    
                    String source = obj.optString("source");
                    headingLabel.setText(source);
                    // The server's source name replaces the requested names, so the heading and
                    // the final request both use it.
                    names = new String[]{source};
                    
                    CheckBox useColl = (CheckBox)rootView.findViewById(R.id.create_mix_use_new_check);
                    useColl.setChecked(useNewMusic);
                    useColl.setEnabled(true);
                    
                    SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.create_mix_length_seek);
                    seekBar.setProgress(depth);
                    seekBar.setEnabled(true);
                    
                    // For example, three artists give 3 here and the list is rendered; zero
                    // artists lead to the error branch.
                    numArtists += artists.length();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (numArtists == 0) {
                Toast t = Toast.makeText(getActivity(), R.string.mix_create_error, Toast.LENGTH_LONG);
                t.show();
                Utilities.finishWithDelay(1000, this);
            } else {
                state = WAITING_FOR_OK;
                renderArtistList();
            }
        } else {
            Toast t = Toast.makeText(getActivity(), R.string.mix_create_temp_error, Toast.LENGTH_LONG);
            t.show();
            Utilities.finishWithDelay(1000, this);
        }
        // Reapplies the WAITING_FOR_OK layout after the branches above have run.
        setControls();
    }
    
    private void updateNumSongs() {
        try {
            // A depth beyond the table's end throws, which is caught and printed, leaving the
            // previous hours and text in place.
            lengthHours = lengths.getInt(depth);
            numSongsText.setText(String.format(getString(R.string.mix_preview_text), lengthHours));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void renderArtistList() {
        List<String> artists = new ArrayList<String>();
        StringBuilder desc = new StringBuilder();
        try {
            updateNumSongs();
            
            // The field is named through this because a local list of the same name shadows it.
            int numArtists = this.artists.length();
            for (int i = 0; i < numArtists; i++) {
                String name = this.artists.getString(i);
                artists.add(name);
                if (i > 0)
                    desc.append("\n");
                // Names are joined with newlines and no trailing one: two names A and B become the
                // text A, a newline, B.
                desc.append(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rootView.findViewById(R.id.artistPreviewGroup).setVisibility(View.VISIBLE);
        artistList.setText(desc.toString());
    }
    
    private void doLayout() {
        headingLabel = (TextView) rootView.findViewById(R.id.create_mix_heading_text);
        // One name is shown as the heading at once; several get a placeholder until showPreview
        // sets the server's source name.
        if (names.length == 1) {
            headingLabel.setText(names[0]);
        } else {
            headingLabel.setText("Generating Preview...");
        }

        okButton = (Button) rootView.findViewById(R.id.create_mix_ok);
        cancelButton = (Button) rootView.findViewById(R.id.create_mix_cancel);
        throbber = (ProgressBar) rootView.findViewById(R.id.create_mix_throbber);
        artistList = (TextView) rootView.findViewById(R.id.create_mix_artists);
        numSongsText = (TextView) rootView.findViewById(R.id.mixDepthText);
        checkBox = (CheckBox) rootView.findViewById(R.id.create_mix_use_new_check);
        seekBar = (SeekBar) rootView.findViewById(R.id.create_mix_length_seek);
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change depth, so the setProgress calls in setControls and
                // showPreview do not recompute the hours.
                if (fromUser) {
                    depth = progress;
                    updateNumSongs();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                state = WAITING_FOR_MIX;
                // The checkbox is read only now, so its value at this moment is what the final
                // request sends.
                useNewMusic = checkBox.isChecked();
                setControls();
                // Unlike the first request, this one passes false as the first flag and false for
                // isVoice, with the depth and hours from the preview step.
                creator.startExtendedRequest(false, type, names, useNewMusic, depth, lengthHours, false);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
