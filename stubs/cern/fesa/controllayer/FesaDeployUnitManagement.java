// Stand-in for the host framework's deploy-unit management: holds the repository management and
// the deploy-unit source-code manager that the host hands in, and hands the deploy unit to the
// latter to generate its code.
package cern.fesa.controllayer;

import cern.fesa.controllayer.sourcecode.FesaDeployUnitSourceCodeManagement3;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.repository.IFesaRepositoryManagement;

import java.io.File;

public abstract class FesaDeployUnitManagement {
	private IFesaRepositoryManagement fesaRepositoryManagement;
	private FesaDeployUnitSourceCodeManagement3 deployUnitSourceCodeManagement;

	public IFesaRepositoryManagement getFesaRepositoryManagement() {
		return fesaRepositoryManagement;
	}

	public void setFesaRepositoryManagement(IFesaRepositoryManagement fesaRepositoryManagement) {
		this.fesaRepositoryManagement = fesaRepositoryManagement;
	}

	public void setDeployUnitSourceCodeManagement(FesaDeployUnitSourceCodeManagement3 deployUnitSourceCodeManagement) {
		this.deployUnitSourceCodeManagement = deployUnitSourceCodeManagement;
	}

	protected void generateDeploymentCode(FesaDeployUnit fesaDeployUnit, File sourceDirectory) throws FesaException {
		deployUnitSourceCodeManagement.generateDeployUnitCode(fesaDeployUnit, sourceDirectory);
	}

	protected abstract void deliverDeployUnit(FesaDeployUnit fesaDeployUnit, File sourceDirectory,
			File deliveryDirectory, String cpu) throws FesaException;

	public abstract void exportFesaDeployUnit(FesaDeployUnit fesaDeployUnit, String login) throws FesaException;
}
