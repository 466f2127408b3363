package com.belrofen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	FakePc pc;

	@Before
	public void setUp() throws Exception {
		Connection.broadcastIP = "127.0.0.1";
		Sim.wifi(true);
		pc = new FakePc("127.0.0.1");
	}

	@After
	public void tearDown() throws Exception {
		Connection.closeConnection();
		pc.close();
	}

	@Test
	public void anylanHandshakeOpensMainScreen() throws Exception {
		ConnectActivity connect = Sim.start(new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class));
		assertEquals("x10androidapp-v1", pc.nextPacket());
		MainActivity main = Sim.follow(connect);
		assertTrue(connect.isFinishing());
		assertEquals(4, main.getTabWidget().getTabCount());
		pc.next("t");
	}
}
