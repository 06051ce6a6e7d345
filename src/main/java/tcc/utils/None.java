/*
 * Tests strings for being null or made only of whitespace.
 */
package tcc.utils;

public class None
{
    public static boolean isBlank(String value)
    {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNonBlank(String value)
    {
        return !isBlank(value);
    }
}
