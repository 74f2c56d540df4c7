// Stand-in for the IDE's workspace: the members that the lab layer calls.
package org.eclipse.core.resources;

public interface IWorkspace {
	IWorkspaceRoot getRoot();
}
