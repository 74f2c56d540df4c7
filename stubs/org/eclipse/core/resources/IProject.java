// Stand-in for the IDE's project: the members that the lab layer calls.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IProject {
	IPath getLocation();

	String getName();
}
