// Stand-in for the IDE's workspace root: the members that the lab layer calls.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IWorkspaceRoot {
	IPath getLocation();

	/** The file at this location, or null when it lies outside the workspace. */
	IFile getFileForLocation(IPath location);

	IProject getProject(String name);
}
