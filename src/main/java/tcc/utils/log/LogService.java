/*
 * Writes one line per call: msg and log go to standard output, err and trace to standard error.
 * The source-and-method overloads prefix the message with source.method:. A global switch adds a
 * timestamp in front of every line.
 */
package tcc.utils.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One line a call: msg and log to standard output, err and trace to standard error.
 */
public class LogService
{
    /**
     * Global to the JVM, so it affects all callers at once.
     */
    private static boolean _useTimestamp = false;

    public static void useTimestamp(boolean useTimestamp)
    {
        _useTimestamp = useTimestamp;
    }

    public static void msg(String message)
    {
        print(System.out, message);
    }

    public static void log(String message)
    {
        print(System.out, message);
    }

    public static void log(Object source, String method, String message)
    {
        print(System.out, source + "." + method + ": " + message);
    }

    public static void err(String message)
    {
        print(System.err, message);
    }

    public static void err(Object source, String method, String message)
    {
        print(System.err, source + "." + method + ": " + message);
    }

    public static void trace(Throwable t, String message)
    {
        print(System.err, message);
        // The stack trace follows the message on standard error.
        t.printStackTrace();
    }

    public static void trace(Object source, String method, Throwable t, String message)
    {
        trace(t, source + "." + method + ": " + message);
    }

    private static void print(PrintStream out, String message)
    {
        if (_useTimestamp)
        {
            // A new formatter is built on each call. The prefix follows yyyy-MM-dd HH:mm:ss.SSS
            // plus a space.
            message = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ").format(new Date()) + message;
        }
        out.println(message);
    }
}
