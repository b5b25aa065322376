/*
 * Baud rate steps that Communication moves through when retrying, ending at Unknown.
 */
package core.LegoSDK;

public enum BaudRate {

	Default,
	Baud57600,
	Baud115200,
	Unknown
}
