/*
 * Turns one multipart parameter into a name and value. The constructor drains the part body
 * through PartInputStream up to the boundary. handle then hands the pair to the MultiPartHandler.
 */
package tcc.tools.iostream.upload.parse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * A parameter part: its value is the part's body decoded with the request's encoding.
 */
class ParamPart implements Part
{
    private String          _name;
    private String          _value;
    private PartInputStream _partInput;

    ParamPart(String name, ServletInputStream in, String boundary, String encoding) throws IOException
    {
        _name = name;
        // The boundary line is consumed here, so the request is left at the next part's headers.
        _partInput = new PartInputStream(in, boundary);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int read;
        while ((read = _partInput.read(buf)) != -1)
        {
            out.write(buf, 0, read);
        }
        // An encoding name unknown to the JVM throws UnsupportedEncodingException.
        _value = new String(out.toByteArray(), encoding);
    }

    public String getName()
    {
        return _name;
    }

    public void handle(MultiPartHandler handler) throws IOException
    {
        handler.addParameter(_name, _value);
    }

    /**
     * The constructor already read up to the end, so close finds nothing left to skip.
     */
    public void end() throws IOException
    {
        _partInput.close();
    }
}
