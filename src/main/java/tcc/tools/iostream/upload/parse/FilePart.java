package tcc.tools.iostream.upload.parse;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;

/**
 * File part of a multipart body. Its bytes are read from the shared request stream up to the next
 * boundary.
 */
class FilePart implements Part
{
    private String          _name;
    private String          _fileName;
    private String          _fullPathFileName;
    private String          _contentType;
    private PartInputStream _partInput;

    /**
     * Constructs a file part reading its contents from the given stream
     * up to the next boundary.
     */
    FilePart(String name, ServletInputStream in, String boundary, String contentType,
             String fileName, String fullPathFileName) throws IOException
    {
        _name = name;
        _fileName = fileName;
        _fullPathFileName = fullPathFileName;
        _contentType = contentType;
        _partInput = new PartInputStream(in, boundary);
    }
    
    /**
     * Returns the filename of this part without any directory information.
     *
     * @return the filename, or <code>null</code> if no file was sent.
     */
    public String getFileName()
    {
        return _fileName;
    }
    
    public String getFullPathFileName()
    {
        return _fullPathFileName;
    }
    
    public String getContentType()
    {
        return _contentType;
    }


    /**
     * Returns the name (the request parameter name) of this part.
     */
    public String getName()
    {
        return _name;
    }
    

    /**
     * Writes this file part to the output stream obtained from the handler.
     */
    public void handle(MultiPartHandler handler) throws IOException
    {
        // A null file name means no file was posted, because the parser turns an empty filename
        // into null. Nothing is written, and end() still moves the stream to the next part.
        if (_fileName == null)
        {
            return;
        }
        FileDescription fileDesp = getFileDescription();
        
        OutputStream out = null;
        BufferedOutputStream bos = null;
        try
        {
            // The handler chooses where the bytes go. MultiPartRequest opens a repository stream
            // named after the base file name.
            out = handler.addFile(fileDesp);
            bos = new BufferedOutputStream(out);
            write(out);    
        }
        catch (IOException io)
        {
            throw io;
        }
        finally
        {
            try
            {
                if (bos != null)
                {
                    bos.close();
                }
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException io)
            {
                throw io;
            }
        }
    }

    /**
     * Ends the file part by closing its input stream, so that the
     * next part can be read.
     */
    public void end() throws IOException
    {
        try 
        {
            _partInput.close();    
        }
        catch (IOException io)
        {
            throw io;
        }
    }

    /**
     * Writes the parts contents to the specified output stream.
     */
    private long write(OutputStream out) throws IOException
    {
        // Decode as necessary
        if (_contentType.equals("application/x-macbinary"))
        {
            out = new MacBinaryDecoderOutputStream(out);
        }

        long size = 0L;

        // Write the contents
        byte[] buf = new byte[8 * 1024];
        int read;
        // Copies in 8 KB chunks until the part stream returns -1 at the boundary. The total byte
        // count is returned.
        while ((read = _partInput.read(buf)) != -1)
        {
            out.write(buf, 0, read);
            size += read;
        }

        return size;
    }
    
    public FileDescription getFileDescription()
    {
        // A new description is built on each call from this part's current values.
        return new FileDescription(getName(), _fileName, _fullPathFileName, _contentType);
    }
}
