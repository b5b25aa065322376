package teldaLor.LegoNXTFaceTrackerFree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The NXT brick's end of the link: Robolectric's Bluetooth shadows stand in for the radio. */
final class Robot {

	/**
	 * One fixed address, so pair() and socket() reach the same shadowed device.
	 */
	static final String ADDRESS = "00:16:53:0A:0B:0C";

	/** An enabled adapter with the robot paired. */
	static BluetoothDevice pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		((ShadowBluetoothDevice) Shadow.extract(device)).setName("NXT");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** The one socket that the shadowed devices hand out. */
	static BluetoothSocket socket() throws IOException {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/** A BluetoothService, reporting to the main looper, linked to the paired robot. */
	static BluetoothService connectedService() throws InterruptedException {
		BluetoothService service = new BluetoothService(RuntimeEnvironment.getApplication(),
				new Handler(Looper.getMainLooper()));
		service.connect(pair(), true);
		// Returns only once the state reaches 3, because the tests assume a live link.
		waitFor(() -> service.getState() == 3);
		return service;
	}

	/** Whether the robot has received bytes not yet read by received(). */
	static boolean hasReceived() {
		try {
			return shadowOf(socket()).getOutputStreamSink().available() > 0;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** What the robot received since the last call. */
	static byte[] received() throws IOException {
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Drains only what is there now. Bytes that arrive later go to the next call.
		while (sink.available() > 0) {
			bytes.write(sink.read());
		}
		return bytes.toByteArray();
	}

	/** The alert on screen once the main looper has run. */
	static AlertDialog latestAlert() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Runs the main looper until the condition holds, for at most 5 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Messages posted to the main looper run only when it is idled, so each round runs
			// them before checking.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails after 5 s rather than hanging the test.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Lets other threads progress between rounds.
			Thread.sleep(10);
		}
	}
}
