// Stand-in for the host framework's deploy-unit model, read from a deploy-unit file
// (<deploy-unit>); its classes are the designs of the class projects in the workspace.
package cern.fesa.model;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FesaDeployUnit {
	private final Document xml;

	public FesaDeployUnit(File deployFile) throws FesaException {
		xml = FesaClass.parse(deployFile);
	}

	public String getDeployUnitName() {
		return FesaClass.text(xml, "deploy-unit-name");
	}

	public String getDeployUnitVersion() {
		return FesaClass.text(xml, "version");
	}

	public String getFesaVersion() {
		return FesaClass.text(xml, "fesa-version");
	}

	public Document getXmlContent() {
		return xml;
	}

	public List<FesaClass> getClasses() throws FesaException {
		File root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		List<FesaClass> classes = new ArrayList<FesaClass>();
		NodeList names = xml.getElementsByTagName("class-name");
		for (int i = 0; i < names.getLength(); i++) {
			String name = names.item(i).getTextContent().trim();
			File designDirectory = FesaUtils.getDesignDirectory(new File(root, name));
			classes.add(new FesaClass(new File(designDirectory, name + FesaConstants.CLASS_EXTENSION)));
		}
		return classes;
	}

	/** Executable kind (the element's name) to the file-name extension of its binary. */
	public Map<String, String> getExecutables() {
		Map<String, String> executables = new LinkedHashMap<String, String>();
		Node executable = xml.getElementsByTagName("executable").item(0);
		for (Node n = executable == null ? null : executable.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				executables.put(n.getNodeName(), n.getTextContent().trim());
			}
		}
		return executables;
	}
}
