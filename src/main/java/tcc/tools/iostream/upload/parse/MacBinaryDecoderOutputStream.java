package tcc.tools.iostream.upload.parse;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes on only the data fork of a MacBinary stream: the 128-byte header is dropped, and so is
 * all that follows the data fork, whose length is the big-endian integer at header offset 83.
 */
class MacBinaryDecoderOutputStream extends FilterOutputStream
{
    private static final int HEADER_LENGTH = 128;
    private static final int DATA_LENGTH_OFFSET = 83;

    /**
     * The byte count is a long so that it cannot overflow on long streams.
     */
    private long _bytesFiltered = 0;
    private long _dataForkLength = 0;

    MacBinaryDecoderOutputStream(OutputStream out)
    {
        super(out);
    }

    /**
     * FilterOutputStream's array writes call this method once per byte, so this one method filters
     * everything.
     */
    public void write(int b) throws IOException
    {
        // Bytes 83 to 86 build the fork length, big-endian, and are never passed on. For example,
        // 00 00 01 00 gives 256.
        if (_bytesFiltered >= DATA_LENGTH_OFFSET && _bytesFiltered < DATA_LENGTH_OFFSET + 4)
        {
            _dataForkLength = (_dataForkLength << 8) | (b & 0xff);
        }
        else if (_bytesFiltered >= HEADER_LENGTH && _bytesFiltered < HEADER_LENGTH + _dataForkLength)
        {
            out.write(b);
        }
        _bytesFiltered++;
    }
}
