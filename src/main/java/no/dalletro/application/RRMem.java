/*
 * Process-wide holder for session state (user, login flag, key store, token, zones, fees,
 * location), created lazily by getInstance and discarded by reset.
 */
package no.dalletro.application;

import android.location.Location;

import java.security.KeyStore;
import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.data.model.ZoneIdContainer;

public class RRMem {

	private static RRMem instance = null;

	public User user;

	public boolean loggedIn = false;

	public KeyStore keyStore = null;

	public String sessionToken = "";

	public ZoneIdContainer zoneIdContainer;

	public ArrayList<Fee> fees;

	public Location location;

	public static RRMem getInstance() {

		if ( instance == null ) {
			instance = new RRMem();
		}

		return instance;
	}

	public static void reset() {
		// After reset, the next getInstance returns a new object with loggedIn false, an empty
		// sessionToken and the other fields null; references already held to the old instance keep
		// its data.
		instance = null;
	}

	private RRMem() {

	}

}
