/*
 * Base64 with the standard alphabet, without line breaks.
 */
package tcc.utils.base64;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 alphabet; invalid input throws IllegalArgumentException.
 */
public class Base64
{
    public static String encodeToString(byte[] bytes)
    {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decodeToBytes(String text)
    {
        return java.util.Base64.getDecoder().decode(text);
    }

    public static String decode(String text)
    {
        // Decoded bytes are read as UTF-8.
        return new String(decodeToBytes(text), StandardCharsets.UTF_8);
    }
}
