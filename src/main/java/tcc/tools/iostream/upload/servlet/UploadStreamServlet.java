/*
 * Servlet that takes files through POST requests and reports the result in a one-line status code.
 * The cmd parameter picks the branch: "copy" copies a file already on the server, and "upload"
 * parses a multipart body into the helper's temporary folder. Each branch asks the UploadHelper
 * for permission, the destination folder and whether to scan. When scanning is on and a scanner is
 * configured, each stored file is passed to the scanner. Results go back either as
 * "TCCUPLOADRS=<rs>|<av>" text or as an HTML page that calls a script function in the parent
 * frame.
 */
package tcc.tools.iostream.upload.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.tools.iostream.upload.parse.FileRepository;
import tcc.tools.iostream.upload.parse.MultiPartRequest;
import tcc.tools.iostream.upload.parse.SimpleFileRepository;
import tcc.utils.None;
import tcc.utils.av.AVEngineManager;
import tcc.utils.av.AVScanner;
import tcc.utils.av.ScanRequest;
import tcc.utils.base64.Base64;
import tcc.utils.log.LogService;
import tcc.utils.property.PropertyManager;

/**
 * 說明: 上傳主程式<br>
 * <br>
 * 
 * 適用專案: 如同javadoc<br>
 * 
 */
public class UploadStreamServlet extends HttpServlet {
	/**
	 * Property key naming the antivirus definitions to load in init; when it is absent, no scanner
	 * is created.
	 */
	public static final String AV_DEF_PROPERTY = "avDef";

	public static final String AV_ENGINE = "avEngine";

	/**
	 * Static, so it is shared by all instances. It stays null unless both properties are set, and
	 * a null scanner skips every scan.
	 */
	public static AVScanner scanner = null;

	protected UploadHelper helper = null;

	public static final int FILE_NAME_LENGTH_LIMIT = 256;

	public UploadStreamServlet() {
		super();
	}

	/**
	 * Definitions must be loaded before asking AVEngineManager for the engine's scanner. Startup
	 * fails when no helper can be obtained.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String avDef = PropertyManager.getString(AV_DEF_PROPERTY, null);
		if (avDef != null) {
			AVEngineManager.loadDefinitions(avDef);
			String engine = PropertyManager.getString(AV_ENGINE, null);
			if (engine != null) {
				scanner = AVEngineManager.getScanner(engine);
			}
		}

		// Bean Factory Util get
		if (helper == null) {
			helper = BeanFactory.getUploadHelper();
		}
		if (helper == null) {
			throw new ServletException(" no UploadHelperClassName");
		}
	}

	/** Encoding(if need) */
	private static String ENCODING = PropertyManager.getString("system.encoding", "ISO-8859-1");

	/**
	 * Any other cmd value, or none, returns an empty response.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		LogService.msg("StreamServlet - doPost");
		String cmd = req.getParameter("cmd");
		if ("upload".equals(cmd)) {
			this.doUpload(req, resp);
		} else if ("copy".equals(cmd)) {
			this.doCopy(req, resp);
		}
	}

	/**
	 * The "f" parameter holds a Base64-encoded server path. A blank value returns with no response
	 * body. A value that fails to decode becomes null, and if the helper still allows it, new
	 * File(null) throws and the reply is -6008.
	 */
	public void doCopy(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		String uploadPath = helper.getTempFolderPath(req);
		String path = req.getParameter("f");
		if (None.isBlank(path)) {
			return;
		}

		try {
			path = Base64.decode(path);
		} catch (Exception e1) {
			path = null;
		}

		boolean isSV = helper.isSV(req);

		int rs_code = 0;
		int av_code = 0;
		// 檢查是否有權限copy該圖檔
		try {
			if (this.helper.isAllowCopy(req, path)) {

				File source = new File(path);
				if (source.exists() && source.isFile()) {
					// Only the source's last name part is kept, so the copy lands directly in the
					// temporary folder and replaces any file with that name.
					File dest = new File(uploadPath, source.getName());
					boolean rs = this.copyContentFile(dest, source);
					if (rs) {
						// 上傳成功
						rs_code = 1;
						if (isSV == true) {
							if (scanner != null) {
								ScanRequest scanreq = new ScanRequest();
								scanreq.setTargetFile(dest.getAbsolutePath());
								scanner.scan(scanreq);
								// Status 3 turns the result into 6006, while av_code always
								// carries the raw scanner status.
								if (scanreq.getStatus() == 3) {
									rs_code = 6006;
									// 病毒
								}
								av_code = scanreq.getStatus();
							}
						} else {
							av_code = 0;
						}
					} else {
						// 上傳失敗
						rs_code = -6008;
					}
				} else {
					// source file not exist
					rs_code = -6009;
				}
			} else {
				// 無權限copy該圖檔
				rs_code = -6007;
			}

		} catch (Exception e) {
			// 上傳失敗
			rs_code = -6008;
			LogService.trace(e, "");
		} finally {
			resp.setContentType("text/plain");
			// Runs on every path after the checks, for example "TCCUPLOADRS=1|0" for an unscanned
			// copy that succeeded.
			resp.getOutputStream().print("TCCUPLOADRS=" + rs_code + "|" + av_code);
			LogService.log("finally=:" + rs_code + "|" + av_code);
		}

	}

	/**
	 * Returns false instead of throwing on any error while opening, reading or writing. Both
	 * streams are closed in the finally block even when the copy fails.
	 */
	public static boolean copyContentFile(File dest, File source) {
		OutputStream out = null;
		InputStream istream = null;

		try {
			if (!dest.exists()) {
				dest.createNewFile();
			}

			istream = new FileInputStream(source);
			out = new FileOutputStream(dest);

			int c = 0;
			byte[] buf = new byte[4096];

			while ((c = istream.read(buf)) != -1) {
				out.write(buf, 0, c);
				// Flushes after each 4096-byte chunk, not only at the end.
				out.flush();
			}

			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}

			if (istream != null) {
				try {
					istream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void doUpload(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		int rs_code = 0;
		int av_code = 0;

		long fileSize = 0;
		// 0x40000000 bytes is 1073741824, that is 1 GiB.
		long maxPostSize = 0x40000000L; // 1G
		String fileName = null;

		long allowableTotalSize = helper.getCallAllowSize(req);

		LogService.log("do upload");
		MultiPartRequest multiPart = null;
		try {
			// 檢查是否有權限上傳
			if (this.helper.isAllowUpload(req)) {

				boolean isSV = helper.isSV(req);

				// Set the destination path of upload file
				String uploadPath = helper.getTempFolderPath(req);

				// Check whether the contentLength is too big
				int contentLen = req.getContentLength();

				// getContentLength returns -1 when the length is unknown, so such requests pass
				// this check and go on to the parser.
				if (contentLen > maxPostSize && maxPostSize > 0) {
					rs_code = -2;
					LogService.log(this, "processCommand", "File Size is too big1!");
				} else {
					FileRepository fileRepository = new SimpleFileRepository(uploadPath);
					// Later steps expect each uploaded file to be found under uploadPath by the
					// name that getFileNames returns.
					multiPart = new MultiPartRequest(req, maxPostSize, ENCODING, fileRepository);
					LogService.log("!Finish upload:uploadPath:" + uploadPath);
					String[] paramNames = multiPart.getParameterNames();
					String paramValue = null;
					for (int i = 0; i < paramNames.length; i++) {
						paramValue = multiPart.getParameter(paramNames[i]);
						LogService.log("PARAM(" + paramNames[i] + ", " + paramValue + ")");
					}

					String[] fileNames = multiPart.getFileNames();
					if (fileNames == null) {
						LogService.log("fileNames is null ");
					} else {
						LogService.log("fileNames:" + fileNames);
					}

					LogService.log("*** uploading file info ***");
					// Each file overwrites rs_code, av_code, fileName and fileSize, so the reply
					// reflects the last file only. For example, an empty first file (-1) followed
					// by a good second file gives 1.
					for (int i = 0; i < fileNames.length; i++) {
						LogService.log("!!!fileName[" + i + "]:" + fileNames[i]);
						File file = new File(uploadPath, fileNames[i]);
						fileName = fileNames[i];
						long sz = file.length();
						LogService.log("!!!filesize[" + i + "]:" + sz);
						// A length of 0 also results when the file is missing from uploadPath,
						// because File.length returns 0 then.
						if (sz == 0) {
							LogService.log(this, "processCommand", "File Size can not be 0!");
							rs_code = -1;
						} else if (sz > allowableTotalSize && allowableTotalSize > 0) {
							LogService.log(this, "processCommand", "File Size is too big2!");
							rs_code = -2;
						} else {
							fileSize = file.length();
							// 上傳成功
							rs_code = 1;
							// 病毒掃瞄
							LogService.log("file:" + file.getName());
							if (isSV == true) {
								LogService.log("do scanreq svTrue");
								if (scanner != null) {
									ScanRequest scanreq = new ScanRequest();
									scanreq.setTargetFile(file.getAbsolutePath());
									scanner.scan(scanreq);
									LogService.log("do scanreq file:" + file.getName());
									if (scanreq.getStatus() == 3) {
										rs_code = 6006;
										// 病毒
									}
									av_code = scanreq.getStatus();
									LogService.log("do scanreq file finished:" + av_code);
								}
							} else {
								av_code = 0;
							}

							LogService.log("*** uploading file info ***");

						}
					}

				}

			} else {
				// 無權限上傳
				rs_code = -6007;
			}

		} catch (Exception ex) {
			// 上傳失敗
			rs_code = -6008;
			this.handleException(req, ex);
		} finally {
			// The reply format is chosen here so that a response is written even after an
			// exception.
			String uploadType = req.getParameter("uploadType");
			if ("HTML".equals(uploadType)) {
				resp.setContentType("text/html;charset=" + ENCODING);
				String htmlcontent = "<html><body>";
				// String.valueOf gives "null" when no file was processed. The name is escaped
				// before it is put into the markup.
				htmlcontent += "<div id='filename'>" + escapeHtml(String.valueOf(fileName)) + "</div>";
				htmlcontent += "<SCRIPT type='text/javascript'>";
				// The script adds an innerText getter and setter for non-IE browsers, so the
				// escaped file name can be read back as plain text from the div.
				htmlcontent += "function isIE(){//ie \n if (window.navigator.userAgent.toLowerCase().indexOf(\" msie \")>=1) \n return true;  \n else \n return false; }";
				htmlcontent += "if(!isIE()){ //firefox innerText define\n HTMLElement.prototype.__defineGetter__(     \"innerText\", \n  function(){ \n   var anyString = \"\"; \n   var childS = this.childNodes; \n   for(var i=0; i<childS.length; i++) { \n    if(childS[i].nodeType==1) \n     anyString += childS[i].tagName==\"BR\" ? '\\n' : childS[i].innerText; \n    else if(childS[i].nodeType==3) \n     anyString += childS[i].nodeValue; \n   } \n   return anyString; \n  } \n ); \n  HTMLElement.prototype.__defineSetter__(     \"innerText\", \n   function(sText){ \n   this.textContent=sText; \n  } \n );\n } ";
				// Passes result code, scan status, file name and size to showUploadFile, a
				// function the enclosing page must define.
				htmlcontent += "parent.showUploadFile(\"" + rs_code + "\",\"" + av_code
						+ "\",document.getElementById('filename').innerText,\"" + fileSize + "\");";
				htmlcontent += "</SCRIPT></body></html>";
				PrintWriter pw = resp.getWriter();
				pw.print(htmlcontent);
			} else {
				resp.setContentType("text/plain");
				resp.getOutputStream().println("TCCUPLOADRS=" + rs_code + "|" + av_code);
			}

			LogService.log("finally=:" + rs_code + "|" + av_code);
		}

	}

	// Escapes text placed into the HTML response
	private static String escapeHtml(String text) {
		// Replaces the five characters special in HTML text and attributes, for example a<b'c
		// becomes a&lt;b&#39;c.
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Logs the failure together with every request parameter as [name=value]. When any parameter
	 * name contains "myOpener", the last such value is logged instead.
	 */
	private void handleException(HttpServletRequest req, Exception ex) {
		LogService.trace(ex, "MultiFileUpload Error.");
		StringBuffer buf = new StringBuffer();
		String myOpener = null;
		String str = null;
		int i = 0;
		for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			str = (String) e.nextElement();
			if (str.indexOf("myOpener") != -1) {
				myOpener = req.getParameter(str);
			}
			if (i == 0) {
				buf.append("[" + str + "=" + req.getParameter(str) + "]");
			} else {
				buf.append(",[" + str + "=" + req.getParameter(str) + "]");
			}
			i++;
		}
		// 如果是InputStream端按取消鈕,或網不通(SocketTimeoutException),那就只談到出現Error MSG就好了
		boolean notrace = false;
		// A socket timeout is logged as a message only, without a stack trace.
		if (ex instanceof SocketTimeoutException) {
			notrace = true;
		}
		if (myOpener != null) {
			if (notrace) {
				LogService.err(this, "processCommand(upload)", "myOpener = " + myOpener);
			} else {
				LogService.trace(this, "processCommand(upload)", ex, "myOpener = " + myOpener);
			}
		} else {
			if (notrace) {
				LogService.err(this, "processCommand(upload)", buf.toString());
			} else {
				LogService.trace(this, "processCommand(upload)", ex, buf.toString());
			}
		}
	}
}
