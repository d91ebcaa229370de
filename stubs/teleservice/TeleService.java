package teleservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.apache.commons.lang3.StringEscapeUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the teleservice, the service request (SR) system that autosr posts to. It listens
 * on the loopback address at the port given (java -cp oracle.rat.tfa.tnt.jar teleservice.TeleService PORT),
 * takes the posted form fields, numbers each SR it creates from 1 and answers with an HTML page
 * whose paragraph reads "SUCCESS: SR=number; name=value; ..." (the posted fields, in order), or
 * "FAILURE: no SR fields were posted" when the form is empty.
 */
public class TeleService {

	private static int lastSRNumber = 0;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String text = createSR(readBody(exchange.getRequestBody()));
				byte[] reply = ("<html><body>\n<p>" + text + "</p>\n</body></html>\n").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * Turns a form body (name=value&amp;...) into the reply's text.
	 */
	static String createSR(String form) throws IOException {
		StringBuffer fields = new StringBuffer();
		String[] pairs = form.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int index = pairs[i].indexOf("=");
			if (index > 0) {
				fields.append("; " + StringEscapeUtils.escapeHtml3(URLDecoder.decode(pairs[i].substring(0, index), "ISO-8859-1"))
						+ "=" + StringEscapeUtils.escapeHtml3(URLDecoder.decode(pairs[i].substring(index + 1), "ISO-8859-1")));
			}
		}
		if (fields.length() == 0) {
			return "FAILURE: no SR fields were posted";
		}
		synchronized (TeleService.class) {
			lastSRNumber++;
			return "SUCCESS: SR=" + lastSRNumber + fields;
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			body.write(buffer, 0, n);
		}
		return body.toString("ISO-8859-1");
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("teleservice stand-in listening on http://"
				+ server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
	}
}
