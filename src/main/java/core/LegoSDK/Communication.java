/*
 * Sends byte commands over a BluetoothService and runs a background keep-alive loop. SendCommand
 * writes only while the service reports STATE_CONNECTED, and every other method sends through it.
 * The loop runs on a Timer thread, sleeping checkInterval between passes; each pass bumps the
 * service's keepAliveCounter and requests sensor data. When the counter reaches 5 it is zeroed,
 * and the loop either calls notifyNoResponse once the game has started or tries the next baud
 * rate, calling notifyTurnedOff when none remain. A new schedule or a stop ends any earlier loop
 * through the shared timer field and flag.
 */
package core.LegoSDK;

import java.util.Timer;
import java.util.TimerTask;

import teldaLor.LegoNXTFaceTrackerFree.BluetoothService;

public class Communication {
	
	public BluetoothService mBluetoothService;
	
	/**
	 * Identifies the current loop: a loop keeps running only while this still points at its own
	 * Timer, so replacing or nulling it ends an older loop.
	 */
	private volatile Timer sensorsListenerTimer;
	private final  int nextSensorCheckInMilisecondsBeforeGameStarted  = 100; // 100 
	volatile boolean stopSensorsListening = true;
	private BaudRate baudRate = BaudRate.Default;
	
	//***************************************************
	
	public Communication(BluetoothService bluetoorhService){
		this.mBluetoothService = bluetoorhService;
	}
	
	//***************************************************
	
	public Boolean SendCommand(byte[]commands){
		
		// Stays false when disconnected or when the array is empty; true means the bytes were
		// passed to write.
		Boolean isSuccesfull = false;
		
		if(!IsValid()){
			isSuccesfull = false;
		}
		else if(commands.length>0){
			mBluetoothService.write(commands);
			isSuccesfull = true;
		}
		
		return isSuccesfull;
	}
	
	public boolean IsValid(){
		
		boolean isValid = false;
		
		if(mBluetoothService.getState() == BluetoothService.STATE_CONNECTED){
			isValid = true;
		}
		
		return isValid;
	}
	
	public void ScheduleKeepAliveCheck(final int checkInterval, final boolean isGameStarted){
			
		if(stopSensorsListening == false){
			// Sensors should be turned off (see below) before enabled again.		
			StopListeningToSensors();
		}
		
		mBluetoothService.keepAliveCounter = 0;
		final Timer timer = new Timer();
		sensorsListenerTimer = timer;
		stopSensorsListening = false;
		
		timer.schedule(new TimerTask(){

			@Override
			public void run() {
				
				// The loop runs inside a single TimerTask and stops once stopSensorsListening
				// becomes true or a newer check has replaced its timer.
				while(stopSensorsListening == false && sensorsListenerTimer == timer){
					
					mBluetoothService.keepAliveCounter++;
					
					// At the 100 ms pre-game interval, passes run at about 0, 100, 200, 300 and
					// 400 ms, so without an outside reset the fifth pass reaches this after
					// roughly 400 ms.
					if(mBluetoothService.keepAliveCounter >= 5){
						mBluetoothService.keepAliveCounter = 0;
						
						if(isGameStarted){
							mBluetoothService.notifyNoResponse();
						}
						else{
							if(TryChangeBoudRate() == false){
								mBluetoothService.notifyTurnedOff();
							}
						}
					}
					
					RequestForSensorsData();
					
					try {
						Thread.sleep(checkInterval);
					} catch (InterruptedException e) {			
						e.printStackTrace();
					}
				}
			}				
			
		}, 0);
	}
	
	public void StartListeningToSensors(){
		
		if(IsValid()){
			ScheduleKeepAliveCheck(nextSensorCheckInMilisecondsBeforeGameStarted, false);
		}
	}
	
	/**
	 * Moves baudRate one step per call. While a step remains, it sends the command-mode string and
	 * then the timer, baud and save commands, each followed by a 100 ms pause, then calls Reset
	 * and returns true. From Baud57600 or Unknown it sets Unknown and returns false.
	 */
	private boolean TryChangeBoudRate(){
		
		byte[] changeBaudMode;	
		byte[] saveBoudMode; 
		
		if(baudRate == BaudRate.Default){
			changeBaudMode = ("SU,115\n").getBytes();
			saveBoudMode = ("U,115k,N\n").getBytes();
			baudRate = BaudRate.Baud115200;
		}
		else if(baudRate == BaudRate.Baud115200){
			changeBaudMode = ("SU,57\n").getBytes();
			saveBoudMode = ("U,57.6,N\n").getBytes();
			baudRate = BaudRate.Baud57600;
		}
		else{
			
			baudRate = BaudRate.Unknown;
			// Bluetooth is turned off or robot is turned off
			
			return false;
		}

		// Change Baud mode 

		byte[] enterRootoothCommandMode = ("$$$").getBytes();
		SendCommand(enterRootoothCommandMode);
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Change command timer to never

		byte[] changeCommandTimerToNever = ("ST,255\n").getBytes();
		SendCommand(changeCommandTimerToNever);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


		SendCommand(changeBaudMode);
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


		SendCommand(saveBoudMode);	

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		Reset();
		
		return true;
	} 
	
	/**
	 * Sends Start and then PassiveToSafeMode as separate one-byte writes, then waits 20 ms.
	 */
	private void Reset(){

		SendCommand(new byte[]{Commands.Start}); 
		SendCommand(new byte[]{Commands.PassiveToSafeMode});	

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void StopListeningToSensors(){
		
		// The flag is set before cancel because cancel does not stop a task that is already
		// running; the loop ends at its next flag check, after its current sleep.
		if(sensorsListenerTimer!= null){
			stopSensorsListening = true;
			sensorsListenerTimer.cancel();
			sensorsListenerTimer.purge();
			sensorsListenerTimer = null;
		}
	}
	
	public void RequestForSensorsData(){
		SendCommand(new byte[]{Commands.Sensors, Commands.SensorGroup1});
	}	
	
}
