// Stand-in for the host framework's lab configurator: the lab settings that a lab's
// implementation loads, and the accessors that the lab layer and the repository stand-in read.
package cern.fesa.controllayer;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class FesaLabConfigurator {
	protected String[] fesaResources;
	protected String dbEnv;
	protected String deliveryIncludesClass;
	protected String deliveryXMLClass;
	protected String deliveryLibsClass;
	protected String[] cpus;
	protected String[] accs;
	protected String cpu;
	protected String javawsPath;
	protected String navigatorPath;
	protected String welcomePageURL;
	protected String videoHostURL;
	protected ResourceBundle videos;
	protected List<String> hiddenAttributes;
	protected List<String> notRemoveElement;
	protected List<String> notModifieElement;
	protected List<String> admins;
	protected String inheritanceViewsDirectory;
	protected String fesaSVNrepoClass;
	protected String fesaSVNrepoDeployUnit;
	protected List<String> fesaSVNacceptedExtensions = new ArrayList<String>();
	protected List<String> fesaSVNignoreDirectories = new ArrayList<String>();
	protected String cdtToolchain;

	public String getCpu() {
		return cpu;
	}

	public String getDeliveryIncludesClass() {
		return deliveryIncludesClass;
	}

	public String getDeliveryXMLClass() {
		return deliveryXMLClass;
	}

	public String getDeliveryLibsClass() {
		return deliveryLibsClass;
	}

	public void setFesaSVNrepoClass(String fesaSVNrepoClass) {
		this.fesaSVNrepoClass = fesaSVNrepoClass;
	}

	public String getSVNrepoClass() {
		return fesaSVNrepoClass;
	}

	public void setFesaSVNrepoDeployUnit(String fesaSVNrepoDeployUnit) {
		this.fesaSVNrepoDeployUnit = fesaSVNrepoDeployUnit;
	}

	public String getSVNrepoDeployUnit() {
		return fesaSVNrepoDeployUnit;
	}

	public List<String> getSVNacceptedExtensions() {
		return fesaSVNacceptedExtensions;
	}

	public List<String> getSVNignoreDirectories() {
		return fesaSVNignoreDirectories;
	}
}
