package com.velvelix.billing;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * Random nonces sent with each purchase-information request. A signed reply is accepted only if it
 * carries a nonce issued here and not yet removed.
 */
public class NonceManager {
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Guarded by the class lock through the synchronized methods.
	 */
	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	public static synchronized long generateNonce() {
		// Any long, negative ones included, can be a nonce.
		long nonce = RANDOM.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	public static synchronized boolean isNonceKnown(long nonce) {
		return knownNonces.contains(nonce);
	}

	public static synchronized void removeNonce(long nonce) {
		// Removing an unknown nonce does nothing.
		knownNonces.remove(nonce);
	}
}
