/*
 * Wraps the request stream and counts the bytes handed out. It reports the end once the expected
 * total is reached and never asks the source for more than remains. Both read methods share
 * _totalRead, so single-byte and block reads can be mixed.
 */
package tcc.tools.iostream.upload.parse;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A <code>ServletInputStream</code> that ends after the expected number of bytes, the
 * request's Content-Length, so that nothing past the body is waited for.
 */
class LimitedServletInputStream extends ServletInputStream
{
    private ServletInputStream _in;
    /**
     * The request's Content-Length. Zero or a negative value makes the first read return -1.
     */
    private int                _totalExpected;
    private int                _totalRead = 0;

    LimitedServletInputStream(ServletInputStream in, int totalExpected)
    {
        _in = in;
        _totalExpected = totalExpected;
    }

    public int read() throws IOException
    {
        if (_totalRead >= _totalExpected)
        {
            return -1;
        }
        // A -1 from the source is not counted, so an early end leaves _totalRead below the
        // expected total.
        int result = _in.read();
        if (result != -1)
        {
            _totalRead++;
        }
        return result;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (_totalRead >= _totalExpected)
        {
            return -1;
        }
        // Caps the request to what remains. For example, with 10 expected, 6 read and len 1024, at
        // most 4 bytes are asked for.
        int result = _in.read(b, off, Math.min(len, _totalExpected - _totalRead));
        // A result of 0 or -1 leaves the count unchanged.
        if (result > 0)
        {
            _totalRead += result;
        }
        return result;
    }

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
