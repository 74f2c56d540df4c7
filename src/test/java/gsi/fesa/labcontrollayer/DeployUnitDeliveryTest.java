/*
 * Drives the launcher's deploy-unit commands for PowerSupplyDU on x86_64 and checks the outcome on
 * disk. For development, the test checks the binary, its link, per-FEC start scripts and instance
 * data. For operational, it checks the upload of the class documentation to a local HTTP server
 * that stands in for the WebDAV folder. It also covers refusals when a project is missing from svn
 * or has uncommitted sources, a deploy unit with an empty state, and the remote-debug script.
 * Operational cases first put both projects in svn with Fixtures.version.
 */
package gsi.fesa.labcontrollayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.launcher.FesaLauncher;
import cern.fesa.model.FesaException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DeployUnitDeliveryTest extends Fixtures {
	private void launch(String command) throws Exception {
		FesaLauncher.main(new String[] { workspace.getPath(), command, "PowerSupplyDU", "x86_64" });
	}

	/**
	 * Expects the delivery to throw a FesaException whose message starts with code, and expects
	 * nothing to exist under arch afterwards.
	 */
	private void assertRefused(String code) throws Exception {
		try {
			launch("deliver-deploy-unit");
			fail();
		} catch (FesaException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(code));
		}
		assertFalse(new File(out, "arch").exists());
	}

	@Test
	public void deliversDevelopmentDeployUnitWithScriptsAndInstances() throws Exception {
		File project = deployUnitProject(workspace, "development");
		launch("deliver-deploy-unit");

		// The expected layout is arch/<cpu>/eqp_software/<deploy unit>/<state>.
		File bin = new File(out, "arch/x86_64/eqp_software/PowerSupplyDU/development");
		// The binary name is the deploy-unit name, the mixed extension _M, a dash and version
		// 1.0.0, as set in the .deploy file.
		assertEquals("built\n", read(new File(bin, "PowerSupplyDU_M-1.0.0")));
		// The link is expected to hold the bare file name, a relative target in the same folder.
		assertEquals("PowerSupplyDU_M-1.0.0", Files.readSymbolicLink(new File(bin, "PowerSupplyDU").toPath()).toString());
		for (String fec : new String[] { "FEC1", "FEC2" }) {
			File cluster = new File(out, "local/" + fec + "/scripts/start_PowerSupplyDU_aslCluster_x86_64.sh");
			assertTrue(cluster.canExecute());
			// The doubled slashes are expected verbatim. FESA_EXPORT4FEC_DATADIRECTORYBASE ends
			// with a slash, so out + "/fesadata/" joined to "/data/..." gives "fesadata//data".
			assertTrue(read(cluster).contains("-instance " + out + "/fesadata//data/" + fec
					+ "/development/fesa-data//DeviceData_PowerSupplyDU_1.0.0.instance"));
			assertTrue(new File(out, "local/" + fec + "/scripts/start_PowerSupplyDU_fec_.sh").canExecute());
			assertEquals(fec, read(new File(out, "fesadata/data/" + fec + "/development/fesa-data/DeviceData_PowerSupplyDU_1.0.0.instance")));
		}
		// An i686 local start script is expected in the project's generated folder, even though
		// the delivery cpu is x86_64.
		assertTrue(new File(project, "generated/start_PowerSupplyDU_M-1.0.0_local_i686.sh").canExecute());
	}

	@Test
	public void deliversOperationalDeployUnitAndUploadsClassDocumentation() throws Exception {
		version(classProject(workspace, "operational"), repository, "classes");
		version(deployUnitProject(workspace, "operational"), repository, "deploy-units");
		Map<String, String> uploads = new HashMap<String, String>();
		// Port 0 lets the system pick a free port on the loopback address. The actual port is read
		// back below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Records the path and body of every PUT. It answers 201 with no body (length -1), a 2xx
		// code that FesaLabUtils.upload2Server counts as success.
		server.createContext("/dav", exchange -> {
			if (exchange.getRequestMethod().equals("PUT")) {
				uploads.put(exchange.getRequestURI().getPath(), new String(exchange.getRequestBody().readAllBytes()));
			}
			exchange.sendResponseHeaders(201, -1);
			exchange.close();
		});
		server.start();
		FesaLabConstants.FESA_CLASS_DOCUMENTATION_LOCATION = "http://localhost:" + server.getAddress().getPort() + "/dav";
		try {
			launch("deliver-deploy-unit");
		} finally {
			// Stopping in finally keeps the server from outliving a failed delivery.
			server.stop(0);
		}
		// The class project's doc/PowerSupply.html is expected under its own name in the dav
		// folder.
		assertEquals("<html>PowerSupply</html>", uploads.get("/dav/PowerSupply.html"));
		assertTrue(new File(out, "arch/x86_64/eqp_software/PowerSupplyDU/operational/PowerSupplyDU_M-1.0.0").exists());
		assertTrue(new File(out, "fesadata/data/FEC2/operational/fesa-data/DeviceData_PowerSupplyDU_1.0.0.instance").exists());
	}

	@Test
	public void refusesOperationalDeployUnitNotInRepository() throws Exception {
		deployUnitProject(workspace, "operational");
		assertRefused(FesaException.MANDATORY_RESOURCE_NOT_IN_REPOSITORY);
	}

	@Test
	public void refusesClassProjectWithUnversionedSource() throws Exception {
		File classProject = classProject(workspace, "operational");
		version(classProject, repository, "classes");
		version(deployUnitProject(workspace, "operational"), repository, "deploy-units");
		// This file is written after the checkout, so svn sees it as unversioned.
		write(new File(classProject, "src/RealTime/NewAction.h"), "// not committed\n");
		assertRefused(FesaException.FESA_PROJECT_CONTAINS_UNVERSIONED_SOURCES);
	}

	@Test
	public void deliversNothingWithoutState() throws Exception {
		// The empty string is written as the deploy unit's state, giving an empty state element.
		deployUnitProject(workspace, "");
		launch("deliver-deploy-unit");
		assertFalse(new File(out, "arch").exists());
	}

	@Test
	public void writesRemoteDebugScript() throws Exception {
		File project = deployUnitProject(workspace, "development");
		launch("remote-debug-script");
		String script = read(new File(project, "generated/start_remoteDebug_PowerSupplyDU_M-1.0.0_local_x86_64.sh"));
		// The debug line runs gdbserver on port 10000 with the binary from ${BINARY_PATH} and
		// continues onto the next line with a backslash.
		assertTrue(script.contains("\ngdbserver localhost:10000 ${BINARY_PATH}/PowerSupplyDU_M-1.0.0 \\\n"));
		assertTrue(script.endsWith("-instance ./DeviceData_PowerSupplyDU_1.0.0.instance"));
	}
}
