// Stand-in for the host framework's repository management interface.
package cern.fesa.repository;

import cern.fesa.model.FesaException;

import java.io.File;
import java.util.List;

public interface IFesaRepositoryManagement {
	boolean checkProjectUnderVersionControl(String url, String login, String password) throws FesaException;

	/** Returns the files under resource that are not in sync with the repository. */
	List<File> checkResourceUnderVersionControl(File resource, boolean recursive) throws FesaException;
}
