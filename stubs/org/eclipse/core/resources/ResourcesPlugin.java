// Stand-in for the IDE's resources plug-in: the workspace is a plain folder that the launcher
// names; each project is the folder of its name in it.
package org.eclipse.core.resources;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ResourcesPlugin {
	private static IPath root;

	public static void setWorkspaceRoot(File folder) {
		root = Path.fromOSString(folder.getAbsolutePath());
	}

	public static IWorkspace getWorkspace() {
		return () -> new IWorkspaceRoot() {
			public IPath getLocation() {
				return root;
			}

			public IFile getFileForLocation(IPath location) {
				return root.isPrefixOf(location) ? () -> location : null;
			}

			public IProject getProject(String name) {
				return new IProject() {
					public IPath getLocation() {
						// Always under the root; Eclipse allows projects elsewhere.
						return root.append(name);
					}

					public String getName() {
						return name;
					}
				};
			}
		};
	}
}
