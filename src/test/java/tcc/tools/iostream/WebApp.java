/*
 * Test support that runs the webapp in embedded Jetty without a network port. The static block
 * builds a temporary folder and writes the settings file: the shipped settings, with the upload
 * and download folders pointing at a temp subfolder. It then points the system property
 * tcc.properties at that file. PropertyManager must not be touched before this, because it reads
 * the property once when the class loads. set keeps the file and the in-memory copy in step and,
 * once the server is running, waits until the settings are seen. request, status, header and body
 * build a raw HTTP request and take apart its response.
 */
package tcc.tools.iostream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import tcc.utils.property.PropertyManager;

/**
 * The web app as web.xml joins it, in embedded Jetty, with the shipped settings pointed at a
 * temporary folder and virus scanning on.
 */
public class WebApp
{
    public static final File DIR;
    public static final File UPLOAD;
    public static final File COPY;
    private static final File SETTINGS;
    /**
     * The in-memory copy that set changes and writes out whole each time.
     */
    private static final Properties _settings = new Properties();
    private static LocalConnector _connector;

    static
    {
        try
        {
            DIR = Files.createTempDirectory("iostream").toFile();
            UPLOAD = new File(DIR, "upload");
            COPY = new File(DIR, "copy");
            COPY.mkdirs();
            SETTINGS = new File(DIR, "tcc.properties");
            File definitions = new File(DIR, "test.ndb");
            // A one-line definitions file whose path becomes the avDef setting.
            write(definitions, "EICAR-Test:0:*:45494341522d5354414e444152442d414e544956495255532d544553542d46494c45\n");
            try (InputStream in = new FileInputStream("src/main/resources/tcc.properties"))
            {
                _settings.load(in);
            }
            set("fw.upload.tempFolder", UPLOAD.getPath(), "fw.download.folder", UPLOAD.getPath(),
                            "fw.upload.copyFolder", COPY.getPath(), "fw.upload.allowSize", "1000",
                            "fw.upload.scanVirus", "true", "avDef", definitions.getPath());
            // Set last, after the settings file exists.
            System.setProperty("tcc.properties", SETTINGS.getPath());
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static synchronized void start() throws Exception
    {
        // Only the first call builds a server; later calls reuse it.
        if (_connector == null)
        {
            Server server = new Server();
            _connector = new LocalConnector(server);
            server.addConnector(_connector);
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            // A failed webapp start then fails the test instead of leaving the context
            // unavailable.
            context.setThrowUnavailableOnStartupException(true);
            server.setHandler(context);
            server.start();
        }
    }

    public static void write(File file, String content) throws Exception
    {
        // ISO-8859-1 maps each char to one byte, so test strings round-trip byte for byte.
        Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
    }

    public static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    /**
     * Rewrites the settings file with the given key value pairs and waits until they are read.
     */
    public static void set(String... keyValues) throws Exception
    {
        // Arguments come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2)
        {
            _settings.setProperty(keyValues[i], keyValues[i + 1]);
        }
        // The file is written to a side file and moved into place, so the settings file is
        // replaced whole rather than rewritten in place.
        File next = new File(DIR, "next.properties");
        try (OutputStream out = new FileOutputStream(next))
        {
            _settings.store(out, null);
        }
        Files.move(next.toPath(), SETTINGS.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Before start there is no server, so nothing waits and PropertyManager is not loaded.
        for (int i = 0; _connector != null && i < keyValues.length; i += 2)
        {
            // Polls up to 100 times, 100 ms apart, about 10 seconds per key. When time runs out,
            // it returns without an error.
            for (int wait = 0; wait < 100 && !keyValues[i + 1].equals(PropertyManager.getString(keyValues[i], null)); wait++)
            {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Sends the request line and headers in head, with the body, and returns the raw response.
     */
    public static String request(String head, String body) throws Exception
    {
        // Content-Length counts chars, which matches the byte count only when every char is one
        // byte.
        return _connector.getResponse(head + "\r\nHost: localhost\r\nConnection: close\r\nContent-Length: "
                        + body.length() + "\r\n\r\n" + body);
    }

    public static int status(String response)
    {
        // Chars 9 to 11 of the status line, e.g. HTTP/1.1 404 Not Found gives 404.
        return Integer.parseInt(response.substring(9, 12));
    }

    public static String header(String response, String name)
    {
        // The match ignores case, takes the first header with this name, and reads its value up to
        // the CR.
        Matcher m = Pattern.compile("\r\n" + name + ": ([^\r]*)", Pattern.CASE_INSENSITIVE).matcher(response);
        return m.find() ? m.group(1) : null;
    }

    public static String body(String response)
    {
        // Everything after the first blank line.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }
}
