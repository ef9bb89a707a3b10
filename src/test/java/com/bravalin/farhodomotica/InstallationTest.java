/*
 * Robolectric tests that drive the app's screens against an Idu object on the loopback address,
 * then check the local database, list screens and dialogs after each step. Each test starts with
 * Flow.install(idu) and acts through clicks, Flow.type and Flow.press. Before asserting, it polls
 * with Flow.waitFor until the expected text shows and Phone.dialog() is null. JUnit builds a new
 * test instance per method, so state changed with addZone, setMemory, setIds or refuseConfig does
 * not carry over to another test.
 */
package com.bravalin.farhodomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.Idu;
import standins.Phone;

@RunWith(RobolectricTestRunner.class)
public class InstallationTest {

	private final Idu idu = new Idu();

	@After
	public void stopController() {
		idu.stop();
	}

	@Test
	public void initialInstallationBringsTheControllersInstallation() throws Exception {
		Flow.install(idu);
		// After installation the local tables must hold the controller's 4 zones, 2 zone loads and
		// 2 security modules, and the connection must point at the loopback address.
		assertEquals(4, Flow.count("SELECT count(*) FROM Zone"));
		assertEquals(2, Flow.count("SELECT count(*) FROM ZoneLoad"));
		assertEquals(2, Flow.count("SELECT count(*) FROM SecurityModule"));
		assertEquals("127.0.0.1", Flow.app().getConnection().getAddressAsString());

		// Tab 201 must list Z1 and Z3 but not Z2; tab 200 lists C2, and scene tab 203 shows the
		// general entry.
		String lights = Flow.screen(Flow.tab(MenuSelectZone.class, 201));
		assertTrue(lights.contains("Z1") && lights.contains("Z3") && !lights.contains("Z2"));
		assertTrue(Flow.screen(Flow.tab(MenuSelectZone.class, 200)).contains("C2"));
		assertTrue(Flow.screen(Flow.tab(MenuSelectScene.class, 203)).contains(Flow.app().getString(R.string.general)));
	}

	@Test
	public void resynchronisationShowsTheNewZoneOnce() throws Exception {
		SettingsCommunications comm = Flow.install(idu);
		idu.addZone(5, 0, 1, 0);
		comm.findViewById(R.id.b_settings_comm_resync).performClick();
		// Polls until the database matches the Idu and no dialog is showing; an earlier count
		// could see a partly written Zone table.
		Flow.waitFor(() -> Flow.synchronizedWith(idu) && Phone.dialog() == null);
		assertEquals(5, Flow.count("SELECT count(*) FROM Zone"));
		String lights = Flow.screen(Flow.tab(MenuSelectZone.class, 201));
		// Equal first and last indexes mean a name occurs at most once, and both are -1 when it is
		// absent, which is why Z5's presence is asserted on its own.
		assertEquals(lights.indexOf("Z5"), lights.lastIndexOf("Z5"));
		assertEquals(lights.indexOf("Z1"), lights.lastIndexOf("Z1"));
		assertTrue(lights.contains("Z5"));

		// Zone 1's slot now holds zone 7: the zones listed after it are stored once
		idu.setMemory(Idu.ZONES + 1, 7);
		comm.findViewById(R.id.b_settings_comm_resync).performClick();
		Flow.waitFor(() -> Flow.count("SELECT count(*) FROM Zone WHERE identifier = 7") == 1 && Phone.dialog() == null);
		// The count rises by exactly one, from 5 to 6, for zone 7; no other zone gains a second
		// row.
		assertEquals(6, Flow.count("SELECT count(*) FROM Zone"));
	}

	@Test
	public void reinstallationAsksForTheInstallationPassword() throws Exception {
		SettingsCommunications comm = Flow.install(idu);
		comm.findViewById(R.id.title_reinstall).performClick();
		Flow.type("wrong");
		// A wrong password only shows wrong_pwd; the accepted one brings the initial installation
		// message, and by then the Zone table is already empty.
		assertTrue(Flow.screen(comm).contains(comm.getString(R.string.wrong_pwd)));
		Flow.type("INSTALLATION_PASSWORD");
		assertTrue(Flow.screen(comm).contains(comm.getString(R.string.initial_installation_msg)));
		assertEquals(0, Flow.count("SELECT count(*) FROM Zone"));
		// The Idu is stopped and announce() is called before the dialog is accepted; the
		// reinstallation must still end synchronized with the same 4 zones.
		idu.stop();
		idu.announce();
		Flow.press(android.R.id.button1);
		Flow.waitFor(() -> Flow.synchronizedWith(idu) && Phone.dialog() == null);
		assertEquals(4, Flow.count("SELECT count(*) FROM Zone"));
	}

	@Test
	public void startChecksTheInstallationWithTheController() throws Exception {
		Flow.install(idu);

		// Same installation and counter: the menu, with no warning
		MainActivity main = Flow.start();
		Flow.waitFor(() -> !Flow.screen(main).contains(main.getString(R.string.connecting_bravalin)));
		assertNull(Phone.dialog());

		// The controller's counter changed: a resynchronisation is offered through Settings > Communications
		idu.addZone(5, 1, 0, 0);
		MainActivity changed = Flow.start();
		Flow.waitFor(() -> Flow.screen(changed).contains(changed.getString(R.string.resynchronization_msg)));
		Flow.press(android.R.id.button1);
		assertEquals(SettingsCommunications.class.getName(), shadowOf(changed).getNextStartedActivity().getComponent().getClassName());

		// Other installation ids: wrong installation
		idu.setIds(56, 78);
		MainActivity other = Flow.start();
		Flow.waitFor(() -> Flow.screen(other).contains(other.getString(R.string.wrong_installation_msg)));
		assertTrue(Flow.app().isWrongInstallation());

		// The controller refuses the configuration: communications blocked
		idu.refuseConfig = true;
		MainActivity refused = Flow.start();
		Flow.waitFor(() -> Flow.screen(refused).contains(refused.getString(R.string.command_error_msg)));
		assertTrue(Flow.app().areCommunicationsBlocked());

		// No controller on the LAN nor through the gateway: impossible connection
		idu.stop();
		MainActivity none = Flow.start();
		Flow.waitFor(() -> Flow.screen(none).contains(none.getString(R.string.check_conn)));
	}

	@Test
	public void helpShowsTheControllersData() throws Exception {
		Flow.install(idu);
		MainActivity main = Flow.start();
		Flow.waitFor(() -> Phone.dialog() == null);
		// List position 7 is Help, matching MainActivityTest's menu order; the firmware field
		// fills in later, hence the wait.
		shadowOf(main.getListView()).performItemClick(7);
		HelpActivity help = Flow.open(main);
		Flow.waitFor(() -> ((TextView) help.findViewById(R.id.tv_help_firmware)).getText().toString().contains(idu.firmware));
		// The [L] suffix and port 6653 belong to the loopback connection; RemoteTest checks that
		// through the gateway the suffix is gone and the port reads 4001.
		assertEquals("127.0.0.1 [L]", ((TextView) help.findViewById(R.id.tv_help_ip)).getText().toString());
		assertEquals("6653", ((TextView) help.findViewById(R.id.tv_help_port)).getText().toString());
		assertTrue(((TextView) help.findViewById(R.id.tv_help_inst_id)).getText().toString().startsWith("12/34"));
	}
}
