/*
 * Stand-in for the program's document server, which is not part of this code: it serves the files
 * of a folder in the reply format that ProtocolConnection reads. Start it with
 *   java stubs/server/DocumentServer.java PORT FOLDER
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class DocumentServer {
  public static void main(final String[] args) throws IOException {
    final HttpServer server = serve(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("serving " + args[1] + " on port " + server.getAddress().getPort());
  }

  /** Starts serving the folder on the port (0: any free one) of the loopback address. */
  public static HttpServer serve(final int port, final File folder) throws IOException {
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> answer(exchange, folder));
    server.start();
    return server;
  }

  /**
   * Byte 1, then the status message: code, the path (which the client skips), title and the
   * request's "key:value" lines as pairs. Then for request flags 0 one byte and the file; for
   * flags 1 the file parsed as XML, in records: 2 an element's start (name, attribute pairs), 3
   * text, 4 an element's end, 5 the document's end, 6 a parse error or missing file, with its
   * message.
   */
  private static void answer(final HttpExchange exchange, final File folder) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    final String payload = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
    final String flags = exchange.getRequestHeaders().getFirst("Request-Flags");
    final File file = new File(folder, path);
    final boolean found = file.isFile();
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(1);
    out.writeShort(found ? 200 : 404);
    out.writeUTF(path);
    out.writeUTF(found ? "OK" : "Not Found");
    final String[] lines = payload.isEmpty() ? new String[0] : payload.split("\n");
    out.writeShort(lines.length);
    for (final String line : lines) {
      final int colon = line.indexOf(':');
      out.writeUTF(colon < 0 ? line : line.substring(0, colon));
      out.writeUTF(colon < 0 ? "" : line.substring(colon + 1));
    }
    if (!"1".equals(flags)) {
      out.writeByte(0);
      if (found)
        out.write(Files.readAllBytes(file.toPath()));
    } else {
      try {
        write(out, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
        out.writeByte(5);
      } catch (Exception e) {
        out.writeByte(6);
        out.writeUTF(String.valueOf(e.getMessage()));
      }
    }
    exchange.sendResponseHeaders(200, bytes.size());
    final OutputStream body = exchange.getResponseBody();
    bytes.writeTo(body);
    body.close();
  }

  private static void write(final DataOutputStream out, final Node node) throws IOException {
    if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
      out.writeByte(3);
      out.writeUTF(node.getNodeValue());
    } else if (node.getNodeType() == Node.ELEMENT_NODE) {
      out.writeByte(2);
      out.writeUTF(node.getNodeName());
      final NamedNodeMap attributes = node.getAttributes();
      out.writeShort(attributes.getLength());
      for (int i = 0; i < attributes.getLength(); i++) {
        out.writeUTF(attributes.item(i).getNodeName());
        out.writeUTF(attributes.item(i).getNodeValue());
      }
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        write(out, child);
      out.writeByte(4);
    }
  }
}
