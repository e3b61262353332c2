package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Network request that runs on its own thread and posts its results to the
 * message queue under the request's handle.
 */

public abstract class NetworkRequest extends Thread
{

    /**
     * Set once the request has been cancelled
     */

    public boolean cancelled;
    /**
     * Request name
     */

    public String name;
    /**
     * Handle allocated for this request
     */

    public int handle;
    /**
     * ID of request
     */

    public Integer requestId;

    /**
     * Static ID counter for request IDs
     */

    private static int requestCounter;

    /**
     * Data transmitted to server
     */

    public String payload;
    /**
     * Server URL
     */

    public String serverUrl;
    /**
     * Flag for messages transmitted as secure
     */

    public boolean encrypted;
    /**
     * Protocol request flags
     */

    public int requestFlags;
    /**
     * Stream opened for this request
     */

    public ByteBufferStream stream;


	/**
	 * Wraps the opened stream before the body is read; the default
	 * returns it unchanged.
	 */
    public InputStream wrapStream (InputStream inStream)
    {
		return inStream;
    }

    /**
     * Creates a network request
     *
     * @param requestName request name
     * @param flags request flags
     */

    public NetworkRequest (String requestName, int flags)
    {
	name = requestName;
	handle = RecordCodec.allocHandle (flags);
	// IDs come from a pre-increment, so the first request gets 1. The increment is not
	// synchronized.
	requestId = new Integer (++ requestCounter);
	// The request is registered here and stays registered until run() finishes and removes it.
	RecordCodec.activeRequests.put (requestId, this);
    }

    /**
     * Writes a reply to this request.
     *
     * @param statusCode status code
     * @param statusText status text
     * @param replyFields response fields
     */

    public void writeResponse (int statusCode, String statusText, Vector replyFields)
    {
   		// Handle 0 means no target, so nothing is written for it; notifyState and discardPending
   		// skip it in the same way.
   		if (handle == 0)
   			return;
		// Every write begins a message first, then aborts it if the request was cancelled in the
		// meantime.
		RecordCodec.messageQueue.beginMessage ();
		if(cancelled)
		{
			RecordCodec.messageQueue.abortMessage ();
			return;
		}

		RecordCodec.sharedCodec.pushCode (statusCode);
	
		RecordCodec.sharedCodec.push (RecordCodec.sharedCodec.internString (statusText));
	
		if (replyFields == null || replyFields.isEmpty ())
		{
		    // A zero takes the place of the field list when there are no fields.
		    RecordCodec.sharedCodec.push (0);
		} else
		{
		    RecordCodec.sharedCodec.beginList (replyFields.size ());
		    for (Enumeration fields = replyFields.elements (); fields.hasMoreElements (); )
		    	RecordCodec.sharedCodec.addString ((String) fields.nextElement ());
		    RecordCodec.sharedCodec.push (RecordCodec.endList ());
		}
    }

    public void cancel ()
    {
		cancelled = true;
    }

    public final void notifyState (int state)
    {
		if (handle != 0)
			RecordCodec.messageQueue.postMessage (RecordCodec.handleTarget (handle), state);
    }

    public void run ()
    {
		try
		{
			RecordCodec.prepareThread ();
			execute ();
		} catch (Exception e)
		{
			// Exceptions from a cancelled request are dropped without an error message.
			if (!cancelled)
			{
				System.out.println ("exception in network request thread, stack trace follows");
				e.printStackTrace ();
				String message;
				writeError (0, (message = e.getMessage ()) != null ? message : e.toString ());
			}
		}
		// The handle is freed and the request deregistered even after an exception. An Error, not
		// being an Exception, skips this cleanup.
		RecordCodec.freeHandle (handle);
		RecordCodec.activeRequests.remove (requestId);
    }

    public final void discardPending ()
    {
		if (handle != 0)
			RecordCodec.messageQueue.discardMessages (RecordCodec.handleTarget (handle));
    }

    /**
     * Reads a status message (code, an ignored string, title and field
     * pairs) and passes it to writeResponse.
     */

    public final void readMessage (DataInputStream is) throws IOException
    {
		short statusCode = is.readShort ();
		// The second string of the status message is read only to advance the stream.
		is.readUTF ();
		String title = is.readUTF ();
		// The count is doubled because fields come in pairs: 2 becomes 4 strings.
		int count = is.readShort () << 1;
		Vector fields = new Vector (count);
		for (int i = 0; i < count; i ++)
			fields.addElement (is.readUTF ());
		writeResponse (statusCode, title, fields);
    }

    public abstract void writeError (int errorId, String message);

    public NetworkRequest (String requestName, int flags, String payload, String serverUrl, boolean encrypted,
                           int requestFlags)
    {
		this (requestName, flags);
		this.payload = payload;
		this.serverUrl = serverUrl;
		this.encrypted = encrypted;
		this.requestFlags = requestFlags;
    }

    public NetworkRequest (String requestName, int flags, int fields, String serverUrl, boolean encrypted,
                           int requestFlags)
    {
		this (requestName, flags, formatFields (fields), serverUrl, encrypted, requestFlags);
    }

    /**
     * Joins the key/value pairs of a stored list as "key:value" lines;
     * null when no list is given.
     */

    private static String formatFields (int fields)
    {
		if (fields == 0)
			return null;
		StringBuffer buffer = new StringBuffer ();
		int count = RecordCodec.listSize (fields);
		RecordCodec.sharedCodec.loadList (fields);
		// Entries are read two at a time, so an odd list size drops the last entry. A list of 4
		// values yields "a:b\nc:d".
		for (int i = 0; i < count >> 1; i ++)
		{
			if (buffer.length () != 0)
				buffer.append ('\n');
			buffer.append (RecordCodec.sharedCodec.stringAt (RecordCodec.values [RecordCodec.valueBase + (i << 1)]));
			buffer.append (':');
			buffer.append (RecordCodec.sharedCodec.stringAt (RecordCodec.values [RecordCodec.valueBase + (i << 1) + 1]));
		}
		return buffer.toString ();
    }

    /**
     * Opens the connection and reads the reply body.
     */

    public void execute () throws IOException
    {
		// The slot indices used below are fixed positions that openStream reads.
		Object[] objectArgs = new Object [81];
		int[] intArgs = new int [81];
		// A null payload is replaced by an empty string before its bytes are taken.
		if (payload == null)
			payload = "";
		objectArgs [64] = payload.getBytes ();
		intArgs [65] = encrypted ? 1 : 0;
		// The mode is 3 when a server URL is given and 1 otherwise.
		intArgs [29] = serverUrl != null ? 3 : 1;
		objectArgs [42] = serverUrl;
		intArgs [37] = requestFlags;
		objectArgs [53] = name;
		stream = RecordCodec.openStream (objectArgs, intArgs);
		try
		{
			// A request cancelled during open skips reading its body, but the stream is still
			// closed.
			if (!cancelled)
				readBody (new DataInputStream (wrapStream (stream)));
		} finally
		{
			stream.close ();
		}
    }

    public abstract void readBody (DataInputStream is) throws IOException;

}
