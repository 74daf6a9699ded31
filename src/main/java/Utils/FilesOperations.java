package Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File and folder removal and copy.
 */
public class FilesOperations {

	/**
	 * Removes a file, or a folder with all it holds.
	 */
	public static void deleteAll(String path) {
		File file=new File(path);
		if (file.isDirectory()) {deleteAllIn(path);}
		file.delete();
	}

	/**
	 * Empties a folder and keeps it.
	 */
	public static void deleteAllIn(String dir) {
		File[] files=new File(dir).listFiles();
		if (files==null) {return;}
		for (File file : files) {deleteAll(file.getPath());}
	}

	/**
	 * Removes the files of dir whose names begin with prefix; a missing folder is no error.
	 */
	public static void deletebegwithnow(String prefix, String dir) {
		File[] files=new File(dir).listFiles();
		if (files==null) {return;}
		for (File file : files) {
			if (file.isFile() && file.getName().startsWith(prefix)) {file.delete();}
		}
	}

	public static void Copy(String from, String to) throws IOException {
		Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
