// Stand-in for the IDE's workspace file: the members that the lab layer calls.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IFile {
	IPath getLocation();
}
