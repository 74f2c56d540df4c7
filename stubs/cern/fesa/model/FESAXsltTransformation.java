// Stand-in for the host framework's XSLT transformation: one compiled template and the pattern of
// the file it writes; ${...} in the pattern is filled from the replacements.
package cern.fesa.model;

import cern.fesa.controllayer.FesaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class FESAXsltTransformation {
	private final Templates templates;
	private final String output;

	public FESAXsltTransformation(Templates templates, String output) {
		this.templates = templates;
		this.output = output;
	}

	public void applyTemplate(FesaClass fesaClass, String outputDir, Map<String, String> replacements,
			Map<String, String> params) throws TransformerException, IOException {
		Transformer transformer = templates.newTransformer();
		for (Map.Entry<String, String> param : params.entrySet()) {
			transformer.setParameter(param.getKey(), param.getValue());
		}
		File file = new File(outputDir, FesaUtils.replaceParameters(output, replacements));
		try (OutputStream out = new FileOutputStream(file)) {
			transformer.transform(new DOMSource(fesaClass.getDesign()), new StreamResult(out));
		}
	}
}
