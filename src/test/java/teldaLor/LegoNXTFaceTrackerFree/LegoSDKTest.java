/*
 * Tests the LegoSDK library against a robot simulated by Robolectric Bluetooth shadows. Before
 * each test a BluetoothService is connected, and the test then drives Lego, LEDController or
 * Communication and compares the exact bytes the robot received. Robot.received drains the socket
 * sink, so each call returns only what was written since the previous call. Timed tests sleep and
 * then drain, and waitFor idles the main looper so that state changes posted there become visible
 * through getState.
 */
package teldaLor.LegoNXTFaceTrackerFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.util.Arrays;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.LegoSDK.CalculationUtil;
import core.LegoSDK.Communication;
import core.LegoSDK.LEDController;
import core.LegoSDK.LEDPower;
import core.LegoSDK.LEDStatusColor;
import core.LegoSDK.Lego;
import core.LegoSDK.Note;
import core.LegoSDK.NoteFactory;
import core.LegoSDK.Trip;
import core.LegoSDK.TripDirection;

/** The library as a caller uses it: built on a BluetoothService linked to the robot. */
@RunWith(RobolectricTestRunner.class)
public class LegoSDKTest {

	private BluetoothService service;
	private Communication communication;

	@Before
	public void connectTheRobot() throws Exception {
		service = Robot.connectedService();
		communication = new Communication(service);
	}

	/** What the robot receives within the given time. */
	private static byte[] receivedWithin(long millis) throws Exception {
		// Sleeping before draining lets background send loops write during the window, so the
		// result holds everything sent in that time.
		Thread.sleep(millis);
		return Robot.received();
	}

	private static byte[] tail(byte[] bytes, int length) {
		// Precondition: length must not exceed bytes.length, or the start index is negative and
		// copyOfRange throws.
		return Arrays.copyOfRange(bytes, bytes.length - length, bytes.length);
	}

	/**
	 * Two 14-byte packets, the same as the drive packets asserted below except that the sixth byte
	 * of each (75 there) is 0.
	 */
	private static final byte[] STOP = { 12, 0, -128, 4, 2, 0, 7, 0, 0, 32, 0, 0, 0, 0,
			12, 0, -128, 4, 1, 0, 7, 0, 0, 32, 0, 0, 0, 0 };

	@Test
	public void legoDriveSendsEachTripOnceAndStopDrivingStops() throws Exception {
		Lego lego = new Lego(service);

		assertTrue(lego.Drive(new Trip(TripDirection.Forward)));
		assertArrayEquals(new byte[] { 12, 0, -128, 4, 2, 75, 7, 0, 0, 32, 0, 0, 0, 0,
				12, 0, -128, 4, 1, 75, 7, 0, 0, 32, 0, 0, 0, 0 }, Robot.received());
		assertTrue(lego.Drive(new Trip(TripDirection.Forward)));
		// A repeat of the same trip sends nothing, so the sink stays empty.
		assertEquals(0, Robot.received().length);
		assertTrue(lego.StopDriving());
		assertArrayEquals(STOP, Robot.received());
	}

	@Test
	public void randomDanceMovesTheRobotUntilStopped() throws Exception {
		Lego lego = new Lego(service);

		lego.driver.StartRandomDance();
		Robot.waitFor(Robot::hasReceived);
		lego.driver.StopRandomDance();
		// Moves may still arrive after StopRandomDance, but the last 28 bytes must be the stop
		// pair, and the next window must be silent.
		assertArrayEquals(STOP, tail(receivedWithin(1100), 28));
		assertEquals(0, receivedWithin(1100).length);
	}

	@Test
	public void ledControllerLightsBlinksAndTurnsOff() throws Exception {
		LEDController leds = new LEDController(communication);
		byte[] off = { (byte) 0x8B, 0, 0, 0 };

		assertTrue(leds.TurnOnLEDS(true, false, true, false, LEDStatusColor.RED,
				new LEDPower((byte) 10, (byte) 200)));
		// For these flags and RED the second byte is 5, followed by the two LEDPower bytes 10 and
		// 200.
		assertArrayEquals(new byte[] { (byte) 0x8B, 5, 10, (byte) 200 }, Robot.received());
		assertTrue(leds.TurnOffLEDS());
		assertArrayEquals(off, Robot.received());

		leds.StartRandomLED();
		Robot.waitFor(Robot::hasReceived);
		leds.StopRandomLED();
		// The blink loop may write more before stopping, but its last packet must be the off
		// packet, and nothing may follow it.
		assertArrayEquals(off, tail(receivedWithin(600), 4));
		assertEquals(0, receivedWithin(600).length);
	}

	@Test
	public void notesBecomePlayTonePacketsAndASongPlaysInOrder() throws Exception {
		Lego lego = new Lego(service);

		lego.PlayNote(new NoteFactory(440, 500, 1000).GetDo());
		// Frequency and duration go low byte first: 0xB8 + 1*256 = 440 and 0xF4 + 1*256 = 500.
		assertArrayEquals(new byte[] { 6, 0, -128, 3, (byte) 0xB8, 1, (byte) 0xF4, 1 }, Robot.received());

		lego.PrepareForNewSongSet();
		assertTrue(lego.AddNote(new Note(1000, 200)));
		assertTrue(lego.AddNote(new Note(2000, 200)));
		assertTrue(lego.AddNote(new Note(3000, 200)));
		byte[] first = receivedWithin(100);
		// Only the first note is sent at once; 0xE8 + 3*256 = 1000.
		assertArrayEquals(new byte[] { 6, 0, -128, 3, (byte) 0xE8, 3, (byte) 0xBB, 0 }, first);
		byte[] rest = receivedWithin(700);
		// Two 8-byte packets, so the second packet's frequency sits at offsets 12 and 13.
		assertEquals(16, rest.length);
		assertEquals(2000, (rest[4] & 0xff) | (rest[5] & 0xff) << 8);
		assertEquals(3000, (rest[12] & 0xff) | (rest[13] & 0xff) << 8);
	}

	@Test
	public void aNewSongSetDropsWhatHasNotPlayed() throws Exception {
		Lego lego = new Lego(service);

		lego.AddNote(new Note(1000, 1000));
		lego.AddNote(new Note(2000, 1000));
		// After 100 ms only the first 8-byte packet has been sent; the second note waits behind a
		// 1000 ms note.
		assertEquals(8, receivedWithin(100).length);
		lego.PrepareForNewSongSet();
		// PrepareForNewSongSet must drop the queued note, so nothing arrives even after the first
		// note would have ended.
		assertEquals(0, receivedWithin(1200).length);
	}

	@Test
	public void anEmptyCommandOrNoLinkSendsNothing() {
		Lego lego = new Lego(service);
		assertFalse(communication.SendCommand(new byte[0]));
		service.stop();

		assertFalse(communication.SendCommand(new byte[] { 1 }));
		assertFalse(lego.AddNote(new Note(1000, 100)));
		assertFalse(lego.StopDriving());
		assertFalse(lego.StopDriving()); // not sent before, so not a repeat
	}

	@Test
	public void decimalToHighLowBytesKeepsTheLow16Bits() {
		assertArrayEquals(new byte[] { 3, -24 }, CalculationUtil.DecimalToHighLowBytes(1000));
		// High byte first, and bits above 16 are dropped: 1000 = 0x03E8 gives 3 and 0xE8 (-24 as a
		// signed byte), and 0x12345 keeps 0x2345.
		assertArrayEquals(new byte[] { 0x23, 0x45 }, CalculationUtil.DecimalToHighLowBytes(0x12345));
	}

	@Test
	public void anAnsweringRobotKeepsTheLinkQuietAndASilentOneInAGameIsReportedLost() throws Exception {
		OutputStream robotReplies = shadowOf(Robot.socket()).getInputStreamFeeder();

		communication.StartListeningToSensors();
		// The robot answers one byte every 50 ms for about a second, which must keep the state at
		// 3 and keep "$$$" out of what it receives.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			robotReplies.write(0);
			robotReplies.flush();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, service.getState());
		assertFalse(new String(Robot.received(), "ISO-8859-1").contains("$$$"));

		communication.ScheduleKeepAliveCheck(20, true);
		// With no further replies, a 20 ms check with the flag set must move the service to state
		// 4.
		Robot.waitFor(() -> service.getState() == 4);
		communication.StopListeningToSensors();
	}

	@Test
	public void aRescheduledKeepAliveCheckLeavesOnePollingLoop() throws Exception {
		communication.ScheduleKeepAliveCheck(1000, true);
		Robot.waitFor(Robot::hasReceived); // the first loop polled once and sleeps
		communication.ScheduleKeepAliveCheck(1000, true);

		assertEquals(3 * 2, receivedWithin(1500).length); // first loop once, second loop twice
		communication.StopListeningToSensors();
	}

	@Test
	public void aBrokenLinkIsReportedLost() throws Exception {
		// Closing the feeder ends the socket's input stream, which the service must report as
		// state 4.
		shadowOf(Robot.socket()).getInputStreamFeeder().close();
		Robot.waitFor(() -> service.getState() == 4);
	}
}
