package com.valrotia.cryptomessenger;

// Used for timezone offset
public enum OffsetType {
	/**
	 * Selects the unit getCurrentTimezoneOffset returns.
	 */
	SECONDS, MINUTES, HOURS
}
