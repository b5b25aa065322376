/*
 * Splits the low 16 bits of an int into {high, low} bytes, e.g. 0x1234 gives {0x12, 0x34}.
 */
package core.LegoSDK;

public class CalculationUtil {

	public static byte[] DecimalToHighLowBytes(int decimalNum){
		
		byte highByte = (byte)((decimalNum & 0xff00)>>8);
		byte lowByte = (byte)(decimalNum & 0xff);
		
		return new byte[]{highByte, lowByte};
	}
	
}
