package tcc.tools.iostream.upload.parse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiPartRequestTest
{
    private static final String MULTIPART = "multipart/form-data; boundary=AaB03x";

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private static String part(String disposition, String content)
    {
        return "--AaB03x\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n" + content + "\r\n";
    }

    private MultiPartRequest parse(String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayInputStream source = new ByteArrayInputStream(bytes);
        ServletInputStream in = new ServletInputStream()
        {
            public int read()
            {
                return source.read();
            }

            public boolean isFinished()
            {
                return source.available() == 0;
            }

            public boolean isReady()
            {
                return true;
            }

            public void setReadListener(ReadListener listener)
            {
            }
        };
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[] { HttpServletRequest.class },
                        (proxy, method, args) -> method.getName().equals("getInputStream") ? in
                                        : method.getName().equals("getContentLength") ? (Object) bytes.length
                                        : method.getName().equals("getContentType") ? contentType : null);
        return new MultiPartRequest(request, 1 << 20, "UTF-8", new SimpleFileRepository(_folder.getRoot().getPath()));
    }

    private String saved(String fileName) throws IOException
    {
        return new String(Files.readAllBytes(_folder.getRoot().toPath().resolve(fileName)), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void readsParametersAndFiles() throws IOException
    {
        // CR, LF, a line that begins like the boundary, and bytes that are not text
        String content = "line\r\nnext\n\r\r\n--AaB03y\r\n\u00ff\u0000\r\n";
        MultiPartRequest request = parse(MULTIPART, part("name=\"a\"", "1") + part("name=\"a\"", "2")
                        + part("name=\"file\"; filename=\"C:\\docs\\data.bin\"\r\nContent-Type: application/octet-stream", content)
                        + part("name=\"empty\"; filename=\"\"", "") + "--AaB03x--\r\n");

        assertEquals("2", request.getParameter("a"));
        assertArrayEquals(new String[] { "1", "2" }, request.getParameterValues("a"));
        assertArrayEquals(new String[] { "data.bin" }, request.getFileNames());
        assertEquals("C:\\docs\\data.bin", request.getFullPathFileName("data.bin"));
        assertEquals("application/octet-stream", request.getContentType("data.bin"));
        byte[] read = new byte[100];
        int length = request.getFile("data.bin").read(read);
        assertEquals(content, new String(read, 0, length, StandardCharsets.ISO_8859_1));
        assertArrayEquals(new String[] { "data.bin" }, _folder.getRoot().list());

        // Other parameters may follow the boundary
        String[] types = { MULTIPART + "; charset=UTF-8", "multipart/form-data; boundary=\"AaB03x\"; charset=\"UTF-8\"" };
        for (int i = 0; i < types.length; i++)
        {
            assertEquals("1", parse(types[i], part("name=\"a\"", "1") + "--AaB03x--\r\n").getParameter("a"));
        }
    }

    @Test
    public void savesOnlyTheDataForkOfMacBinary() throws IOException
    {
        char[] header = new char[128];
        header[86] = 4;
        parse(MULTIPART, part("name=\"f\"; filename=\"mac.bin\"\r\nContent-Type: application/x-macbinary",
                        new String(header) + "DATARSRC") + "--AaB03x--\r\n");
        assertEquals("DATA", saved("mac.bin"));
    }

    @Test
    public void rejectsBodiesThatAreNotMultipart()
    {
        String[][] cases = { { MULTIPART, "no boundary\r\n" + part("name=\"a\"", "1") }, { "text/plain", "a=1" } };
        for (int i = 0; i < cases.length; i++)
        {
            try
            {
                parse(cases[i][0], cases[i][1]);
                fail("accepted " + cases[i][1]);
            }
            catch (IOException expected)
            {
            }
        }
    }
}
