package tcc.tools.iostream.upload.parse;

import java.io.IOException;

/**
 * One part of a multipart body. It must be ended before the next part is read, and
 * MultiPartParser.readNextPart does this itself.
 */
public interface Part
{
    /**
     * Returns the name of the parameter associated with this Part.
     * 
     * @return the name of the parameter associated with this Part.
     */
    public String getName();

    /**
     * Passes the contents of this Part to the given handler.
     */
    public void handle(MultiPartHandler handler) throws IOException;

    /**
     * Ends the part. Calling this method is necessary to position the
     * stream so that the next part can be read.
     */
    public void end() throws IOException;
}
