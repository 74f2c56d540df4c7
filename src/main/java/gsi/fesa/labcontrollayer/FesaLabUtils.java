package gsi.fesa.labcontrollayer;

import cern.fesa.model.FesaException;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Static helpers of the lab layer: delivery with the lab's install command, folders, links and
 * groups, the upload of class documentation, messages and the build of the generated test client.
 */
public class FesaLabUtils {

	private static final Logger LOGGER = Logger.getLogger(FesaLabUtils.class);

	/**
	 * Runs a command and logs what it prints.
	 * 
	 * @return the exit code of the command
	 */
	private static int execute(String... command) throws IOException, InterruptedException {
		// Merging stderr into stdout lets one read drain both pipes, so a command that writes much
		// to stderr cannot block while only stdout is read.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, because a command that fills the pipe
		// would otherwise wait forever for a reader.
		String output = new String(process.getInputStream().readAllBytes()).trim();
		if (!output.isEmpty()) {
			LOGGER.info(output);
		}
		return process.waitFor();
	}

	/**
	 * Delivers each file into dir with the delivery command FesaLabConstants.FESA_DELIVER_CMD.
	 */
	public static void copyFiles(File[] files, File dir) throws FesaException {
		// The command is split on whitespace, so no argument can contain a space or be quoted;
		// "install -m 775" gives install, -m and 775.
		List<String> deliverCommand = Arrays.asList(FesaLabConstants.FESA_DELIVER_CMD.trim().split("\\s+"));
		for (File file : files) {
			// Each file gets a fresh copy, so the file and folder arguments of earlier files do
			// not pile up.
			List<String> command = new ArrayList<String>(deliverCommand);
			command.add(file.getAbsolutePath());
			command.add(dir.getAbsolutePath());
			try {
				// A missing file fails without running the command, and so does any nonzero exit;
				// files delivered before the failing one stay delivered.
				if (!file.exists() || execute(command.toArray(new String[command.size()])) != 0) {
					throw new FesaException("Could not deliver " + file.getAbsolutePath() + " to " + dir.getAbsolutePath());
				}
			} catch (IOException e) {
				throw new FesaException(e.getMessage());
			} catch (InterruptedException e) {
				throw new FesaException(e.getMessage());
			}
		}
	}

	public static void copyFile(String from, String to) throws FesaException {
		try {
			// The target is replaced if it exists, but its folder is not created.
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new FesaException("Could not copy " + from + " to " + to + ": " + e.getMessage());
		}
	}

	public static void makeFileExecutable(String path) {
		// The second argument false sets execute for everyone, not only the owner.
		new File(path).setExecutable(true, false);
	}

	/**
	 * Creates the directory and its missing parents.
	 * 
	 * @return whether the directory could be created
	 */
	public static boolean createDirectory(String path) throws IOException, InterruptedException {
		// With -p an existing directory also gives exit code 0, so this is true for it too.
		return execute("mkdir", "-p", path) == 0;
	}

	/**
	 * Creates or replaces the link dir/linkName, pointing to target relative to dir.
	 */
	public static void createSymbolicLink(String dir, String target, String linkName) throws IOException, InterruptedException {
		// -f replaces an existing link, and -n keeps ln from putting the new link inside the
		// folder an old link points to. A relative target is resolved from dir.
		if (execute("ln", "-sfn", target, dir + File.separator + linkName) != 0) {
			throw new IOException("Link " + linkName + " to " + target + " could not be created in " + dir);
		}
	}

	/**
	 * Changes the group of the file, and for recursive of all below it; a null group changes
	 * nothing.
	 */
	public static void changeGroupTo(File file, String group, boolean recursive) {
		if (group == null) {
			return;
		}
		try {
			// -h changes the group of links themselves, not of what they point to. A failure is
			// only logged.
			if (execute("chgrp", recursive ? "-hR" : "-h", group, file.getAbsolutePath()) != 0) {
				LOGGER.error("Group of " + file.getAbsolutePath() + " could not be changed to " + group);
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Puts the file under its name into the WebDAV folder at url.
	 * 
	 * @return whether the server took it
	 */
	public static boolean upload2Server(String file, String url) {
		try {
			// url is taken without a trailing slash: ".../dav" and PowerSupply.html give
			// ".../dav/PowerSupply.html".
			HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + new File(file).getName()).openConnection();
			connection.setRequestMethod("PUT");
			// Without setDoOutput the connection gives no output stream for the body.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				Files.copy(Paths.get(file), out);
			}
			// The request is sent and its answer read only here, after the body stream is closed.
			int code = connection.getResponseCode();
			connection.disconnect();
			// Any 2xx code counts, such as 201 Created.
			return code >= 200 && code < 300;
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Shows an error dialog; without a display the message is logged.
	 */
	public static void showMessage(String message, String title) {
		if (GraphicsEnvironment.isHeadless()) {
			LOGGER.error(title + ": " + message);
		} else {
			// A null parent centres the dialog on the screen. The call returns only when the
			// dialog is closed.
			JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
		}
	}

	public static IProject retrieveProjectFromName(String name) {
		// The workspace gives a handle even for a project that does not exist.
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/**
	 * Builds the generated project in dir with its Ant build file into
	 * dir/build/dist/&lt;dir name&gt;.jar.
	 */
	public static void compileJapcProject(File dir) throws FesaException {
		Project project = new Project();
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(System.out);
		logger.setErrorPrintStream(System.err);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		try {
			// init comes before configureProject so that the built-in Ant tasks are defined when
			// build.xml is read.
			project.init();
			// the build runs in dir, whatever basedir the calling JVM has set
			project.setBasedir(dir.getAbsolutePath());
			ProjectHelper.configureProject(project, new File(dir, "build.xml"));
			project.executeTarget(project.getDefaultTarget());
		} catch (BuildException e) {
			LOGGER.error(e.getMessage(), e);
			// The caller gets only the fixed compilation code. The Ant message goes to the log.
			throw new FesaException(FesaException.SOURCE_CODE_COMPILATION_ERROR);
		}
	}
}
