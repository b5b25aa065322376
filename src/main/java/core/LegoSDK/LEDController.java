/*
 * Builds and sends LED commands through Communication. TurnOnLEDS packs four dashboard flags into
 * one byte and sends it with the power color and intensity; TurnOffLEDS sends zeros.
 * StartRandomLED queues a loop on ledsTimer that sends random settings every 500 ms until the
 * synchronized StopRandomLED sets stopRandom and turns the LEDs off.
 */
package core.LegoSDK;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class LEDController {
	
	Timer ledsTimer = new Timer();
	
	volatile boolean stopRandom = false;
	private Communication communication;
	
	//***************************************************
	
	public LEDController(Communication communication){
		
		this.communication = communication;
	}
	
	//***************************************************
	
	private byte BitsToByte(String bits) {
		// Parses 0s and 1s as base 2; four digits keep the result within 0 to 15.
		return Byte.parseByte(bits, 2);
	}
	
	public boolean TurnOnLEDS(boolean turnOnDirtDetectorBlue, 
			boolean turnOnMaxGreen, 
			boolean turnOnCleanGreen, 
			boolean turnOnSpotGreen,
			LEDStatusColor statusColor,
			LEDPower powerLED){
		
		// Spot becomes bit 3 and the dirt detector bit 0, so spot and dirt alone give "1001",
		// which BitsToByte turns into 9.
		String dashboardLEDs = (turnOnSpotGreen == true? "1" :"0") 
				+ (turnOnCleanGreen == true? "1" :"0")
				+ (turnOnMaxGreen == true? "1" :"0") 
				+ (turnOnDirtDetectorBlue == true? "1" :"0"); 	
		
		byte LEDBits = BitsToByte(dashboardLEDs);	
		byte PowerColor = powerLED.LEDPowerColor;
		byte PowerIntensive = powerLED.LEDPowerIntensive;
		
		return communication.SendCommand(new byte[]{Commands.Leds, LEDBits, PowerColor, PowerIntensive});
	}
	
	public boolean TurnOffLEDS(){			
		
		return communication.SendCommand(new byte[]{Commands.Leds, 0, 0, 0});		
	}
	
	public void StartRandomLED(){		
		
		stopRandom = false;
		
		// ledsTimer runs its tasks one at a time on a single thread, so a second StartRandomLED
		// task waits until the first loop ends, then runs only if stopRandom is false.
		ledsTimer.schedule(new TimerTask(){
			
			@Override
			public void run() {
				
				Random random = new Random();
				
				while(stopRandom == false){
					
					int randomPowerColor = random.nextInt(256);
					// Intensity stays within 128 to 255, and both values wrap when cast to byte,
					// e.g. 200 becomes -56.
					int randomPowerIntensive = random.nextInt(128) + 128;
					boolean turnOnDirt = random.nextBoolean();
					boolean turnOnMax = random.nextBoolean();
					boolean turnOnClean = random.nextBoolean();
					boolean turnOnSpot = random.nextBoolean();
					LEDPower ledPower = new LEDPower((byte)randomPowerColor, (byte)randomPowerIntensive);									
					
					// Checked again under the lock, so no turn-on is sent after StopRandomLED's turn-off.
					synchronized(LEDController.this){
						if(stopRandom)
							break;
						TurnOnLEDS(turnOnDirt, turnOnMax, turnOnClean, turnOnSpot, LEDStatusColor.RED, ledPower);
					}
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {					
						e.printStackTrace();
					}
				}					
			}
			
		}, 0);		
	}
	
	public synchronized void StopRandomLED(){	
		
		stopRandom = true;
		TurnOffLEDS();		
	}	
}
