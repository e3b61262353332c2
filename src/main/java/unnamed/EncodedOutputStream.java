package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers everything in memory and stores it as one record only on close; nothing reaches the
 * store before then. Obtain instances through create.
 */
public final class EncodedOutputStream extends OutputStream
{
    /**
     * Holds the bytes written so far; they are handed on when the stream is closed.
     */
    private ByteArrayOutputStream buffer;
    /**
     * Holds the data output stream supporting primitive data types.
     */
    private DataOutputStream dataOut;

    /**
     * Holds the record key, which is combined with the mode when the stream is closed.
     */
    private String key;

    /**
     * Holds the mode that selects where the record is stored.
     */
    private int mode;

    public final void write(byte[] bytes, int offset, int length) throws IOException {
        dataOut.write(bytes, offset, length);
    }

    public final void write(byte[] bytes) throws IOException {
        dataOut.write(bytes);
    }

    public final void writeLong(long value) throws IOException {
        dataOut.writeLong(value);
    }

    private EncodedOutputStream()
    {
        // NOOP
    }

    /**
     * The key is kept as given here; the stored key is derived from it and the mode only at close.
     */
    public static EncodedOutputStream create(int mode, String key) throws IOException
    {
        EncodedOutputStream stream = new EncodedOutputStream();
        stream.buffer = new ByteArrayOutputStream();
        stream.dataOut = new DataOutputStream(stream.buffer);
        stream.key = key;
        stream.mode = mode;
        return stream;
    }

    public final void write(int value) throws IOException {
        dataOut.write(value);
    }

    public final void writeByte(int value) throws IOException {
        dataOut.writeByte(value);
    }

    public final void writeShort(int value) throws IOException {
        dataOut.writeShort(value);
    }

    public final void writeInt(int value) throws IOException {
        dataOut.writeInt(value);
    }

    public final void flush() throws IOException {
        dataOut.flush();
    }

    /**
     * Stores the buffered bytes under the derived key, then releases all resources.
     */
    public final void close() throws IOException
    {
        // Already closed: nothing more to store or release.
        if(dataOut == null)
            return;
        try
        {
            String namespace = RecordCodec.getRecordStoreName(mode);
            // Overwrites the field with the derived key, so it must follow any use of the raw key.
            key = RecordCodec.buildRecordKey(mode, key);
            // The buffer's copy holds exactly the bytes written, size of them.
            RecordCodec.store.putRecord(namespace, key, buffer.toByteArray(), 0, buffer.size());
        }
        finally
        {
            // Runs even when storing fails, so the stream cannot be reused after close; a later
            // write throws NullPointerException.
            dataOut.close();
            buffer.close();
            dataOut = null;
            buffer = null;
            key = null;
            mode = 0;
        }
    }

}
