/*
 * Downloads a framed, encoded audio stream over HTTP and writes it into a Decoder, retrying after
 * errors and lowering quality when playback stalls. run loops over trySourceFetch, which builds
 * one request, maps special status codes to states, and passes the body to readStream to split
 * into packets. The atomic state is shared with other threads through expire and getState, and
 * each loop checks it to stop early. run holds a decoder reference for its whole life and closes
 * the decoder's writer at the end, unless it stopped because the cache was full.
 */
package com.velvelix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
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

class Fetcher implements Runnable {
	/**
	 * Size of the network buffer, and so the most bytes one read can add.
	 */
	static final int MAX_ENCODED_AUDIO_PER_WRITE = 8*1024;
	/**
	 * Each packet starts with two 4-byte ints: the packet's offset in the source, then the length
	 * of its payload.
	 */
	static final int HEADER_LEN = 8;
	
	String url;
	Decoder decoder;
	InputStream is;
	ConfigInfo config;
	
	// State variable
	AtomicInteger state = new AtomicInteger(0);
	
    static final int FETCHER_OK = 0;                	// used for internal state
	static final int FETCHER_WRITE_ERROR = 1;           // something went wrong writing to an existing decoder
    static final int FETCHER_KILLED = 2;                // fetcher was expired
    static final int FETCHER_NETWORK_ERROR = 3;         // some issue talking to the source server
    static final int FETCHER_FINISHED = 4;              // fetcher finished requesting the whole file
    static final int FETCHER_PERMISSIONS_ERROR = 5;     // invalid credentials for user account
    static final int FETCHER_FLUSHING = 6;              // decoder wants to be clear  
    static final int FETCHER_MAX_BUFFERED = 7;          // decoder is full up
    static final int FETCHER_TOO_SLOW = 8;              // Fetcher saw issues, should redo the stream request with a lower bitrate
    static final int FETCHER_SKIPPED = 9;				// skipped
    static final int FETCHER_HELPER_OFFLINE = 10;		// remote helper was offline - show message
    
    /**
     * When true, reading stops as soon as the decoder reports it is full.
     */
    AtomicBoolean isPrefetch = new AtomicBoolean(false);
    
    Handler eventHandler;
    
    Object mutex = new Object();

    byte []networkBuffer = new byte[MAX_ENCODED_AUDIO_PER_WRITE];
    
    int seekPercent;
    /**
     * Offset of the last fully written packet; 0 means the next request seeks by percent instead
     * of resuming with a Range header.
     */
    int offset;
    int numErrors;
    int numDlRetries;
    int numTooSlows;
    int quality;
    
    Service owner;

    public Fetcher(Decoder dec, Handler eventHandler,
    			   String url,
    			   int seekPercent, boolean isPrefetch, Service owner) {
        this.config = AG.getConfig();
        this.decoder = dec;
        this.eventHandler = eventHandler;
        this.url = url;
        this.seekPercent = seekPercent;
        this.isPrefetch.set(isPrefetch);
        this.offset = 0;
        this.owner = owner;
     }
    
    /**
     * Only running states are overridden, so a finished or error result set earlier is kept.
     */
    void expire() {
    	int state = this.state.get();
    	if (state == FETCHER_OK || state == FETCHER_FLUSHING
    			|| state == FETCHER_MAX_BUFFERED) {
    		this.state.set(FETCHER_KILLED);
    	}
    }

	static final int ON_FETCH_COMPLETE = 38;
    
    /**
     * Needs status 200 and a Source-Content-Length header; the header's value is only checked for
     * presence.
     */
    private boolean isValidResponse(HttpResponse response) {
    	int status = response.getStatusLine().getStatusCode();
    	Header contentLen = response.getFirstHeader("Source-Content-Length");
    	if (contentLen == null) {
    		Log.e("fetcher", "no content len in response");
    	}

    	if (contentLen != null && status == 200) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Returns true only when a zero-length packet marks the end. Example: a 20-byte read whose
     * header gives length 30 writes 12 payload bytes, leaving 18 to go and the buffer empty, so
     * the next read continues that payload without parsing a header.
     */
    private boolean readStream() throws IOException, InterruptedException {
        boolean eof = false;
        int networkWriteOffset = 0;
        int networkReadOffset = 0;
        int curPacketLen = 0;
        int packetOffset = 0;
        int initPauseCount = -1;
        while (!eof && state.get() == FETCHER_OK) {
        	int len = is.read(networkBuffer,
        			networkWriteOffset,
        			networkBuffer.length - networkWriteOffset);
        	// The baseline pause count is taken once, after the first read returns, so stalls
        	// counted later are measured from the start of the data.
        	if (initPauseCount < 0) {
        		initPauseCount = decoder.getPauseCount();
        		Log.i("fetcher", "Read first audio bytes (" + len + "), initial pause count: " + initPauseCount);
        	}
        	// A negative length means the server closed the stream before the end packet, and the
        	// method returns false.
        	if (len < 0 || state.get() != FETCHER_OK) {
        		Log.i("fetcher", "exiting read loop, read " + len);
        		break;
        	} else {
        		numErrors = 0;
        	}
        	networkWriteOffset += len;
        	if (networkWriteOffset >= HEADER_LEN) {
        		do {
        			// A new header is parsed only once the previous packet's payload has been
        			// fully written.
        			if (curPacketLen == 0) {
        				packetOffset  = Utilities.peekInt(networkBuffer, 0 + networkReadOffset);
        				curPacketLen  = Utilities.peekInt(networkBuffer, 4 + networkReadOffset);
        				if (curPacketLen < 0) {
        					Log.e("fetcher", "curPacketLen < 0, aborting");
        					return false;
        				}
        				networkReadOffset += HEADER_LEN;
        			}
        			if (curPacketLen == 0) {
        				// eof - in our protocol a chunk of zero len means stop.
    					eof = true;
                        break;
        			}
        			// Only the payload bytes already received are written, capped at what the
        			// packet still needs.
        			if (networkWriteOffset > networkReadOffset) {
        				int bytesToBeBuffered = Math.min(networkWriteOffset - networkReadOffset, curPacketLen); 
        		        if (state.get() != FETCHER_OK) {
        		        	break;
        		        }
        				// In prefetch mode a full decoder ends the read with MAX_BUFFERED, which
        				// trySourceFetch reports as success.
        				if (isPrefetch() && decoder.isFull()) {
    						state.set(FETCHER_MAX_BUFFERED);
    						break;
    					} else {
    						int numWritten = decoder.writeOgg(
    								networkBuffer, networkReadOffset,
    								bytesToBeBuffered);
    						// The decoder may take fewer bytes than offered; the rest stays in the
    						// buffer and the counters move only by what was written.
    						if (numWritten < 0) {
    							Log.e("fetcher", "wrote " + numWritten
    									+ " bytes into decoder");
    							state.set(FETCHER_WRITE_ERROR);
    							break;
    						} else {
    							curPacketLen -= numWritten;
    							networkReadOffset += numWritten;
    							// offset moves only at packet boundaries, so a Range retry always
    							// starts at the beginning of a packet.
    							if (curPacketLen == 0) {
        							offset = packetOffset;
    							}
    						}
    					}
        			}
        		} while(networkReadOffset + HEADER_LEN <= networkWriteOffset);
        		// work out buffer rollovers here.
        		if (networkReadOffset == networkWriteOffset) {
        			networkReadOffset = networkWriteOffset = 0;
        		} else {
            		// Moves the unread tail to the front, e.g. with 20 bytes held and 14 read, 6
            		// bytes go to the start and the write offset becomes 6.
            		System.arraycopy(networkBuffer, networkReadOffset,
                    		networkBuffer, 0,
                    		networkWriteOffset - networkReadOffset);
            		networkWriteOffset -= networkReadOffset;
            		networkReadOffset = 0;
        		}
        		// Three or more stalls since the first read mark the stream too slow, and run
        		// retries at a lower quality.
        		int pauseDelta = decoder.getPauseCount() - initPauseCount;
        		if (pauseDelta >= 3) {
        			Log.i("fetcher", "Tracked " + pauseDelta + " pauses in the fetcher loop");
        			state.set(FETCHER_TOO_SLOW);
                    return false;
        		}
            }
        }
    	return eof;
    }

    /**
     * Reads and releases the response body, so an error response's content is not left unread.
     */
    private void consumeContent(HttpResponse response) {
    	if (response != null) {
    		HttpEntity ent = response.getEntity();
    		if (ent != null) {
    			try {
					ent.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    }
    /**
     * Uses a new client and connection manager for each attempt and shuts them down in finally.
     * Returns true for 401, 403 and 417 after setting the matching state, on a clean end, or when
     * the cache is full; exceptions are logged and give false with the state unchanged.
     */
    private boolean trySourceFetch(String url) {
        AG ag = AG.getInstance();

        HttpParams params = ag.getHttpParams();

        ClientConnectionManager cm =
            new ThreadSafeClientConnManager(params, ag.getHttpSchemeRegistry());
        DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
        AccountInfo.SetAuth(httpClient);
        HttpResponse response = null;
        request = new HttpGet(url);
        try {
        	// A first attempt seeks by percent; later attempts resume from the last completed
        	// packet.
        	if (offset == 0) {
            	request.addHeader("Seek-Percent", Integer.toString(seekPercent));
            	Log.i("fetcher", "about to GET " + url + ", seeking to " + seekPercent + "%");
        	} else {
            	request.addHeader("Range", "bytes=" + offset + "-");
            	Log.i("fetcher", "about to GET " + url + ", starting at " + offset);
        	}
            response = httpClient.execute(request);
            int returnStatus = response.getStatusLine().getStatusCode();
            Log.i("fetcher", "execute returned, http status " + returnStatus);
            boolean specialCase = true;
            switch (returnStatus) {
            case HttpStatus.SC_UNAUTHORIZED:
            	state.set(FETCHER_PERMISSIONS_ERROR);
            	break;
            case HttpStatus.SC_FORBIDDEN:
            	state.set(FETCHER_SKIPPED);
            	break;
            case HttpStatus.SC_EXPECTATION_FAILED:
            	state.set(FETCHER_HELPER_OFFLINE);
            	break;
            default:
            	specialCase = false;
            	break;
            }
            if (specialCase) {
            	consumeContent(response);
            	return true;
            }
            // A bad response, or a state changed meanwhile (for example by expire), ends the
            // attempt without reading the body.
            if (!isValidResponse(response) || state.get() != FETCHER_OK) {
            	request.abort();
            	return false;
            }
            
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            
            if (readStream()) {
            	return true;
            }
            if (state.get() == FETCHER_MAX_BUFFERED) {
            	return true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
        	// Aborting drops the connection, so the rest of a stream that is not read to its end
        	// is not downloaded for nothing.
        	request.abort();
            try {
    			cm.shutdown();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
            try { if (is != null) is.close(); } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Kept as a field so the finally block can abort the request that trySourceFetch built.
     */
    HttpUriRequest request;
    
    public int getState() {
    	return state.get();
    }
    
    public boolean isPrefetch() {
    	return isPrefetch.get();
    }
    
    public void setIsPrefetch(boolean isPrefetch) {
    	this.isPrefetch.set(isPrefetch);
    }
    
    /**
     * Posts a notification with id 10 showing quality, prefetch mode and the counters, and does so
     * only when the debug flag is set.
     */
    public void showQualityDebugNote() {
    	if (!AccountInfo.getShowDebug()) {
    		return;
    	}
        NotificationManager nm = (NotificationManager) 
        	owner.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification(R.drawable.ic_stat_play, "Debug",
                System.currentTimeMillis());
        
        Intent notificationIntent = new Intent(owner, MainContent.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(owner, 0,
                notificationIntent, 0);
        String header = "Debug - q: " + quality + ", pf: " + isPrefetch();
        String body = "Retries: " + numDlRetries + ", errors: " + numErrors + ", tooSlows: " + numTooSlows;
        n.setLatestEventInfo(owner.getApplicationContext(), header, body, contentIntent);
        nm.notify(10, n);
    }
    
    @Override
    public void run() {
    	// Failure to get the Wi-Fi lock is tolerated; the fetch continues without it.
    	WifiManager.WifiLock wifiLock = null;
    	try {
        	wifiLock = config.getWifiManager().createWifiLock("fetcherLock");
        	wifiLock.acquire();
    	} catch (Exception e) {
    		e.printStackTrace();
    		wifiLock = null;
    	}
    	boolean ret = false;
    	// Balanced by dropRef at the end, which frees the decoder if this was its last reference.
    	decoder.addRef();
    	state.set(FETCHER_OK);

    	numErrors = 0;
    	// Starts at -1 so the first attempt sends rtc=0.
    	numDlRetries = -1;
    	numTooSlows = 0;
    	// Calling resetQuality before getQuality forces getQuality
    	// to recalculate its internal state.
    	if (isPrefetch()) {
        	config.resetQuality();
    	}
    	quality = config.getQuality();
    	// At most 7 errors, and a too-slow result counts as one. For example, 7 failed attempts
    	// leave the state OK, which becomes NETWORK_ERROR below.
    	while (state.get() == FETCHER_OK && numErrors < 7) {
        	numDlRetries++;
        	showQualityDebugNote();
            String curUrl =  url + "&os=ogg&q=" + quality + "&rtc=" + numDlRetries;
            ret = trySourceFetch(curUrl);
            // The stream was too slow: retry at a lower quality.
            if (state.get() == FETCHER_TOO_SLOW) {
            	// Resets to OK so the loop condition lets the retry run at the lower quality
            	// without the 10-second wait.
            	state.set(FETCHER_OK);
            	quality = config.dropQuality(quality);
            	numErrors++;
            	numTooSlows++;
                Log.i("fetcher", "Dropped quality to " + quality + " due to buffering");
            	continue;
            }
            // Any other state, such as a permissions error, a skip, expiry or a full cache, ends
            // the loop through its condition.
            if (state.get() == FETCHER_OK) {
            	if (!ret) {
            		numErrors++;
            		try {
            			Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            	} else {
            		// A clean end becomes FINISHED after the loop, and the handler is sent
            		// ON_FETCH_COMPLETE.
            		state.set(FETCHER_FLUSHING);
            		break;
            	}
            }
        }
        if (state.get() == FETCHER_OK) {
            state.set(FETCHER_NETWORK_ERROR);
        }
        if (state.get() == FETCHER_FLUSHING) {
        	state.set(FETCHER_FINISHED);
        	// notify GUI, do decoding off this thread
            eventHandler.sendEmptyMessage(ON_FETCH_COMPLETE);
        }
        // if we bailed b/c we filled up the cache
        // don't inform the decoder that it's done quite yet.
        if (state.get() != FETCHER_MAX_BUFFERED) {
        	Log.i("fetcher", "about to closeWriter");
	        decoder.closeWriter();
        } else {
        	Log.i("fetcher", "not closing writer");
        }
        decoder.dropRef();
        Log.i("fetcher", "fetcher thread is exiting, done: " + ret + ", numErrors: " + numErrors +
        		", state: " + state.get());
        if (wifiLock != null) {
        	wifiLock.release();
        }
    }
    
    public int getNumDlRetries() { return numDlRetries; }
}
