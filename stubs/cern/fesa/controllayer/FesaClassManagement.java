// Stand-in for the host framework's class management. The host's own C++ code generation is not
// rebuilt: the class project's sources are taken as they are.
package cern.fesa.controllayer;

import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;

import java.io.File;

import org.apache.log4j.Logger;

public class FesaClassManagement {
	private static final Logger LOGGER = Logger.getLogger(FesaClassManagement.class);

	public void synchronizeSourceCode(FesaClass fesaClass, File classDirectory) throws FesaException {
		LOGGER.info("Source code of " + fesaClass.getName() + " in " + classDirectory + " is taken as it is.");
	}
}
