/*
 * Runs ProtocolConnection requests against a DocumentServer that serves a temporary folder, and
 * reads what they post from RecordCodec's process-wide queue. Every test shares that queue, so
 * each test uses its own target number and take drops messages for other targets. Other tests
 * drive the queue directly, build fake replies for readBody, and check the memory probe and the
 * record store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import server.DocumentServer;

public class RequestTest {
    /**
     * The temporary folder holds the served files and, in the last test, the record store.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder ();
    static HttpServer server;
    static String base;
    static RecordCodec codec = RecordCodec.sharedCodec;

    @BeforeClass
    public static void startServer () throws Exception
    {
	File docs = folder.newFolder ();
	Files.write (new File (docs, "a.txt").toPath (), "raw data".getBytes ());
	Files.write (new File (docs, "d.xml").toPath (), "<doc id=\"7\">Hi<p/></doc>".getBytes ());
	// Port 0 lets the server take any free port, which is read back to build base.
	server = DocumentServer.serve (0, docs);
	base = "http://127.0.0.1:" + server.getAddress ().getPort () + "/";
    }

    @AfterClass
    public static void stopServer ()
    {
	server.stop (0);
    }

    /** The next message for the target, dropping others; null when none comes in time. */
    static int[] take (int target, long wait) throws Exception
    {
	// The wait applies to each call, so skipping many other messages can take longer than wait in
	// total.
	for (int[] m; (m = RecordCodec.messageQueue.nextMessage (wait)) != null; )
	    if (m [0] == target)
		return m;
	return null;
    }

    /**
     * Builds the list in the calling thread's list vector and returns its handle.
     */
    static int list (String... strings)
    {
	codec.beginList (strings.length);
	for (String s : strings)
	    codec.addString (s);
	return RecordCodec.endList ();
    }

    static void assertList (int handle, String... strings)
    {
	codec.loadList (handle);
	assertEquals (strings.length, RecordCodec.listSize (handle));
	for (int i = 0; i < strings.length; i ++)
	    assertEquals (strings [i], codec.stringAt (RecordCodec.values [RecordCodec.valueBase + i]));
    }

    static void assertMessage (int[] m, int state, String string)
    {
	assertEquals (state, m [1]);
	if (string != null)
	    assertEquals (string, codec.stringAt (m [2]));
    }

    @Test
    public void rawDataRequestPostsReplyChunksAndEnd () throws Exception
    {
	// The list k, v becomes the payload line k:v, which the server echoes as a pair in the status
	// message.
	new ProtocolConnection ("get", 11, list ("k", "v"), base + "a.txt", false).start ();
	int[] m = take (11, 10000);
	assertEquals (4, m [1]);
	assertEquals (200, m [2]);
	assertEquals ("OK", codec.stringAt (m [3]));
	assertList (m [4], "k", "v");
	m = take (11, 10000);
	assertEquals (5, m [1]);
	assertArrayEquals ("raw data".getBytes (), codec.bytesAt (m [2]));
	assertEquals (6, take (11, 10000) [1]);
    }

    @Test
    public void messageStreamRequestPostsOneMessageARecord () throws Exception
    {
	// The six-argument form makes a stream request, which the server answers with XML records.
	new ProtocolConnection ("stream", 12, 0, base + "d.xml", false, null).start ();
	assertEquals (21, take (12, 10000) [1]);
	int[] m = take (12, 10000);
	assertMessage (m, 23, "doc");
	assertList (m [3], "id", "7");
	assertMessage (take (12, 10000), 24, "Hi");
	// The start of <p/> carries list handle 0 because the element has no attributes.
	assertEquals (0, take (12, 10000) [3]);
	assertMessage (take (12, 10000), 25, "p");
	assertMessage (take (12, 10000), 25, "doc");
	assertEquals (26, take (12, 10000) [1]);
    }

    @Test
    public void payloadGoesToTheDefaultServerSetting () throws Exception
    {
	// This request has no URL, so openStream falls back to program.server; the finally block
	// clears the setting for the other tests.
	System.setProperty ("program.server", base + "a.txt");
	try
	{
	    new ProtocolConnection ("post", 13, "a:b").start ();
	    assertList (take (13, 10000) [4], "a", "b");
	} finally
	{
	    System.clearProperty ("program.server");
	}
    }

    @Test
    public void unreachableServerEndsInAnError () throws Exception
    {
	// Closing the socket frees a port that nothing listens on, so the connection fails with
	// openStream's "Cannot reach" message.
	ServerSocket socket = new ServerSocket (0);
	socket.close ();
	new ProtocolConnection ("get", 14, 0, "http://127.0.0.1:" + socket.getLocalPort () + "/", false).start ();
	int[] m = take (14, 10000);
	assertEquals (7, m [1]);
	assertTrue (codec.stringAt (m [2]).startsWith ("Cannot reach"));
    }

    @Test
    public void cancelStopsPostingAndDiscardDropsWhatIsQueued () throws Exception
    {
	// Nothing is started; the methods are called directly. The 200 ms wait shows that the
	// discarded message and those written after cancel never reach the queue.
	ProtocolConnection request = new ProtocolConnection ("c", 15, 0, base, false);
	request.writeResponse (200, "OK", null);
	request.discardPending ();
	request.cancel ();
	request.writeResponse (200, "OK", null);
	request.readStream (new DataInputStream (new ByteArrayInputStream (new byte [8])));
	assertNull (take (15, 200));
    }

    @Test
    public void storedFieldListBecomesThePayload ()
    {
	// Pairs are joined by a colon and lines by a newline.
	assertEquals ("a:b\nc:d", new ProtocolConnection ("f", 0, list ("a", "b", "c", "d"), base, false).payload);
    }

    static DataInputStream reply (int encoding, int record, String text) throws Exception
    {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
	DataOutputStream out = new DataOutputStream (bytes);
	// Builds a reply in DocumentServer's layout: encoding byte, code, path, title, no pairs, a
	// byte 1, the record type and optional text.
	out.writeByte (encoding);
	out.writeShort (200);
	out.writeUTF ("");
	out.writeUTF ("OK");
	out.writeShort (0);
	out.writeByte (1);
	out.writeByte (record);
	if (text != null)
	    out.writeUTF (text);
	return new DataInputStream (new ByteArrayInputStream (bytes.toByteArray ()));
    }

    @Test
    public void readBodyRefusesEncodingsAndEndsOnErrorOrUnknownRecords () throws Exception
    {
	// Encoding 2 is refused, with state 7 for a raw request and 27 for a stream request.
	ProtocolConnection raw = new ProtocolConnection ("r", 16, 0, base, false);
	raw.readBody (reply (2, 5, null));
	assertMessage (take (16, 1000), 7, "Unsupported encoding");
	ProtocolConnection stream = new ProtocolConnection ("s", 17, 0, base, false, null);
	stream.readBody (reply (2, 5, null));
	assertMessage (take (17, 1000), 27, "Unsupported encoding");
	// Record 6 posts 21 and 22 before error 27, which carries the record's text.
	stream.readBody (reply (1, 6, "broken"));
	assertEquals (21, take (17, 1000) [1]);
	assertEquals (22, take (17, 1000) [1]);
	assertMessage (take (17, 1000), 27, "broken");
	// Record 9 is unknown; the two takes skip 21 and 22.
	stream.readBody (reply (1, 9, null));
	take (17, 1000);
	take (17, 1000);
	assertMessage (take (17, 1000), 27, "Protocol error (9)");
	// Nothing follows an error.
	assertNull (take (17, 200));
    }

    @Test
    public void messagesAreKeptApartByThreadAndTarget () throws Exception
    {
	final RecordCodec queue = RecordCodec.messageQueue;
	// nextMessage(0) returns null at once on an empty queue, so this loop drains earlier messages.
	while (queue.nextMessage (0) != null)
	    ;
	queue.beginMessage ();
	queue.pushCode (1);
	// The other thread builds its message apart from this thread's pending 1.
	Thread other = new Thread ()
	{
	    public void run ()
	    {
		queue.beginMessage ();
		queue.pushCode (2);
		queue.postMessage (92, 20);
	    }
	};
	other.start ();
	other.join ();
	queue.pushCode (3);
	queue.postMessage (91, 10);
	queue.beginMessage ();
	queue.pushCode (4);
	// The second beginMessage drops the 4, so only 5 is posted with state 11.
	queue.beginMessage ();
	queue.pushCode (5);
	queue.postMessage (91, 11);
	queue.pushCode (6);
	// abortMessage drops the 6, leaving state 12 with no values.
	queue.abortMessage ();
	queue.postMessage (91, 12);
	queue.beginMessage ();
	queue.postMessage (93, 13);
	queue.discardMessages (93);
	// Messages come out in posting order. 92 comes first because the thread was joined before 91
	// posted, and 93 was discarded.
	assertArrayEquals (new int[] { 92, 20, 2 }, queue.nextMessage (0));
	assertArrayEquals (new int[] { 91, 10, 1, 3 }, queue.nextMessage (0));
	assertArrayEquals (new int[] { 91, 11, 5 }, queue.nextMessage (0));
	assertArrayEquals (new int[] { 91, 12 }, queue.nextMessage (0));
	assertNull (queue.nextMessage (0));
    }

    @Test
    public void memoryProbeCountsItsBlocks ()
    {
	MemoryTuner.probeMemory ();
	// The expected estimate is 4 + 384 × 8192 = 3145732 bytes.
	assertEquals (4 + 384 * 8192, RecordCodec.availableMemory);
    }

    @Test
    public void recordIsStoredUnderItsModeAndReplacesAnOlderOne () throws Exception
    {
	System.setProperty ("program.store", folder.getRoot ().getPath ());
	byte[][] written = { { 1, 2, 3 }, { 4 }, { 5 } };
	int[] modes = { 1, 2, 1 };
	for (int i = 0; i < 3; i ++)
	{
	    // Mode 1 is written twice under a/b, so {5} replaces {1, 2, 3}, while mode 2 keeps its own
	    // folder. The key is URL-encoded to a%2Fb, so the slash makes no subfolder.
	    EncodedOutputStream out = EncodedOutputStream.create (modes [i], "a/b");
	    out.write (written [i]);
	    out.close ();
	}
	assertArrayEquals (new byte[] { 5 }, Files.readAllBytes (new File (folder.getRoot (), "records1/a%2Fb").toPath ()));
	assertArrayEquals (new byte[] { 4 }, Files.readAllBytes (new File (folder.getRoot (), "records2/a%2Fb").toPath ()));
    }
}
