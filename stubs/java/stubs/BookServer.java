package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Stand-in for the real book server, which can't be had here. It serves the files of a folder at
 * their paths (404 for a missing one) on this machine, and gives a request that carries no
 * JSESSIONID cookie a new session cookie, which Cache keeps as its device id and sends back.
 * Started in-process by the tests and the start, or alone:
 * java stubs/java/stubs/BookServer.java [port] [folder]
 */
public class BookServer implements HttpHandler {

	private static HttpServer server = null;

	/** The Cookie and Referer headers of the last request, as the server saw them. */
	public static volatile String lastCookie;
	public static volatile String lastReferer;

	private File root;

	private BookServer(File root) {
		this.root = root;
	}

	/**
	 * Starts the server on the port of localhost unless it already runs.
	 */
	public static synchronized void start(int port, File root) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			server.createContext("/", new BookServer(root));
			server.start();
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
		lastReferer = exchange.getRequestHeaders().getFirst("Referer");
		if (lastCookie == null || !lastCookie.contains("JSESSIONID=")) {
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID="
					+ UUID.randomUUID().toString().replace("-", "") + "; Path=/");
		}

		File file = new File(root, exchange.getRequestURI().getPath());
		if (file.isFile()) {
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File root = new File(args.length > 1 ? args[1] : "stubs/books");
		start(port, root);
		System.out.println("book server: http://localhost:" + port + "/ serving " + root);
	}

}
