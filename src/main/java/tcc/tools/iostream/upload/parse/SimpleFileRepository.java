/*
 * Stores, opens and deletes files by name inside one base directory given to the constructor. Each
 * of save, get and delete first passes the name through resolve, which canonicalizes the path and
 * rejects any name that lands outside that directory. deleteAllFiles removes only plain files
 * directly in the directory and leaves subdirectories alone. Auto-delete is not offered: the
 * setter only prints a stack trace and the getter always reports false.
 */
package tcc.tools.iostream.upload.parse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provide a basic file respository
 */
public class SimpleFileRepository implements FileRepository {

	/**
	 * Always ends with File.separator once the constructor returns, so the directory can be joined
	 * with a plain file name.
	 */
	private String _baseDir = null;

	public SimpleFileRepository(String directory) {
		if (directory == null)
			throw new NullPointerException("directory can't be NULL");

		// Surrounding spaces are trimmed before the separator check, so "/tmp/up " becomes
		// "/tmp/up/".
		directory = directory.trim();

		if (!directory.endsWith(File.separator))
			directory += File.separator;

		_baseDir = directory;
	}

	public OutputStream save(String fileName) throws IOException {
		return new FileOutputStream(resolve(fileName));
	}

	public InputStream get(String fileName) throws IOException {
		// A name outside the repository still throws IOException; only a missing or unopenable
		// file gives null.
		File file = resolve(fileName);
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException fnfe) {
		}
		return null;
	}

	public void delete(String fileName) {
		File file;
		try {
			file = resolve(fileName);
		} catch (IOException e) {
			// A name outside the repository is ignored without any error.
			return;
		}
		if (file.exists()) {
			file.delete();
		}
	}

	private File resolve(String fileName) throws IOException {
		// Both paths are made canonical so that ".." steps and links are resolved before the
		// comparison.
		File base = new File(_baseDir).getCanonicalFile();
		File file = new File(base, fileName).getCanonicalFile();
		// Walks up the ancestors and accepts the file only if one of them is the base. With base
		// /data/up, "a/b.txt" reaches /data/up and is accepted, while "../x" gives /data/x, whose
		// ancestors /data and / never match, so it is rejected.
		for (File p = file.getParentFile(); p != null; p = p.getParentFile()) {
			if (p.equals(base)) {
				return file;
			}
		}
		throw new IOException("File name is outside the repository directory: " + fileName);
	}

	public void deleteAllFiles() {
		File dir = new File(_baseDir);
		String[] fileNames = dir.list();
		File file = null;
		for (int i = 0; i < fileNames.length; i++) {
			file = new File(_baseDir, fileNames[i]);
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	public void setAutoDelete(boolean autoClean) {
		try {
			throw new Exception("setAutoDelete not supported");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isAutoDelete() {
		return false;
	}
}
