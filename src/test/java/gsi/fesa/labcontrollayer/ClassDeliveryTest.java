/*
 * Drives the launcher's deliver-class command on the PowerSupply class project from Fixtures for
 * the cpu x86_64, then checks what lands under the delivery folder out. The tests cover a
 * development class (headers, XML views, design file and the library built by make), an
 * operational class that is in svn (one instance file per FEC), and three failures: a missing
 * instance file, an operational class not in the repository, and a failing make.
 */
package gsi.fesa.labcontrollayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.launcher.FesaLauncher;
import cern.fesa.model.FesaException;

import java.io.File;

import org.junit.Test;

public class ClassDeliveryTest extends Fixtures {
	private void deliver() throws Exception {
		// The arguments are, in order, the workspace path, the launcher command, the class project
		// name and the cpu.
		FesaLauncher.main(new String[] { workspace.getPath(), "deliver-class", "PowerSupply", "x86_64" });
	}

	private File delivered(String state, String path) {
		// The expected layout is classes/<fesa-version>/<class name>/<class version>/<state>/.
		// Here 3.1.0 and 2 are the fesa-version and version written into PowerSupply.design by
		// Fixtures.classProject.
		return new File(out, "classes/3.1.0/PowerSupply/2/" + state + "/" + path);
	}

	@Test
	public void deliversDevelopmentClass() throws Exception {
		classProject(workspace, "development");
		deliver();
		// The inherited view from generated/xml is expected byte for byte, so it is copied rather
		// than regenerated.
		assertEquals("<inherited/>", read(delivered("development", "xml/PowerSupplyInheritedView.xml")));
		assertTrue(delivered("development", "xml/PowerSupplySchedulingView.xml").exists());
		assertTrue(delivered("development", "xml/PowerSupply.design").exists());
		assertTrue(delivered("development", "include/common/PowerSupplyCommon.h").exists());
		assertTrue(delivered("development", "include/Server/SettingServer.h").exists());
		// The .cpp next to SettingServer.h is not delivered, which shows that only headers go to
		// include.
		assertFalse(delivered("development", "include/Server/SettingServer.cpp").exists());
		assertTrue(delivered("development", "include/RealTime").isDirectory());
		// The makefile from Fixtures writes "built" plus a newline with $(CPU) set to x86_64, so
		// this content proves the library came out of the make build.
		assertEquals("built\n", read(delivered("development", "lib/x86_64/libfesa-class-PowerSupply.a")));
		// A development class delivers no instance data.
		assertFalse(new File(out, "data").exists());
	}

	@Test
	public void deliversOperationalClassWithInstancesFromRepository() throws Exception {
		version(classProject(workspace, "operational"), repository, "classes");
		deliver();
		assertTrue(delivered("operational", "lib/x86_64/libfesa-class-PowerSupply.a").exists());
		for (String fec : new String[] { "FEC1", "FEC2" }) {
			// Each instance file holds its own FEC name, so this catches files swapped between
			// FECs.
			assertEquals(fec, read(new File(out, "data/" + fec + "/operational/fesa-data/PowerSupplyDeviceData.instance")));
		}
	}

	@Test
	public void missingInstanceFileFailsDelivery() throws Exception {
		File project = classProject(workspace, "operational");
		// FEC2's instance is removed before the import, so the repository copy lacks it too.
		new File(project, "src/test/FEC2/PowerSupplyDeviceData.instance").delete();
		version(project, repository, "classes");
		try {
			deliver();
			fail();
		} catch (FesaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("FEC2/PowerSupplyDeviceData.instance"));
		}
	}

	@Test
	public void refusesOperationalClassNotInRepository() throws Exception {
		classProject(workspace, "operational");
		try {
			deliver();
			fail();
		} catch (FesaException e) {
			assertTrue(e.getMessage().startsWith(FesaException.MANDATORY_RESOURCE_NOT_IN_REPOSITORY));
		}
		// The refusal comes before anything is written to the delivery folder.
		assertFalse(new File(out, "classes").exists());
	}

	@Test
	public void failingBuildIsACompilationError() throws Exception {
		// The all target runs false, which exits non-zero and makes the build fail.
		write(new File(classProject(workspace, "development"), "Makefile"), "all:\n\tfalse\nclean:\n");
		try {
			deliver();
			fail();
		} catch (FesaException e) {
			assertEquals(FesaException.SOURCE_CODE_COMPILATION_ERROR, e.getMessage());
		}
	}
}
