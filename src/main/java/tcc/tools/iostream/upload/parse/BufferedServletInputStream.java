/*
 * Wraps a ServletInputStream so its bytes are read from the source in 64 KiB blocks and handed out
 * from a buffer. This makes single-byte reads, as done by the multipart parsers, cheap. _pos and
 * _count mark the unread part of _buf. fill refills the buffer only when it is empty.
 */
package tcc.tools.iostream.upload.parse;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A <code>ServletInputStream</code> that reads its source a buffer at a time.
 */
class BufferedServletInputStream extends ServletInputStream
{
    private ServletInputStream _in;
    /**
     * The bytes from _pos up to _count are unread.
     */
    private byte[]             _buf   = new byte[64 * 1024];
    private int                _pos   = 0;
    private int                _count = 0;

    BufferedServletInputStream(ServletInputStream in)
    {
        _in = in;
    }

    private boolean fill() throws IOException
    {
        if (_pos == _count)
        {
            _pos = 0;
            // A source result of -1 becomes 0, so an empty buffer marks the end of the stream.
            _count = Math.max(_in.read(_buf, 0, _buf.length), 0);
        }
        return _count > 0;
    }

    public int read() throws IOException
    {
        return fill() ? _buf[_pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (!fill())
        {
            return -1;
        }
        // Returns no more than is buffered, so one call never reads the source twice. For example,
        // with 10 bytes left and len 4096, it returns 10.
        int n = Math.min(len, _count - _pos);
        System.arraycopy(_buf, _pos, b, off, n);
        _pos += n;
        return n;
    }

    /**
     * Delegates to the source, so the state of the local buffer is not taken into account.
     */
    public boolean isFinished()
    {
        return _in.isFinished();
    }

    public boolean isReady()
    {
        return _in.isReady();
    }

    public void setReadListener(ReadListener listener)
    {
        _in.setReadListener(listener);
    }
}
