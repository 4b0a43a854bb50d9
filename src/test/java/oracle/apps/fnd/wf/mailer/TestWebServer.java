package oracle.apps.fnd.wf.mailer;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A local web tier: a notification page with two images and a stylesheet, and a page with a framework error. */
public class TestWebServer
{
  public final HttpServer server;
  public final String base;
  final Map<String, String[]> pages = new HashMap<String, String[]>();

  public TestWebServer() throws Exception
  {
    pages.put("/pages/ntf.html", new String[] { "text/html",
      "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"></head>"
      + "<body><p>Approve PO 42</p><img src=\"../img/a.gif\"><img src=\"/img/b.png\">"
      + "<a href=\"detail.html\">details</a></body></html>" });
    pages.put("/pages/error.html", new String[] { "text/html",
      "<html><head><meta name=\"fwk-error\" content=\"Session expired\"></head><body></body></html>" });
    pages.put("/pages/style.css", new String[] { "text/css", "body { color: red }" });
    pages.put("/img/a.gif", new String[] { "image/gif", "GIF89a" });
    pages.put("/img/b.png", new String[] { "image/png", "PNG" });
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String[] page = pages.get(exchange.getRequestURI().normalize().getPath());
      byte[] body = (page == null ? "not found" : page[1]).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", page == null ? "text/plain" : page[0]);
      // The length is the UTF-8 byte count of the body, so the response is sent with a fixed
      // length rather than chunked.
      exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }
}
