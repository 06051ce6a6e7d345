package tcc.tools.iostream.upload.parse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses the whole body in the constructor. Files are written to the repository as they arrive,
 * while parameter values stay in memory.
 */
public class MultiPartRequest implements MultiPartHandler
{
    private final static String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * Maps each parameter name to its values in arrival order. Hashtable rejects null keys and
     * values.
     */
    private Map _parameters = new Hashtable();
    /**
     * Keyed by base file name, so a later file with the same name replaces the earlier
     * description.
     */
    private Map _files = new Hashtable();
    private FileRepository _fileRepository = null;
    
    
    public MultiPartRequest(HttpServletRequest request,
            long maxPostSize, String encoding, FileRepository fileRepository) throws IOException
    {
        if (request == null)
        {
            throw new IllegalArgumentException("request can't be NULL");
        }
        if (maxPostSize <= 0)
        {
            throw new IllegalArgumentException("maxPostSize must be positive");
        }
        if (fileRepository == null)
        {
            throw new IllegalArgumentException("fileRepository can't be NULL");
        }
        _fileRepository = fileRepository;
        
        MultiPartParser parser = new MultiPartParser(request, maxPostSize);
        // A null encoding keeps the parser's ISO-8859-1 default.
        if (encoding != null)
        {
            parser.setEncoding(encoding);
        }

        // Parse all the elements. Then as the caller requests parameters
        // and files, we'll return them. We do this now so that if there's an
        // error in the input we'll be sure to find it, rather than waiting
        // until the caller finally gets around to asking for parameters.
        Part part = null;
        // Every part is consumed here, so malformed input throws from the constructor.
        // readNextPart ends each part before returning the next one.
        while ((part = parser.readNextPart()) != null)
        {
            part.handle(this);
        }
    }
    
    /**
     * Returns the names of all the parameters. It returns an empty array if
     * there are no parameters.
     * 
     * @return the names of all the parameters.
     */
    public String[] getParameterNames()
    {
        Set keySet = _parameters.keySet();
        // Names follow Hashtable order, not request order.
        return (String[]) keySet.toArray(new String[_parameters.size()]);
    }

    /**
     * Returns the last value of a request parameter as a String, or null if the
     * parameter does not exist.
     * 
     * @param name
     *            name of the parameter whose value is requested
     * @return the value of a request parameter as a String, or null if the
     *         parameter does not exist.
     */
    public String getParameter(String name)
    {
        List values = (List) _parameters.get(name);
        if (values != null)
        {
            int size = values.size();
            if (size > 0)
            {
                // When a parameter repeats, the last value sent wins.
                return (String) values.get(size - 1);
            }
        }
        return null;
    }

    /**
     * Returns all the values of the specified request parameter, or an empty
     * array if the parameter does not exist. A request parameter may have more
     * than one value.
     * 
     * @param name
     *            the name of the parameter to return the values for.
     * @return an array of String containing the parameter values.
     */
    public String[] getParameterValues(String name)
    {
        List values = (List) _parameters.get(name);
        if (values == null)
        {
            // The same empty array is returned for every missing name.
            return EMPTY_STRING_ARRAY;
        }
        return (String[]) values.toArray(new String[values.size()]);
    }
    
    /**
     * Gets the file names form the request
     * 
     * @return an array of file names
     */
    public String[] getFileNames()
    {
        Set keySet = _files.keySet();
        // Returns base names, which are the keys for getFile, getContentType and
        // getFullPathFileName.
        return (String[]) keySet.toArray(new String[_files.size()]);
    }

    /**
     * Gets the full path file name from the request based on the filename
     * value. The filename must be the base filename, do not include the full
     * path to the file
     * 
     * @param fileName
     *            name of the file
     * @return full path to the file
     */
    public String getFullPathFileName(String fileName)
    {
        FileDescription fileDesc = (FileDescription) _files.get(fileName);
        if (fileDesc != null)
        {
            return fileDesc.getFullPathFileName();
        }
        return null;
    }
    
    /**
     * Gets the content type based on the filename value
     * 
     * @param fileName the filename of the uploaded file
     * @return the content type retrieved from the browser
     */
    public String getContentType(String fileName)
    {
        FileDescription fileDesc = (FileDescription) _files.get(fileName);
        if (fileDesc != null)
        {
            return fileDesc.getContentType();
        }
        return null;
    }

    /**
     * Returns an <code>InputStream</code> from the local repository
     * based on the file name.
     * 
     * @param fileName the local name of the file
     * @return an stream pointing to the uploaded file
     */
    public InputStream getFile(String fileName)
    {
        InputStream in = null;
        try
        {
            in = _fileRepository.get(fileName);
        }
        catch (IOException io)
        {
            // The error is printed and null returned, so callers must check for null.
            io.printStackTrace();
        }
        return in;
    }
    
    public void addParameter(String name, String value)
    {
        List existingValues = (List) _parameters.get(name);
        if (existingValues == null)
        {
            existingValues = new Vector();
            _parameters.put(name, existingValues);
        }
        existingValues.add(value);
    }

    public OutputStream addFile(FileDescription fileDesc)
    {
        if (fileDesc != null && fileDesc.getFileName() != null)
        {
            String fileName = fileDesc.getFileName();
            try
            {
                OutputStream out = _fileRepository.save(fileName);
                // The file is registered only after save succeeds, so a failed save leaves it out
                // of getFileNames.
                _files.put(fileName, fileDesc);
                return out;
            }
            catch (IOException io)
            {
                io.printStackTrace();
                return null;
            }
        }
        else
        {
            // A null description or file name gets no stream.
            return null;
        }
    }
}
