/*
 * Samples the decoder's position once a second and compares how far playback moved with how much
 * wall time passed. When they differ by more than 900 ms after the first second of playback, and
 * the decoder was not paused at this sample or the one before, it counts a stall with recordPause.
 * It loops until stop sets the die flag and interrupts its thread.
 */
package com.velvelix;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class DecoderWatcher implements Runnable {
	private Decoder decoder;
	private AtomicBoolean die = new AtomicBoolean();
	
	DecoderWatcher(Decoder dec) {
		decoder = dec;
		die.set(false);
	}
	
	@Override
	public void run() {
		// Skipping the sample that follows a paused one keeps the resume transition from being
		// counted as a stall.
		boolean wasPaused = false;
		while(!die.get()) {
            long startTime = System.currentTimeMillis();
            int startPos = decoder.getCurrentPositionMS();
            
            // An interrupt from stop ends the sleep early; the flag check right after keeps that
            // partial interval from being measured.
            try { Thread.sleep(1000L); }
            catch (InterruptedException e) {}
            
            if (die.get()) {
            	break;
            }
            
            int currentPos = decoder.getCurrentPositionMS();
            long timeDelta = System.currentTimeMillis() - startTime;
            int playDelta = currentPos - startPos; 
            // Example: 1003 ms of wall time but only 50 ms of playback gives a difference of 953,
            // which is above 900, so a stall is recorded.
            long  deltaDelta = Math.abs(timeDelta - playDelta);
            
            boolean paused = decoder.getPaused();
            if (!paused && !wasPaused) { 
	            if (deltaDelta > 900L && currentPos > 1*1000) {
           	    	decoder.recordPause();
           	    	Log.i("ag-dec" , "Decoder detected a pause at position " + currentPos);
	            }
            }
            wasPaused = paused;
		}
		Log.i("ag-dec", "Decoder monitor thread is going away");
	}
	
	public void stop(Thread thread) {
		die.set(true);
		thread.interrupt();
	}
}
