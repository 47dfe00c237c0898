/*
 * Checks that DeviceDom equality and hashing follow the MAC alone, ignoring letter case and the
 * serial. Two devices with the same MAC are therefore one set element and one map key.
 */
package com.synotor.app.database;

import static org.junit.Assert.assertEquals;

import com.synotor.app.domain.DeviceDom;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DeviceDataTest extends AppTestBase {

	private static DeviceDom dev(String mac, String sn) {
		DeviceDom d = new DeviceDom();
		d.setDevMac(mac);
		d.setDevSn(sn);
		return d;
	}

	@Test
	public void devicesWithTheSameMacAreOneKey() {
		HashSet<DeviceDom> set = new HashSet<DeviceDom>();
		set.add(dev("aa:bb:cc:dd:ee:ff", "1"));
		set.add(dev("AA:BB:CC:DD:EE:FF", "2"));
		assertEquals(1, set.size());
		Map<DeviceDom, String> names = new HashMap<DeviceDom, String>();
		names.put(dev("AA:BB:CC:DD:EE:FF", "1"), "Front");
		assertEquals("Front", names.get(dev("aa:bb:cc:dd:ee:ff", "1")));
	}
}
