package tcc.tools.iostream.download;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds what a download request asks for and describes it as a digest for the signed link.
 */
public interface StreamLocator
{
    /**
     * This is called first, because the other methods read the request given here.
     */
    public void setRequest(HttpServletRequest request);

    /**
     * Returns null when the request may be served, else the URL to redirect to.
     */
    public String checkPermission();

    public boolean isExpirable();

    /**
     * The value returned here is what gets signed into the link.
     */
    public String digest();

    /**
     * Returns the StreamServlet URL to use, or null to keep the configured one.
     */
    public String getRedirectURL(String configuredURL);
}
