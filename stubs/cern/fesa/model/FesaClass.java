// Stand-in for the host framework's class model, read from a class design file
// (<equipment-model>); its design document is the input of the code-generation templates.
package cern.fesa.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FesaClass {
	private final Document design;
	private String repositoryPath;

	public FesaClass(File designFile) throws FesaException {
		design = parse(designFile);
	}

	static Document parse(File file) throws FesaException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new FesaException("Could not read " + file + ": " + e.getMessage());
		}
	}

	/** Text of the first element with this name, or null. */
	static String text(Document document, String element) {
		Node node = document.getElementsByTagName(element).item(0);
		return node == null ? null : node.getTextContent().trim();
	}

	/** Names of the child elements of the first parent element whose tag starts with prefix. */
	private List<String> names(String parent, String prefix) {
		List<String> names = new ArrayList<String>();
		Node container = design.getElementsByTagName(parent).item(0);
		for (Node n = container == null ? null : container.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().startsWith(prefix)) {
				names.add(n.getAttributes().getNamedItem("name").getNodeValue());
			}
		}
		return names;
	}

	public Document getDesign() {
		return design;
	}

	public String getName() {
		return text(design, "class-name");
	}

	public String getVersion() {
		return text(design, "version");
	}

	public String getFesaVersion() {
		return text(design, "fesa-version");
	}

	public boolean isOperational() {
		return "operational".equals(text(design, "state"));
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public List<String> getProperties() {
		return names("interface", "");
	}

	public List<String> getEnums() {
		return names("custom-types", "enum");
	}

	public List<String> getBitMaps() {
		return names("custom-types", "bit-enum");
	}
}
