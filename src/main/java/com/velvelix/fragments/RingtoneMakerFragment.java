/*
 * Shows one song's details and lets the user choose a start point, as a percent of its play time,
 * with a seek bar. From that point the song can be previewed in the player, or downloaded to
 * external storage and set as the ringtone. The download runs on DownloadThread, which reads the
 * fragment's item and seekPercent and posts success, error and progress messages to
 * downloadHandler. On the main thread the handler updates the retained DownloadDialog, shows a
 * toast or shows an error dialog. Between onPause/onStop and onResume, suppressDialogs is set, so
 * a result is held in pendingResult and replayed on resume; the dialog's Cancel button pops the
 * dialog and aborts the thread.
 */
package com.velvelix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvelix.AG;
import com.velvelix.AGFragmentActivity;
import com.velvelix.AccountInfo;
import com.velvelix.IPlayer;
import com.velvelix.ImageLoader;
import com.velvelix.PlayerCallback;
import com.velvelix.PlayerConn;
import com.velvelix.PlaylistItem;
import com.velvelix.R;
import com.velvelix.Utilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class RingtoneMakerFragment extends AGContentFragment {

	/**
	 * Directory path relative to the external storage root; getRingtoneFile resolves it there and
	 * creates it if needed.
	 */
	public static final String ringtoneDir = Utilities.getRingtoneDir();
	/**
	 * Set in onPause and onStop and cleared in onResume; read by downloadHandler and by the
	 * download thread once the HTTP response arrives.
	 */
	private boolean suppressDialogs = false;

	private PlaylistItem item = null;
	/**
	 * Start position in percent, 0 to 99; the seek bar listener folds 100 back to 0. It is sent as
	 * the Seek-Percent header and used to shorten the ringtone's play time.
	 */
	private int seekPercent = 0;
	private DownloadThread downloadThread = null;
	/**
	 * Set in startDownload, recovered by tag in onActivityCreated, and cleared in
	 * dismissDownloadDialog.
	 */
	private DownloadDialog dialogFragment;
	/**
	 * Holds a single success or error message that arrived while suppressed; a later one replaces
	 * it.
	 */
	private Message pendingResult = null;
	
	/**
	 * These codes travel in msg.arg1; arg2 carries either a string resource id for errors or the
	 * byte count for progress.
	 */
	private final int OPERATION_SUCCESS = 1;
	private final int OPERATION_ERROR = 2;
	private final int OPERATION_PROGRESS = 3;

	/**
	 * Created on the thread that builds the fragment, so messages posted from DownloadThread are
	 * handled on that thread's looper.
	 */
	final Handler downloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			// While the fragment is paused or stopped, a result message is kept and handled again
			// when it resumes; progress messages are dropped.
			if (!suppressDialogs) {
				switch (msg.arg1) {

					case OPERATION_SUCCESS:
						dismissDownloadDialog();
						Toast.makeText(getActivity(), R.string.ringtone_success, Toast.LENGTH_LONG).show();
						break;
						
					case OPERATION_ERROR:
						dismissDownloadDialog();
						// msg.arg2 holds a string resource id, which setMessage(int) resolves.
						AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity())
						.setTitle("Error")
						.setMessage(msg.arg2)
						.setNegativeButton("Close", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
							});
							Utilities.showAgDialog(errorDialog);
						break;
						
					case OPERATION_PROGRESS:
						int downloadedBytes = msg.arg2;
						String dlString = Utilities.formatBytes(downloadedBytes);						
						// The dialog fragment or its Dialog may not exist yet, or may be between
						// re-creations, so each level is checked before the byte count is written.
						if (dialogFragment != null) {
							if (dialogFragment.getDialog() != null) {
								TextView tv = (TextView)dialogFragment.getDialog().findViewById(R.id.downloadedBytes);
								if (tv != null) {
									tv.setText(dlString);
								}
							}
						}
						break;
				}
			}
			else if (msg.arg1 != OPERATION_PROGRESS) {
				// Message.obtain(msg) makes a copy, because the handler recycles the original
				// after handleMessage returns.
				pendingResult = Message.obtain(msg);
			}
		}
	};

	/**
	 * Background downloading; upon completion sends the handler a message to
	 * display the result (success or failure).
	 */
	private class DownloadThread extends Thread {
		private volatile boolean abort = false; // flag set by dismissDownloadDialog
		// The activity the download was started from; the fragment may be detached by the time
		// the ringtone is set.
		private final Activity activity = getActivity();
		/**
		 * The loop checks this cap before writing each block, so the file can reach at most the
		 * cap plus one partial block. With full 2048-byte reads it stops after 256 blocks at
		 * exactly 524288 bytes.
		 */
		private final int MAX_RINGTONE_BYTES = 512 * 1024;

		/**
		 * Only the SD card is checked; on failure the error is posted here, so run just returns.
		 */
		private boolean checkPreconditions() {
			boolean ok = true;
			if (!Utilities.isSDCardMounted()) {
				Log.i("Ringtone", "No sd card found");
				sendHandlerError(R.string.need_sd_card);
				ok = false;
			}
			return ok;
		}

		private void sendHandlerError(int errorId) {
			Message msg = downloadHandler.obtainMessage();
			msg.arg1 = OPERATION_ERROR;
			msg.arg2 = errorId;
			downloadHandler.sendMessage(msg);
		}
		
		private void sendHandlerSuccess() {
			Message msg = downloadHandler.obtainMessage();
			msg.arg1 = OPERATION_SUCCESS;
			downloadHandler.sendMessage(msg);
			return;
		}

		/**
		 * The file name is built from the item's FSID, so downloading the same song again reuses
		 * the same path.
		 */
		private File getRingtoneFile() {
			File sdcardDir = Environment.getExternalStorageDirectory();
			
			File dir = new File(sdcardDir, RingtoneMakerFragment.ringtoneDir);
			dir.mkdirs();
			
			String fileName = item.getFSID() + ".ogg";
			return new File(dir, fileName);
		}

		/**
		 * Sets the flag that run's read loop polls; the loop then exits, and run deletes the
		 * partial file and posts nothing.
		 */
		public synchronized void abort() {
			this.abort = true;
		}

		public void run() {

			if (!checkPreconditions()) {
				Log.e("Ringtone", "Preconditions failed; bailing");
				return;
			}

			// Reads item and seekPercent once, so the URL, the header and the play-time math in
			// run all use the same values even if the seek bar moves during the download.
			PlaylistItem item = RingtoneMakerFragment.this.item;

			// The start point is not in the URL; it travels separately in the Seek-Percent header.
			final String dlUrl = item.getPlayUrl() + "&os=ogg&q=1&pure=1&addmetadata=1&ringtone=1";
			int seekPercent = RingtoneMakerFragment.this.seekPercent;
 
			AG ag = AG.getInstance();
			HttpParams params = ag.getHttpParams();
			// Each download gets its own connection manager, which the finally block shuts down.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, ag
					.getHttpSchemeRegistry());
			DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);

			InputStream is = null;
			OutputStream out = null;

			int totalBytes = 0;
			boolean success = false;

			File outputFile = getRingtoneFile();

			try {
				// Removing an earlier file of the same name makes the new stream replace it rather
				// than mix with it.
				if (outputFile.exists()) {
					outputFile.delete();
				}

				// setup HTTP request
				AccountInfo.SetAuth(httpClient);
				HttpUriRequest request = new HttpGet(dlUrl);
				request.addHeader("Seek-Percent",Integer.toString(seekPercent));
				Log.i("Ringtone", "about to GET " + dlUrl + ", seeking to " + seekPercent + "%");

				// exec request
				HttpResponse response = httpClient.execute(request);

				// interpret the results
				final int httpStatus = response.getStatusLine().getStatusCode();
				Log.i("Ringtone", "execute returned, http status " + httpStatus);

				// Returning inside the try still runs the finally cleanup and then skips the
				// success and failure reporting below, so only the status-specific error is
				// posted.
				if (httpStatus != HttpStatus.SC_OK) {
					sendErrorForStatus(httpStatus);
					return;
				}
				else if (RingtoneMakerFragment.this.suppressDialogs) {
					// looks like the activity is about to go away
					consumeContent(response);
					return;
				}

				is = response.getEntity().getContent();

				out = new BufferedOutputStream(new FileOutputStream(outputFile));
				byte[] data = new byte[2048]; // 2k blocks

				int bytesRead;
				// Each block read is posted as a progress message carrying the running total. The
				// loop ends at end of stream, on abort, or once the cap is reached.
				while ((bytesRead = is.read(data)) >= 0 && !this.abort && totalBytes < MAX_RINGTONE_BYTES) {
					totalBytes += bytesRead;
					out.write(data, 0, bytesRead);
					
					Message m = downloadHandler.obtainMessage();
					m.arg1 = OPERATION_PROGRESS;
					m.arg2 = totalBytes;
					downloadHandler.sendMessage(m);
				}

				// Drains whatever the loop left unread, such as the rest of a body past the cap,
				// so the connection can be released.
				consumeContent(response);
				
				// An aborted download leaves a partial file, so it is deleted; being cancelled, it
				// reports nothing.
				if (!this.abort) {
					out.flush();
					success = true;
				} else {
					outputFile.delete();						
				}

			} catch (ClientProtocolException e1) {
				// Any exception leaves success false, so after cleanup the thread reports a
				// download failure unless it was aborted.
				e1.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			} catch (IllegalStateException e3) {
				e3.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// cleanup our connection; if an exception is thrown earlier
				// these guys might not be initialized
				try {
					// Each cleanup step has its own try, so a failure in one does not skip the
					// others.
					cm.shutdown();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				try {
					if (is != null)
						is.close();
				} catch (IOException io) {
					io.printStackTrace();
				}
				try {
					if (out != null)
						out.close();
				} catch (IOException io) {
					io.printStackTrace();
				}
			}

			if (success) {
				int ringtonePlaytime = item.getPlayTimeSecs();
				if (seekPercent > 0) {
					// The clip runs from the seek point to the end: with 200 s of play time and a
					// 25% seek this gives 150 s, by integer math. A seek of 0 leaves the full play
					// time.
					ringtonePlaytime = ringtonePlaytime * (100 - seekPercent) / 100;
				}
				// Uses the activity captured when the thread was created, and totalBytes as the
				// file size.
				boolean res = Utilities.setRingtone(activity, outputFile, item.getSongName(), item.getArtist(), item.getAlbum(), 
						ringtonePlaytime, totalBytes);
				
				if (!res) {
					sendHandlerError(R.string.ringtone_error);
				}
				else {
					this.sendHandlerSuccess();
				}
			}
			else if (!this.abort) {
				sendHandlerError(R.string.ringtone_download_failed);				
			}

		}

		private void consumeContent(HttpResponse response) {
			HttpEntity ent = response.getEntity();
			if (ent != null) {
				try {
					ent.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
		
		/**
		 * Maps the four listed statuses to specific messages; any other non-200 status falls
		 * through to the network error.
		 */
		private void sendErrorForStatus(int httpStatus) {
			switch (httpStatus) {
			case HttpStatus.SC_FORBIDDEN:
				sendHandlerError(R.string.download_encode_error);
				return;

			case HttpStatus.SC_UNAUTHORIZED:
				sendHandlerError(R.string.download_perms_error);
				return;

			case HttpStatus.SC_EXPECTATION_FAILED:
				sendHandlerError(R.string.download_helper_offline);
				return;
				
			case HttpStatus.SC_PRECONDITION_FAILED:
				sendHandlerError(R.string.download_upgrade_required);
				return;
			}
			
			sendHandlerError(R.string.download_network_err);
		}
	}

	/**
	 * The framework re-creates fragments through a public no-argument constructor.
	 */
	public RingtoneMakerFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setContentView(R.layout.ringtone_maker);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The item comes from the fragment arguments under "playlistitem" only while the field is
		// still null.
		if (item == null) {
			// take the item from the fragment arguments
			item = (PlaylistItem)getArguments().get("playlistitem");
		}
		this.doLayout();

		// After a configuration change the retained dialog is found again by its tag, so progress
		// updates keep reaching it.
		Fragment df = getFragmentManager().findFragmentByTag("dialog");
		if (df != null) {
			dialogFragment = (DownloadDialog) df;
		}

	}
	
	private void doLayout() {
		setContentView(R.layout.ringtone_maker);
		ImageView album_art = (ImageView) rootView.findViewById(R.id.albumArt);
		TextView songName = (TextView) rootView.findViewById(R.id.song_name);
		TextView artistName = (TextView) rootView.findViewById(R.id.artist_name);
		TextView albumName = (TextView) rootView.findViewById(R.id.album_name);

		final String artLink = item.getArtUrl();
		// An empty art URL shows the default artwork instead of starting a load through
		// artHandler.
		if (artLink.length() == 0) {
			album_art.setImageResource(R.drawable.default_album_art_large);
		}
		else {
			final String url = Utilities.getArtLink(artLink, album_art);
			AG.getInstance().getImageLoader().loadImage(getActivity(), album_art, null, url, artHandler, true, false);
		}

		songName.setText(item.getSongName());
		artistName.setText(item.getArtist());
		albumName.setText(item.getAlbum());

		final Button previewButton = (Button) rootView.findViewById(R.id.previewSong);
		Button createButton = (Button) rootView.findViewById(R.id.createRingtone);

		final int playtimeSecs = item.getPlayTimeSecs();
		// With seekPercent 25 and 200 s of play time, the start time is 25 * 200 / 100 = 50 s.
		final int initialStartTime = ((seekPercent * playtimeSecs) / 100);
		final TextView startTime = (TextView) rootView.findViewById(R.id.startTime);
		final TextView ringtoneStartTime = (TextView) rootView.findViewById(R.id.ringtoneStartTime);
		final TextView maxTime = (TextView) rootView.findViewById(R.id.maxTime);

		ringtoneStartTime.setText(Utilities.formatPlayTime(initialStartTime));
		startTime.setText(Utilities.formatPlayTime(initialStartTime));
		maxTime.setText(Utilities.formatPlayTime(playtimeSecs));

		final SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
		seekBar.setMax(100);
		seekBar.setProgress(seekPercent);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar s) {
				// The percent is committed only when the drag ends. For example, releasing at 40
				// on a 200 s song sets seekPercent to 40 and shows a start of 80 s.
				int progress = s.getProgress();
				int max = s.getMax();
				// 100% seek position is actually 0
				if (progress == max) {
					progress = 0;
					s.setProgress(0);
				}
				seekPercent = progress;
				// Preview was disabled on its last click and becomes usable again once a new
				// position is chosen.
				previewButton.setEnabled(true);
				int newStartTime = ((seekPercent * playtimeSecs) / 100);
				ringtoneStartTime.setText(Utilities.formatPlayTime(newStartTime));
			}

			@Override
			public void onStartTrackingTouch(SeekBar s) {
			}

			@Override
			public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
				// dragging the seek window to 100% shows
				// a start time of 0.
				int max = s.getMax();
				// Only the label changes while dragging; seekPercent stays untouched until the
				// touch ends.
				if (progress == max) {
					progress = 0;
				}
				// Labels are updated only for user drags, and only when the song has a known play
				// time.
				if (fromUser && (playtimeSecs != 0)) {
					int newStartTime = ((progress * playtimeSecs) / 100);
					startTime.setText(Utilities.formatPlayTime(newStartTime));
				}
			}
		});

		// preview the song in the player from the chosen start position
		previewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button stays disabled until the seek bar is released again.
				v.setEnabled(false);
				startPreview();
			}
		});

		// Create Ringtone click
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens unless the version check passes; then the purchase check decides
				// between downloading and showing the add-ons dialog.
				if (Utilities.checkMinVersion(getActivity())) {

					// If the ringtone addon was purchased, start the download.
					// Else show premium addons dialog.
					if (AccountInfo.hasPurchasedAddon("com.velvelix.addons.ringtone")) {
						startDownload();
					} else {
						Utilities.showPremiumAddonsDialog(getActivity());
					}
				}
			}

		});
	}

	@Override
	public void onResume() {
		// The flag is cleared before the pending message is replayed; otherwise the handler would
		// store the message again instead of showing it.
		this.suppressDialogs = false;
		super.onResume();
		if (pendingResult != null) {
			downloadHandler.sendMessage(pendingResult);
			pendingResult = null;
		}
	}

	@Override
	public void onPause() {
		this.suppressDialogs = true;
		super.onPause();
	}
	
	@Override
	public void onStop() {
		this.suppressDialogs = true;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Clearing item makes onActivityCreated read it again from the arguments if the fragment
		// is re-created.
		item = null;
		// remove any image loader msgs for my handler
		AG.getInstance().getImageLoader().removeRequestsForHandler(artHandler);
		super.onDestroy();
	}

	/**
	 * Receives ImageLoader responses for the album art and runs them against the current activity.
	 */
	final Handler artHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.obj != null) {
				ImageLoader.ImageResponse resp = (ImageLoader.ImageResponse)msg.obj;
				resp.runInUIThread(getActivity(), false);
			}
		}
	};

	private void startPreview() {
		PlayerConn playerConn = AG.getInstance().getPlayerConn();
		playerConn.requestPlayer(new PlayerCallback() {

			@Override
			public void OnGetPlayer(IPlayer player) {
				try {
					PlaylistItem currentItem = player.getCurrentTrack();
					// If the player's current track has the same FSID, it jumps within the queue
					// at seekPercent instead of queueing the song again.
					if (currentItem != null && currentItem.getFSID() == item.getFSID()) {
						// the song is already queued up.
						int currentIndex = player.getCurrentTrackIndex();
						player.jumpTo(currentIndex, seekPercent);
					} else {
						// queue now
						List<PlaylistItem> playlistItems = new ArrayList<PlaylistItem>(1);
						playlistItems.add(item);
						player.queueTracks(playlistItems, true, seekPercent);

					}

					((AGFragmentActivity) getActivity()).showPlayer(false, false, false);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Destroys the DownloadDialog box reference, dismisses it and aborts any
	 * running download
	 */
	final void dismissDownloadDialog() {
		// Cleared first so that progress messages still queued after cancel find no dialog to
		// update.
		dialogFragment = null;
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			// Popping the named entry added in startDownload, inclusively, removes the dialog
			// shown in that transaction.
			getFragmentManager().popBackStack("dldialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		
		// Only a thread that is still running is aborted and forgotten.
		if (downloadThread != null && downloadThread.isAlive()) {
			downloadThread.abort();
			downloadThread = null;
		}
	}

	private void startDownload() {
		downloadThread = new DownloadThread();
		downloadThread.start();

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Create and show the dialog.
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		// Any existing dialog is removed in the same transaction that shows the new one, so only
		// one remains under the tag.
		if (prev != null && prev.isAdded()) {
			ft.remove(prev);
		}
		
		// The back stack entry is named so that dismissDownloadDialog can pop exactly this
		// transaction.
		ft.addToBackStack("dldialog");

		dialogFragment = new DownloadDialog(this);
		dialogFragment.show(ft, "dialog");
	}
	
	/**
	 * Ringtone download dialog
	 */
	public static class DownloadDialog extends DialogFragment {

		/**
		 * Lets the Cancel button call back into the fragment that started the download.
		 */
		RingtoneMakerFragment parent;

		public DownloadDialog(RingtoneMakerFragment parent) {
			this.parent = parent;
		}
		
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained so the dialog survives a configuration change; onActivityCreated finds it
            // again by tag.
            setRetainInstance(true);
        }

		@Override
		public void onDestroyView() {
			// Detaching the dismiss listener while retained keeps the view's destruction on a
			// configuration change from dismissing and removing this fragment.
			if (getDialog() != null && getRetainInstance())
				getDialog().setOnDismissListener(null);
			super.onDestroyView();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog downloadDialog = new Dialog(getActivity());
			downloadDialog.setContentView(R.layout.dialog_ringtone);
			downloadDialog.setTitle("Creating Ringtone");
			// The dialog cannot be dismissed by back or an outside tap; only Cancel closes it, and
			// that also aborts the thread.
			downloadDialog.setCancelable(false);
			Button cancel = (Button) downloadDialog.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parent.dismissDownloadDialog();
				}
			});

			return downloadDialog;
		}
	}
}
