/*
 * Checks edge cases of IOUtils storage and string files, of the install-referrer broadcast and of
 * AnalyticsManager init, all against the app context from PluginTestCase. The referrer test reads
 * back SharedPreferences named after the package.
 */
package ltd.manaroom.buildyboom.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;

import ltd.manaroom.buildyboom.android.analytics.AnalyticsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

/**
 * Storage files that are missing, empty or of another class; referrers that are malformed or
 * partial; analytics that are initialized twice.
 */
public class StorageReferrerAnalyticsTest extends PluginTestCase
{
	@Test
	public void loadStorageGivesANewInstanceForMissingEmptyOrForeignFiles() throws Exception
	{
		PushStorage stored=new PushStorage();
		stored.setSmallIcon("bell");
		assertTrue(IOUtils.saveStorage(app,stored,"push"));
		assertTrue(IOUtils.isStorageExist(app,"push"));
		assertEquals("bell",IOUtils.loadStorage(app,PushStorage.class,"push").getSmallIcon());
		// Saving a storage leaves no string under its name plus VERSION_STORAGE.
		assertNull(IOUtils.loadString(app,"push"+IOUtils.VERSION_STORAGE));

		assertTrue(IOUtils.deleteStorage(app,"push"));
		// The second delete finds nothing to remove, so it returns false.
		assertFalse(IOUtils.deleteStorage(app,"push"));
		assertNull(IOUtils.loadStorage(app,PushStorage.class,"push").getSmallIcon());
		// Loading a missing storage still creates the version file beside it.
		assertTrue(new File(app.getFilesDir(),"push"+IOUtils.VERSION_STORAGE).exists());
		// With only the version file there, loading still gives a fresh instance.
		assertNull(IOUtils.loadStorage(app,PushStorage.class,"push").getSmallIcon());

		// This stores an object of another class under the PushStorage name, so the load below
		// must still return a non-null PushStorage.
		IOUtils.saveStorage(app,"a string",PushStorage.NAME);
		assertNotNull(IOUtils.loadStorage(app,PushStorage.class,PushStorage.NAME));
		assertFalse(IOUtils.saveStorage(app,null,PushStorage.NAME));
	}

	@Test
	public void stringsAreSavedUnderTheBareName()
	{
		IOUtils.saveString(app,"token","abc");
		assertEquals("abc",IOUtils.loadString(app,"token"));
		// A saved string does not count as a storage of the same name.
		assertFalse(IOUtils.isStorageExist(app,"token"));
		assertTrue(IOUtils.deleteString(app,"token"));
		assertNull(IOUtils.loadString(app,"token"));
	}

	@Test
	public void partsWithoutValueAreSkippedAndAPartialReferrerClearsTheRest()
	{
		SharedPreferences preferences=app.getSharedPreferences(app.getPackageName(),Context.MODE_PRIVATE);
		preferences.edit().putString("utm_campaign","old").commit();
		// "gclid" has no "=" and is skipped. The referrer lacks utm_campaign, so its old value
		// must be cleared.
		referrer("gclid&utm_source=mail");
		assertEquals("mail",preferences.getString("utm_source",null));
		assertNull(preferences.getString("utm_campaign",null));
	}

	private void referrer(String referrer)
	{
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer",referrer));
		// Robolectric queues the broadcast on the main looper; idling it runs the receiver before
		// the asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void onlyTheFirstInitAddsBackends() throws Exception
	{
		AnalyticsManager manager=new AnalyticsManager();
		manager.init(new LinkedList<>(),app);
		manager.init(new LinkedList<>(),app);
		assertTrue(manager.IsInitialized());
		manager.postEvent("once",Collections.singletonMap("k","v"));
		manager.postEvent("marker",Collections.singletonMap("k","v"));
		// Waiting for the later marker event means "once" has already been delivered, so it can be
		// counted.
		awaitEvent("marker");
		assertEquals(1,Collections.frequency(amplitudeEvents,"once"));
	}
}
