/*
 * Answers upload questions from the shared settings. Upload is allowed only when a temp folder is
 * set. A copy is allowed only for paths inside the copy folder. Virus scanning and the size limit
 * come straight from their keys. The request argument is ignored, and each call reads the settings
 * anew.
 */
package tcc.tools.iostream.upload.servlet;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import tcc.utils.None;
import tcc.utils.property.PropertyManager;

/**
 * 說明: 上傳下載需求, 取自設定檔<br>
 * fw.upload.tempFolder, fw.upload.copyFolder, fw.upload.scanVirus, fw.upload.allowSize<br>
 * 
 */
public class DefaultUploadHelper implements UploadHelper {

	public boolean isAllowUpload(HttpServletRequest req) {
		// Whitespace alone counts as unset.
		return None.isNonBlank(PropertyManager.getString("fw.upload.tempFolder", null));
	}

	/**
	 * Only a file inside fw.upload.copyFolder may be copied; both paths are compared canonical.
	 */
	public boolean isAllowCopy(HttpServletRequest req, String filePath) {
		String copyFolder = PropertyManager.getString("fw.upload.copyFolder", null);
		if (filePath == null || None.isBlank(copyFolder)) {
			return false;
		}
		try {
			// The separator is appended so that a sibling such as /data/copy2/x does not pass as
			// inside /data/copy.
			String folder = new File(copyFolder).getCanonicalPath() + File.separator;
			// Canonical paths resolve ".." and links before the comparison.
			return new File(filePath).getCanonicalPath().startsWith(folder);
		} catch (IOException e) {
			return false;
		}
	}

	public String getTempFolderPath(HttpServletRequest req) {
		String path = PropertyManager.getString("fw.upload.tempFolder", null);
		if (path != null) {
			// The folder is created if needed. The path is returned even if mkdirs fails.
			new File(path).mkdirs();
		}
		return path;
	}

	public boolean isSV(HttpServletRequest req) {
		// Only the exact lowercase value true turns scanning on.
		return "true".equals(PropertyManager.getString("fw.upload.scanVirus", "false"));
	}

	public long getCallAllowSize(HttpServletRequest req) {
		// Returns 0 when the key is missing or not a number.
		return PropertyManager.getLong("fw.upload.allowSize", 0);
	}

}
