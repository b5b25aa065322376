/*
 * Transmitting or receiving mode; Lego starts in Receiving.
 */
package core.LegoSDK;

public enum RobotMode {
	
	Transmitting,
	Receiving;
}
