package tcc.utils.av;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a ClamAV-style engine as "engine -d definitions file": exit 0 clean, 1 virus found,
 * 2 error.
 */
public class AVScanner
{
    /**
     * The engine's exit code 1 is reported as this value. Other exit codes pass through unchanged.
     */
    public static final int STATUS_INFECTED = 3;

    private String _engine;
    private String _definitions;

    AVScanner(String engine, String definitions)
    {
        _engine = engine;
        _definitions = definitions;
    }

    public void scan(ScanRequest request) throws IOException, InterruptedException
    {
        // The arguments are passed as a list, with no shell. Standard error is merged into
        // standard output, so a single pipe needs draining.
        Process process = new ProcessBuilder(_engine, "-d", _definitions, request.getTargetFile())
                        .redirectErrorStream(true).start();
        InputStream out = process.getInputStream();
        byte[] buf = new byte[4096];
        // The output is drained before waitFor, so the engine cannot stall on a full pipe.
        while (out.read(buf) != -1)
        {
            // the engine's output is discarded
        }
        int exit = process.waitFor();
        request.setStatus(exit == 1 ? STATUS_INFECTED : exit);
    }
}
