/*
 * Per-request checks and settings that UploadStreamServlet asks for before it copies or uploads.
 */
package tcc.tools.iostream.upload.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * 說明: 上傳下載(串流)需求<br>
 * Get由上傳下載Servlet傳出,內容視適用專案需求實作<br>
 * <br>
 * 
 * 適用專案: 如同javadoc<br>
 * 
 */
public interface UploadHelper {

	public boolean isAllowUpload(HttpServletRequest req);

	public boolean isAllowCopy(HttpServletRequest req, String filePath);

	public String getTempFolderPath(HttpServletRequest req);

	public boolean isSV(HttpServletRequest req);

	/**
	 * The servlet rejects a file larger than this; zero or less means no limit.
	 */
	public long getCallAllowSize(HttpServletRequest req);

}
