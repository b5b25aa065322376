/*
 * Groups the byte constants used to build commands. The nested classes hold values placed inside
 * motor command blocks, and the top-level fields are one-byte opcodes sent by Communication and
 * LEDController. Values of 0x80 and above are cast to byte and so read back negative, e.g. Start
 * is -128, the same byte as DirectCommandNoReply.
 */
package core.LegoSDK;

public final class Commands{
	
	// Direct command
	
	// 		Subcommands 
	public static final class DirectCommand{ 
		public static byte SetOutPutState = 0x04;
		public static byte PlayTone = 0x03;
	}		
	
	// Command type
	
	public static final class CommandType { 
		/**
		 * 0x80 needs the byte cast and is stored as -128.
		 */
		public static byte DirectCommandNoReply = (byte)0x80;
		public static byte DirectCommandReplyRequired = 0x00;		
	}
	
	// Byte Values
	
	public static final class MotorOutputPort { 
		public static byte MotorA = 0x00;
		public static byte MotorB = 0x01;
		public static byte MotorC = 0x02;		
		/**
		 * (byte)0xff reads back as -1.
		 */
		public static byte AllMotors = (byte)0xff;		
	}

	public static final class OutputMode {
		public static byte None = 0x00;
		public static byte MotorOn = 0x01;
		public static byte Break = 0x02;
		public static byte RagulatedOn = 0x04;
		/**
		 * 0x07 is MotorOn, Break and RagulatedOn combined: 1 | 2 | 4.
		 */
		public static byte AllOn = 0x07;
	}

	public static final class RegulationMode {
		public static byte Idle = 0x00;
		public static byte MotorSpeed = 0x01;
		public static byte MotorSync = 0x02;
	}

	public static final class MotorRunState {
		public static byte Idle = 0x00;
		/**
		 * Each run state is a single bit, 0x10 through 0x40.
		 */
		public static byte RamnUp = 0x10;
		public static byte Running = 0x20;
		public static byte RampDown = 0x40;
	}

	
	// Commands

	public static byte Start = (byte)0x80; // 128
	public static byte PassiveToSafeMode = (byte)0x82; // 130
	public static byte FullToSafeMode = (byte)0x83; // 131
	public static byte SafeToFullMode = (byte)0x84; // 132
	public static byte PowerOff = (byte)0x85; // 133
	public static byte Spot = (byte)0x86; // 134
	public static byte Clean = (byte)0x87; // 135
	public static byte Max = (byte)0x88; // 136
	public static byte PassiveSeekTheDock = (byte)0x8F; // 143
	public static byte Drive = (byte)0x89; // 137
	public static byte Leds = (byte)0x8B; // 139
	
	public static byte SaveSong = (byte)0x8C; // 140
	public static byte PlaySong = (byte)0x8D; // 141
	
	// Sensors

	public static byte Sensors = (byte)0x8E; // 142
	/**
	 * Written as octal 01, which equals 1; RequestForSensorsData sends it right after Sensors.
	 */
	public static byte SensorGroup1 = 01; 
}
