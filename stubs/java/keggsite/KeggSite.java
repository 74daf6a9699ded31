/*
 * Stand-in for the KEGG web site (www.genome.jp cannot be reached here): a small HTTP server
 * that answers a request for /PATH with the file FOLDER/PATH (a request /PATH?QUERY with the
 * file named "PATH?QUERY"), and with 404 otherwise. Programs reach it through their fixed
 * http://www.genome.jp addresses when started with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Usage: java keggsite.KeggSite FOLDER PORT
 */
package keggsite;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class KeggSite {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			String path = uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			File file = new File(folder, path);
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on port " + server.getAddress().getPort());
	}
}
