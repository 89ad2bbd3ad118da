// Stand-in for the Reprise License Manager Java API (not available): a licence manager that
// holds no licence and refuses every checkout. No key, setting, date or file changes that.
// Host ids are read from this machine's network interfaces.
package com.reprisesoftware.rlm;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/** A session with the licence manager. */
public class RlmHandle {
	static final int HOSTID_32BIT = 1;
	static final int HOSTID_ETHER = 3;
	static final int HOSTID_IP = 6;

	/** Status of a checkout that found no licence for the product. */
	static final int RLM_EL_NOPRODUCT = -1;

	private final String d_licenseSpec;
	private boolean d_open = true;

	/**
	 * @param licenseSpec where the licences are looked for (licence files or port@host)
	 * @param appPath the application's directory
	 * @param licenseString a licence given in the program itself
	 */
	public RlmHandle(String licenseSpec, String appPath, String licenseString) throws RlmException {
		d_licenseSpec = licenseSpec;
	}

	/** Checks out a licence; this manager holds none, so the status is always an error. */
	int checkout(String product, String version, int count) {
		return RLM_EL_NOPRODUCT;
	}

	String getLicenseSpec() {
		return d_licenseSpec;
	}

	/** The products the licence servers offer; null as this manager offers none. */
	public Vector getAvailableProducts(String product, String version) {
		return null;
	}

	/** The first host id of the type (1: 32-bit host id, 3: ethernet address, 6: ip address), or "". */
	public String getHostID(int type) {
		String[] ids = getAllHostIDs(type);
		return ids.length > 0 ? ids[0] : "";
	}

	/** All host ids of the type this machine has, read from its network interfaces. */
	public String[] getAllHostIDs(int type) {
		List<String> ids = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isLoopback())
					continue;
				if (type == HOSTID_ETHER) {
					byte[] mac = ni.getHardwareAddress();
					if (mac != null && mac.length == 6)
						ids.add(hex(mac));
				} else if (type == HOSTID_32BIT || type == HOSTID_IP) {
					for (InetAddress a : Collections.list(ni.getInetAddresses())) {
						if (!(a instanceof Inet4Address))
							continue;
						byte[] b = a.getAddress();
						// The 32-bit host id is the IPv4 address with its 16-bit halves swapped.
						ids.add(type == HOSTID_IP ? "ip=" + a.getHostAddress() : hex(new byte[] {b[1], b[0], b[3], b[2]}));
					}
				}
			}
		} catch (SocketException e) {
			// no interfaces to read: no host ids
		}
		return ids.toArray(new String[ids.size()]);
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** Ends the session. */
	public void close() {
		d_open = false;
	}

	boolean isOpen() {
		return d_open;
	}
}
