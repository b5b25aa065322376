/*
 * Holds sensor readings: cliff, bump and wheel-drop flags, plus distance and dirt values; Lego
 * keeps one instance.
 */
package core.LegoSDK;

public class RoombaSensors {
	
	public boolean CliffFrontLeft;
	public boolean CliffFrontRight;
	public boolean CliffLeft;
	public boolean CliffRight;
	public boolean Bumps;
	public boolean WheelDrop;
	public int Distance;
	public int DirtDetectorLeft;
	public int DirtDetectorRight;
}
