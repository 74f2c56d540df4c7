// Launcher standing in for the host framework: sets up logging, creates and wires the lab layer's
// classes as the host does, and runs one job per command on the project <workspace>/<name>:
//   <workspace> deliver-class <Class> <cpu>
//   <workspace> test-client <Class> <destination folder>
//   <workspace> deliver-deploy-unit <DU> <cpu>
//   <workspace> remote-debug-script <DU> <cpu>
// -Dfesa.class.documentation.location=<url> points the class documentation upload elsewhere.
package cern.fesa.launcher;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.repository.SvnRepositoryManagement;
import gsi.fesa.labcontrollayer.FesaLabClassManagement;
import gsi.fesa.labcontrollayer.FesaLabConfiguratorImpl;
import gsi.fesa.labcontrollayer.FesaLabConstants;
import gsi.fesa.labcontrollayer.FesaLabDeployUnitManagement;
import gsi.fesa.labcontrollayer.FesaLabDeployUnitSourceCodeManagement;

import java.io.File;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;

public class FesaLauncher {

	public static void main(String[] args) throws Exception {
		if (args.length < 4 || !List.of("deliver-class", "test-client", "deliver-deploy-unit", "remote-debug-script").contains(args[1])) {
			throw new IllegalArgumentException("usage: <workspace> deliver-class|test-client|deliver-deploy-unit|remote-debug-script <name> <cpu or destination>");
		}
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
		FesaLabConstants.FESA_CLASS_DOCUMENTATION_LOCATION = System.getProperty("fesa.class.documentation.location",
				FesaLabConstants.FESA_CLASS_DOCUMENTATION_LOCATION);
		File workspace = new File(args[0]).getAbsoluteFile();
		File project = new File(workspace, args[2]);
		File source = FesaUtils.getDesignDirectory(project);
		SvnRepositoryManagement repository = new SvnRepositoryManagement();

		if (args[1].equals("deliver-class") || args[1].equals("test-client")) {
			FesaClass fesaClass = new FesaClass(new File(source, args[2] + FesaConstants.CLASS_EXTENSION));
			configure(workspace, fesaClass.getFesaVersion());
			FesaLabClassManagement management = new FesaLabClassManagement();
			management.setFesaRepositoryManagement(repository);
			if (args[1].equals("deliver-class")) {
				management.deliverFESAClass(fesaClass, args[3], project);
			} else {
				management.generateTestClient(project, fesaClass, new File(args[3]));
			}
			return;
		}
		File deployFile = new File(source, args[2] + FesaConstants.DEPLOY_EXTENSION);
		FesaDeployUnit deployUnit = new FesaDeployUnit(deployFile);
		configure(workspace, deployUnit.getFesaVersion());
		if (args[1].equals("deliver-deploy-unit")) {
			FesaLabDeployUnitManagement management = new FesaLabDeployUnitManagement();
			management.setFesaRepositoryManagement(repository);
			management.setDeployUnitSourceCodeManagement(new FesaLabDeployUnitSourceCodeManagement());
			management.deliverFESADeployUnit(deployUnit, args[3], project);
		} else {
			// same folder and fixed values as the local start scripts of FesaLabDeployUnitSourceCodeManagement
			for (File fec : FesaLabDeployUnitManagement.getFECs(deployUnit, deployFile)) {
				System.out.println(FesaLabDeployUnitManagement.createRemoteDebugDUStartScript(deployUnit, fec.getName(),
						project + File.separator + FesaConstants.FESA_GENERATED_DIRECTORY, args[3], deployFile,
						"aslCluster", "/opt/fesa/", "fesa-environment-gsi"));
			}
		}
	}

	/**
	 * Sets the workspace, loads the lab settings, configures them for the release and hands them
	 * to the host's configurator.
	 */
	public static FesaLabConfiguratorImpl configure(File workspace, String fesaVersion) throws FesaException {
		ResourcesPlugin.setWorkspaceRoot(workspace);
		FesaLabConfiguratorImpl lab = FesaLabConfiguratorImpl.getInstance();
		lab.initialize();
		lab.configure(fesaVersion);
		FesaConfigurator.getInstance().setLabConfigurator(lab);
		return lab;
	}
}
