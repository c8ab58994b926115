/*
 * Stand-in for the app's push server (http://push-db.example), which can't be had here. It holds
 * the push registrations (tokens) it is started with and answers the request that
 * com.lorriza.funart2.DBHandler.DeletePushItem sends:
 *   GET /DeletePushItem?regid=<URL-encoded token>
 * by removing that token (200 "deleted"), or 404 "not found" for a token it doesn't hold.
 * Each request and what it then holds is printed. JDK only:
 *   java stubs/PushServer.java PORT TOKEN...
 * (PORT 0 picks a free port; the line "listening on 127.0.0.1:PORT" tells which.) The app reaches
 * it through the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class PushServer {
	static private final Set<String> setTokens = new LinkedHashSet<String>();

	public static void main(String[] args) throws IOException {
		setTokens.addAll(Arrays.asList(args).subList(1, args.length));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", PushServer::handle);
		server.start();
		System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
		System.out.println("holds " + setTokens);
	}

	static private synchronized void handle(HttpExchange exchange) throws IOException {
		String strPath = exchange.getRequestURI().getPath();
		String strQuery = exchange.getRequestURI().getRawQuery();
		System.out.println(exchange.getRequestMethod() + " " + strPath + (strQuery == null ? "" : "?" + strQuery));

		int nCode;
		String strAnswer;
		String strToken = param(strQuery, "regid");
		if(!"/DeletePushItem".equals(strPath) || strToken == null)
		{
			nCode = 400;
			strAnswer = "bad request";
		}
		else if(setTokens.remove(strToken))
		{
			nCode = 200;
			strAnswer = "deleted " + strToken;
		}
		else
		{
			nCode = 404;
			strAnswer = "not found " + strToken;
		}
		System.out.println(nCode + " " + strAnswer);
		System.out.println("holds " + setTokens);

		byte[] body = strAnswer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(nCode, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static private String param(String strQuery, String strName) {
		if(strQuery == null)
			return null;
		for(String strPair : strQuery.split("&"))
		{
			int nEq = strPair.indexOf('=');
			if(nEq > 0 && strPair.substring(0, nEq).equals(strName))
				return URLDecoder.decode(strPair.substring(nEq + 1), StandardCharsets.UTF_8);
		}
		return null;
	}
}
