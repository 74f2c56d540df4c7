/*
 * Delivers lab FESA deploy units. deliverFESADeployUnit may generate and build the code, then
 * reads the unit's state from its XML. For operational units it checks the repository before
 * calling deliverDeployUnit. That method uploads class HTML documentation for operational units
 * and copies the built binaries into an export directory keyed by unit name and state. It then
 * creates a link named after the unit, and for each FEC directory under the test folder it writes
 * and copies start scripts and copies one instance file. The state string from
 * determineStateOfDeployUnit is reused as a path segment for binaries, instance files and scripts.
 * The static local and remote-debug builders write scripts that reach the binary and instance file
 * through relative paths.
 */
package gsi.fesa.labcontrollayer;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaDeployUnitManagement;
import cern.fesa.controllayer.FesaRepositoryConfigurator;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Node;

public class FesaLabDeployUnitManagement extends FesaDeployUnitManagement {

	private static final Logger LOGGER = Logger.
			getLogger(FesaLabDeployUnitManagement.class);
	
	
	/**
	 * Install group applied to the delivered per-unit directory and the unit link. It starts as
	 * the constant default and is replaced from the system property inside deliverDeployUnit, so
	 * its value persists between deliveries made through the same instance.
	 */
	private String installGroup = FesaLabConstants.FESA_INSTALL_GROUP;
	
	/**
	 * List all instantiation files within a specified directory.
	 * 
	 * @param fname Folder where instantiation files should be listed.
	 * @return the instantiation files.
	 */
	private static File[] listInstanceFiles( final String fname) {
		File dir = new File(fname);
		FilenameFilter textFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// The name is lowercased before the suffix test, so matching ignores case only as
				// far as INSTANTIATE_EXTENSION is itself lowercase.
				String lowercaseName = name.toLowerCase();
				if (lowercaseName.endsWith(FesaConstants.INSTANTIATE_EXTENSION) ) {
					return true;
				} else {
					return false;
				}
			}
		};

		// listFiles returns null, not an empty array, when the path is not a directory or cannot
		// be read, and that null is handed to the caller. An existing directory without matches
		// gives an empty array and no log line.
		File[] files = dir.listFiles(textFilter);

		if (files==null) {		
			LOGGER.info("Specified directory does not contain instantiation file: "+fname);
		}

		return files;
	}

	private static String determineStateOfDeployUnit(FesaDeployUnit fesaDeployUnit) {
		// determine state of deploy unit
		String deployUnitState = FesaConstants.FESA_CLASSSTATE_DEVELOPMENT;
		// The development constant is the fallback. It stays when the XPath query throws, in which
		// case the exception is only printed, and when no state element exists.
		Node node = null;
		try {
			// Looks up the first information/state element below any deploy-unit element of the
			// unit's XML document.
			node = XPathAPI.selectSingleNode(fesaDeployUnit.getXmlContent().getDocumentElement(), "//deploy-unit/information/state");
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		if (node!=null) {
			// The element text is taken as is, so an empty element yields an empty state, which
			// deliverFESADeployUnit treats as undetermined.
			deployUnitState=node.getTextContent();

		}
		return deployUnitState;
	}

	/**
	 * Performs the delivery for one unit and CPU. Operational units first get each class's HTML
	 * documentation uploaded, and upload problems are only logged. Next it collects the binary
	 * paths and handles start scripts and instance files per FEC. Finally it copies the binaries
	 * into the state directory and creates the link there. Failures to create the directory, copy
	 * the binaries or create the link show a message and raise FesaException.
	 */
	@Override
	protected void deliverDeployUnit(FesaDeployUnit fesaDeployUnit,
			File sourceDirectory, File deliveryDirectory,
			String cpu) throws FesaException {

		// The state drives both the documentation upload and the last segment of the binary
		// directory.
		String deployUnitState = determineStateOfDeployUnit(fesaDeployUnit);
		
		if (deployUnitState.equals(FesaLabConstants.FESA_STATE_OPERATIONAL)) {
			// upload class documentation
			
			List<FesaClass> fesaClasses = fesaDeployUnit.getClasses();
			for (FesaClass c : fesaClasses) {		
	
				LOGGER.info("Locate class documentation for "+c.getName());
				
				IWorkspace ws = ResourcesPlugin.getWorkspace();
				// Class projects are looked up by class name directly under the workspace root, as
				// root/<class>/<src dir>/<class><class extension>. FesaUtils derives the class and
				// doc folders from that file path.
				String path = ws.getRoot().getLocation().toOSString()+File.separator+c.getName()+File.separator+FesaConstants.FESA_SRC_DIRECTORY+File.separator;
				File classFolder = FesaUtils.getClassDirectory(new File
						(path+c.getName()+FesaConstants.CLASS_EXTENSION));
				File docDirectory = FesaUtils.getDocDirectory(classFolder, c.getName());

				HashMap<String,String> replacements = new HashMap<String, String>();
				// The doc file name is a template whose className parameter is filled from the
				// class being handled.
				replacements.put("className", c.getName());
				
				String classDocFileName = FesaUtils.replaceParameters(FesaConstants.FESA_HTML_DOC_NAME, replacements);
				
				File classHTMLDocFile = new File(docDirectory.getAbsolutePath()+File.separator+classDocFileName);
				// A missing HTML file is logged as an error but does not stop the delivery.
				if (classHTMLDocFile.exists()) {
					// upload to server
					String path2ClassDocFile = docDirectory.getAbsolutePath()+File.separator+classDocFileName;
					if (FesaLabUtils.upload2Server(path2ClassDocFile, FesaLabConstants.FESA_CLASS_DOCUMENTATION_LOCATION)) {
						LOGGER.info("Upload of "+path2ClassDocFile+" to "+FesaLabConstants.FESA_CLASS_DOCUMENTATION_LOCATION+"successful.");
					} else {
						LOGGER.error("Upload of "+path2ClassDocFile+" to "+FesaLabConstants.FESA_CLASS_DOCUMENTATION_LOCATION+" not successful.");
					}
				} else {
					LOGGER.error("HTML documentation for operational class "+c.getName()+" "+"is not existing.");
				}			
			}
		}

		// deliver executable
		List<File> binFiles = new ArrayList<File> ();
		String deployUnitName =  fesaDeployUnit.getDeployUnitName();

		HashMap<String,String> replacements = new HashMap<String, String>();
		replacements.put("EXPORTBASE", FesaLabConstants.FESA_EXPORT4FEC_DIRECTORYBASE);
		
		// deliverFESADeployUnit already built this path with EXPORTBASE and the CPU parameter
		// filled; here only EXPORTBASE is substituted again.
		String path = FesaUtils.replaceParameters(deliveryDirectory.getPath(), replacements);

		// Example: delivery path /exp/x86, unit Foo and state op give /exp/x86/Foo/op, joined with
		// the platform separator.
		File binDirectory = new File(path+
				File.separator+deployUnitName+File.separator+deployUnitState);
		
		LOGGER.info("sourceDirectory:"+sourceDirectory+" binDirectory:"+binDirectory);

		if (!binDirectory.exists()) {
			// try to create binary directory
			try {
				// A false result and both checked exceptions all end the delivery with a
				// FesaException. In the exception cases a message dialog is shown first.
				if ( !FesaLabUtils.createDirectory(binDirectory.getAbsolutePath()) ) {
					LOGGER.error("Delivery directory "+binDirectory.getAbsolutePath()+" could not be created.");
					throw new FesaException("Delivery directory "+binDirectory.getAbsolutePath()+" could not be created.");
				}
			} catch (IOException e) {
				LOGGER.error(e.getMessage());
				FesaLabUtils.showMessage(e.getMessage(),"Error");
				throw new FesaException(FesaException.FESA_DEPLOYUNIT_DELIVERY_ERROR);
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage());
				FesaLabUtils.showMessage(e.getMessage(),"Error");
				throw new FesaException(FesaException.FESA_DEPLOYUNIT_DELIVERY_ERROR);
			}
		}

		String installGroupPreferences = System.getProperty(FesaLabConstants.FESA_INSTALL_GROUP_PREF, FesaLabConstants.FESA_INSTALL_GROUP); 
		
		// The system property is re-read on every delivery and wins over the constant default
		// whenever the two differ. If the property is unset, the constant default is used.
		if (installGroup==null || (!installGroup.equals(installGroupPreferences))) {
			installGroup=installGroupPreferences;
		}

		// The group change targets the parent of the state directory, which is the per-unit
		// directory, not the state directory itself.
		FesaLabUtils.changeGroupTo(binDirectory.getParentFile(), installGroup, true);
		
		String binFileName = "";

		// Builds one path per executable entry: source parent/build/bin/cpu/, then the unit name,
		// the map value and -version. Example: parent /w/Foo, cpu x86, value _M and version 1.0
		// give /w/Foo/build/bin/x86/Foo_M-1.0. binFileName keeps only the last path built, and
		// that path is what deliverInstances receives.
		Map<String,String> execs = fesaDeployUnit.getExecutables();
		for (String exe : execs.keySet()) {
			binFileName = sourceDirectory.getParent()+File.separator+
			    "build"+File.separator+"bin"+File.separator+
			    cpu+File.separator+
			    fesaDeployUnit.getDeployUnitName()+
			    execs.get(exe)+"-"+fesaDeployUnit.getDeployUnitVersion();
			binFiles.add(new File(binFileName));
		}

		// deliver start scripts and instances
		File deployFile = new File(sourceDirectory + File.separator+fesaDeployUnit.getDeployUnitName()+FesaConstants.DEPLOY_EXTENSION);
		// FEC directories come from the test directory found next to the deploy file. Each FEC
		// gets two start scripts and its instance file.
		File[] fecs = getFECs(fesaDeployUnit, deployFile);
		
		for (File f : fecs) {
			
			// The cluster script gets the real CPU and the export base. The fec script below gets
			// an empty CPU and the FEC base path, and createDUStartScript picks its CPU-free
			// layout when the base contains /opt/.
			String startScript = createDUStartScript(fesaDeployUnit,f.getName(), sourceDirectory.getParent()+File.separator+FesaConstants.FESA_GENERATED_DIRECTORY, cpu, deployFile, "aslCluster",FesaLabConstants.FESA_EXPORT4FEC_DIRECTORYBASE, "global/etc/fesa/" );
			// An empty string is the failure result of createDUStartScript, so nothing is copied
			// in that case.
			if (!startScript.isEmpty()) {
				copyStartScript(startScript, f.getName());
			}
			
			String fecStartScript = createDUStartScript(fesaDeployUnit,f.getName(),sourceDirectory.getParent()+File.separator+FesaConstants.FESA_GENERATED_DIRECTORY,"",deployFile, "fec", FesaLabConstants.FESA_FEC_BASE_PATH, "global/etc/fesa/" );
			LOGGER.debug("Start script created: "+fecStartScript);
			if (!fecStartScript.isEmpty()) {
				copyStartScript(fecStartScript, f.getName());
			}
			// An interrupted instance delivery is only logged, and the loop moves on to the next
			// FEC. A FesaException from it still ends the whole delivery.
			try {
				deliverInstances(fesaDeployUnit,deployFile,f,binDirectory,binFileName);
			} catch (InterruptedException  e) {
				LOGGER.error(e.getMessage(),e.fillInStackTrace());
			}
		}

		try {
			LOGGER.info("Delivering deploy unit files to : "+binDirectory);
			
			// All collected binaries are copied into the same state directory.
			FesaLabUtils.copyFiles(binFiles.toArray(new File[binFiles.size()]), binDirectory);
			
		} catch (FesaException e) {
			LOGGER.error(e.getMessage(),e.fillInStackTrace());
			FesaLabUtils.showMessage(e.getMessage(),"Error");
			throw new FesaException(FesaException.FESA_DEPLOYUNIT_DELIVERY_ERROR);
		} 

		try {
		    // The link is created inside the state directory, named after the unit and pointing at
		    // the file name of the first collected binary. Its group is then set to installGroup
		    // as well.
		    FesaLabUtils.createSymbolicLink(binDirectory.getAbsolutePath(), binFiles.get(0).getName(), fesaDeployUnit.getDeployUnitName());
		 
            File link = new File(binDirectory.getAbsolutePath()+"/"+fesaDeployUnit.getDeployUnitName());

            FesaLabUtils.changeGroupTo(link, installGroup, true);
			
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			FesaLabUtils.showMessage(e.getMessage(),"Error");
			throw new FesaException(FesaException.FESA_DEPLOYUNIT_DELIVERY_ERROR);
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
			FesaLabUtils.showMessage(e.getMessage(),"Error");
			throw new FesaException(FesaException.FESA_DEPLOYUNIT_DELIVERY_ERROR);
		}
		}
	
	/**
	 * Copies a generated start script into the per-FEC start script directory and marks it
	 * executable. The directory comes from FESA_STARTSCRIPT_DIRECTORY with EXPORTBASE and FEC
	 * filled. Errors while creating it are only logged, and the copy is skipped without notice if
	 * the directory still does not exist.
	 */
	private void copyStartScript(String startScript, String FECname) throws FesaException {
			String startscriptDeliveryDirectory = FesaLabConstants.FESA_STARTSCRIPT_DIRECTORY;
			HashMap<String,String> replacements = new HashMap<String, String>();
			
			replacements.put("EXPORTBASE", FesaLabConstants.FESA_EXPORT4FEC_DIRECTORYBASE);
			replacements.put("FEC", FECname);
			
			String path = FesaUtils.replaceParameters(startscriptDeliveryDirectory, replacements);
			File startScriptDirectory = new File(path);
			
			try {
				FesaLabUtils.createDirectory(path);
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
			}
						
			// Keeps only the file name after the last separator, so /a/b/run_Foo.sh gives
			// run_Foo.sh.
			String name = startScript.substring(startScript.lastIndexOf(File.separator) + 1);
			
			if (startScriptDirectory.exists()) {
				FesaLabUtils.copyFile(startScript, path+File.separator+name);
				FesaLabUtils.makeFileExecutable(path+File.separator+name);
				LOGGER.info("Delivering deploy unit start script to : "+path);			
		} 
	}

	/**
	 * Resolves the deploy file through the Eclipse workspace root, so the file is expected to lie
	 * inside the workspace. The test directory is derived from its location, and the FEC
	 * directories are listed from that test directory.
	 */
	public static File[] getFECs(FesaDeployUnit fesaDeployUnit, File deployFile)
			throws FesaException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IPath location = Path.fromOSString(deployFile.getAbsolutePath());
		IFile file = workspace.getRoot().getFileForLocation(location);
		File test = FesaUtils.getTestDirectory(file.getLocation().toFile());
		File fecs[] = FesaUtils.getFECDirectories(test);
		return fecs;
	}

	/**
	 * Builds the instance delivery path for one FEC from FESA_INSTANCE_DIRECTORY. It fills
	 * EXPORTBASE with the data export base, STATE with the unit state and FEC with the matching
	 * directory name. It returns null when no FEC directory of that name exists.
	 */
	private static String getInstanceDeliveryPath(FesaDeployUnit fesaDeployUnit,
			File deployFile, String FECName) throws FesaException {
		
		String deliveryPath = FesaLabConstants.FESA_INSTANCE_DIRECTORY;

		File fecs[] = getFECs(fesaDeployUnit, deployFile);	

		HashMap<String,String> replacements = new HashMap<String, String>();
		replacements.put("EXPORTBASE", FesaLabConstants.FESA_EXPORT4FEC_DATADIRECTORYBASE);

		String state = determineStateOfDeployUnit(fesaDeployUnit);
		replacements.put("STATE", state);

		for (File r : fecs) {
			if (r.getName().equals(FECName)) {
				replacements.remove("FEC");
				replacements.put("FEC", r.getName());
				String path = FesaUtils.replaceParameters(deliveryPath, replacements);
				return path;
			}
		}
		
		return null;
	}

	/**
	 * Creates the instance delivery directory for the FEC. It then copies the first instantiation
	 * file found in the FEC directory to it; any further matching files are not delivered.
	 */
	protected void deliverInstances(FesaDeployUnit fesaDeployUnit,
			File deployFile, File fec, File binDirectory, String binFileName) throws FesaException, InterruptedException {

		String instanceDeliveryDirectory = getInstanceDeliveryPath(fesaDeployUnit, deployFile, fec.getName());
		
    	FesaUtils.createDirectory(instanceDeliveryDirectory);
		
		File instanceFiles[] = listInstanceFiles(fec.getPath());

		if (instanceFiles.length>0) {

			String path = instanceDeliveryDirectory;
			// The file name is appended to the delivery directory with no separator added in
			// between.
			path = path + instanceFiles[0].getName();

			// The source path is rebuilt from the FEC's parent and name, so it points into the
			// same directory as fec itself.
			String instance = fec.getParentFile().getAbsolutePath() + File.separator + fec.getName() + File.separator;
    		instance = instance + instanceFiles[0].getName();

			try {
				FesaUtils.copy(new File(instance),new File(path));
			} catch (IOException e) {				
				// Copy failures are rethrown as FesaException carrying both paths and the cause's
				// message.
				throw new FesaException("Could not copy " + instance + " to " + path + ": " + e.getMessage());
			}
			LOGGER.info("Delivering instance file "+instanceFiles[0].getName()+" to : "+path);			
		}
	}

	/**
	 * Writes the start script into the generated directory. Its name comes from the WHAT, DUNAME
	 * and CPU template parameters. It returns the script path, or "" if the folder cannot be made
	 * or the script cannot be written.
	 */
	private String createDUStartScript(FesaDeployUnit fesaDeployUnit, String fecName, String sourceDirectory,String cpu, File deployFile, String forWhat, String base, String where) {
		String scriptName = FesaLabConstants.FESA_DU_STARTSCRIPT;
		
		HashMap<String,String> replacements = new HashMap<String, String>();
		replacements.put("WHAT", forWhat);
		replacements.put("DUNAME", fesaDeployUnit.getDeployUnitName());
		replacements.put("CPU", cpu);
		
		scriptName = FesaUtils.replaceParameters(scriptName, replacements);

		// The script folder lives below the generated directory that callers pass in as
		// sourceDirectory.
		File scrDir = new File(sourceDirectory+File.separator+FesaLabConstants.FESA_STARTSCRIPT_FOLDER);

		// create script directory, if necessary
		if (!scrDir.exists()) {
			if (!scrDir.mkdirs()) {
				LOGGER.error("Script folder could not be created: "+scrDir.getAbsolutePath());
				return "";
			} else {
				LOGGER.info("Script folder created: "+scrDir.getAbsolutePath());
			}
		}
		
		// create destination file
		if (scrDir.exists()) {
			// Any old script is deleted and an empty file is created first, with failures only
			// logged. The FileWriter below opens and truncates the same path again.
			File f = new File(scrDir.getAbsolutePath()+File.separator+scriptName);
			if (f.exists()) {
				f.delete();
			}
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					LOGGER.error("Start script "+f.getAbsolutePath()+" could not be created");
				}
			}			
		}
		
		try (FileWriter fstream = new FileWriter(scrDir.getAbsolutePath()+File.separator+scriptName);
			BufferedWriter out = new BufferedWriter(fstream)) {

			// The fec variant gets a /bin/sh shebang and aslCluster gets bash. Any other forWhat
			// value produces no shebang line.
			if (forWhat.equals("fec")) out.write("#!/bin/sh\n");
			else if (forWhat.equals("aslCluster")) out.write("#!/bin/bash\n");
			// With set -u, references to unset variables abort the script. That is why
			// LD_LIBRARY_PATH is extended with the ${VAR:+...} form, which expands to nothing when
			// the variable is unset.
			out.write("set -u\n\n");
			out.write("# Automatically generated start script for FESA3 Deploy Unit "+fesaDeployUnit.getDeployUnitName()+"\n");
			out.write("# Please note that this script will be overwritten during the deployment process.\n\n");

			String deployUnitState = determineStateOfDeployUnit(fesaDeployUnit);

			String deployUnitDirectory = base;
			// A base containing /opt/ selects the layout without a CPU segment. Example: base /x/,
			// cpu x86, unit Foo and state op give /x/arch/x86/eqp_software/Foo/op/. Base /opt/f/
			// gives /opt/f/arch/eqp_software/Foo/op/.
			if (base.contains("/opt/")) {
				deployUnitDirectory = deployUnitDirectory + "arch/"+"eqp_software/";
			} else {
				deployUnitDirectory = deployUnitDirectory + "arch/"+cpu+"/eqp_software/";
			}

			deployUnitDirectory = deployUnitDirectory + fesaDeployUnit.getDeployUnitName();
			deployUnitDirectory = deployUnitDirectory + File.separator;
			deployUnitDirectory = deployUnitDirectory + deployUnitState;
			deployUnitDirectory = deployUnitDirectory + File.separator;
			
			if (base.contains("/opt/")) {
				out.write("export LD_LIBRARY_PATH=/usr/lib/:/opt/fesa/arch/lib/:${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}\n\n");
			} else {
				out.write("export LD_LIBRARY_PATH=/usr/lib/:"+"${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}\n\n");
			}
			
			// CFG_PATH joins base, where and the FESA version with no separator inserted. The
			// where value passed by deliverDeployUnit ends with a slash.
			out.write("CFG_PATH="+base+where+fesaDeployUnit.getFesaVersion()+"\n\n");
			out.write("BINARY_PATH="+deployUnitDirectory+"\n\n");

			out.write(". ${CFG_PATH}/fesa3_environment.conf\n");
			out.write("#Use symbolic link to available binary\n");
			// The binary is started through the link named after the unit, which deliverDeployUnit
			// creates in the state directory. exec replaces the shell, so the process keeps the
			// script's PID.
			out.write("exec ${BINARY_PATH}/"+fesaDeployUnit.getDeployUnitName()+" \\\n");
			out.write("-cfgcmw ${CFG_PATH}/cmw-rda.cfg \\\n");
			out.write("-cfglog ${CFG_PATH}/cmw-log.cfg \\\n");
			// The FESA configuration file name includes forWhat, giving for example fesa.fec.cfg
			// or fesa.aslCluster.cfg.
			out.write("-cfgfesa ${CFG_PATH}/fesa."+forWhat+".cfg \\\n");
			out.write("-cfgmsg ${CFG_PATH}/messages.cfg \\\n");
			out.write("-cfgmsglab ${CFG_PATH}/messagesGSI.cfg \\\n");

			String instanceFilePath = "";

			// For the /opt/ layout the instance directory comes from FESA_INSTANCE_DIRECTORY_FEC,
			// filled with the existing parameters plus STATE. Otherwise it is the export instance
			// delivery path for this FEC.
			if (base.contains("/opt/")) {
				instanceFilePath = FesaLabConstants.FESA_INSTANCE_DIRECTORY_FEC;
				
				String state = determineStateOfDeployUnit(fesaDeployUnit);
				replacements.put("STATE", state);
				
				instanceFilePath = FesaUtils.replaceParameters(instanceFilePath,replacements);
				
			} else {
				instanceFilePath = getInstanceDeliveryPath(fesaDeployUnit, deployFile, fecName);
			}
			
			// Example: directory /d, unit Foo and version 1.0 give /d/DeviceData_Foo_1.0 followed
			// by INSTANTIATE_EXTENSION.
			instanceFilePath = instanceFilePath + File.separator;

			instanceFilePath = instanceFilePath + "DeviceData_";
			instanceFilePath = instanceFilePath + fesaDeployUnit.getDeployUnitName();
			instanceFilePath = instanceFilePath + "_";
			instanceFilePath = instanceFilePath + fesaDeployUnit.getDeployUnitVersion();
			instanceFilePath = instanceFilePath + FesaConstants.INSTANTIATE_EXTENSION;

			out.write("-instance "+instanceFilePath+" \\\n");
			// Arguments given to the script are passed on to the binary after the generated
			// options.
			out.write(" \"$@\"");

			// Closing before makeFileExecutable flushes the buffered text to the file. The later
			// close by try-with-resources has no further effect.
			out.close();
			 			
			FesaLabUtils.makeFileExecutable(scrDir.getAbsolutePath()+File.separator+scriptName);
			
		} catch (IOException e) {
			LOGGER.error("Could not write start script "+sourceDirectory+File.separator+scriptName+": "+e.getMessage());
			return "";
		} catch (FesaException e) {
			LOGGER.error("Could not write start script "+sourceDirectory+File.separator+scriptName+": "+e.getMessage());
			return "";
		}
		
		// Callers treat an empty string as failure.
		return scrDir.getAbsolutePath()+File.separator+scriptName;
	}
	
	/**
	 * Writes a bash start script for running the unit from a local directory. The script name uses
	 * WHAT=local, and DUNAME is the full binary file name built from the last executable entry
	 * seen. Binary and instance paths in the script are relative, so it only works when started
	 * from a directory where ../../../build/bin/<cpu>/ and ./DeviceData_... resolve.
	 */
	public static String createLocalDUStartScript(FesaDeployUnit fesaDeployUnit, String fecName, String location, String cpu, File deployFile, String forWhat, String base, String where) {
		String scriptName = FesaLabConstants.FESA_DU_STARTSCRIPT;
		
		HashMap<String,String> replacements = new HashMap<String, String>();
		replacements.put("WHAT", "local");

		String binaryName = "";
		
		// With several executables, only the last one the map iterates over survives. With none,
		// binaryName stays empty.
		Map<String, String> map = fesaDeployUnit.getExecutables();
		for (String key : map.keySet()) {
			binaryName = fesaDeployUnit.getDeployUnitName()+map.get(key)+"-"+fesaDeployUnit.getDeployUnitVersion();
		}

		replacements.put("DUNAME", binaryName);
		replacements.put("CPU", cpu);
		
		scriptName = FesaUtils.replaceParameters(scriptName, replacements);

		File locationDir = new File(location);

		// create script directory, if necessary
		if (!locationDir.exists()) {
			if (!locationDir.mkdirs()) {
				LOGGER.error("Script folder could not be created: "+locationDir.getAbsolutePath());
				return "";
			} else {
				LOGGER.info("Script folder created: "+locationDir.getAbsolutePath());
			}
		}
		
		// create destination file
		if (locationDir.exists()) {
			File f = new File(locationDir.getAbsolutePath()+File.separator+scriptName);
			if (f.exists()) {
				f.delete();
			}
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					LOGGER.error("Start script "+f.getAbsolutePath()+" could not be created");
				}
			}			
		}
		
		try (FileWriter fstream = new FileWriter(locationDir.getAbsolutePath()+File.separator+scriptName);
			BufferedWriter out = new BufferedWriter(fstream)) {

			out.write("#!/bin/bash\n");
			out.write("set -u\n\n");
			out.write("# Automatically generated start script for FESA3 Deploy Unit "+fesaDeployUnit.getDeployUnitName()+"\n");
			out.write("# Please note that this script will be overwritten upon recreation.\n\n");

			// Message files and fesa3_environment.conf come from MSG_PATH under the export base.
			// The cmw, log and fesa configurations come from CFG_PATH, built from base and where.
			out.write("CFG_PATH="+base+where+fesaDeployUnit.getFesaVersion()+"\n\n");
			out.write("MSG_PATH="+FesaLabConstants.FESA_EXPORT4FEC_DIRECTORYBASE+"/global/etc/fesa/"+fesaDeployUnit.getFesaVersion()+"\n\n");

			out.write("export LD_LIBRARY_PATH=/usr/lib/:${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}\n\n");

			// BINARY_PATH is relative to the shell's working directory, not to the script's
			// location.
			out.write("BINARY_PATH="+"../../../build/bin/"+cpu+"/"+"\n\n");

			out.write(". ${MSG_PATH}/fesa3_environment.conf\n");
			out.write("#Use symbolic link to available binary\n");
			out.write("exec ${BINARY_PATH}/"+binaryName+" \\\n");
			out.write("-cfgcmw ${CFG_PATH}/cmw-rda.cfg \\\n");
			out.write("-cfglog ${CFG_PATH}/cmw-log.cfg \\\n");
			out.write("-cfgfesa ${CFG_PATH}/fesa."+forWhat+".cfg \\\n");
			out.write("-cfgmsg ${MSG_PATH}/messages.cfg \\\n");
			out.write("-cfgmsglab ${MSG_PATH}/messagesGSI.cfg \\\n");

			// Example: unit Foo and version 1.0 give ./DeviceData_Foo_1.0 plus
			// INSTANTIATE_EXTENSION, read from the working directory.
			String instanceFilePath = ".";

			instanceFilePath = instanceFilePath + File.separator;

			instanceFilePath = instanceFilePath + "DeviceData_";
			instanceFilePath = instanceFilePath + fesaDeployUnit.getDeployUnitName();
			instanceFilePath = instanceFilePath + "_";
			instanceFilePath = instanceFilePath + fesaDeployUnit.getDeployUnitVersion();
			instanceFilePath = instanceFilePath + FesaConstants.INSTANTIATE_EXTENSION;

			out.write("-instance "+instanceFilePath+" \\\n");
			out.write(" \"$@\"");
			
			out.close();
						
			FesaLabUtils.makeFileExecutable(locationDir.getAbsolutePath()+File.separator+scriptName);
			
		} catch (IOException e) {
			LOGGER.error("Could not create local start script "+location+File.separator+scriptName+": "+e.getMessage());
			return "";
		}
		
		return locationDir.getAbsolutePath()+File.separator+scriptName;
	}

	/**
	 * Same layout as the local script, but the name comes from FESA_DU_STARTSCRIPT_REMOTEDEBUG.
	 * The binary is launched under gdbserver listening on localhost port 10000, so a debugger can
	 * attach before the unit runs.
	 */
	public static String createRemoteDebugDUStartScript(FesaDeployUnit fesaDeployUnit, String fecName, String location, String cpu, File deployFile, String forWhat, String base, String where) {
		String scriptName = FesaLabConstants.FESA_DU_STARTSCRIPT_REMOTEDEBUG;
		
		HashMap<String,String> replacements = new HashMap<String, String>();
		replacements.put("WHAT", "local");
		
		String binaryName = "";
		
		Map<String, String> map = fesaDeployUnit.getExecutables();
		for (String key : map.keySet()) {
			binaryName = fesaDeployUnit.getDeployUnitName()+map.get(key)+"-"+fesaDeployUnit.getDeployUnitVersion();
		}

		replacements.put("DUNAME", binaryName);
		replacements.put("CPU", cpu);
		
		scriptName = FesaUtils.replaceParameters(scriptName, replacements);

		File locationDir = new File(location);

		// create script directory, if necessary
		if (!locationDir.exists()) {
			if (!locationDir.mkdirs()) {
				LOGGER.error("Script folder could not be created: "+locationDir.getAbsolutePath());
				return "";
			} else {
				LOGGER.info("Script folder created: "+locationDir.getAbsolutePath());
			}
		}
		
		// create destination file
		if (locationDir.exists()) {
			File f = new File(locationDir.getAbsolutePath()+File.separator+scriptName);
			if (f.exists()) {
				f.delete();
			}
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					LOGGER.error("Start script "+f.getAbsolutePath()+" could not be created");
				}
			}			
		}
		
		try (FileWriter fstream = new FileWriter(locationDir.getAbsolutePath()+File.separator+scriptName);
			BufferedWriter out = new BufferedWriter(fstream)) {

			out.write("#!/bin/bash\n");
			out.write("set -u\n\n");
			out.write("# Automatically generated remote debug start script for FESA3 Deploy Unit "+fesaDeployUnit.getDeployUnitName()+"\n");
			out.write("# Please note that this script will be overwritten upon recreation.\n\n");

			out.write("CFG_PATH="+base+where+fesaDeployUnit.getFesaVersion()+"\n\n");
			out.write("MSG_PATH="+FesaLabConstants.FESA_EXPORT4FEC_DIRECTORYBASE+"/global/etc/fesa/"+fesaDeployUnit.getFesaVersion()+"\n\n");

			out.write("export LD_LIBRARY_PATH=/usr/lib/:${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}\n\n");

			out.write("BINARY_PATH="+"../../../build/bin/"+cpu+"/"+"\n\n");

			out.write(". ${MSG_PATH}/fesa3_environment.conf\n");
			out.write("#Use symbolic link to available binary\n");
			// gdbserver is started without exec, so the shell stays the parent of the debug
			// session.
			out.write("gdbserver localhost:10000 ${BINARY_PATH}/"+binaryName+" \\\n");
			out.write("-cfgcmw ${CFG_PATH}/cmw-rda.cfg \\\n");
			out.write("-cfglog ${CFG_PATH}/cmw-log.cfg \\\n");
			out.write("-cfgfesa ${CFG_PATH}/fesa."+forWhat+".cfg \\\n");
			out.write("-cfgmsg ${MSG_PATH}/messages.cfg \\\n");
			out.write("-cfgmsglab ${MSG_PATH}/messagesGSI.cfg \\\n");

			String instanceFilePath = ".";

			instanceFilePath = instanceFilePath + File.separator;

			instanceFilePath = instanceFilePath + "DeviceData_";
			instanceFilePath = instanceFilePath + fesaDeployUnit.getDeployUnitName();
			instanceFilePath = instanceFilePath + "_";
			instanceFilePath = instanceFilePath + fesaDeployUnit.getDeployUnitVersion();
			instanceFilePath = instanceFilePath + FesaConstants.INSTANTIATE_EXTENSION;

			// Unlike the other scripts, no "$@" follows, so arguments given to this script are not
			// forwarded.
			out.write("-instance "+instanceFilePath);
			
			out.close();
						
			FesaLabUtils.makeFileExecutable(locationDir.getAbsolutePath()+File.separator+scriptName);
			
		} catch (IOException e) {
			LOGGER.error("Could not create remote debug start script "+location+File.separator+scriptName+": "+e.getMessage());
			return "";
		}
		
		return locationDir.getAbsolutePath()+File.separator+scriptName;
	}
	
	/**
	 * Only prints the method name to standard output; nothing is exported.
	 */
	@Override
	public void exportFesaDeployUnit(FesaDeployUnit fesaDeployUnit, String login)
			throws FesaException {
		System.out.println("FesaLabDeployUnitManagement.exportFesaDeployUnit()");
		
	}

	/**
	 * Entry point for a delivery. Unless the constant flags turn the steps off, it generates
	 * deployment code into the source directory and cleans and builds its parent for the CPU. It
	 * then reads the unit state, and an empty state only logs an error. Operational units must be
	 * under version control with every class in sync, unless the repository check is turned off.
	 * The delivery directory is FESA_DEPLOYUNIT_DELIVERY with EXPORTBASE and the CPU parameter
	 * filled.
	 */
	public void deliverFESADeployUnit (FesaDeployUnit fesaDeployUnit, String cpu, File deployDirectory) throws FesaException {
		File sourceDirectory = new File(deployDirectory.getAbsolutePath()+File.separator+FesaConstants.FESA_SRC_DIRECTORY);

		LOGGER.info("Delivering deploy-unit "+fesaDeployUnit.getDeployUnitName());

		if (!FesaLabConstants.FESA_DONTGENERATE) {
			LOGGER.info("Generating Deployment source code : "+sourceDirectory);
			generateDeploymentCode(fesaDeployUnit, sourceDirectory);
		} else {
			LOGGER.info("Generation of deployment source code is turned off.");
		}
		
		if (!FesaLabConstants.FESA_DONTCOMPILE) {
			LOGGER.info("Cleaning directories: "+sourceDirectory.getParentFile());
			
			try {
				// Clean runs before make, so the binaries copied later come from this build. Any
				// runtime, I/O or interrupt failure becomes a compilation error.
				FesaUtils.makeClean(sourceDirectory.getParentFile(),cpu);
				
				LOGGER.info("Compiling source code: "+sourceDirectory.getParentFile());
				
				FesaUtils.make(sourceDirectory.getParentFile(), cpu);
			} catch (RuntimeException e) {
				LOGGER.error(e.getMessage(),e.fillInStackTrace());
				throw new FesaException(FesaException.SOURCE_CODE_COMPILATION_ERROR);
			} catch (IOException e) {
				LOGGER.error(e.getMessage(),e.fillInStackTrace());
				throw new FesaException(FesaException.SOURCE_CODE_COMPILATION_ERROR);
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(),e.fillInStackTrace());
				throw new FesaException(FesaException.SOURCE_CODE_COMPILATION_ERROR);
			}
		} else {
			LOGGER.info("Compilation of source code is turned off");
		}
		
		String deployUnitState = determineStateOfDeployUnit(fesaDeployUnit);
		
		// Preparations for deployment
		// check for state and repository
		
		FesaRepositoryConfigurator fesaRepositoryConfigurator = FesaConfigurator.getInstance().getRepositoryConfigurator();
		
		String login = fesaRepositoryConfigurator.getLogin();
		String password = fesaRepositoryConfigurator.getPassword();

		// The deploy-unit repository URL is the configured base plus the unit name, joined with
		// the platform separator.
		String repositoryURL = FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoDeployUnit()+File.separator+fesaDeployUnit.getDeployUnitName();
		
		if (!deployUnitState.isEmpty()) {
			
			if (!FesaLabConstants.FESA_DONTCHECKREPOSITORY) {			
				// check if repository procedure is applicable
				if (deployUnitState.equals(FesaLabConstants.FESA_STATE_OPERATIONAL)) {
					// ensure that the deploy-unit project is under version control
					if (getFesaRepositoryManagement().checkProjectUnderVersionControl(repositoryURL, login, password)) {
						// ensure that all referenced classes are in the repository
						List<FesaClass> classes = fesaDeployUnit.getClasses();
						for (FesaClass fesaClass : classes) {							
							LOGGER.trace("Deploy-unit "+fesaDeployUnit.getDeployUnitName()+" contains "+fesaClass.getName());
							// Each class is mapped to a workspace project by name, so its local
							// files can be compared with the repository.
							IProject project = FesaLabUtils.retrieveProjectFromName(fesaClass.getName());
							
							String repositoryURLClass = FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoClass()+File.separator+fesaClass.getName();
							
							if (getFesaRepositoryManagement().checkProjectUnderVersionControl(repositoryURLClass, login, password)) {
								// Any local resource out of sync in a versioned class project
								// stops delivery, with the class name in the exception. A class
								// project that is not under version control is only logged.
								if (getFesaRepositoryManagement().checkResourceUnderVersionControl(project.getLocation().toFile(),true).size()>0) {
									LOGGER.error("FESA class project "+project.getName()+" contains sources that are not in sync with the repository.");
									throw new FesaException(FesaException.FESA_PROJECT_CONTAINS_UNVERSIONED_SOURCES,new String[] {fesaClass.getName()});
								}
							} else {
								LOGGER.error("FESA class project "+project.getName()+" is not under version control.");
							}
						}
						// For the deploy unit itself, unversioned files only trigger a
						// confirmation. Only OK continues; cancel or closing aborts silently.
						if (getFesaRepositoryManagement().checkResourceUnderVersionControl(sourceDirectory.getParentFile(), true).size()>0) {
							int result = JOptionPane.showConfirmDialog(null, "There are files that are not under the control version. Do you want to continue", "Repository", JOptionPane.OK_CANCEL_OPTION);
							if (result!=JOptionPane.OK_OPTION) {
								return;
							}							
						}
					} else { 
						// An operational unit whose own project is not under version control
						// cannot be delivered.
						throw new FesaException(FesaException.MANDATORY_RESOURCE_NOT_IN_REPOSITORY,new String[] {fesaDeployUnit.getDeployUnitName()});
					}
				}
			} else {
				LOGGER.info("Repository check is turned off.");
			}
			
			HashMap<String,String> replacements = new HashMap<String, String>();
			replacements.put("EXPORTBASE", FesaLabConstants.FESA_EXPORT4FEC_DIRECTORYBASE);
			replacements.put(FesaConstants.FESA_DELIVERY_PATH_CPU, cpu);

			String path = FesaUtils.replaceParameters(FesaLabConstants.FESA_DEPLOYUNIT_DELIVERY, replacements);
			File deliveryDirectory = new File(path);
			
			// Reached for every non-empty state, including non-operational units that skipped the
			// repository checks.
			deliverDeployUnit(fesaDeployUnit,sourceDirectory,deliveryDirectory,cpu);
		} else {			
			LOGGER.error("State of deploy-unit "+fesaDeployUnit.getDeployUnitName()+" could not be determined.");
		}
	}
}
