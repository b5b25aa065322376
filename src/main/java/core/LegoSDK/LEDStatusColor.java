/*
 * Status light colors accepted by LEDController.TurnOnLEDS.
 */
package core.LegoSDK;

public enum LEDStatusColor {
 
	RED,
	GREEN,
	AMBER,
	OFF;
}
