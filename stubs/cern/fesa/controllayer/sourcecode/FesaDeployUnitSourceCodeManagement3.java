// Stand-in for the host framework's deploy-unit source-code manager: the host's own code
// generation is not rebuilt, a lab's manager writes what it generates.
package cern.fesa.controllayer.sourcecode;

import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;

import java.io.File;

import org.apache.log4j.Logger;

public abstract class FesaDeployUnitSourceCodeManagement3 {
	protected static final Logger LOGGER = Logger.getLogger(FesaDeployUnitSourceCodeManagement3.class);

	public abstract void generateDeployUnitCode(FesaDeployUnit deployUnit, File srcDirectory) throws FesaException;
}
