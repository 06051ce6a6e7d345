package tcc.tools.iostream.upload.parse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Storage for uploaded files. MultiPartRequest uses the base file name as the key both when saving
 * and when reading back through get, so save and get must resolve the same name to the same file.
 */
public interface FileRepository
{
    /**
     * This method actually saves the file.
     * 
     * @param filename
     *            unique identifier for file
     * @return OutputStream for writing data to
     * @exception IOException
     *                generic repository exception
     */
    public OutputStream save(String filename) throws IOException;

    /**
     * This method gets a stream to a stored file.
     * 
     * @param filename
     *            unique identifier for file
     * @return InputStream for reading data from
     * @exception IOException
     *                generic repository exception
     */
    public InputStream get(String filename) throws IOException;

    /**
     * This method removes a file from the file repository.
     * 
     * @param filename
     *            unique identifier for file
     */
    public void delete(String filename);

    /**
     * This method removes all files in the filerepository.
     */
    public void deleteAllFiles();

    /**
     * 
     * @param autoDelete
     *            whether saved files written to this FileRepository are
     *            automatically deleted on garbage collection
     */
    public void setAutoDelete(boolean autoDelete);

    /**
     * Indicates whether saved files written to this FileRepository are
     * automatically deleted on garbage collection
     * 
     * @return whether saved files written to this FileRepository are
     *         automatically deleted on garbage collection
     */
    public boolean isAutoDelete();
}
