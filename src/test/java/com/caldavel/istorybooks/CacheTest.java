/*
 * Robolectric tests of Cache against the BookHost server and a plain HttpServer: downloads with
 * and without a session cookie, dropping broken-off downloads, fetching again by age, switching
 * between internal and external storage, and deleting the oldest files to fit a space budget. Each
 * test gets a fresh Activity and a running BookHost server.
 */
package com.caldavel.istorybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.BookHost;
import stubs.BookServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * One day in milliseconds, used as the maximum age passed to getFile and get.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private Activity activity;
	private Cache cache;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.setupActivity(Activity.class);
		BookHost.startServer();
		cache = new Cache(activity);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static void write(File file, String text, long lastModified) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		// The modification time is what the age check reads, so it is set after writing, since
		// writing would reset it.
		file.setLastModified(lastModified);
	}

	/**
	 * Starts a server that sets no session cookie and answers "whole", except for part.png, whose
	 * connection breaks off after those bytes; returns its base URL.
	 */
	private static String plainServer() throws IOException {
		// Port 0 lets the system pick a free port; the base URL reads it back.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				boolean part = exchange.getRequestURI().getPath().equals("/part.png");
				// Length 0 makes HttpServer send a chunked body, while 5 fixes the length to
				// "whole".
				exchange.sendResponseHeaders(200, part ? 0 : 5);
				exchange.getResponseBody().write("whole".getBytes());
				exchange.getResponseBody().flush();
				if (part) {
					// Throwing without close drops the exchange, so the client sees the chunked
					// body end without its last chunk.
					throw new IOException("connection lost");
				}
				exchange.close();
			}
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void aServerWithoutCookiesServesAndABrokenOffDownloadIsNotKept() throws Exception {
		String url = plainServer();
		assertEquals("whole", read(cache.getFile(url + "whole.xml")));

		assertNull(cache.getFile(url + "part.png"));
		// The broken-off file is not left in the cache, so it still needs a download.
		assertTrue(cache.needDownload(url + "part.png"));
	}

	@Test
	public void theSessionCookieIsKeptAsDeviceIdAndSentBack() {
		assertNotNull(cache.getFile("library.xml"));
		String id = cache.getDeviceId();
		assertNotNull(id);

		// The first download stored the server's session cookie as the device id; a new Cache on
		// the same context sends it back as JSESSIONID and adds it to the referer path, e.g.
		// home/<id>.
		assertNotNull(new Cache(activity).get("catalog.xml", "home", DAY));
		assertEquals("JSESSIONID=" + id, BookServer.lastCookie);
		assertEquals("home/" + id, BookServer.lastReferer);
	}

	@Test
	public void aStaleFileIsFetchedAgainAndAFreshOneIsNot() throws Exception {
		File file = cache.getFile("library.xml", null, DAY);
		String served = read(file);

		// Half a day old is within DAY, so the written text comes back without a fetch.
		write(file, "fresh", System.currentTimeMillis() - DAY / 2);
		assertEquals("fresh", read(cache.getFile("library.xml", null, DAY)));

		// Two days old is past DAY, so the served content replaces it.
		write(file, "stale", System.currentTimeMillis() - 2 * DAY);
		assertEquals(served, read(cache.getFile("library.xml", null, DAY)));
	}

	@Test
	public void switchingStorageClearsTheOldPlaceAndUnmountedFallsBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File internal = cache.getFile("library.xml");
		assertFalse(cache.needDownload("library.xml"));

		// Switching to external storage deletes the files in the old place and shows a toast, so
		// library.xml must be fetched again.
		cache.setExternalStorage(true);
		assertFalse(internal.exists());
		assertEquals(activity.getString(R.string.storageCleanupMessage),
				ShadowToast.getTextOfLatestToast());
		assertTrue(cache.needDownload("library.xml"));
		File external = cache.getFile("library.xml");
		assertTrue(external.getPath().startsWith(
				Environment.getExternalStorageDirectory().getPath()));
		// The choice is kept: a new Cache on the same context also reports external.
		assertTrue(new Cache(activity).isExternalStorage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Once the storage is unmounted, isExternalStorage is false though the setting is kept, as
		// isExternalStorageSet shows.
		assertFalse(new Cache(activity).isExternalStorage());
		assertTrue(cache.isExternalStorageSet());
		assertFalse(new Cache(activity).isExternalStorage());
	}

	@Test
	public void makeRoomDeletesTheOldestFilesOverTheBudget() throws Exception {
		File dir = activity.getFilesDir();
		long now = System.currentTimeMillis();
		byte[] mb = new byte[1024 * 1024];
		File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = new File(dir, "f" + i);
			Files.write(files[i].toPath(), mb);
			// f0 is the oldest at 3 s ago and f2 the newest at 1 s ago.
			files[i].setLastModified(now - (3 - i) * 1000);
		}
		// (3 MB used + 42 MB free) * 50% - 20 MB avgBookSize = 2.5 MB: the two newest fit
		ShadowStatFs.registerStats(dir, 100000, 42 * 256, 42 * 256);

		cache.makeRoom();
		// The oldest goes first: deleting f0 leaves 2 MB, within the 2.5 MB budget.
		assertFalse(files[0].exists());
		assertTrue(files[1].exists() && files[2].exists());
	}

}
