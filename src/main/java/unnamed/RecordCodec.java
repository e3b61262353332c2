package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The program's shared runtime: request handles, the message queue that
 * requests post to, interned values and lists, the record store and the
 * connection that requests read from.
 */
public class RecordCodec
{
    /** The shared instance; the queue and the store are the same object. */
    public static final RecordCodec sharedCodec = new RecordCodec (0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    /**
     * Aliases of one object; all state is static, so every instance sees the same queue and store.
     */
    public static final RecordCodec messageQueue = sharedCodec;
    public static final RecordCodec store = sharedCodec;

    /** Running requests by request id. */
    public static Hashtable activeRequests = new Hashtable ();

    /** Estimated free heap in bytes, set by MemoryTuner.probeMemory. */
    public static long availableMemory;
    public static boolean lowMemoryMode;

    /** loadList leaves a list's string handles at values [valueBase + i]. */
    public static int[] values = new int [64];
    public static int valueBase;

    /** Request handles in use, and the target each was last allocated for. */
    private static Hashtable handles = new Hashtable ();
    private static Hashtable targets = new Hashtable ();

    /** Interned strings, byte arrays and lists (int arrays of string handles) by handle. */
    private static Hashtable objects = new Hashtable ();
    private static int lastObject;

    /** Posted messages, oldest first: each is target, state, then its values. */
    private static Vector queue = new Vector ();

    /** Per thread: the values of the message being built, and those of the list being built. */
    private static ThreadLocal threadState = new ThreadLocal ()
    {
	protected Object initialValue ()
	{
	    return new Vector[] { new Vector (), new Vector () };
	}
    };

    /**
     * The arguments are not kept; every instance works on the shared static state.
     */
    public RecordCodec (int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9,
                        int a10, int a11, int a12, int a13, int a14, int a15, int a16, int a17, int a18)
    {
    }

    /**
     * Gives 0 for flags 0, else the lowest free handle above 0, which
     * remembers the flags as its target.
     */
    public static synchronized int allocHandle (int flags)
    {
	// Nothing is recorded for flags 0, and 0 stands for no handle.
	if (flags == 0)
	    return 0;
	int handle = 1;
	// Freed numbers are reused: with 1 and 3 in use the next handle is 2.
	while (handles.containsKey (new Integer (handle)))
	    handle ++;
	handles.put (new Integer (handle), new Integer (flags));
	// freeHandle leaves this entry, so handleTarget still answers after the request ends; a reused
	// handle overwrites it.
	targets.put (new Integer (handle), new Integer (flags));
	return handle;
    }

    /** The target of the handle, also once its request has ended, so its messages can still be discarded. */
    public static synchronized int handleTarget (int handle)
    {
	// A handle never allocated gives null here, hence a NullPointerException.
	return ((Integer) targets.get (new Integer (handle))).intValue ();
    }

    public static synchronized void freeHandle (int handle)
    {
	handles.remove (new Integer (handle));
    }

    /** Starts the calling thread with no message or list in progress. */
    public static void prepareThread ()
    {
	// After remove the next get calls initialValue, giving fresh empty vectors.
	threadState.remove ();
    }

    private static Vector pending ()
    {
	return ((Vector[]) threadState.get ()) [0];
    }

    /** Starts the calling thread's message, dropping one it began and never posted. */
    public void beginMessage ()
    {
	pending ().removeAllElements ();
    }

    /**
     * Same as beginMessage: the values pushed so far are dropped.
     */
    public void abortMessage ()
    {
	pending ().removeAllElements ();
    }

    /** Appends a handle, or 0 for none, to the calling thread's message. */
    public void push (int handle)
    {
	pending ().addElement (new Integer (handle));
    }

    /** Appends a plain number to the calling thread's message. */
    public void pushCode (int code)
    {
	pending ().addElement (new Integer (code));
    }

    /** Queues the calling thread's message for the target. */
    public void postMessage (int target, int state)
    {
	// Offset 2 leaves room for target and state: pushes 1 and 3 posted to 91 with state 10 give
	// {91, 10, 1, 3}.
	int[] message = toInts (pending (), 2);
	message [0] = target;
	message [1] = state;
	// Cleared so the thread's next message starts empty even without beginMessage.
	pending ().removeAllElements ();
	// Only the queue is shared; notifyAll wakes threads waiting in nextMessage.
	synchronized (queue)
	{
	    queue.addElement (message);
	    queue.notifyAll ();
	}
    }

    /** Removes the queued messages of the target. */
    public void discardMessages (int target)
    {
	synchronized (queue)
	{
	    // Walks backwards so a removal does not shift entries still to be visited.
	    for (int i = queue.size () - 1; i >= 0; i --)
		if (((int[]) queue.elementAt (i)) [0] == target)
		    queue.removeElementAt (i);
	}
    }

    /**
     * Takes the oldest message, waiting at most timeout milliseconds.
     *
     * @return target, state, then the message's values; null when none came
     */
    public int[] nextMessage (long timeout) throws InterruptedException
    {
	// One deadline for the whole call, so being woken for a message another thread takes does not
	// extend the wait.
	long end = System.currentTimeMillis () + timeout;
	synchronized (queue)
	{
	    long left;
	    // The check on left keeps wait(0), which would wait forever, from being called: a timeout
	    // of 0 returns at once.
	    while (queue.isEmpty () && (left = end - System.currentTimeMillis ()) > 0)
		queue.wait (left);
	    if (queue.isEmpty ())
		return null;
	    int[] message = (int[]) queue.firstElement ();
	    queue.removeElementAt (0);
	    return message;
	}
    }

    private static synchronized int intern (Object value)
    {
	// Handles start at 1, are never reused and their objects are never removed.
	objects.put (new Integer (++ lastObject), value);
	return lastObject;
    }

    private static synchronized Object objectAt (int handle)
    {
	return objects.get (new Integer (handle));
    }

    public int internString (String s)
    {
	return intern (s);
    }

    /** Interns a copy of len bytes of buf from off. */
    public int internBytes (byte[] buf, int off, int len)
    {
	// The copy keeps later changes to buf out of the interned value.
	byte[] copy = new byte [len];
	System.arraycopy (buf, off, copy, 0, len);
	return intern (copy);
    }

    public String stringAt (int handle)
    {
	// Null for an unknown handle; ClassCastException if the handle names bytes or a list.
	return (String) objectAt (handle);
    }

    public byte[] bytesAt (int handle)
    {
	return (byte[]) objectAt (handle);
    }

    /** Starts the calling thread's list of n strings. */
    public void beginList (int n)
    {
	((Vector[]) threadState.get ()) [1] = new Vector (n);
    }

    public void addString (String s)
    {
	((Vector[]) threadState.get ()) [1].addElement (new Integer (intern (s)));
    }

    /** Ends the calling thread's list. */
    public static int endList ()
    {
	return intern (toInts (((Vector[]) threadState.get ()) [1], 0));
    }

    /** The Integers of the vector as ints, from index offset of a new array. */
    private static int[] toInts (Vector vector, int offset)
    {
	int[] ints = new int [offset + vector.size ()];
	for (int i = 0; i < vector.size (); i ++)
	    ints [offset + i] = ((Integer) vector.elementAt (i)).intValue ();
	return ints;
    }

    public static int listSize (int handle)
    {
	// For a field list this is twice the number of pairs.
	return ((int[]) objectAt (handle)).length;
    }

    public void loadList (int handle)
    {
	int[] list = (int[]) objectAt (handle);
	// values only grows: a 70-string list at valueBase 0 grows it from 64 to 70 entries; entries
	// past the list keep older handles.
	if (values.length < valueBase + list.length)
	{
	    int[] grown = new int [valueBase + list.length];
	    System.arraycopy (values, 0, grown, 0, values.length);
	    values = grown;
	}
	System.arraycopy (list, 0, values, valueBase, list.length);
    }

    /** Each mode has a store of its own. */
    public static String getRecordStoreName (int mode)
    {
	return "records" + mode;
    }

    /** The key as a file name in its store. */
    public static String buildRecordKey (int mode, String key) throws IOException
    {
	// Encoding keeps a slash from making subfolders: a/b becomes a%2Fb; the mode lives in the
	// store name instead.
	return URLEncoder.encode (key, "UTF-8");
    }

    /**
     * Writes len bytes of data from off as the record, replacing an older
     * one, under the folder named by the setting program.store.
     */
    public void putRecord (String name, String key, byte[] data, int off, int len) throws IOException
    {
	File folder = new File (System.getProperty ("program.store", "store"), name);
	// If the folder cannot be made, opening the file below throws FileNotFoundException.
	folder.mkdirs ();
	// FileOutputStream truncates an existing file, which is how an older record is replaced.
	OutputStream out = new FileOutputStream (new File (folder, key));
	try
	{
	    out.write (data, off, len);
	} finally
	{
	    out.close ();
	}
    }

    /**
     * POSTs the payload [64] to the URL [42] (mode 3) or to the default
     * server, the setting program.server (mode 1), telling the server the
     * request flags [37], and returns the reply.
     */
    public static ByteBufferStream openStream (Object[] objectArgs, int[] intArgs) throws IOException
    {
	// Any mode other than 3 uses the setting.
	String url = intArgs [29] == 3 ? (String) objectArgs [42] : System.getProperty ("program.server");
	if (url == null)
	    throw new IOException ("No default server: set program.server");
	byte[] payload = (byte[]) objectArgs [64];
	HttpURLConnection connection = (HttpURLConnection) new URL (url).openConnection ();
	connection.setRequestMethod ("POST");
	connection.setRequestProperty ("Request-Flags", String.valueOf (intArgs [37]));
	connection.setDoOutput (true);
	int code;
	try
	{
	    OutputStream out = connection.getOutputStream ();
	    out.write (payload);
	    out.close ();
	    code = connection.getResponseCode ();
	} catch (IOException e)
	{
	    // The message starts with "Cannot reach", which callers and tests rely on.
	    throw new IOException ("Cannot reach " + url + ": " + e);
	}
	// Status 400 and above becomes an IOException and the body is not read.
	if (code >= 400)
	    throw new IOException (url + " answered " + code + " " + connection.getResponseMessage ());
	return new ByteBufferStream (connection.getInputStream ());
    }
}
