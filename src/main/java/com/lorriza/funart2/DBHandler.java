package com.lorriza.funart2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the app's push server.
 */
public class DBHandler {
	/**
	 * Asks the push server to delete the registration of a push token, as
	 * GET strServer/DeletePushItem?regid=strRegId. strRegId comes URL-encoded. Returns the
	 * server's answer, or null when the server can't be reached.
	 */
	static public String DeletePushItem(String strServer, String strRegId) {
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)new URL(strServer + "/DeletePushItem?regid=" + strRegId).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int nCode = conn.getResponseCode();
			// Codes of 400 and up carry their body on the error stream, and getErrorStream may
			// give null, hence the check below.
			InputStream in = (nCode < HttpURLConnection.HTTP_BAD_REQUEST) ? conn.getInputStream() : conn.getErrorStream();
			StringBuilder sbAnswer = new StringBuilder();
			if(in != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String strLine;
				while((strLine = reader.readLine()) != null)
					sbAnswer.append(strLine);
				reader.close();
			}
			// Lines are joined without separators, so a 404 with body "not found t" gives "404 not
			// found t".
			return nCode + " " + sbAnswer;
		}
		catch(IOException e)
		{
			return null;
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
		}
	}
}
