/*
 * Builds the test world on disk in a fixed order. Before each test, setUp takes fresh folders from
 * the TemporaryFolder rule and calls settings, which rewrites the shipped lab configuration to
 * point at them and installs a class loader that finds the rewritten copy first. The tests then
 * write class and deploy-unit projects with classProject and deployUnitProject, and may put them
 * in svn with version. That step needs svnadmin and svn on the PATH, and the projects' Makefiles
 * need make. run executes a command in a folder and fails the test on a non-zero exit.
 */
package gsi.fesa.labcontrollayer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Projects, settings and svn repositories of the tests, laid out as a lab's workspace is. Each
 * test gets an empty workspace, a delivery folder and settings that point at it.
 */
abstract class Fixtures {
	/**
	 * This is captured when the class loads, before settings replaces the context class loader, so
	 * it stays the original loader. LabSettingsTest restores it from here.
	 */
	static final ClassLoader LOADER = Thread.currentThread().getContextClassLoader();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File workspace;
	File out;
	File repository;

	@Before
	public void setUp() throws Exception {
		workspace = tmp.newFolder("ws");
		out = tmp.newFolder("out");
		// The repository folder is only named here. version creates it on first use, so tests that
		// use no svn never create it.
		repository = new File(tmp.getRoot(), "repo");
		// settings needs out and repository, so it must run after them.
		settings(tmp.newFolder("settings"), out, repository);
	}

	static void write(File file, String text) throws IOException {
		// Parent folders are created first, so callers can write to paths whose folders don't
		// exist yet.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	/** The class project PowerSupply: two properties, an enum, a bitmap, headers and two FECs. */
	static File classProject(File workspace, String state) throws IOException {
		File project = new File(workspace, "PowerSupply");
		// The state is inserted verbatim. The enum Mode and the 32-bit bit-enum Status are what
		// TestClientTest checks in the generated client.
		write(new File(project, "src/PowerSupply.design"), "<equipment-model><information><class-name>PowerSupply</class-name>"
				+ "<version>2</version><state>" + state + "</state><fesa-version>3.1.0</fesa-version></information>"
				+ "<custom-types><enum name=\"Mode\"><item symbol=\"LOCAL\"/><item symbol=\"REMOTE\"/></enum>"
				+ "<bit-enum-32bits name=\"Status\"><b symbol=\"ON\"/><b symbol=\"FAULT\"/></bit-enum-32bits></custom-types>"
				+ "<interface><setting-property name=\"Setting\"><value-item name=\"voltage\" type=\"double\"/></setting-property>"
				+ "<acquisition-property name=\"Acquisition\"><value-item name=\"current\" type=\"double\"/>"
				+ "<value-item name=\"mode\" type=\"Mode\"/><value-item name=\"status\" type=\"Status\"/></acquisition-property>"
				+ "</interface></equipment-model>");
		// $(CPU) is left for make to fill in from the CPU= argument of the build.
		makefile(project, "lib/$(CPU)/libfesa-class-PowerSupply.a");
		write(new File(project, "src/common/PowerSupplyCommon.h"), "// common\n");
		write(new File(project, "src/Server/SettingServer.h"), "// server\n");
		// This .cpp lets ClassDeliveryTest check that only headers are delivered.
		write(new File(project, "src/Server/SettingServer.cpp"), "// server\n");
		write(new File(project, "generated/xml/PowerSupplyInheritedView.xml"), "<inherited/>");
		write(new File(project, "generated/xml/PowerSupplySchedulingView.xml"), "<scheduling/>");
		write(new File(project, "doc/PowerSupply.html"), "<html>PowerSupply</html>");
		for (String fec : new String[] { "FEC1", "FEC2" }) {
			// Each instance file's content is its FEC name, so tests can tell the delivered copies
			// apart.
			write(new File(project, "src/test/" + fec + "/PowerSupplyDeviceData.instance"), fec);
		}
		return project;
	}

	/** The deploy unit PowerSupplyDU of the class PowerSupply, with two FECs. */
	static File deployUnitProject(File workspace, String state) throws IOException {
		File project = new File(workspace, "PowerSupplyDU");
		write(new File(project, "src/PowerSupplyDU.deploy"), "<deploy-unit><information><deploy-unit-name>PowerSupplyDU"
				+ "</deploy-unit-name><version>1.0.0</version><fesa-version>3.1.0</fesa-version><state>" + state
				+ "</state></information><class><class-name>PowerSupply</class-name></class>"
				+ "<executable><mixed><extension>_M</extension></mixed></executable></deploy-unit>");
		makefile(project, "bin/$(CPU)/PowerSupplyDU_M-1.0.0");
		for (String fec : new String[] { "FEC1", "FEC2" }) {
			write(new File(project, "src/test/" + fec + "/DeviceData_PowerSupplyDU_1.0.0.instance"), fec);
		}
		return project;
	}

	/** A Makefile whose build writes build/&lt;output&gt;. */
	static void makefile(File project, String output) throws IOException {
		// For example, with output lib/$(CPU)/libfesa-class-PowerSupply.a and CPU=x86_64, the all
		// target makes build/lib/x86_64 and writes "built" into the library file. The clean target
		// removes the whole build folder.
		write(new File(project, "Makefile"), "all:\n\tmkdir -p $(dir build/" + output + ") && echo built > build/" + output
				+ "\nclean:\n\trm -rf build\n");
	}

	/**
	 * Puts the shipped settings, with their paths under out and their repositories in repository,
	 * ahead on the class path, and points the delivery bases at out.
	 */
	static void settings(File settings, File out, File repository) throws IOException {
		try (InputStream in = LOADER.getResourceAsStream(FesaLabConstants.FESA_LAB_CONFIGURATION_FILE)) {
			write(new File(settings, FesaLabConstants.FESA_LAB_CONFIGURATION_FILE), new String(in.readAllBytes())
					.replace("/common/export/fesa", out.getPath()).replace("file:///srv/svn/fesa", "file://" + repository.getPath()));
		}
		// The settings folder is searched before the parent LOADER. findResource looks only in
		// this loader's own URLs, so the rewritten configuration shadows the shipped one of the
		// same name.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { settings.toURI().toURL() }, LOADER) {
			@Override
			public URL getResource(String name) {
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		});
		// The trailing slashes are part of the bases. They produce the doubled slashes that
		// DeployUnitDeliveryTest expects.
		FesaLabConstants.FESA_EXPORT4FEC_DIRECTORYBASE = out.getPath() + "/";
		FesaLabConstants.FESA_EXPORT4FEC_DATADIRECTORYBASE = out.getPath() + "/fesadata/";
		FesaLabConstants.FESA_DELIVER_CMD = "install -m 775";
	}

	/** Imports the project into the repository folder and checks it out in place. */
	static void version(File project, File repository, String folder) throws Exception {
		// The repository is created once. A second call, for a deploy unit after its class, reuses
		// it.
		if (!repository.exists()) {
			run(project, "svnadmin", "create", repository.getPath());
		}
		String url = "file://" + repository.getPath() + "/" + folder + "/" + project.getName();
		// An import does not turn the folder into a working copy; the checkout with --force does
		// that in place, over the files already there.
		run(project, "svn", "import", "-q", "-m", "import", ".", url);
		run(project, "svn", "checkout", "-q", "--force", url, ".");
	}

	static String run(File dir, String... command) throws Exception {
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// The command's output is the failure message, so a failing svn or make shows what it
		// printed.
		assertEquals(output, 0, process.waitFor());
		return output;
	}
}
