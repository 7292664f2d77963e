/*
 * Covers the Parse and expansion-download side. A Parse push must post a notification that opens
 * FenvoliaNativeActivity, and updateParse must store locale and random_id on the current
 * installation. The alarm receiver must start TM2DownloaderService only while the expansion file
 * is missing.
 */
package com.fenvolia.towermadness2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.licensing.LicenseChecker;
import com.parse.ParseInstallation;
import com.parse.ParseServer;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseDownloaderTest extends TestGame
{
	private final Application app_ = RuntimeEnvironment.getApplication();

	@Test
	public void pushOpensGame()
	{
		ParseServer.push("New towers!");
		Notification note = shadowOf(app_.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(FenvoliaNativeActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void updateParseSavesInstallation() throws Exception
	{
		TestGame.start().bindings().updateParse("fr", 42);
		// random_id is read back as a Long, hence 42L.
		Map<String, Object> saved = ParseServer.saved(ParseInstallation.getCurrentInstallation().getInstallationId());
		assertEquals("fr", saved.get("locale"));
		assertEquals(42L, saved.get("random_id"));
	}

	private Intent alarm()
	{
		app_.sendBroadcast(new Intent(app_, TM2AlarmReceiver.class));
		// The receiver runs when the main looper idles. getNextStartedService is null when it
		// started nothing.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app_).getNextStartedService();
	}

	@Test
	public void alarmDownloadsOnlyMissingExpansionUnlicensed() throws Exception
	{
		Intent start = alarm();
		assertEquals(TM2DownloaderService.class.getName(), start.getComponent().getClassName());
		// Creates and starts the service as the alarm asked. The licence check must end as
		// NOT_LICENSED.
		TM2DownloaderService service = Robolectric.buildService(TM2DownloaderService.class, start).create().startCommand(0, 1).get();
		assertEquals(LicenseChecker.NOT_LICENSED, service.getLicenceStatus());

		File obb = new File(TestGame.start().bindings().expansionPath());
		obb.getParentFile().mkdirs();
		// Once the expansion file exists at the path the game reads, the alarm starts no service.
		obb.createNewFile();
		assertNull(alarm());
	}
}
