/*
 * Delivers a FESA class for a CPU. It can regenerate and rebuild the sources, and for an
 * operational class it checks the version-control repository and lets the user abort. It then
 * copies the design file, the generated view XML, the header files and the static library into
 * delivery paths built from configured templates, plus per-FEC instance files for operational
 * classes. It also builds a test-client jar: XSLT templates from the JAPC configurator singleton
 * write a fresh project under tmp, which is then compiled and moved. The repository manager comes
 * in through a setter and must be set before an operational class is delivered with repository
 * checks on.
 */
package gsi.fesa.labcontrollayer;

import cern.fesa.controllayer.FesaClassManagement;
import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaLabConfigurator;
import cern.fesa.controllayer.FesaRepositoryConfigurator;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.dao.IFesaClassDAO;
import cern.fesa.model.FESAXsltTransformation;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;
import cern.fesa.repository.IFesaRepositoryManagement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

@SuppressWarnings("unused")
public class FesaLabClassManagement extends FesaClassManagement {

	private IFesaClassDAO fesaClassDAO;

	private static final Logger LOGGER=Logger.getLogger(FesaLabClassManagement.class);

	/**
	 * Delivers all required FESA class file to a pre-configured location e.g.
	 * repository, local directory,...
	 */
	public void deliverFESAClass(FesaClass fesaClass, String cpu, File sourceDirectory) throws FesaException,
			TransformerException, IOException, SAXNotRecognizedException, SAXNotSupportedException {
		LOGGER.info("Delivering class " + fesaClass.getName());
		String state;

		// The state string chosen here decides the later steps: only the operational state runs
		// the repository checks and instance delivery.
		if (fesaClass.isOperational())
			state = FesaLabConstants.FESA_STATE_OPERATIONAL;
		else
			state = FesaLabConstants.FESA_STATE_DEVELOPMENT;

		String fesaClassName = fesaClass.getName();

		// With compilation on, the sources are regenerated, cleaned and built for the given cpu
		// before anything is copied, so the delivered library reflects this run.
		if (!FesaLabConstants.FESA_DONTCOMPILE) {
			LOGGER.info("Generating source code");
			synchronizeSourceCode(fesaClass, sourceDirectory);
			LOGGER.info("Cleaning directories");
			// Only runtime and interrupt failures from the clean and build steps become a
			// compilation FesaException. Exceptions from synchronizeSourceCode lie outside this
			// try and propagate unchanged.
			try {
				FesaUtils.makeClean(sourceDirectory, cpu);
				LOGGER.info("Compiling source code");
				FesaUtils.make(sourceDirectory, cpu);
			} catch (RuntimeException e1) {
				LOGGER.error(e1.getMessage(),e1.fillInStackTrace());
				throw new FesaException(FesaException.SOURCE_CODE_COMPILATION_ERROR);
			} catch (InterruptedException e1) {
				LOGGER.error(e1.getMessage(),e1.fillInStackTrace());
				throw new FesaException(FesaException.SOURCE_CODE_COMPILATION_ERROR);
			}
		} else
			LOGGER.info("Generation of class source code is turned off.");

		File classDirectory = sourceDirectory;
		// The configured class root and the class name are joined with File.separator; for
		// example, root R and class Foo give R/Foo on a Unix-like system.
		String repositoryURL = FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoClass() + File.separator
				+ fesaClassName;

		FesaRepositoryConfigurator fesaRepositoryConfigurator = FesaConfigurator.getInstance()
				.getRepositoryConfigurator();
		String login = fesaRepositoryConfigurator.getLogin();
		String password = fesaRepositoryConfigurator.getPassword();

		// An operational class is rejected here when its class URL is not under version control;
		// the error reports the local class directory.
		if (!FesaLabConstants.FESA_DONTCHECKREPOSITORY) {
			if (state.equals(FesaLabConstants.FESA_STATE_OPERATIONAL)
					&& !fesaRepositoryManagement.checkProjectUnderVersionControl(repositoryURL, login, password)) {
				throw (new FesaException(FesaException.MANDATORY_RESOURCE_NOT_IN_REPOSITORY,
						new String[] { classDirectory.getAbsolutePath() }));
			}
		} else
			LOGGER.info("Repository check is turned off.");

		// The path is <design directory>/<class name><CLASS_EXTENSION>. Later it serves only as
		// the anchor that deliverInstances uses to find the test directory.
		File designDirectory = FesaUtils.getDesignDirectory(classDirectory);
		File design = new File(designDirectory.getAbsolutePath() + File.separator + fesaClassName
				+ FesaConstants.CLASS_EXTENSION);

		if (!FesaLabConstants.FESA_DONTCHECKREPOSITORY) {
			if (state.equals(FesaLabConstants.FESA_STATE_OPERATIONAL)) {
				String repositoryPath = FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoClass()
						+ File.separator + fesaClassName;

				// Records on the class object the same root-plus-name path that was just checked
				// as repositoryURL.
				fesaClass.setRepositoryPath(repositoryPath);

				// A non-null, non-empty result lists files in the design directory that the
				// repository manager reports as not under version control. Each path is printed to
				// standard output before the user is asked.
				List<File> files = fesaRepositoryManagement.checkResourceUnderVersionControl(designDirectory, true);

				if (files != null && files.size() > 0) {
					for (File f : files) {
						System.out.println(f.getAbsolutePath());
					}

					// Blocks until the user answers. With a null parent the dialog uses a default
					// frame, so a display must be available.
					int result = JOptionPane.showConfirmDialog(null,
							"There are files that are not under the control version. Do you want to continue?",
							"Repository", JOptionPane.OK_CANCEL_OPTION);

					// Only OK continues; closing the dialog cancels as well.
					if (result != JOptionPane.OK_OPTION) {
						// Returning here skips source and instance delivery, and the method still
						// ends normally without an exception.
						return;
					}
				}

			}
		} else
			LOGGER.info("Repository check is turned off.");

		// Sources are delivered in both states, but instance files only for operational classes. A
		// FesaException is rethrown unchanged.
		try {
			deliverSources(fesaClass, sourceDirectory, cpu);
			if (state.equals(FesaLabConstants.FESA_STATE_OPERATIONAL))
				deliverInstances(fesaClass, design);

		} catch (FesaException e) {

			throw e;
		}

	}

	/**
	 * Delivers the instance files.
	 */
	protected void deliverInstances(FesaClass fesaClass, File classFile) throws FesaException {
		// The design file's absolute path is mapped to a workspace IFile and back to a File to
		// find the test directory. getFileForLocation returns null for a path outside the
		// workspace, so the design file must lie inside a workspace project.
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IPath location = Path.fromOSString(classFile.getAbsolutePath());
		IFile file = workspace.getRoot().getFileForLocation(location);
		File test = FesaUtils.getTestDirectory(file.getLocation().toFile());

		FesaConfigurator config = FesaConfigurator.getInstance();
		// Each pass fills EXPORTBASE, STATE and FEC in this template. The filled path must end
		// with a separator, because the instance file name is appended to it directly.
		String deliveryPath = FesaLabConstants.FESA_INSTANCE_DIRECTORY;
		// Each directory returned for the test directory counts as one FEC and gets its own copy
		// of the instance file.
		File[] fecs = FesaUtils.getFECDirectories(test);

		HashMap<String, String> replacements = new HashMap<String, String>();
		replacements.put("EXPORTBASE", FesaLabConstants.FESA_EXPORT4FEC_DIRECTORYBASE);
		String state;

		if (fesaClass.isOperational()) {
			state = FesaLabConstants.FESA_STATE_OPERATIONAL;
		} else {
			state = FesaLabConstants.FESA_STATE_DEVELOPMENT;
		}

		// The delivery path template holds this class's state as ${STATE}.
		replacements.put("STATE", state);

		for (File r : fecs) {

			replacements.remove("FEC");
			// One map serves every iteration: FEC is overwritten on each pass, while EXPORTBASE
			// and STATE stay fixed.
			replacements.put("FEC", r.getName());
			String path = FesaUtils.replaceParameters(deliveryPath, replacements);
			// The target directory is created before the copy so the file has somewhere to land.
			FesaUtils.createDirectory(path);
			path += fesaClass.getName();
			path += "DeviceData.instance";

			// For FEC directory fec1 and class Foo, the source is
			// <test>/fec1/FooDeviceData.instance and the target is <filled
			// path>FooDeviceData.instance.
			String instance = test.getAbsolutePath() + "/" + r.getName() + "/" + fesaClass.getName();

			instance += "DeviceData.instance";
			try {
				// An IOException ends the loop. FECs after the failing one get no instance file,
				// and copies already made stay in place.
				FesaUtils.copy(new File(instance), new File(path));
			} catch (IOException e) {
				throw new FesaException("Could not copy " + instance + " to " + path + ": " + e.getMessage());
			}

		}
	}

	/**
	 * Delivers the sources.
	 */
	protected void deliverSources(FesaClass fesaClass, File sourceDirectory, String cpu) throws FesaException {

		// The list is reused: first for the XML delivery, then cleared and refilled for the
		// library.
		List<File> sourceFiles = new ArrayList<File>();
		HashMap<String, String> parameters = new HashMap<String, String>();

		// These parameters fill all three configured delivery templates (XML, includes, libs). The
		// numeric class version is turned into a string by concatenation.
		parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, fesaClass.getFesaVersion());
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_NAME, fesaClass.getName());
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_CPU, cpu);
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_VERSION, fesaClass.getVersion() + "");

		FesaLabConfigurator fesaLabConfigurator = FesaConfigurator.getInstance().getLabConfigurator();

		String state;

		if (fesaClass.isOperational())
			state = FesaLabConstants.FESA_STATE_OPERATIONAL;
		else
			state = FesaLabConstants.FESA_STATE_DEVELOPMENT;

		parameters.put("STATE", state);

		String xmlDirectoryPath = FesaUtils.replaceParameters(fesaLabConfigurator.getDeliveryXMLClass(), parameters);

		// Each delivery directory is created from its filled template before any copy into it.
		File xmlDirectory = FesaUtils.createDirectory(xmlDirectoryPath);

		// Three files go to the XML directory: the class design file from src, and the
		// InheritedView and SchedulingView XML generated for the class.
		sourceFiles.add(new File(sourceDirectory + File.separator + FesaConstants.FESA_SRC_DIRECTORY + File.separator
				+ fesaClass.getName() + FesaConstants.CLASS_EXTENSION));

		sourceFiles.add(new File(sourceDirectory + File.separator + FesaConstants.FESA_GENERATED_DIRECTORY
				+ File.separator + FesaConstants.FESA_XML_DIRECTORY + File.separator + fesaClass.getName()
				+ "InheritedView.xml"));

		sourceFiles.add(new File(sourceDirectory + File.separator + FesaConstants.FESA_GENERATED_DIRECTORY
				+ File.separator + FesaConstants.FESA_XML_DIRECTORY + File.separator + fesaClass.getName()
				+ "SchedulingView.xml"));

		FesaLabUtils.copyFiles(sourceFiles.toArray(new File[sourceFiles.size()]), xmlDirectory);

		String includeDirectoryPath = FesaUtils.replaceParameters(fesaLabConfigurator.getDeliveryIncludesClass(),
				parameters);

		File includeDirectory = FesaUtils.createDirectory(includeDirectoryPath);

		// The common, rt and server subdirectories of src are each mirrored one level under the
		// include directory.
		List<String> includeDirectories = new ArrayList<String>();

		includeDirectories.add(FesaConstants.FESA_COMMON_DIRECTORY);
		includeDirectories.add(FesaConstants.FESA_RT_DIRECTORY);
		includeDirectories.add(FesaConstants.FESA_SERVER_DIRECTORY);

		FesaHeaderFile filter = new FesaHeaderFile();

		for (String s : includeDirectories) {
			File tmp = new File(includeDirectory.getAbsolutePath() + File.separator + s);

			// A single mkdir is enough here, because the parent include directory was created just
			// above.
			if (!tmp.exists())
				tmp.mkdir();

			File localTmp = new File(
					sourceDirectory + File.separator + FesaConstants.FESA_SRC_DIRECTORY + File.separator + s);
			// listFiles returns null when the local subdirectory is missing or unreadable. That
			// case and an empty result both skip the copy, leaving an empty target directory.
			File[] headerFiles = localTmp.listFiles(filter);
			if (headerFiles != null && headerFiles.length > 0) {
				FesaLabUtils.copyFiles(headerFiles, tmp);
			}

		}

		String libDirectoryPath = FesaUtils.replaceParameters(fesaLabConfigurator.getDeliveryLibsClass(), parameters);
		File libDirectory = FesaUtils.createDirectory(libDirectoryPath);

		sourceFiles.clear();

		// For cpu L and class Foo, the library is <source>/build/lib/L/libfesa-class-Foo.a.
		sourceFiles.add(new File(sourceDirectory.getAbsolutePath() + File.separator + "build" + File.separator + "lib"
				+ File.separator + cpu + File.separator + "libfesa-class-" + fesaClass.getName() + ".a"));

		FesaLabUtils.copyFiles(sourceFiles.toArray(new File[sourceFiles.size()]), libDirectory);

	}

	/**
	 * Generates an executable code that works as an generic test client.
	 */
	public void generateTestClient(File srcDirectory, FesaClass cl, File destinationDirectory) throws FesaException {
		// <src>/tmp is deleted and recreated, so files from an earlier run cannot end up in the
		// compiled project.
		File tmp = new File(srcDirectory.getAbsolutePath() + File.separator + "tmp");

		if (tmp.exists())
			FesaUtils.deleteDir(tmp);
		tmp.mkdir();

		File src = new File(tmp.getAbsolutePath() + File.separator + "src");
		src.mkdir();
		try {
			// A generation error stops here, so nothing is compiled from partial sources.
			generateJapcCode(src, cl);
		} catch (FileNotFoundException e) {
			// Each checked generation error is logged with its stack trace and rewrapped in a
			// FesaException that keeps only the message. A FesaException from generation passes
			// through unchanged.
			LOGGER.error(e.getMessage(),e);
			throw new FesaException(e.getMessage());
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage(),e);
			throw new FesaException(e.getMessage());
		} catch (URISyntaxException e) {
			LOGGER.error(e.getMessage(),e);
			throw new FesaException(e.getMessage());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(),e);
			throw new FesaException(e.getMessage());
		}

		// The whole tmp tree is compiled. Its src folder holds the generated code, and the
		// PROJECT_GENERATION templates write the project files into tmp itself.
		FesaLabUtils.compileJapcProject(tmp);

		File tmpJar = new File(tmp.getAbsolutePath() + File.separator + "build" + File.separator + "dist"
				+ File.separator + "tmp.jar");
		// The jar is moved to <destination>/<name><version>.jar, so class Foo at version 3 gives
		// Foo3.jar. A false result from renameTo is reported as a FesaException.
		if (!tmpJar.renameTo(new File(destinationDirectory.getAbsolutePath() + File.separator + cl.getName() + cl.getVersion()
				+ ".jar"))) {
			throw new FesaException("Could not move " + tmpJar + " to " + destinationDirectory);
		}

	}

	/**
	 * Generates the source code for JAPC.
	 */
	private void generateJapcCode(File directory, FesaClass cl) throws FesaException, FileNotFoundException,
			TransformerException, URISyntaxException, IOException {

		// Both maps are shared by all template groups, so a key set for one group stays set for
		// the later ones. For example, the last propertyName is still present when the enum, DM
		// and ROOT templates run.
		Map<String, String> params = new HashMap<String, String>();
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put("className", cl.getName());
		// The package directory ends in the lower-cased class name; class Foo gives
		// <directory>/java/gsi/fesa/japc/foo.
		File base = FesaUtils.createDirectory(directory.getAbsolutePath() + File.separator + "java" + File.separator
				+ "gsi" + File.separator + "fesa" + File.separator + "japc" + File.separator + cl.getName().toLowerCase());

		File adapters = new File(base.getAbsolutePath() + File.separator + "adapters");
		adapters.mkdir();
		// Each template group is looked up by its group name and the class's FESA version from the
		// shared JAPC configurator.
		FESAXsltTransformation[] adaptersTemplates = FesaJapcCodeGenerationConfigurator.getJapcInstance()
				.getTransformationTemplates(cl.getFesaVersion(), "PROPERTY_ADAPTERS");

		List<String> properties = cl.getProperties();

		// Every adapter template runs once per property. With an empty property list the adapters
		// directory still exists but stays empty.
		for (String p : properties) {
			params.put("propertyName", p);
			params.put("className", cl.getName());
			replacements.put("propertyName", p);

			for (FESAXsltTransformation t : adaptersTemplates) {
				t.applyTemplate(cl, adapters.getAbsolutePath(), replacements, params);
			}
		}

		File beans = new File(base.getAbsolutePath() + File.separator + "bean");
		beans.mkdir();
		FESAXsltTransformation[] beansTemplates = FesaJapcCodeGenerationConfigurator.getJapcInstance()
				.getTransformationTemplates(cl.getFesaVersion(), "PROPERTY_BEANS");

		// Beans follow the same per-property pattern as adapters and overwrite the same
		// propertyName keys.
		for (String p : properties) {
			params.put("propertyName", p);
			params.put("className", cl.getName());
			replacements.put("propertyName", p);

			for (FESAXsltTransformation t : beansTemplates) {
				t.applyTemplate(cl, beans.getAbsolutePath(), replacements, params);
			}
		}

		List<String> enumsElements = cl.getEnums();
		File enums = new File(base.getAbsolutePath() + File.separator + "enums");
		enums.mkdir();
		FESAXsltTransformation[] enumsTemplates = FesaJapcCodeGenerationConfigurator.getJapcInstance()
				.getTransformationTemplates(cl.getFesaVersion(), "ENUMS");

		// className is put into params only inside the property loops. If the class has no
		// properties, the enum, bitmap, DM and ROOT templates run without it.
		for (String e : enumsElements) {
			params.put("enumName", e);
			replacements.put("enumName", e);

			for (FESAXsltTransformation t : enumsTemplates) {
				t.applyTemplate(cl, enums.getAbsolutePath(), replacements, params);
			}
		}

		List<String> bitmapsElements = cl.getBitMaps();
		File bitmaps = new File(base.getAbsolutePath() + File.separator + "bitmaps");
		bitmaps.mkdir();
		FESAXsltTransformation[] bitmapsTemplates = FesaJapcCodeGenerationConfigurator.getJapcInstance()
				.getTransformationTemplates(cl.getFesaVersion(), "BITMAPS");

		for (String e : bitmapsElements) {
			params.put("bitmapName", e);
			replacements.put("bitmapName", e);

			for (FESAXsltTransformation t : bitmapsTemplates) {
				t.applyTemplate(cl, bitmaps.getAbsolutePath(), replacements, params);
			}
		}

		// DM templates run once, not per element, and write into dm/impl.
		File dm = new File(base.getAbsolutePath() + File.separator + "dm");
		dm.mkdir();

		File dmimpl = new File(dm.getAbsolutePath() + File.separator + "impl");
		dmimpl.mkdir();

		FESAXsltTransformation[] dmTemplates = FesaJapcCodeGenerationConfigurator.getJapcInstance()
				.getTransformationTemplates(cl.getFesaVersion(), "DM");

		for (FESAXsltTransformation t : dmTemplates) {
			t.applyTemplate(cl, dmimpl.getAbsolutePath(), replacements, params);
		}

		// ROOT templates write directly into the package base directory.
		FESAXsltTransformation[] srcTemplates = FesaJapcCodeGenerationConfigurator.getJapcInstance()
				.getTransformationTemplates(cl.getFesaVersion(), "ROOT");

		for (FESAXsltTransformation ft : srcTemplates) {
			ft.applyTemplate(cl, base.getAbsolutePath(), replacements, params);
		}

		FESAXsltTransformation[] templates = FesaJapcCodeGenerationConfigurator.getJapcInstance()
				.getTransformationTemplates(cl.getFesaVersion(), "PROJECT_GENERATION");

		// outputDir is added only now, so only the project-generation templates see it. They write
		// into the parent of directory, which must therefore exist; for generateTestClient that
		// parent is tmp.
		params.put("outputDir", directory.getAbsolutePath());

		for (FESAXsltTransformation ft : templates) {
			ft.applyTemplate(cl, directory.getParentFile().getAbsolutePath(), replacements, params);
		}

	}

	public void setFesaClassDAO(IFesaClassDAO fesaClassDAO) {
		this.fesaClassDAO = fesaClassDAO;
	}

	/**
	 * Both repository checks in deliverFESAClass call this manager, and only for operational
	 * classes with repository checks on.
	 */
	private IFesaRepositoryManagement fesaRepositoryManagement;

	public void setFesaRepositoryManagement(IFesaRepositoryManagement fesaRepositoryManagement) {
		this.fesaRepositoryManagement = fesaRepositoryManagement;
	}

	public void import210Class(DOMSource fesa210design, String fesaVersion, String className, String outputDir)
			throws FesaException {

	}

}
