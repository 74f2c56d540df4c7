/*
 * Generates the JAPC test client of the development PowerSupply class into a fresh folder, then
 * opens the jar and runs it with the test's own JVM. The test checks which bitmap classes the jar
 * holds and what the client prints for both properties.
 */
package gsi.fesa.labcontrollayer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cern.fesa.launcher.FesaLauncher;

import java.io.File;
import java.util.jar.JarFile;

import org.junit.Test;

public class TestClientTest extends Fixtures {
	@Test
	public void generatesRunnableTestClientJar() throws Exception {
		File destination = tmp.newFolder("dest");
		classProject(workspace, "development");

		// The arguments are the workspace, the command, the class project name and the destination
		// folder.
		FesaLauncher.main(new String[] { workspace.getPath(), "test-client", "PowerSupply", destination.getPath() });

		// The jar is named after the class name followed by its version 2.
		File jar = new File(destination, "PowerSupply2.jar");
		try (JarFile entries = new JarFile(jar)) {
			// Status is declared as a bit-enum-32bits, so it gets a bitmaps class; Mode is a plain
			// enum and gets none there.
			assertNotNull(entries.getEntry("gsi/fesa/japc/powersupply/bitmaps/Status.class"));
			assertNull(entries.getEntry("gsi/fesa/japc/powersupply/bitmaps/Mode.class"));
		}
		String output = run(destination, System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath());
		assertTrue(output, output.contains("Setting: voltage=0.0\n"));
		// Unset values print as their defaults: 0.0 for the doubles and null for the Mode and
		// Status fields.
		assertTrue(output, output.contains("Acquisition: current=0.0, mode=null, status=null\n"));
	}
}
