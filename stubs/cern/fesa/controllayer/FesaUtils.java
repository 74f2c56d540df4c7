// Stand-in for the host framework's utilities: placeholders, files and folders of the project
// layout, and the build with make.
package cern.fesa.controllayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

public class FesaUtils {

	/** Replaces each ${KEY} of the map; other placeholders are left as they are. */
	public static String replaceParameters(String text, Map<String, String> parameters) {
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			text = text.replace("${" + parameter.getKey() + "}", parameter.getValue());
		}
		return text;
	}

	public static File createDirectory(String path) {
		File directory = new File(path);
		directory.mkdirs();
		return directory;
	}

	public static void copy(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		dir.delete();
	}

	public static void make(File dir, String cpu) throws IOException, InterruptedException {
		run(dir, "make", "CPU=" + cpu);
	}

	public static void makeClean(File dir, String cpu) throws IOException, InterruptedException {
		run(dir, "make", "clean", "CPU=" + cpu);
	}

	private static void run(File dir, String... command) throws IOException, InterruptedException {
		if (new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command) + " failed in " + dir);
		}
	}

	public static File getDesignDirectory(File classDirectory) {
		return new File(classDirectory, FesaConstants.FESA_SRC_DIRECTORY);
	}

	public static File getClassDirectory(File designFile) {
		return designFile.getAbsoluteFile().getParentFile().getParentFile();
	}

	public static File getTestDirectory(File file) {
		return new File(file.getParentFile(), "test");
	}

	public static File[] getFECDirectories(File testDirectory) {
		File[] fecs = testDirectory.listFiles(File::isDirectory);
		return fecs == null ? new File[0] : fecs;
	}

	public static File getDocDirectory(File classDirectory, String className) {
		return new File(classDirectory, "doc");
	}
}
