/*
 * Serves what a verified digest names. The servlet passes the digest first and then calls handle.
 */
package tcc.tools.iostream.download;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the stream that a verified digest names.
 */
public interface StreamHandler
{
    /**
     * Must come before handle, which serves what this digest named.
     */
    public void parseDigest(String digest);

    public void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException;
}
