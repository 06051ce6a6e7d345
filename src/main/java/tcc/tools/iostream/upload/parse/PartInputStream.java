package tcc.tools.iostream.upload.parse;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * An <code>InputStream</code> over the body of one part: its bytes up to, not including, the
 * CRLF before the next line that starts with the boundary. That boundary line is consumed, so
 * the next line read from the request is the first header line of the next part.
 */
class PartInputStream extends InputStream
{
    private ServletInputStream _in;
    private byte[]             _delimiter;
    private byte[]             _buf   = new byte[8 * 1024];
    private int                _pos   = 0;
    private int                _count = 0;
    private boolean            _eof   = false;

    PartInputStream(ServletInputStream in, String boundary) throws IOException
    {
        _in = in;
        // The delimiter starts with CRLF, so the line break that ends the body is never returned
        // as content. ISO-8859-1 gives one byte per character.
        _delimiter = ("\r\n" + boundary).getBytes("ISO-8859-1");
    }

    /**
     * Reads the next bytes of the part into the buffer. A partial match of the delimiter is held
     * back until it either completes, ending the part, or fails and turns out to be content.
     */
    private int fill() throws IOException
    {
        _pos = 0;
        _count = 0;
        int matched = 0;
        // New content stops while a delimiter's length of buffer is still free. A match already
        // under way is read on to its end.
        while (!_eof && (matched > 0 || _count < _buf.length - _delimiter.length))
        {
            int c = _in.read();
            // read returns 0 to 255, so the delimiter byte is masked before comparing.
            if (c == (_delimiter[matched] & 0xff))
            {
                if (++matched == _delimiter.length)
                {
                    // The full delimiter has been seen, so the part ends here. Whatever follows on
                    // that line is dropped, up to its LF.
                    _eof = true;
                    // skip the rest of the boundary line
                    while ((c = _in.read()) != -1 && c != '\n')
                    {
                    }
                }
                // Bytes that match are held back, not stored, until the match completes or fails.
                continue;
            }
            // A failed match means the held bytes were content after all, so they are put back
            // into the buffer.
            System.arraycopy(_delimiter, 0, _buf, _count, matched);
            _count += matched;
            matched = 0;
            // If the request ends without a boundary, the part ends with what was read.
            if (c == -1)
            {
                _eof = true;
            }
            else if (c == _delimiter[0])
            {
                matched = 1;
            }
            else
            {
                _buf[_count++] = (byte) c;
            }
        }
        return _count;
    }

    public int read() throws IOException
    {
        // Once the part has ended, fill returns 0, so every later read gives -1.
        if (_pos == _count && fill() == 0)
        {
            return -1;
        }
        return _buf[_pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (_pos == _count && fill() == 0)
        {
            return -1;
        }
        int n = Math.min(len, _count - _pos);
        System.arraycopy(_buf, _pos, b, off, n);
        _pos += n;
        return n;
    }

    /**
     * Skips whatever of the part is unread.
     */
    public void close() throws IOException
    {
        // Draining the part to its boundary leaves the request at the next part's headers.
        while (fill() > 0)
        {
        }
    }
}
