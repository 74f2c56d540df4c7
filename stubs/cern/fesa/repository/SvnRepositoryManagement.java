// Stand-in for the repository management that the host framework hands in: runs the svn command.
// Only files with the lab's accepted extensions (SVN_ACCEPTED_EXTENSIONS) outside its ignored
// directories (SVN_IGNORE_DIRECTORIES) count.
package cern.fesa.repository;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaLabConfigurator;
import cern.fesa.model.FesaException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SvnRepositoryManagement implements IFesaRepositoryManagement {

	public boolean checkProjectUnderVersionControl(String url, String login, String password) throws FesaException {
		return svn(null, "info", "--username", login, "--password", password, url) != null;
	}

	public List<File> checkResourceUnderVersionControl(File resource, boolean recursive) throws FesaException {
		List<File> files = new ArrayList<File>();
		String status = svn(resource, "status", "--depth", recursive ? "infinity" : "files");
		if (status == null) {
			// not a working copy: nothing in it is under version control
			collect(resource, resource, files);
		} else {
			for (String line : status.split("\n")) {
				if (line.length() > 8 && line.charAt(0) != ' ') {
					collect(resource, new File(resource, line.substring(8).trim()), files);
				}
			}
		}
		return files;
	}

	private static void collect(File resource, File file, List<File> files) {
		FesaLabConfigurator lab = FesaConfigurator.getInstance().getLabConfigurator();
		for (Path part : resource.toPath().relativize(file.toPath())) {
			if (lab.getSVNignoreDirectories().contains(part.toString())) {
				return;
			}
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				collect(resource, child, files);
			}
		} else if (lab.getSVNacceptedExtensions().contains(file.getName().substring(file.getName().lastIndexOf('.') + 1))) {
			files.add(file);
		}
	}

	/** Runs svn non-interactively and returns its output, or null if it fails. */
	private static String svn(File dir, String... arguments) throws FesaException {
		List<String> command = new ArrayList<String>(List.of("svn", "--non-interactive"));
		command.addAll(List.of(arguments));
		try {
			Process process = new ProcessBuilder(command).directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String output = new String(process.getInputStream().readAllBytes());
			return process.waitFor() == 0 ? output : null;
		} catch (IOException | InterruptedException e) {
			throw new FesaException(e.getMessage());
		}
	}
}
