/*
 * Turns a request into a signed, time-limited redirect for a download. The locator named by
 * parameter n checks access and builds a digest. The digest is compressed, Base64-encoded and
 * signed with a MAC over the compressed bytes, the expiry timestamp and the locator name. It is
 * then appended with n, ts and sig to the configured or locator-supplied URL, and StreamServlet
 * reads back these same four parameters to verify them.
 */
package tcc.tools.iostream.download.servlet;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.tools.iostream.download.Encryptor;
import tcc.tools.iostream.download.LocatorConfig;
import tcc.tools.iostream.download.StreamLocator;
import tcc.tools.iostream.download.StringZipper;
import tcc.utils.None;
import tcc.utils.base64.Base64;
import tcc.utils.log.LogService;

public class StreamLocatorFilter implements Filter
{
    
    private static final String URL_ERROR_PAGE = "/service_not_available.html";
    
    /**
     * Query parameter names shared with StreamServlet, which reads the same names back from the
     * redirected request; renaming one here breaks verification there.
     */
    public static final String STREAM_LOCATOR_NAME = "n";
    public static final String STREAM_LOCATOR_VIEW = "v";
    public static final String STREAM_LOCATOR_TIMESTAMP = "ts";
    public static final String STREAM_LOCATOR_SIGNATURE = "sig";
    
	public void init(FilterConfig config)
		throws ServletException
	{
	}
	
	public void destroy()
	{
	}

    /**
     * The chain is never invoked. Every path ends in a redirect, a 400 when no locator matches the
     * name, or a 500 when any step throws.
     */
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws java.io.IOException, javax.servlet.ServletException
    {
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        
        try
        {
            String locatorName = request.getParameter(STREAM_LOCATOR_NAME);
            LocatorConfig locatorConfig = LocatorConfig.getInstance();
            StreamLocator locator = locatorConfig.getLocator(locatorName);
            
            if (locator != null)
            {
                locator.setRequest(httpRequest);
                String forwardReq = locator.checkPermission();
                // A non-null result is a URL to send the user to instead, and no signed link is
                // built.
                if (forwardReq != null)
                {
                    httpResponse.sendRedirect(forwardReq);
                    return;
                }
                
                // -1 marks a link without expiry; StreamServlet skips its time check for negative
                // values.
                long ts = -1;
                
                boolean hasTimestamp = locator.isExpirable();
                if (hasTimestamp)
                {
                    long expirationInMins = locatorConfig.getExpirationInMins(locatorName);
                    long now = System.currentTimeMillis();
                    // For example, 30 configured minutes gives ts = now + 1,800,000 ms, an
                    // absolute epoch-millisecond deadline.
                    ts = now + (expirationInMins * 60L * 1000L);
                }
                
                String digest = locator.digest();
                byte [] zipBytes = StringZipper.zipStringToBytes(digest);
                String base64String = Base64.encodeToString(zipBytes);
                // The MAC covers the compressed bytes, not the Base64 text; StreamServlet
                // recomputes it from the decoded v with the same ts and name.
                String sig = Encryptor.getMac(zipBytes, ts, locatorName);
                
                String configuredURL = locatorConfig.getRedirectURL(locatorName);
                String redirectURL = locator.getRedirectURL(configuredURL);

				redirectURL = None.isNonBlank(redirectURL) ? redirectURL : configuredURL;
				
                // No '?' is inserted, so the query separator has to come from the end of
                // redirectURL; sig and the view are URL-encoded to travel as query values.
                String fullURL = redirectURL + STREAM_LOCATOR_NAME + "=" + locatorName + 
                							   "&" + STREAM_LOCATOR_TIMESTAMP + "=" + ts + 
                							   "&" + STREAM_LOCATOR_SIGNATURE + "=" + URLEncoder.encode(sig) +
                							   "&" + STREAM_LOCATOR_VIEW + "=" + URLEncoder.encode(base64String);
			
				LogService.msg("URL = " + fullURL);
				
				// Each redirect carries a fresh timestamp and signature, so these headers keep
				// caches from storing and replaying it.
				httpResponse.setHeader("Cache-Control", "no-store");
	            httpResponse.setHeader("Vary", "*");
	            httpResponse.sendRedirect(fullURL);
                
                return;
            }
            LogService.msg("WebMan.campus.iostream.servlet.StreamLocatorFilter: Couldn't find a locator - " + locatorName);
            httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            
        }
        catch (Exception e)
        {
           LogService.trace(e, "WebMan.campus.iostream.servlet.StreamLocatorFilter error!");
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }
}
