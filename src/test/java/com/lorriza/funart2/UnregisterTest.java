/*
 * Starts stubs/PushServer.java as a child JVM holding two tokens and points this JVM's HTTP proxy
 * at it. It then checks that a type 10000 push and a type 99 push each delete their planted token
 * there; the type 99 push also empties the app's preferences. A separate thread copies the
 * server's output into a queue that awaitServer takes from.
 */
package com.lorriza.funart2;

import static com.lorriza.funart2.PushHost.plantToken;
import static com.lorriza.funart2.PushHost.prefs;
import static com.lorriza.funart2.PushHost.push;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Unregistering reaches the push server: the stubs/ stand-in, through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class UnregisterTest {
	private Process server;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	@After
	public void stop() {
		if(server != null)
			server.destroy();
		// Cleared so that later tests in the same JVM don't send HTTP through a proxy that is
		// gone.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Idles the main looper, where Firebase hands over the token, until the server prints strLine. */
	private void awaitServer(String strLine) throws InterruptedException {
		// Lines other than strLine are discarded, so expected lines must be awaited in the order
		// the server prints them.
		long lEnd = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			String strGot = lines.poll(50, TimeUnit.MILLISECONDS);
			if(strLine.equals(strGot))
				return;
		}
		throw new AssertionError("the push server never printed: " + strLine);
	}

	@Test
	public void resetAndUnregisterPushesDeleteTheTokenOnThePushServer() throws Exception {
		String strJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Port 0 lets the server pick a free port. The tokens contain ':' and '/', so the request
		// must carry them URL-encoded, as the awaited tok%3Aen%2F1 shows.
		server = new ProcessBuilder(strJava, "stubs/PushServer.java", "0", "tok:en/1", "tok:en/2").redirectErrorStream(true).start();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		String strListening = reader.readLine();
		new Thread(new Runnable() {
			public void run() {
				try
				{
					String strLine;
					while((strLine = reader.readLine()) != null)
						lines.add(strLine);
				}
				catch(Exception e)
				{
				}
			}
		}).start();
		// HttpURLConnection follows these properties, so the request reaches the local server
		// whatever host the app names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", strListening.substring(strListening.lastIndexOf(':') + 1));

		plantToken("tok:en/1");
		push("type", "10000");
		awaitServer("GET /DeletePushItem?regid=tok%3Aen%2F1");
		awaitServer("200 deleted tok:en/1");

		plantToken("tok:en/2");
		prefs().edit().putInt("iLevel", 2).putBoolean("bPopupAlarm", false).commit();
		push("type", "99");
		// The preferences written just before are all gone after the type 99 push.
		assertTrue(prefs().getAll().isEmpty());
		awaitServer("200 deleted tok:en/2");
		// After both deletions, the server holds neither token.
		awaitServer("holds []");
	}
}
