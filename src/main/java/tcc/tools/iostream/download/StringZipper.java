/*
 * Compresses a string as GZIP of its UTF-8 bytes, and restores it.
 */
package tcc.tools.iostream.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP of a string's UTF-8 bytes, and back.
 */
public class StringZipper
{
    public static byte[] zipStringToBytes(String text) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the GZIP stream before toByteArray runs. Closing writes the GZIP
        // trailer, and without it the bytes could not be unzipped.
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes))
        {
            zip.write(text.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    public static String unzipStringFromBytes(byte[] zipBytes) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Input that is not GZIP makes this throw an IOException.
        try (InputStream unzip = new GZIPInputStream(new ByteArrayInputStream(zipBytes)))
        {
            byte[] buf = new byte[1024];
            int read;
            while ((read = unzip.read(buf)) != -1)
            {
                bytes.write(buf, 0, read);
            }
        }
        // UTF-8 decoding mirrors the encoding used in zipStringToBytes.
        return bytes.toString("UTF-8");
    }
}
