/*
 * Serves the signed links produced by StreamLocatorFilter. handleDigest is reached from both GET
 * and POST. It rejects requests without a User-Agent, recomputes the MAC from the n, ts and v
 * parameters and compares it with sig, then enforces expiry with an extra grace period. Finally it
 * unzips the digest and passes it to the StreamHandler configured for the locator name. The grace
 * period lives in one static ExpirationListener shared by all requests and updated when its
 * property changes.
 */
package tcc.tools.iostream.download.servlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.tools.iostream.download.Encryptor;
import tcc.tools.iostream.download.LocatorConfig;
import tcc.tools.iostream.download.StreamHandler;
import tcc.tools.iostream.download.StringZipper;
import tcc.utils.None;
import tcc.utils.base64.Base64;
import tcc.utils.log.LogService;
import tcc.utils.property.PropertyListener;
import tcc.utils.property.PropertyManager;

public class StreamServlet extends javax.servlet.http.HttpServlet
{
	private static final String URL_ERROR_PAGE = "/service_not_available.html";
    private static final String EXTENDED_EXPIRATION_PROPERTY = "fw.download.cluster.extendedExpirationInMins";
    private static final long DEFAULT_MINS = 60;

    /**
     * Created once at class load, so the property is read and the listener registered before any
     * request is served.
     */
    private static ExpirationListener _expirationListener;
    static 
    {
    	LogService.useTimestamp(true);
        _expirationListener = new ExpirationListener();
    }

    static class ExpirationListener implements PropertyListener
    {
        private long _extExpirationInMins = DEFAULT_MINS;
		
		public ExpirationListener()
	    {
	        _extExpirationInMins = PropertyManager.getLong(EXTENDED_EXPIRATION_PROPERTY, DEFAULT_MINS);
	        PropertyManager.addPropertyListener(this, EXTENDED_EXPIRATION_PROPERTY);
	    }
        
    	public void propertyChanged(String key, String value)
    	{
    		try
            {
                _extExpirationInMins = Long.parseLong(value);
                System.err.println("StreamServlet - changed extended ExpirationInMins = " + value);
            }
            catch (Exception e)
            {
                // A value that does not parse as a long resets the padding to 60 minutes rather
                // than keeping the previous value.
                _extExpirationInMins = DEFAULT_MINS;
            }
    	}
    	
    	public long getExtendedExpirationInMins()
    	{
    	    return _extExpirationInMins;
    	}
    }

    public void init(ServletConfig config) throws ServletException
	{
		super.init(config);

        System.err.println("StreamServlet - init");
	}

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException 
    {
        LogService.msg("StreamServlet - doPost");
        handleDigest(req, resp);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException 
    {
        LogService.msg("StreamServlet - doGet");
        handleDigest(req, resp);
    }

    private void handleDigest(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException
    {
        try 
        {
            String ua = req.getHeader("User-Agent");
            // Requests without a User-Agent are logged with address, host and query, then refused
            // with 400 before any parameter is read.
            if (None.isBlank(ua))
            {
                LogService.err("StreamServlet: Bad request - no User-Agent ");
                LogService.err("StreamServlet: Bad request -  " + req.getRemoteAddr());
                LogService.err("StreamServlet: Bad request -  " + req.getRemoteHost());
                LogService.err("StreamServlet: Bad request -  " + req.getQueryString());
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            String locatorName = req.getParameter(StreamLocatorFilter.STREAM_LOCATOR_NAME);
            String timestamp = req.getParameter(StreamLocatorFilter.STREAM_LOCATOR_TIMESTAMP);
            String sig = req.getParameter(StreamLocatorFilter.STREAM_LOCATOR_SIGNATURE);
            
			String base64Str = req.getParameter(StreamLocatorFilter.STREAM_LOCATOR_VIEW);
            byte [] zipBytes = Base64.decodeToBytes(base64Str);
			
            // A missing ts or sig parameter makes parseLong or the equals call below throw, which
            // ends in the 500 branch rather than a 400.
            long ts = Long.parseLong(timestamp);

            String generatedSig = Encryptor.getMac(zipBytes, ts, locatorName);
            
            // The MAC is recomputed from the received n, ts and v with the same call the filter
            // used, so these values must match the ones it signed.
            if (!sig.equals(generatedSig))
            {
                LogService.err("StreamServlet: Bad request - MAC doesn't match " + 
                                sig + " <---> " + generatedSig);
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            long now = System.currentTimeMillis();
            long extExpirationInMins = _expirationListener.getExtendedExpirationInMins();
            long timePadding = (extExpirationInMins * 60L * 1000L);

            // Negative ts means no expiry. Otherwise the link stays valid for the padding beyond
            // ts: if ts is 30 minutes after issue and the padding is the default 60, requests are
            // refused once now passes 90 minutes after issue.
            if (ts >= 0 && (ts + timePadding) < now)
            {
                LogService.msg("StreamServlet: request limit time already expired - ts         = "+ new Date(ts)); 
                LogService.msg("                                                  - ts+padding = "+ new Date(ts + timePadding)); 
                LogService.msg("                                                  - now        = "+ new Date(now)); 
                LogService.msg("                                                  - padding    = "+ extExpirationInMins+ " mins"); 
                
                LogService.msg("User-Agent -> " + req.getHeader("User-Agent"));
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }   
            
            // The digest is decompressed only after the signature and time checks pass.
            String digest = StringZipper.unzipStringFromBytes(zipBytes);
            LogService.msg("digest = " + digest);
            
            LocatorConfig locatorConfig = LocatorConfig.getInstance();
            StreamHandler handler = locatorConfig.getHandler(locatorName);
            handler.parseDigest(digest);
            handler.handle(req, resp);
        } 
        catch (Exception e) 
        {
            // Any failure, including a malformed ts or a handler error, is logged with the query
            // and User-Agent and answered with 500.
            LogService.msg("StreamServlet Exception:   = " + req.getQueryString());
            LogService.msg("User-Agent -> " + req.getHeader("User-Agent"));
            LogService.err(e, null, null);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
