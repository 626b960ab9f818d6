/*
 * Stand-in for the update-check server that UpdateService posts to (a server that can't be had).
 * It answers POST /mobile/checkVersion (form platform, version) on port 80 of 127.0.0.1 with
 * {"errorCode":"-1","result":{"needUpdate","forceUpdate","versionUrl","currentVersion"}},
 * computed from the version posted and the latest version and force flag it was started with.
 * A version that is missing, not a number or newer than the latest gets errorCode "1".
 * stubs/hosts points the app's hosts at it. Start: java stubs/server/updateserver/UpdateCheckServer.java LATEST [force]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class UpdateCheckServer {
	private final HttpServer server;

	public UpdateCheckServer(final int latest, final boolean force) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/mobile/checkVersion", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String json;
				try {
					int version = Integer.parseInt(param(read(exchange.getRequestBody()), "version"));
					if (version > latest) {
						throw new NumberFormatException("unknown version " + version);
					}
					json = "{\"errorCode\":\"-1\",\"result\":{\"needUpdate\":" + (version < latest)
					    + ",\"forceUpdate\":" + (force && version < latest)
					    + ",\"versionUrl\":\"http://mobile.appfiles.example/lantara-" + latest
					    + ".apk\",\"currentVersion\":" + latest + "}}";
				} catch (NumberFormatException e) {
					json = "{\"errorCode\":\"1\",\"message\":\"no usable version\"}";
				}
				byte[] body = json.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/* a field of a url-encoded form, or null */
	private static String param(String form, String name) throws IOException {
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && URLDecoder.decode(kv[0], "UTF-8").equals(name)) {
				return URLDecoder.decode(kv[1], "UTF-8");
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		new UpdateCheckServer(Integer.parseInt(args[0]), args.length > 1 && Boolean.parseBoolean(args[1]));
		System.out.println("update-check server on 127.0.0.1:80, latest version " + args[0]);
	}
}
