package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

public class ProtocolConnection extends NetworkRequest
{

    /**
     * -1 selects the message-stream protocol; any other value reads a
     * single message followed by raw data.
     */
    public int protocolVersion;

    public final void readBody (DataInputStream is) throws IOException
    {
		if (protocolVersion == -1)
		{
			Stack titleStack = new Stack ();
	
			// Only encoding 1 is accepted; any other leading byte posts an error and stops
			// reading.
			if (is.readByte() != 1)
			{
				writeError (0, "Unsupported encoding");
				return;
			}
	
			readMessage (is);
	
		    if (cancelled)
		    	return;
	
			// read records until an end (5) or error (6) record
			byte record;
			do
			{
			    String text = null;
			    String[] pairs = null;
			    switch (record = is.readByte ())
			    {
			    case 2:
					pairs = null;
					text = is.readUTF ();
					int count;
					// The count read here is doubled, so a count of 3 reads 6 strings as pairs. A
					// zero or negative count leaves pairs null.
					if ((count = is.readShort () << 1) > 0)
					{
					    pairs = new String [count];
					    for (int i = 0; i < count; i ++)
							pairs [i] = is.readUTF ();
					}
					break;
	
			    case 3:
			    case 6:
					text = is.readUTF ();
					break;
			    }
	
				// A message is begun for every record, and a cancellation seen at this point
				// aborts it before anything is pushed.
				RecordCodec.messageQueue.beginMessage ();
				if (cancelled)
				{
				    RecordCodec.messageQueue.abortMessage ();
				    break;
				}
	
				switch (record)
				{
				// Record 1 carries no payload and only posts state 22.
				case 1:
				    notifyState (22);
				    break;
	
				case 2:
				    // Titles are stacked so that a later record 4 can push the title it closes. A
				    // record 4 with an empty stack makes pop throw EmptyStackException.
				    titleStack.push (text);
				    RecordCodec.sharedCodec.push (RecordCodec.sharedCodec.internString (text));
					if (pairs != null)
					{
						RecordCodec.sharedCodec.beginList (pairs.length);
						for (int i = 0; i < pairs.length; i ++)
							RecordCodec.sharedCodec.addString (pairs [i]);
						RecordCodec.sharedCodec.push (RecordCodec.endList ());
					} else
					{
						// A zero pushed in place of the list keeps the message layout the same
						// when no pairs were sent.
						RecordCodec.sharedCodec.push (0);
					}
				    notifyState (23);
				    break;
	    
				case 3:
					RecordCodec.sharedCodec.push (RecordCodec.sharedCodec.internString (text));
				    notifyState (24);
				    break;
	    
				case 4:
					RecordCodec.sharedCodec.push (RecordCodec.sharedCodec.internString ((String) titleStack.pop ()));
				    notifyState (25);
				    break;
	
				case 5:
				    notifyState (26);
				    break;

				case 6:
					RecordCodec.sharedCodec.push (RecordCodec.sharedCodec.internString (text));
				    notifyState (27);
				    break;
	    
				default:
					RecordCodec.sharedCodec.push (RecordCodec.sharedCodec.internString ("Protocol error (" + record + ")"));
				    notifyState (27);
				    // An unknown record type is reported as state 27, the same as an error record,
				    // and is then treated as record 6 so the loop ends.
				    record = 6;
				}
			} while (!cancelled && record != 5 && record != 6);
		} else if (is.readByte () != 1)
		{
		    writeError (0, "Unsupported encoding");
		} else
		{
		    readMessage (is);
	    
		    if (cancelled)
				return;
	
		    // One byte between the status message and the raw data is read and discarded.
		    is.read ();
		    readStream (is);
		}
    }


    /**
     * Posts an error message for this request.
     *
     * @param nErrorID error code (unused here)
     * @param msg the error message, or null for a generic one
     */

    public void writeError (int nErrorID, String msg)
    {
	// The two branches differ only in the state posted: 7 for the raw-data protocol, 27 for the
	// message-stream protocol.
	if (protocolVersion != -1)
	{
	    RecordCodec.messageQueue.beginMessage ();
	    if (cancelled)
	    {
		RecordCodec.messageQueue.abortMessage ();
		return;
	    }
	    RecordCodec.sharedCodec.push (RecordCodec.sharedCodec.internString (msg == null ? "Unspecified error" : msg));
		RecordCodec.sharedCodec.pushCode (0);

	    notifyState (7);
	} else
	{
	    RecordCodec.messageQueue.beginMessage ();
	    if (cancelled)
	    {
		RecordCodec.messageQueue.abortMessage ();
		return;
	    }
	    RecordCodec.sharedCodec.push (RecordCodec.sharedCodec.internString (msg == null ? "Unspecified error" : msg));
		RecordCodec.sharedCodec.pushCode (0);

	    notifyState (27);
	}
    }


    /**
     * Requests created by this constructor and the next use the raw-data protocol because
     * protocolVersion keeps its default of 0.
     */
    public ProtocolConnection (String name, int flags, int fields, String serverUrl, boolean encrypted)
    {
		super (name, flags, fields, serverUrl, encrypted, 0);
    }


    public ProtocolConnection (String name, int flags, String payload)
    {
		super (name, flags, payload, null, true, 0);
    }


    /**
     * Creates a connection using the message-stream protocol.
     */

    public ProtocolConnection (String name, int flags, int fields, String serverUrl, boolean encrypted,
                                   String structure)
    {
		super (name, flags, fields, serverUrl, encrypted, 1);
		protocolVersion = -1;
    }


    /**
     * Forwards the remaining raw data in chunks of up to 10 KiB until the
     * end of the stream or cancellation.
     *
     * @exception IOException problem while reading
     */

    public void readStream (DataInputStream client) throws IOException
    {
		byte [] buf = new byte [10240];
		int nReadLen;
		while (!cancelled)
		{
		    try {
			// An EOFException is treated like an end-of-stream result of -1.
			nReadLen = client.read (buf);
		    } catch (EOFException exc)
		    {
		    	nReadLen = -1;
		    }
		    RecordCodec.messageQueue.beginMessage ();
	    
		    if (cancelled)
		    {
				RecordCodec.messageQueue.abortMessage ();
		    	break;
		    }
		    // A read of zero bytes is also taken as the end, posting state 6 once.
		    if (nReadLen <= 0)
		    {
		    	notifyState (6);
		    	return;
		    }
		    RecordCodec.sharedCodec.push (RecordCodec.sharedCodec.internBytes (buf, 0, nReadLen));
		    notifyState (5);
		}
    }

    /**
     * The reply is written by the superclass, and the state posted afterwards tells the two
     * protocols apart: 4 or 21.
     */
    public void writeResponse (int nStatusCode, String _sTitle, Vector sReplyStringVec)
    {
	    if (protocolVersion != -1)
	    {
			super.writeResponse (nStatusCode, _sTitle,  sReplyStringVec);
		    if (!cancelled)
		    {
				notifyState (4);
		    }
		} else
		{
	    	super.writeResponse (nStatusCode, _sTitle,  sReplyStringVec);
		    if (!cancelled)
		    {
				notifyState (21);
		    }
		}
    }


	/**
	 * Wraps the connection stream in a ByteBufferStream for the
	 * message-stream protocol; otherwise uses the default wrapping.
	 */
    public final InputStream wrapStream (InputStream inStream)
    {
	if (protocolVersion != -1)
	{
	    return super.wrapStream (inStream);
	} else
	{
	    return new ByteBufferStream (inStream);
	}
    }
    
}
