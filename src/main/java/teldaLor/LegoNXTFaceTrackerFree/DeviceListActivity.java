/*
 * Shows a device picker. onCreate fills one list from the adapter's bonded devices, the scan
 * button starts discovery, and a broadcast receiver adds each unbonded device found and marks the
 * end of the scan. Both lists share one click listener, which takes the address from the tail of
 * the tapped row's text and returns it as the activity result. The receiver is registered in
 * onCreate and unregistered in onDestroy, which also stops any scan still running.
 */
package teldaLor.LegoNXTFaceTrackerFree;

import java.util.Set;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired devices and, after a scan, the devices found nearby. A tap returns the chosen
 * device's address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		// Back, or anything but a tap on a device, leaves the picker cancelled
		setResult(Activity.RESULT_CANCELED);

		// The button hides itself after one press, so it starts at most one scan. doDiscovery
		// still restarts a scan that is already running.
		final View scanButton = findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				v.setVisibility(View.GONE);
			}
		});

		// Each row holds the name, a newline and the address, which the click listener reads back
		// from the end of the text.
		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(
				this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before any scan can start, so no found device is missed; onDestroy must
		// unregister it.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				pairedDevicesArrayAdapter.add(device.getName() + "\n"
						+ device.getAddress());
			}
		} else {
			// With nothing paired, the list gets a message row instead. The click listener skips
			// it, since it does not end in an address.
			pairedDevicesArrayAdapter.add(getText(R.string.none_paired)
					.toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			// Discovery runs on the whole adapter and would keep going after the picker closes, so
			// it is cancelled here.
			mBtAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// A scan already in progress is cancelled first, so each call starts a fresh one.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private final OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// For the name NXT, a newline and 00:16:53:11:22:33, the text is 21 characters long,
			// and the substring from index 4 is the 17-character address.
			String info = ((TextView) v).getText().toString();
			// The last 17 characters are the MAC address; a row without one is a message
			if (info.length() < 17
					|| !BluetoothAdapter.checkBluetoothAddress(info
							.substring(info.length() - 17)))
				return;
			// The scan is stopped before returning so it does not outlive the picker.
			mBtAdapter.cancelDiscovery();

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS,
					info.substring(info.length() - 17));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Found devices that are already bonded are skipped. Every other device is appended as
			// a name and address row.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n"
							+ device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// When the scan ends, the title is restored and an empty new-devices list gets the
				// none_found row, which the click listener also rejects.
				setTitle(R.string.select_device);
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getText(R.string.none_found)
							.toString());
				}
			}
		}
	};
}
