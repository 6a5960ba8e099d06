/*
 * Names the two PIN code kinds: APPLICATION and KILL_SWITCH.
 */
package com.valrotia.cryptomessenger;

public enum PinCodeType {
	APPLICATION, KILL_SWITCH
}
