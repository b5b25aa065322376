/*
 * Exercises DeviceListActivity under Robolectric: the paired list, a scan whose results arrive as
 * system broadcasts, and the result that a row tap returns. Broadcasts are sent through the
 * application and delivered by idling the main looper before the lists are read.
 */
package teldaLor.LegoNXTFaceTrackerFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	@Test
	public void listsPairedAndFoundDevicesAndReturnsTheTappedAddress() {
		// Robot.pair() leaves one bonded device whose row is NXT, a newline and Robot.ADDRESS. The
		// second device is fetched by address only, so it is unbonded and the ACTION_FOUND branch
		// lists it under new devices.
		Robot.pair();
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice("00:16:53:11:22:33");
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

		ListView paired = list.findViewById(R.id.paired_devices);
		assertEquals("NXT\n" + Robot.ADDRESS, paired.getItemAtPosition(0));

		list.findViewById(R.id.button_scan).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(list.getString(R.string.scanning), list.getTitle().toString());
		assertEquals(View.GONE, list.findViewById(R.id.button_scan).getVisibility());

		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Both broadcasts are only queued until this idle runs the receiver; the found row and
		// restored title are checked after it.
		shadowOf(Looper.getMainLooper()).idle();
		ListView others = list.findViewById(R.id.new_devices);
		assertEquals(1, others.getCount());
		assertEquals(list.getString(R.string.select_device), list.getTitle().toString());

		// Tapping the found row returns its last 17 characters, the address, with RESULT_OK and
		// finishes the picker.
		others.performItemClick(others.getChildAt(0), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("00:16:53:11:22:33", shadowOf(list).getResultIntent()
				.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertTrue(list.isFinishing());
	}

	@Test
	public void withNothingFoundTheListsSaySo() {
		// No device is paired, so the paired list holds the none_paired text. The empty scan adds
		// none_found, and tapping that row fails the address check, leaving the RESULT_CANCELED
		// set in onCreate.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

		list.findViewById(R.id.button_scan).performClick();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.getString(R.string.none_paired),
				((ListView) list.findViewById(R.id.paired_devices)).getItemAtPosition(0));
		ListView others = list.findViewById(R.id.new_devices);
		assertEquals(list.getString(R.string.none_found), others.getItemAtPosition(0));

		others.performItemClick(others.getChildAt(0), 0, 0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}
}
