package com.velvelix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class CompatibleAccountManager {
	// Get an email address of an account on the device
	public static String getEmail(Context applicationContext) {
		AccountManager acctManager = (AccountManager) 
				applicationContext.getSystemService(Context.ACCOUNT_SERVICE);
		
		// Returns the first account name that looks like an email; null when none qualifies.
		for(Account account : acctManager.getAccounts()) {
			String possibleEmail = account.name;
			// skip svcmot.com accounts...these aren't valid
			if(possibleEmail.contains("@") && 
					!possibleEmail.contains("svcmot.com")) {
	        	return possibleEmail;
	        }
		}
	    return null;
	}
}
