package com.belrofen.androidapp;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Wi-Fi on, broadcasts on loopback, the PC's side on 127.0.0.1, and all closed after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	FakePc pc;

	@Before
	public void setUpPhone() throws Exception {
		Connection.port = 8869;
		Connection.broadcastIP = "127.0.0.1";
		MainActivity.defaultTab = null;
		Sim.wifi(true);
		pc = new FakePc("127.0.0.1");
	}

	@After
	public void tearDownPhone() throws Exception {
		Sim.closeAll();
		Connection.closeConnection();
		Connection.port = 8869;
		pc.close();
	}

	static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	static String text(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** Connects as a user does (connect mode anylan) and returns the main screen. */
	MainActivity connect() throws Exception {
		ConnectActivity connect = Sim.start(intent(ConnectActivity.class));
		return Sim.follow(connect);
	}
}
