package unnamed;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Buffered input stream over a request's connection.
 */
public class ByteBufferStream extends BufferedInputStream
{
    public ByteBufferStream (InputStream in)
    {
	// Closing this stream also closes the wrapped one.
	super (in);
    }
}
