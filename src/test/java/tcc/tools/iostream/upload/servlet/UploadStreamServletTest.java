/*
 * Posts multipart uploads and copy commands to /upload on the shared WebApp, then checks the
 * plain-text reply TCCUPLOADRS=code|scan status and the files left in the upload folder. file
 * builds one part with boundary XyZ. The two-argument upload appends the closing boundary and sets
 * the multipart type, and copy sends a Base64-encoded path as f. The cases cover success, empty
 * and oversized files, non-multipart bodies, HTML replies, an infected file and copies from
 * outside the copy folder.
 */
package tcc.tools.iostream.upload.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

import tcc.tools.iostream.WebApp;
import tcc.utils.base64.Base64;

public class UploadStreamServletTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        WebApp.start();
    }

    private static String file(String fileName, String content)
    {
        // The part ends with its own CRLF but no closing boundary, so parts can be chained before
        // upload adds "--XyZ--".
        return "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + fileName
                        + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n";
    }

    private static String upload(String query, String contentType, String body) throws Exception
    {
        // trim drops whitespace around the reply so whole-string comparisons work.
        return WebApp.body(WebApp.request("POST /upload?cmd=upload" + query + " HTTP/1.1\r\nContent-Type: " + contentType, body)).trim();
    }

    private static String upload(String query, String parts) throws Exception
    {
        return upload(query, "multipart/form-data; boundary=XyZ", parts + "--XyZ--\r\n");
    }

    private static String copy(String f) throws Exception
    {
        // URL-encoding is needed because Base64 output can contain '+', '/' and '='; an unencoded
        // '+' would arrive as a space.
        return WebApp.body(WebApp.request("POST /upload?cmd=copy&f=" + URLEncoder.encode(f, "UTF-8") + " HTTP/1.1", "")).trim();
    }

    private static String copy(File source) throws Exception
    {
        return copy(Base64.encodeToString(source.getPath().getBytes("UTF-8")));
    }

    @Test
    public void uploadSavesFilesIntoTheTempFolder() throws Exception
    {
        String param = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n";
        // scanning is on: a clean file keeps the scan status 0
        assertEquals("TCCUPLOADRS=1|0", upload("", file("one.txt", "first\r\n") + param + file("two.txt", "second")));
        // The stored file keeps its own CRLF: only the CRLF right before the next boundary is
        // treated as a delimiter.
        assertEquals("first\r\n", WebApp.read(new File(WebApp.UPLOAD, "one.txt")));
        assertEquals("second", WebApp.read(new File(WebApp.UPLOAD, "two.txt")));
    }

    @Test
    public void uploadRejectsEmptyTooLargeAndNonMultipartBodies() throws Exception
    {
        assertEquals("TCCUPLOADRS=-1|0", upload("", file("empty.txt", "")));
        // A 1001-character file gets -2, while an empty one gets -1.
        assertEquals("TCCUPLOADRS=-2|0", upload("", file("large.txt", new String(new char[1001]))));
        assertEquals("TCCUPLOADRS=-6008|0", upload("", "text/plain", "not multipart"));
    }

    @Test
    public void htmlModeCarriesTheCodesAndTheEscapedName() throws Exception
    {
        String page = upload("&uploadType=HTML", file("a<b>.txt", "html"));
        // The file name comes back with < and > escaped, so it cannot inject markup into the page.
        assertTrue(page, page.contains("<div id='filename'>a&lt;b&gt;.txt</div>"));
        assertTrue(page, page.contains("parent.showUploadFile(\"1\",\"0\","));
    }

    @Test
    public void uploadReportsAnInfectedFile() throws Exception
    {
        String eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
        assertEquals("TCCUPLOADRS=6006|3", upload("", file("eicar.txt", eicar)));
    }

    @Test
    public void copyTakesOnlyExistingFilesOfTheCopyFolder() throws Exception
    {
        WebApp.write(new File(WebApp.COPY, "copied.txt"), "copy me");
        assertEquals("TCCUPLOADRS=1|0", copy(new File(WebApp.COPY, "copied.txt")));
        assertEquals("copy me", WebApp.read(new File(WebApp.UPLOAD, "copied.txt")));

        // A path that climbs out of the copy folder with ".." gets the same -6007 as an f that is
        // not Base64, while a missing file inside the folder gets -6009.
        assertEquals("TCCUPLOADRS=-6007|0", copy(new File(WebApp.COPY, "../tcc.properties")));
        assertEquals("TCCUPLOADRS=-6007|0", copy("not*base64"));
        assertEquals("TCCUPLOADRS=-6009|0", copy(new File(WebApp.COPY, "missing.txt")));
    }
}
