/*
 * Loads the lab settings that ship on the test class path, with no Fixtures rewrite, and checks a
 * few values read from them and the JAPC template group BITMAPS. It also checks that a class
 * loader unable to find the settings makes initialize throw the configuration error.
 */
package gsi.fesa.labcontrollayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cern.fesa.launcher.FesaLauncher;
import cern.fesa.model.FesaException;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class LabSettingsTest {

	@Test
	public void loadsSettingsAndConfiguresTemplates() throws Exception {
		FesaLabConfiguratorImpl lab = FesaLauncher.configure(new File("."), "3.1.0");
		// The test expects "build" as the third of the SVN ignore folders in the shipped settings.
		assertEquals("build", lab.getSVNignoreDirectories().get(2));
		assertEquals("x86_64", lab.getCpu());
		assertEquals("design/design-gsi.xsd", System.getProperty("fesa.metamodel.schema"));
		// Exactly one template is expected in the BITMAPS group for release 3.1.0.
		assertEquals(1, FesaJapcCodeGenerationConfigurator.getJapcInstance().getTransformationTemplates("3.1.0", "BITMAPS").length);
	}

	@Test
	public void missingSettingsAreAConfigurationError() {
		// No URLs and a null parent leave only the bootstrap loader, so the settings file cannot
		// be found.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], null));
		try {
			FesaLabConfiguratorImpl.getInstance().initialize();
			fail();
		} catch (FesaException e) {
			assertEquals(FesaException.FESA_CONFIGURATION_ERROR, e.getMessage());
		} finally {
			// The original loader is restored even on failure, so later tests in the same JVM
			// still see the shipped settings.
			Thread.currentThread().setContextClassLoader(Fixtures.LOADER);
		}
	}
}
