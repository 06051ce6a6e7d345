package tcc.utils.av;

/**
 * One file to scan and, after the scan, its status: 0 clean, 2 engine error, 3 infected.
 */
public class ScanRequest
{
    private String _targetFile;
    /**
     * The status is set by AVScanner.scan and is 0 until then.
     */
    private int _status;

    public String getTargetFile()
    {
        return _targetFile;
    }

    public void setTargetFile(String targetFile)
    {
        _targetFile = targetFile;
    }

    public int getStatus()
    {
        return _status;
    }

    public void setStatus(int status)
    {
        _status = status;
    }
}
