/*
 * Pairs a discovered remote Bluetooth device with the scanner that found it, plus a search id and
 * a service record.
 */
import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class DiscoveredDevice {

	public RemoteDevice device = null;

	public DeviceScanner callback = null;

	public int searchId = 0;

	public ServiceRecord service = null;

	public DiscoveredDevice(RemoteDevice d, DeviceScanner cb) {
		device = d;
		callback = cb;
	}

	public final String getDeviceName() {
		try {
			// false asks for the cached name without forcing a new remote query; a failed lookup
			// yields null.
			return device.getFriendlyName(false);
		} catch (IOException ex) {
			return null;
		}
	}
}
