package tcc.tools.iostream.upload.parse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads a multipart/form-data body one part at a time. All parts share one stream, so each part
 * must be ended before the next can be read.
 */
public class MultiPartParser
{
    /**
     * ISO-8859-1 maps every byte to one char, so header bytes decode one-to-one until setEncoding
     * changes this.
     */
    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    private ServletInputStream _in;
    private String             _encoding   = DEFAULT_ENCODING;
    private String             _boundary   = null;
    private Part               _lastPart   = null;

    /**
     * Constructs a multi part parser using buffered and length-limited input.
     */
    public MultiPartParser(HttpServletRequest req, long maxSize) throws IOException
    {
        this(req, maxSize, true, true);
    }

    /**
     * Constructs a multi part parser.
     * 
     * @param req
     *            the servlet request being parsed
     * @param maxSize
     *            the maximum upload size permitted
     * @param buffer
     *            whether or not buffered i/o should be used when reading the
     *            request, where appropriate
     * @param limitLength
     *            whether or not input stream length should be limited when
     *            reading the request. This uses the "Content-Length" header.
     */
    public MultiPartParser(HttpServletRequest req, long maxSize, boolean buffer, boolean limitLength)
                    throws IOException
    {
        // Check the content type to make sure it's "multipart/form-data"
        String contentType = req.getHeader("Content-Type");
        // The raw header is tried first, and getContentType is used when it is missing or blank.
        if (contentType == null || contentType.trim().length() == 0)
        {
            contentType = req.getContentType();
        }

        // A case-insensitive prefix match, so parameters such as boundary may follow the type.
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data"))
        {
            throw new IOException("Content type is not multipart/form-data");
        }

        // Get the content length, and if it's too big complain
        int contentLen = req.getContentLength();
        // Compares the declared Content-Length before any body is read.
        if (contentLen > maxSize)
        {
            throw new IOException("Content length of " + contentLen + " exceeds limit of " + maxSize);
        }

        // Get the boundary string; it's included in the content type
        _boundary = extractBoundary(contentType);
        if (_boundary == null)
        {
            throw new IOException("Separation boundary was not specified");
        }

        // Create the InputStream
        ServletInputStream in = req.getInputStream();

        // apply for buffered input stream
        if (buffer)
        {
            in = new BufferedServletInputStream(in);
        }

        // limit the stream to the content length
        if (limitLength)
        {
            in = new LimitedServletInputStream(in, contentLen);
        }

        // The length limit, when used, wraps the buffered stream, so it is the outermost layer.
        _in = in;

        // Read the first line, which should be the boundary
        String line = readLine();
        if (line == null)
        {
            throw new IOException("Corrupt form data: premature ending");
        }

        // Verify that the line is the boundary
        if (!line.startsWith(_boundary))
        {
            throw new IOException("Corrupt form data: no leading boundary: " + line + " != " + _boundary);
        }
    }

    public void setEncoding(String encoding)
    {
        if (encoding == null)
        {
            throw new NullPointerException("Encoding argument can't be NULL");
        }
        _encoding = encoding;
    }

    /**
     * Returns the next part of a request, either a file part or a parameter
     * part.
     * <p>
     * Returns null if there are no more parts.
     * 
     * @throws IOException
     *             If a read error occurs on the connection.
     */
    public Part readNextPart() throws IOException
    {
        // Stop using now-stale previous part
        if (_lastPart != null)
        {
            // Ending the previous part positions the shared stream at the next part's headers.
            _lastPart.end();
            _lastPart = null;
        }

        // Read the headers; they look like this:
        // Content-Disposition: form-data; name="field1"; filename="file1.txt"
        // Content-Type: type/subtype
        // (Content-Type is not required; default is text/plain)
        // (any number of other general headers are allowed)
        // <blank>
        Vector headers = new Vector();
        String line = readLine();
        // End of stream, or an empty first line, ends parsing and returns null.
        if (line == null)
        {
            // No parts left, we're done
            return null;
        }
        else if (line.length() == 0)
        {
            // An empty line is treated as the end.
            return null;
        }

        while (line != null && line.length() > 0)
        {
            // Handle multi-line headers
            String nextLine = null;
            boolean getNextLine = true;
            // Continuation lines that start with a space or tab are joined onto the previous
            // header with no separator added.
            while (getNextLine)
            {
                nextLine = readLine();
                if (nextLine == null)
                {
                    break;
                }
                else if (nextLine.startsWith(" ") || nextLine.startsWith("\t"))
                {
                    // It's a continuation line, add to the current line
                    line = line + nextLine;
                }
                else
                {
                    // It's not a continuation line; process the line
                    getNextLine = false;
                }
            }
            headers.addElement(line);
            line = nextLine;
        }

        // The request ended in the middle of the headers
        if (line == null)
        {
            // A stream that ends inside the headers returns null like a normal end, with no
            // exception.
            return null;
        }

        // Get the content disposition
        String name = null;
        String fileName = null;
        String fullPathFileName = null;
        String contentType = "text/plain"; // default

        Enumeration en = headers.elements();
        while (en.hasMoreElements())
        {
            String headerline = (String) en.nextElement();
            // Header names are matched case-insensitively. If a header repeats, the later one
            // overwrites the earlier values.
            if (headerline.toLowerCase().startsWith("content-disposition:"))
            {
                ContentDisposition contentDisposition = extractContentDisposition(headerline);
                name = contentDisposition.getName();
                fileName = contentDisposition.getFileName();
                fullPathFileName = contentDisposition.getFullPathFileName();
            }
            else if (headerline.toLowerCase().startsWith("content-type:"))
            {
                String type = extractContentType(headerline);
                if (type != null)
                {
                    contentType = type;
                }
            }
        }

        // Construct the right kind of part
        if (fileName == null)
        {
            // With no filename attribute, the part is a plain form parameter.
            _lastPart = new ParamPart(name, _in, _boundary, _encoding);
        }
        else
        {
            // An empty file name means no file was posted
            if (fileName.equals(""))
            {
                // An empty filename still makes a FilePart, with a null name, so its bytes are
                // consumed but not stored.
                fileName = null;
            }

            _lastPart = new FilePart(name, _in, _boundary, contentType, fileName, fullPathFileName);
        }

        return _lastPart;
    }

    /**
     * Extracts and returns a boundary token from a line.
     */
    private String extractBoundary(String line)
    {
        // Use lastIndexOf() so the last "boundary=" in the line is used
        int idx = line.lastIndexOf("boundary=");
        if (idx == -1)
        {
            return null;
        }
        // 9 is the length of "boundary=".
        String boundary = line.substring(idx + 9); // 9 for
        // "boundary="
        if (boundary.startsWith("\""))
        {
            // The boundary is enclosed in quotes, strip them
            idx = boundary.indexOf('"', 1);
            // A quote with no closing quote leaves "", which is returned as null.
            boundary = idx == -1 ? "" : boundary.substring(1, idx);
        }
        else if (boundary.indexOf(';') != -1)
        {
            // Other parameters follow the boundary
            boundary = boundary.substring(0, boundary.indexOf(';')).trim();
        }
        if (boundary.length() == 0)
        {
            return null;
        }

        // The real boundary is always preceded by an extra "--"
        boundary = "--" + boundary;
        return boundary;
    }

    /**
     * Extracts and returns the content disposition from a line, as an array
     * buffer with the content disposition and its parameters. TO DO: disregard
     * the semicolons inside quotes
     */
    private ContentDisposition extractContentDisposition(String line) throws IOException
    {
        String origLine = line;
        // The lower-cased copy is used for searching. Values are cut from origLine, so name and
        // filename keep their case.
        line = origLine.toLowerCase();

        // Exactly one space must follow the colon, and a semicolon must follow the disposition.
        int start = line.indexOf("content-disposition: ");
        int end = line.indexOf(';');
        String disposition;
        if (start == -1 || end == -1)
        {
            throw new IOException("Content disposition corrupt: " + origLine);
        }
        // 21 is the length of "content-disposition: ".
        disposition = line.substring(start + 21, end);

        if (!disposition.equals("form-data"))
        {
            throw new IOException("Invalid content discomposition: " + disposition);
        }

        String name = null;
        String fullPathFileName = null;
        String fileName = null;

        // Get the field name
        start = line.indexOf("name=\"", end); // start at last semicolon
        end = line.indexOf("\"", start + 6); // skip name=\"
        if (start == -1 || end == -1)
        {
            throw new IOException("Content disposition corrupt: " + origLine);
        }
        name = origLine.substring(start + 6, end);

        // Get the filename, if given
        start = line.indexOf("filename=\"", end + 2); // start after name field
        end = line.indexOf("\"", start + 10); // skip filename=\"
        if (start != -1 && end != -1)
        {
            // Note that the fileName could come back an empty string
            fullPathFileName = origLine.substring(start + 10, end);
            fileName = fullPathFileName;
            // The filename may contain a full path. Cut to just the filename.
            int slash = Math.max(fullPathFileName.lastIndexOf('/'), fullPathFileName.lastIndexOf('\\'));
            if (slash > -1)
            {
                fileName = fullPathFileName.substring(slash + 1); // past last slash
            }
        }

        return new ContentDisposition(disposition, name, fullPathFileName, fileName);
    }

    /**
     * Extracts and returns the content type from a line, or null if the line
     * was empty. Throws an IOException if the line is malformed.
     */
    private String extractContentType(String line) throws IOException
    {
        String contentType = null;
        String origLine = line;
        line = origLine.toLowerCase();

        // Get the content type, if any
        if (line.startsWith("content-type"))
        {
            int start = line.indexOf(" ");
            if (start == -1)
            {
                throw new IOException("Content type corrupt: " + origLine);
            }
            contentType = line.substring(start + 1);
        }
        else if (line.length() != 0)
        { // no content type, so should be empty
            throw new IOException("Malformed line after disposition: " + origLine);
        }

        return contentType;
    }

    /**
     * Returns a line without its trailing \r\n or \n, or null at the end of
     * the stream.
     */
    private String readLine() throws IOException
    {
        StringBuffer buf = new StringBuffer();
        byte[] bytes = new byte[8 * 1024];
        int result = -1;
        String line = null;

        do
        {
            // readLine stops after a newline or when the buffer is full. The loop repeats only
            // when exactly 8192 bytes were read, which means the line continues.
            result = _in.readLine(bytes, 0, bytes.length);
            // TO DO: Don't assume that a single readLine() call will
            // fill the bytes buffer. Better to write our own readLine().
            if (result != -1)
            {
                buf.append(new String(bytes, 0, result, _encoding));
            }
        }
        while (result == bytes.length); // loop only if the buffer was filled

        // A blank line still contains its line terminator, so an empty buffer happens only at end
        // of stream.
        if (buf.length() == 0)
        {
            return null; // nothing read, must be at the end of stream
        }
        else
        {
            // Cut off the trailing \n or \r\n
            int len = buf.length();
            // A line ending in "\r\n" loses two characters, and one ending in just "\n" loses one.
            if (len >= 2 && buf.charAt(len - 2) == '\r')
            {
                buf.setLength(len - 2); // cut \r\n
            }
            else if (len >= 1 && buf.charAt(len - 1) == '\n')
            {
                buf.setLength(len - 1); // cut \n
            }
            return buf.toString();
        }
    }

    /**
     * Class representing a Content Disposition Header field
     */
    private static class ContentDisposition
    {
        /**
         * Values parsed from one Content-Disposition header. fileName is fullPathFileName after
         * its last slash, and both are null when no filename was sent.
         */
        private String _disposition      = null;
        private String _name             = null;
        private String _fullPathFileName = null;
        private String _fileName         = null;

        public ContentDisposition(String disposition, String name, String fullPathFileName, String fileName)
        {
            _disposition = disposition;
            _name = name;
            _fullPathFileName = fullPathFileName;
            _fileName = fileName;
        }

        public String getDisposition()
        {
            return _disposition;
        }

        public String getName()
        {
            return _name;
        }

        public String getFullPathFileName()
        {
            return _fullPathFileName;
        }

        public String getFileName()
        {
            return _fileName;
        }

        public String toString()
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Content-Disposition: ");
            buf.append(_disposition);
            buf.append("; ");
            buf.append("name=\"");
            buf.append(_name);
            buf.append("\"; ");
            buf.append("filename=\"");
            buf.append(_fullPathFileName);
            buf.append("\"");

            buf.append(" - fileName=");
            buf.append(_fileName);

            return buf.toString();
        }
    }
}
