// Stand-in for the host framework's template configurator: reads a code-generation config file
// from the class path and hands out its XSLT templates by release and group. Each <template> of
// the file names its group and output file pattern and holds one xsl:stylesheet, compiled with
// the file's URL as its base, so that document('') reaches the whole file.
package cern.fesa.controllayer;

import cern.fesa.model.FESAXsltTransformation;
import cern.fesa.model.FesaException;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FesaTemplateConfigurator {
	private static final Logger LOGGER = Logger.getLogger(FesaTemplateConfigurator.class);
	private static final String XSL = "http://www.w3.org/1999/XSL/Transform";

	private final Map<String, Map<String, List<FESAXsltTransformation>>> templates = new HashMap<String, Map<String, List<FESAXsltTransformation>>>();

	public void configure(String fesaVersion, String configFile) throws FesaException {
		Map<String, List<FESAXsltTransformation>> groups = new HashMap<String, List<FESAXsltTransformation>>();
		try {
			URL url = Thread.currentThread().getContextClassLoader().getResource(configFile);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			NodeList list = builder.parse(url.toString()).getElementsByTagName("template");
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			for (int i = 0; i < list.getLength(); i++) {
				Element template = (Element) list.item(i);
				Document stylesheet = builder.newDocument();
				stylesheet.appendChild(stylesheet.importNode(template.getElementsByTagNameNS(XSL, "stylesheet").item(0), true));
				groups.computeIfAbsent(template.getAttribute("group"), g -> new ArrayList<FESAXsltTransformation>())
						.add(new FESAXsltTransformation(transformerFactory.newTemplates(new DOMSource(stylesheet, url.toString())),
								template.getAttribute("output")));
			}
		} catch (Exception e) {
			LOGGER.error("Could not read " + configFile + ": " + e.getMessage(), e);
			throw new FesaException(FesaException.FESA_CONFIGURATION_ERROR);
		}
		templates.put(fesaVersion, groups);
	}

	public FESAXsltTransformation[] getTransformationTemplates(String fesaVersion, String group) {
		return templates.get(fesaVersion).getOrDefault(group, new ArrayList<FESAXsltTransformation>())
				.toArray(new FESAXsltTransformation[0]);
	}
}
