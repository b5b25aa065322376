/*
 * Holds an LED color and intensity as bytes. The constructor compares them as unsigned values, 0
 * to 255, which is the full range of a byte, so each input is stored as given; for example
 * (byte)200 stays -56 and reads as 200.
 */
package core.LegoSDK;

public class LEDPower {

	public byte LEDPowerColor;
	public byte LEDPowerIntensive;
		
	final byte maxColor = (byte)255;
	final byte maxIntensive = (byte)255;
	
	final byte minColor = 0;
	final byte minIntensive = 0;
	
	public LEDPower(byte color, byte intensive){
		
		// Values are compared as unsigned bytes (0..255)
		if((color & 0xff) > (maxColor & 0xff)){
			color=maxColor;
		}
		
		if((color & 0xff) < minColor){
			color = minColor;
		}
		
		if((intensive & 0xff) > (maxIntensive & 0xff)){
			intensive = maxIntensive;
		}
		
		if((intensive & 0xff) < minIntensive){
			intensive = minIntensive;
		}
		
		LEDPowerColor = color;
		LEDPowerIntensive = intensive;
	}	
}
