/*
 * Immutable record of one uploaded file: its form field name, base file name, name as sent
 * including any path, and content type. FilePart builds it and passes it to
 * MultiPartHandler.addFile, where MultiPartRequest keys it by base file name.
 */
package tcc.tools.iostream.upload.parse;

public class FileDescription
{
    private String _fieldName;
    private String _fileName;
    private String _fullPathFileName;
    private String _contentType;
    
    public FileDescription(String fieldName, String fileName, String fullPathFileName, String contentType)
    {
        _fieldName = fieldName;
        _fileName = fileName;
        _fullPathFileName = fullPathFileName;
        _contentType = contentType;
    }
    
    public String getFieldName()
    {
        return _fieldName;
    }
    
    public String getFileName()
    {
        return _fileName;
    }
    
    public String getFullPathFileName()
    {
        return _fullPathFileName;
    }
    
    public String getContentType()
    {
        return _contentType;
    }
}
