/*
 * Turns trips into motor commands and sends them through Communication. Go and StopDriving wrap a
 * direction in a Trip and pass it to Drive, which skips a repeat of the last sent trip and
 * otherwise sends the 28 bytes built by GetDrivingCommands. StartRandomDance runs a loop on its
 * own Timer thread that sends random moves until StopRandomDance sets stopDancing. Both take the
 * Driver's lock around the flag and the move.
 */
package core.LegoSDK;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Driver {

	Random random = new Random();
	volatile boolean stopDancing = false;
	public boolean isForwardAllowed = true;
	/**
	 * Last trip that was sent successfully; Drive compares against it to suppress repeats.
	 */
	public Trip lastTrip;
	
	private Communication communication;
	
	public Driver(Communication communication){
		this.communication = communication;
	}
	
	public void StartRandomDance(){		
		
		stopDancing = false;
		
		final Timer danceTimer = new Timer();
		
		danceTimer.schedule(new TimerTask(){
			
			@Override
			public void run() {
				
				while(stopDancing == false){
					
					// nextInt(3) + 1 yields 1, 2 or 3, and randomTime spans 500 to 999 ms; with
					// isForwardAllowed false, a roll of 3 sends nothing for that pass.
					int randomDiraction = random.nextInt(3) + 1;
					int randomTime = random.nextInt(500) + 500;
					
					// Checked again under the lock, so no move is sent after StopRandomDance's stop.
					synchronized(Driver.this){
						if(stopDancing)
							break;

						switch(randomDiraction){
					
						case 1:
							Go(TripDirection.SpinCounterClockWise);
							break;
						case 2:
							Go(TripDirection.SpinClockWise);
							break;
						case 3:
						
							if(isForwardAllowed)
								Go(TripDirection.Forward);
						
							break;
						default:
							Go(TripDirection.Backward);
							break;						
						}
					}
					
					try {
						Thread.sleep(randomTime);
					} catch (InterruptedException e) {					
						e.printStackTrace();
					}
				}
				// The dance is over, so its timer thread is ended too.
				danceTimer.cancel();
			}
			
		}, 0);	
	}
	
	public boolean Go(TripDirection direction){
		
		boolean isSuccess = false;
		
		switch(direction){		
		
		case Forward:
			isSuccess = DriveRobot(TripDirection.Forward);
			break;
		case Backward:
			isSuccess = DriveRobot(TripDirection.Backward);
			break;		
		case SpinClockWise:
			isSuccess = DriveRobot(TripDirection.SpinClockWise);
			break;
		case SpinCounterClockWise:
			isSuccess = DriveRobot(TripDirection.SpinCounterClockWise);
			break;
		case DontMove:	
			isSuccess = DriveRobot(TripDirection.DontMove);
			break;
		}	
		
		return isSuccess;
	}
	
	private boolean DriveRobot(TripDirection direction){
		
		return Drive(new Trip(direction));
	}
	
	/**
	 * Synchronized, so the flag is set and DontMove is sent while no dance move is in progress.
	 */
	public synchronized boolean StopRandomDance(){
		
		stopDancing = true;
		
		return StopDriving();
	}
	
	public boolean StopDriving(){
		
		return Drive(new Trip(TripDirection.DontMove));
	}
	
	/**
	 * Returns true without sending when the trip matches lastTrip in both radii and in velocity.
	 * lastTrip changes only after a successful send, so a failed trip is sent again on the next
	 * identical call.
	 */
	public boolean Drive(Trip trip){
		
		boolean isSucess = true;
		
		boolean isSameTripAsPrev = false;

		// TODO: can we compare objects directly?
		
		if(lastTrip != null 
				&& trip.RadiusRight == lastTrip.RadiusRight
				&& trip.RadiusLeft == lastTrip.RadiusLeft
				&& trip.Velocity == lastTrip.Velocity){
			
			isSameTripAsPrev = true;
		}
		
		if(!isSameTripAsPrev){
			
			byte[] drivingCommands = GetDrivingCommands(trip);
			isSucess = communication.SendCommand(drivingCommands);
			if(isSucess)
				lastTrip = trip;
		}
		
		return isSucess;
	}
	
	/**
	 * Builds two 14-byte SetOutPutState blocks at offsets 0 and 14: the left set point goes to
	 * MotorC and the right one to MotorB. Each set point is radius times velocity cast to a byte,
	 * e.g. a left radius of -1 at velocity 50 gives -50. Unset bytes, including 24 to 27, stay
	 * zero.
	 */
	private byte[] GetDrivingCommands(Trip trip){
		
		byte leftMotorPowerSetPoint = (byte)(trip.RadiusLeft * trip.Velocity);
		byte rightMotorPowerSetPoint = (byte)(trip.RadiusRight * trip.Velocity);
	
		byte[] motorCommands = new byte[28];
		
		// 0x0c equals the 12 bytes at offsets 2 through 13 that follow this byte and the zero byte
		// after it.
		motorCommands[0] = 0xc;	// Command length
		motorCommands[2] = Commands.CommandType.DirectCommandNoReply;
		motorCommands[3] = Commands.DirectCommand.SetOutPutState;
		motorCommands[4] = Commands.MotorOutputPort.MotorC; 
		motorCommands[5] = leftMotorPowerSetPoint;
		motorCommands[6] = Commands.OutputMode.AllOn;
		motorCommands[7] = Commands.RegulationMode.Idle;
		motorCommands[9] = Commands.MotorRunState.Running;
	
		motorCommands[14] = 0xc;	// Command length
		motorCommands[16] = Commands.CommandType.DirectCommandNoReply;
		motorCommands[17] = Commands.DirectCommand.SetOutPutState;
		
		motorCommands[18] = Commands.MotorOutputPort.MotorB;
		motorCommands[19] = rightMotorPowerSetPoint;
		motorCommands[20] = Commands.OutputMode.AllOn;
		motorCommands[21] = Commands.RegulationMode.Idle;
		motorCommands[23] = Commands.MotorRunState.Running;
		
		
		return motorCommands;
	}
		
}
