/*
 * Takes the file name from request parameter f and grants access only when FileStreamHandler.open
 * finds that file. Otherwise it sends the client to the context's error page. Links it makes
 * always expire, and it never changes the servlet URL.
 */
package tcc.tools.iostream.download;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Locates a file of the folder fw.download.folder by the request parameter f.
 */
public class FileStreamLocator implements StreamLocator
{
    private static final String URL_ERROR_PAGE = "/service_not_available.html";

    private HttpServletRequest _request;

    public void setRequest(HttpServletRequest request)
    {
        _request = request;
    }

    public String checkPermission()
    {
        try
        {
            // The stream is opened only to prove the file exists, then closed at once.
            InputStream in = FileStreamHandler.open(digest());
            if (in != null)
            {
                in.close();
                return null;
            }
        }
        catch (Exception e)
        {
            // no name, or a name outside the folder
        }
        // The redirect is prefixed with the context path, e.g. context /app gives
        // /app/service_not_available.html.
        return _request.getContextPath() + URL_ERROR_PAGE;
    }

    public boolean isExpirable()
    {
        return true;
    }

    public String digest()
    {
        return _request.getParameter("f");
    }

    public String getRedirectURL(String configuredURL)
    {
        // null keeps the configured URL.
        return null;
    }
}
