/*
 * Serves a file for the download servlet. The digest handed to parseDigest is used unchanged as
 * the file name. handle reads that name through the folder repository and copies the bytes to the
 * response as an attachment, or sends 404 when the repository returns no stream.
 */
package tcc.tools.iostream.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.tools.iostream.upload.parse.SimpleFileRepository;
import tcc.utils.property.PropertyManager;

/**
 * Streams, as an attachment, the file that the digest names from the folder fw.download.folder.
 */
public class FileStreamHandler implements StreamHandler
{
    private static final String FOLDER_PROPERTY = "fw.download.folder";

    private String _fileName;

    /**
     * Reads the folder setting on every call, so a changed fw.download.folder applies to the next
     * request. FileStreamLocator also calls this to test that a file exists before a link is made.
     */
    static InputStream open(String fileName) throws IOException
    {
        return new SimpleFileRepository(PropertyManager.getString(FOLDER_PROPERTY, null)).get(fileName);
    }

    public void parseDigest(String digest)
    {
        _fileName = digest;
    }

    public void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
    {
        // _fileName is set only by parseDigest, so that call must come first.
        InputStream in = open(_fileName);
        if (in == null)
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try
        {
            resp.setContentType("application/octet-stream");
            // The name is put between double quotes, e.g. report.pdf gives attachment;
            // filename="report.pdf".
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + _fileName + "\"");
            OutputStream out = resp.getOutputStream();
            // Copies in 8 KiB chunks, so memory use does not grow with the file size.
            byte[] buf = new byte[8 * 1024];
            int read;
            while ((read = in.read(buf)) != -1)
            {
                out.write(buf, 0, read);
            }
        }
        finally
        {
            in.close();
        }
    }
}
