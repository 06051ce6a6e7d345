/*
 * Runs the download flow end to end against the shared WebApp: a /download request for a file name
 * answers 302 with a Location that holds a signed /stream link, and fetching that link returns the
 * file as an attachment. start writes report.txt into the upload folder once, before any test
 * runs. link turns the redirect into a replayable path, and the tests alter the link's signature,
 * its n and v values, its User-Agent header and its age, expecting 400 each time.
 */
package tcc.tools.iostream.download.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

import tcc.tools.iostream.WebApp;
import tcc.tools.iostream.download.StringZipper;
import tcc.utils.base64.Base64;

public class StreamServletTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        WebApp.start();
        WebApp.UPLOAD.mkdirs();
        WebApp.write(new File(WebApp.UPLOAD, "report.txt"), "report data");
    }

    private static String get(String uri, String headers) throws Exception
    {
        return WebApp.request("GET " + uri + " HTTP/1.1" + headers, "");
    }

    private static String get(String uri) throws Exception
    {
        // The default header matters, because badRequestsAreRefused sends the same link with no
        // headers and expects 400.
        return get(uri, "\r\nUser-Agent: test");
    }

    private static String link(String fileName) throws Exception
    {
        String response = get("/download?n=file&f=" + fileName);
        assertEquals(302, WebApp.status(response));
        String location = WebApp.header(response, "Location");
        // Keeps only the path and query so get can replay it; if the Location has no "/stream?",
        // indexOf gives -1 and substring throws.
        return location.substring(location.indexOf("/stream?"));
    }

    @Test
    public void downloadLinkServesTheFile() throws Exception
    {
        String response = get(link("report.txt"));
        assertEquals(200, WebApp.status(response));
        assertEquals("report data", WebApp.body(response));
        assertTrue(WebApp.header(response, "Content-Disposition").startsWith("attachment"));
    }

    @Test
    public void badRequestsAreRefused() throws Exception
    {
        assertEquals(400, WebApp.status(get("/download?n=nothing&f=report.txt")));
        assertTrue(WebApp.header(get("/download?n=file&f=missing.txt"), "Location").endsWith("/service_not_available.html"));

        String link = link("report.txt");
        // Prefixing the signature with x leaves a well-formed link whose signature no longer
        // matches.
        assertEquals(400, WebApp.status(get(link.replace("&sig=", "&sig=x"))));
        assertEquals(400, WebApp.status(get(link.replace("n=file", "n=nothing"))));
        // Builds a v value for another file name (zipped, Base64, then URL-encoded); swapping it
        // into a valid link must still get 400.
        String other = URLEncoder.encode(Base64.encodeToString(StringZipper.zipStringToBytes("other.txt")), "UTF-8");
        assertEquals(400, WebApp.status(get(link.replaceFirst("&v=[^&]*", "&v=" + other))));
        assertEquals(400, WebApp.status(get(link, "")));
    }

    @Test
    public void expiredLinkIsAcceptedOnceTheExtendedExpirationIsRaised() throws Exception
    {
        // With both expirations at 0 minutes the link is already stale after the 10 ms sleep, and
        // raising only the extended expiration to 1 makes the same link pass.
        WebApp.set("fw.download.locator.file.expirationInMins", "0", "fw.download.cluster.extendedExpirationInMins", "0");
        try
        {
            String link = link("report.txt");
            Thread.sleep(10);
            assertEquals(400, WebApp.status(get(link)));
            WebApp.set("fw.download.cluster.extendedExpirationInMins", "1");
            assertEquals(200, WebApp.status(get(link)));
        }
        finally
        {
            // Restores 60 minutes so other tests that share the running WebApp get links that stay
            // valid.
            WebApp.set("fw.download.locator.file.expirationInMins", "60", "fw.download.cluster.extendedExpirationInMins", "60");
        }
    }
}
