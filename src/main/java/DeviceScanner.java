/*
 * Runs a Bluetooth device inquiry, then searches each found device for one service UUID, with no
 * more than maxSearches service searches running at once, and finally tells a ServerListScreen to
 * show its list. start clears the list, reads the stack's limit on concurrent service searches and
 * begins an inquiry with this object as the DiscoveryListener. deviceDiscovered fills the list,
 * and inquiryCompleted starts a waiting thread (run) and the first batch of searches. Each
 * serviceSearchCompleted drops a device whose search did not succeed and starts the next pending
 * one. The devices Vector is the lock for all shared counters and is also the monitor on which run
 * waits for up to ten seconds.
 */
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class DeviceScanner implements Runnable, DiscoveryListener {
	
	/**
	 * Screen that is told to show the list when the wait in run ends; it is null until start is
	 * called.
	 */
	public ServerListScreen listener;
	
	public Vector devices;
	/**
	 * Holds the single UUID built from serviceUuid, which is passed to every searchServices call.
	 */
	public UUID[] uuids;
	/**
	 * Limit on concurrent service searches: 10 unless the local property gives a positive number.
	 */
	public int maxSearches;
	/**
	 * Index in devices of the next device whose search has not been started yet.
	 */
	public int searchIndex;
	/** Service searches started and not completed yet. */
	public int searching;

	public String serviceUuid;
	/**
	 * Set to 0 when a scan starts and to 1 when startInquiry throws; it is written only under the
	 * devices lock.
	 */
	public int status;
 
	public DeviceScanner( String serviceUuid ) {
	
		this.maxSearches = this.searchIndex = 0;
		this.devices = new Vector();
		this.listener = null;

		this.serviceUuid = serviceUuid;
		this.status = 0;

		uuids = new UUID[1];
		// In the JSR-82 UUID constructor, false means the string is parsed as a long 128-bit UUID
		// in hex.
		uuids[0] = new UUID( serviceUuid, false );
	}

	public final void start( ServerListScreen listener ) {

		clear();

		synchronized ( devices ) {

			this.status = 0;
			this.listener = listener;
		}

		/* default limit when the device property is unavailable */
		this.maxSearches = 10;

		try {
			
			// getProperty returns a string, and parseInt throws on null or non-numeric text, which
			// the catch ignores so the limit stays 10; "7" gives 7, while "0" keeps 10.
			int i = Integer.parseInt( LocalDevice.getProperty( "bluetooth.sd.trans.max" ) );

			if ( i > 0 )
				this.maxSearches = i;
		
		} catch ( Exception e ) {
		}

		try {
		
			// A general inquiry; its results arrive through deviceDiscovered and inquiryCompleted
			// on this listener.
			LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry( DiscoveryAgent.GIAC, this );

		} catch ( Exception e ) {
		
			synchronized ( devices ) {
		
				this.status = 1;
			}
		}
	}

	public final void stop() throws Exception {
	
		LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry( this );

		synchronized ( devices ) {
	
			for ( int i = 0; i < devices.size(); ++i )
				LocalDevice.getLocalDevice().getDiscoveryAgent().cancelServiceSearch( ((DiscoveredDevice)devices.elementAt( i )).searchId );
		}
	}

	public final void clear() {
	
		synchronized ( devices ) {
	
			devices.removeAllElements();
		}
	}

	public final int deviceCount() {
	
		synchronized ( devices ) {

			return devices.size();
		}
	}
	
	public final DiscoveredDevice getDevice( int index ) {
	
		synchronized ( devices ) {
	
			return (DiscoveredDevice)devices.elementAt( index );
		}
	}
	
	/**
	 * Every reported device is appended with no duplicate check; the device class is ignored.
	 */
	public final void deviceDiscovered( RemoteDevice remoteDevice, DeviceClass cod ) {
	
		synchronized ( devices ) {
			
			devices.addElement( new DiscoveredDevice( remoteDevice, this ) );
		}
	}

	public final void inquiryCompleted( int discoveryType ) {
	
		// run needs the devices lock, so it can enter its wait only after this method leaves the
		// block below.
		final Thread thread = new Thread( this );
		thread.start();
		
		synchronized ( devices ) {
	
			this.searchIndex = 0;
			this.searching = 0;
	
			// Starts searches on the first min(size, maxSearches) devices; with 15 devices and a
			// limit of 10, indices 0 to 9 are tried and searchIndex ends at 10. A start that
			// throws is not counted in searching, but the index still moves on.
			for ( this.searchIndex = 0; this.searchIndex < devices.size() && this.searchIndex < maxSearches; ++this.searchIndex ) {

				DiscoveredDevice device = (DiscoveredDevice)devices.elementAt( this.searchIndex );
				
				try {
					
					device.searchId = LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices( null, uuids, device.device, this );
					++this.searching;

				} catch ( BluetoothStateException e ) {
				}
			}
		}
	}

	public final void servicesDiscovered( int discoveryId, ServiceRecord[] serviceRecords ) {
	
		synchronized ( devices ) {
	
			// Matches the finished search by its id and keeps only the first returned record.
			for ( int i = 0; i < devices.size(); ++i )
				if ( ((DiscoveredDevice)devices.elementAt( i )).searchId == discoveryId )
					((DiscoveredDevice)devices.elementAt( i )).service = serviceRecords[0];
		}
	}

	public final void serviceSearchCompleted( int discoveryId, int responseCode ) {
	
		synchronized ( devices ) {
	
			--this.searching;

			// Any other code removes the device; every started device sits below searchIndex, so
			// the removal shifts the next pending device to searchIndex - 1 and the index follows
			// it.
			if ( responseCode != DiscoveryListener.SERVICE_SEARCH_COMPLETED ) {
	
				for ( int i = 0; i < devices.size(); ++i )
					if ( ((DiscoveredDevice)devices.elementAt( i )).searchId == discoveryId ) {
	
						devices.removeElementAt( i );
						--this.searchIndex;
						break;
					}
			}
	
			// Refills up to the limit; with a limit of 10 and 15 devices, one successful
			// completion drops searching to 9, starts device 10 and leaves searchIndex at 11.
			while ( this.searchIndex < devices.size() && this.searching < this.maxSearches ) {
	
				DiscoveredDevice device = (DiscoveredDevice)devices.elementAt( this.searchIndex );
				
				try {
		
					device.searchId = LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices( null, uuids, device.device, this );
					++this.searching;
				
				} catch ( BluetoothStateException e ) {
				}

				++this.searchIndex;
			}

			// Wakes run early once no search is left running.
			if ( this.searching == 0 )
				devices.notify();
		}
	}

	public final void run() {
	
		synchronized ( devices ) {
		
			try {
		
				// Waits up to ten seconds or until notified, then shows the list whether or not
				// searches are still running.
				devices.wait( 1000 * 10 );

			} catch ( InterruptedException e ) {
			}

			if ( this.listener != null )
				this.listener.showServerList();
		}
	}
}
