package tcc.tools.iostream.upload.parse;

import java.io.OutputStream;

/**
 * Receives the parts of a multipart body in request order. FilePart calls addFile once for each
 * part whose file name is not null.
 */
public interface MultiPartHandler
{
    /**
     * Called when this <code>MultiPartHandler</code> should handle and/or
     * discard the parameter.
     * 
     * @param name
     *            the parameter name
     * @param value
     *            the parameter value
     */
    public void addParameter(String name, String value);

    /**
     * Called when this <code>MultiPartHandler</code> should handle a file
     * part. Returns the OutputStream to which the part contents will be
     * written.
     * 
     * @param fileDesc
     *            the description of the uploaded file
     * @return the initialized OutputStream or <code>null</code>
     */
    public OutputStream addFile(FileDescription fileDesc);
}
