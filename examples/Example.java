/*
 * The library's jobs, run from the command line after the build:
 *   java -cp target/classes examples/Example.java COMMAND ...
 */
import app.core.DnsMessage;
import app.core.Md5;
import app.core.Slideshow;
import java.awt.Image;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import unnamed.EncodedOutputStream;
import unnamed.MemoryTuner;
import unnamed.ProtocolConnection;
import unnamed.RecordCodec;

public class Example {
  static final String USAGE = "usage: dns NAME HOST:PORT | md5 FILE... | slideshow MILLIS IMAGE... | memory"
      + " | store MODE KEY FILE | get URL | stream URL | post PAYLOAD";

  public static void main(String[] args) throws Exception {
    try {
      // A bad number throws NumberFormatException, which is an IllegalArgumentException. A
      // HOST:PORT without a colon makes substring(0, -1) throw StringIndexOutOfBoundsException.
      // Both end in the usage text and exit code 2.
      run(args);
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      System.err.println(USAGE);
      System.exit(2);
    }
  }

  static void run(String[] args) throws Exception {
    // With no arguments the command is empty, so it matches no branch and reaches the final throw.
    String command = args.length > 0 ? args[0] : "";
    if (command.equals("dns") && args.length == 3) {
      int colon = args[2].lastIndexOf(':');
      byte[] query = DnsMessage.encodeName(args[1]);
      byte[] reply = new byte[512];
      try (DatagramSocket socket = new DatagramSocket()) {
        // If no reply comes within 5000 ms, receive throws SocketTimeoutException, which is not
        // caught here and leaves main.
        socket.setSoTimeout(5000);
        socket.send(new DatagramPacket(query, query.length,
            InetAddress.getByName(args[2].substring(0, colon)), Integer.parseInt(args[2].substring(colon + 1))));
        DatagramPacket packet = new DatagramPacket(reply, reply.length);
        socket.receive(packet);
        // Trimming to the received length keeps the unused zero tail of the buffer away from
        // parseAnswers.
        reply = Arrays.copyOf(reply, packet.getLength());
      }
      // parseAnswers gives a null slot for an answer that carries no address, such as a CNAME.
      for (byte[] address : DnsMessage.parseAnswers(reply))
        System.out.println(address == null ? "(no address)" : InetAddress.getByAddress(address).getHostAddress());
    } else if (command.equals("md5") && args.length > 1) {
      for (int i = 1; i < args.length; i++) {
        StringBuilder hex = new StringBuilder();
        // Masking gives the byte as an int from 0 to 255, so byte -1 prints as ff.
        for (byte b : Md5.digest(Files.readAllBytes(new File(args[i]).toPath())))
          hex.append(String.format("%02x", b & 0xff));
        System.out.println(hex + "  " + args[i]);
      }
    } else if (command.equals("slideshow") && args.length > 2) {
      Image[] images = new Image[args.length - 2];
      for (int i = 0; i < images.length; i++)
        images[i] = ImageIO.read(new File(args[i + 2]));
      JFrame frame = new JFrame("Slideshow");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      // args[1] is the period in milliseconds between slides; the slideshow's timer is a daemon,
      // so the open frame keeps the program running.
      frame.add(new Slideshow(images, Long.parseLong(args[1])));
      frame.setSize(640, 480);
      frame.setVisible(true);
    } else if (command.equals("memory") && args.length == 1) {
      MemoryTuner.probeMemory();
      System.out.println("availableMemory " + RecordCodec.availableMemory + ", lowMemoryMode " + RecordCodec.lowMemoryMode);
    } else if (command.equals("store") && args.length == 4) {
      int mode = Integer.parseInt(args[1]);
      // The record reaches the store through this stream once it is closed. The printed path
      // rebuilds where putRecord writes it, e.g. mode 1 and key a/b give store/records1/a%2Fb.
      EncodedOutputStream out = EncodedOutputStream.create(mode, args[2]);
      out.write(Files.readAllBytes(new File(args[3]).toPath()));
      out.close();
      System.out.println(new File(new File(System.getProperty("program.store", "store"),
          RecordCodec.getRecordStoreName(mode)), RecordCodec.buildRecordKey(mode, args[2])));
    } else if ((command.equals("get") || command.equals("stream") || command.equals("post")) && args.length == 2) {
      // All three forms use target 1. "get" and "stream" pass 0 for no field list. "post" passes
      // the payload, and its server comes from the program.server setting.
      ProtocolConnection request = command.equals("get") ? new ProtocolConnection("get", 1, 0, args[1], false)
          : command.equals("stream") ? new ProtocolConnection("stream", 1, 0, args[1], false, null)
          : new ProtocolConnection("post", 1, args[1]);
      request.start();
      printMessages();
    } else {
      throw new IllegalArgumentException(command);
    }
  }

  /** Prints the request's messages, with the values each state carries, until it ends. */
  static void printMessages() throws InterruptedException {
    RecordCodec codec = RecordCodec.sharedCodec;
    // nextMessage gives null after 30 s without a message, which also ends the loop.
    for (int[] m; (m = RecordCodec.messageQueue.nextMessage(30000)) != null; ) {
      int state = m[1];
      StringBuilder line = new StringBuilder("state " + state);
      // States 4 and 21 carry a status code, a title handle and a field list handle, e.g. 200 and
      // OK.
      if (state == 4 || state == 21) {
        line.append(": ").append(m[2]).append(' ').append(codec.stringAt(m[3]));
        appendList(line, m[4]);
      } else if (state == 5) {
        // State 5 carries a handle to a chunk of reply bytes, decoded with the platform charset.
        line.append(": ").append(new String(codec.bytesAt(m[2])));
      } else if (state == 7 || state >= 23 && state <= 25 || state == 27) {
        line.append(": ").append(codec.stringAt(m[2]));
        if (state == 23)
          appendList(line, m[3]);
      }
      System.out.println(line);
      // 6 and 26 end a request after its data, and 7 and 27 end it with an error string.
      if (state == 6 || state == 7 || state == 26 || state == 27)
        return;
    }
  }

  /** Appends the pairs of a field list, or nothing for 0. */
  static void appendList(StringBuilder line, int list) {
    if (list == 0)
      return;
    // loadList copies the list's string handles into values from valueBase, where the loop reads
    // them.
    RecordCodec.sharedCodec.loadList(list);
    // Even positions are keys and odd ones values, so the list k, v appends " k:v".
    for (int i = 0; i < RecordCodec.listSize(list); i++)
      line.append(i % 2 == 0 ? " " : ":").append(RecordCodec.sharedCodec.stringAt(RecordCodec.values[RecordCodec.valueBase + i]));
  }
}
