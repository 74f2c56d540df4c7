/*
 * Loads the lab settings from the fesaLab.properties classpath resource into fields inherited from
 * FesaLabConfigurator, and sets a few JVM system properties. Callers get the shared object from
 * getInstance() and must call initialize() before reading any setting, because the constructor
 * sets nothing. The loader is initializeLabProperties(): comma-separated keys become arrays or
 * lists, single keys become strings, and setSystemProperties() runs partway through. configure()
 * hands the Japc code-generation setup to FesaJapcCodeGenerationConfigurator.
 */
package gsi.fesa.labcontrollayer;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaLabConfigurator;
import cern.fesa.model.FesaException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class FesaLabConfiguratorImpl extends FesaLabConfigurator {
	private static Logger LOGGER=Logger.getLogger(FesaLabConfiguratorImpl.class);
	/**
	 * Shared instance, created on the first getInstance() call and returned by every later call.
	 */
	private static FesaLabConfiguratorImpl labInstance;
	
	/**
	 * Protected so that callers go through getInstance().
	 */
	protected FesaLabConfiguratorImpl(){
	}
	/**
	 * FESA initialization
	 * 
	 * @throws FesaException
	 *             If an error occurs during intialization
	 */
	public void initialize() throws FesaException {
		initializeLabProperties();
	}
	
	/**
	 * Initializes LAB properties
	 * 
	 * @throws FesaException
	 *             If a configuration exception occurs
	 */
	private void initializeLabProperties() throws FesaException{
		// These four lists are rebuilt on each call, so a second initialize() replaces their
		// contents instead of appending.
		hiddenAttributes = new ArrayList<String>();
		notModifieElement = new ArrayList<String>();
		notRemoveElement = new ArrayList<String>();
		admins = new ArrayList<String>();
		Properties prop = new Properties();
		// getResourceAsStream returns null when the file is not on the classpath; the
		// NullPointerException from load() is caught as a RuntimeException below and reported as a
		// configuration error. The stream is closed however load() ends.
		 try(InputStream stream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(FesaLabConstants.FESA_LAB_CONFIGURATION_FILE)){
			prop.load(stream);
		}catch(IOException ioEx){
			LOGGER.error(ioEx.getMessage(), ioEx);
			throw new FesaException(FesaException.FESA_CONFIGURATION_ERROR);
		}catch(RuntimeException runEx){
			LOGGER.error(runEx.getMessage(), runEx);
			throw new FesaException(FesaException.FESA_CONFIGURATION_ERROR);
		}
		
		LOGGER.debug("Loading FESA lab properties ...");

		// Resources properties
		fesaResources = prop.getProperty(FesaLabConstants.FESA_RESOURCES).split(",");
		LOGGER.debug("Loaded property " +FesaLabConstants.FESA_RESOURCES );
		for(String resource:fesaResources){
			LOGGER.debug(resource);
		}
		// Single-valued keys simply stay null when absent from the file.
		dbEnv = prop.getProperty(FesaLabConstants.DB_ENV);
		LOGGER.debug("Loaded property " +FesaLabConstants.DB_ENV+" "+dbEnv);

		deliveryIncludesClass=prop.getProperty(FesaLabConstants.FESA_INCLUDES_CLASS);
		LOGGER.debug("Loaded property " +FesaLabConstants.FESA_INCLUDES_CLASS+" "+deliveryIncludesClass);

		deliveryXMLClass=prop.getProperty(FesaLabConstants.FESA_XML_CLASS);
		LOGGER.debug("Loaded property " +FesaLabConstants.FESA_XML_CLASS+" "+deliveryXMLClass);

		deliveryLibsClass=prop.getProperty(FesaLabConstants.FESA_LIBS_CLASS);
		LOGGER.debug("Loaded property " +FesaLabConstants.FESA_LIBS_CLASS+" "+deliveryLibsClass);

		cpus=prop.getProperty(FesaLabConstants.CPUs).split(",");
		LOGGER.debug("Loaded property " +FesaLabConstants.CPUs);
		for(String cpu:cpus){
			LOGGER.debug(cpu);
		}

		accs=prop.getProperty(FesaLabConstants.ACCs).split(",");
		LOGGER.debug("Loaded property " +FesaLabConstants.ACCs);
		for(String acc:accs){
			LOGGER.debug(acc);
		}

		javawsPath=prop.getProperty(FesaLabConstants.JAVAWS_PATH);
		LOGGER.debug("Loaded property " +FesaLabConstants.JAVAWS_PATH+" "+javawsPath);

		navigatorPath=prop.getProperty(FesaLabConstants.FESA_NAVIGATOR);
		LOGGER.debug("Loaded property " +FesaLabConstants.FESA_NAVIGATOR+" "+navigatorPath);

        welcomePageURL=prop.getProperty(FesaLabConstants.FESA_WELCOMEPAGE);
        LOGGER.debug("Loaded property " +FesaLabConstants.FESA_WELCOMEPAGE+" "+welcomePageURL);
        
        videoHostURL=prop.getProperty(FesaLabConstants.FESAVIDEO_VIDEOHOST);
        LOGGER.debug("Loaded property " +FesaLabConstants.FESAVIDEO_VIDEOHOST+" "+videoHostURL);

        // Looks up the fesaVideo bundle for English, falling back to the default locale and then
        // the base bundle; if none exists, getBundle throws MissingResourceException.
        videos = ResourceBundle.getBundle(FesaLabConstants.FESAVIDEO_CONFIGURATION_FILE, Locale.ENGLISH);
        
		// split never returns null, but it can return an empty array: ",".split(",") drops all
		// trailing empty strings and yields length 0, leaving cpu unset. "" yields one empty
		// element, so cpu becomes "".
		if(cpus!=null && cpus.length>0){
			cpu=cpus[0];
		}
		String []temp;
		temp=prop.getProperty(FesaLabConstants.HIDDEN_ATTRIBUTES).split(",");
		LOGGER.debug("Loaded property " +FesaLabConstants.HIDDEN_ATTRIBUTES);
		for(String s:temp){
			hiddenAttributes.add(s);
			LOGGER.debug(s);
		}

		temp=prop.getProperty(FesaLabConstants.NOT_REMOVED).split(",");
		LOGGER.debug("Loaded property " +FesaLabConstants.NOT_REMOVED);
		for(String s:temp){
			notRemoveElement.add(s);
			LOGGER.debug(s);
		}

		temp=prop.getProperty(FesaLabConstants.NOT_MODIFIED).split(",");
		LOGGER.debug("Loaded property " +FesaLabConstants.NOT_MODIFIED);
		for(String s:temp){
			notModifieElement.add(s);
			LOGGER.debug(s);
		}

		temp=prop.getProperty(FesaLabConstants.ADMINS_LIST).split(",");
		LOGGER.debug("Loaded property " +FesaLabConstants.ADMINS_LIST);
		for(String s:temp){
			admins.add(s);
			LOGGER.debug(s);
		}

		inheritanceViewsDirectory=prop.getProperty(FesaLabConstants.FESA_INHERITANCE_DIRECTORY);
		LOGGER.debug("Loaded property " +FesaLabConstants.FESA_INHERITANCE_DIRECTORY+" "+inheritanceViewsDirectory);
		// The system properties are set here, after the directory settings and before the SVN
		// settings are read.
		setSystemProperties();

		// The value is both stored in the field and passed to the inherited setter; the log line
		// reads it back through getSVNrepoClass().
		fesaSVNrepoClass=prop.getProperty(FesaLabConstants.FESA_SVN_REPO_CLASS);
		setFesaSVNrepoClass(fesaSVNrepoClass);
		LOGGER.debug("Loaded property " +FesaLabConstants.FESA_SVN_REPO_CLASS+" "+this.getSVNrepoClass());

		fesaSVNrepoDeployUnit=prop.getProperty(FesaLabConstants.FESA_SVN_REPO_DEPLOYUNIT);
		setFesaSVNrepoDeployUnit(fesaSVNrepoDeployUnit);
		LOGGER.debug("Loaded property " +FesaLabConstants.FESA_SVN_REPO_DEPLOYUNIT+" "+this.getSVNrepoDeployUnit());

		temp=prop.getProperty(FesaLabConstants.SVN_ACCEPTED_EXTENSIONS).split(",");
		LOGGER.debug("Loaded property " +FesaLabConstants.SVN_ACCEPTED_EXTENSIONS);
		for(String s:temp){
			// Unlike the four lists created at the top, this inherited list and the
			// ignore-directory list are not recreated in this method, so entries are added to
			// whatever they already hold.
			fesaSVNacceptedExtensions.add(s);
			LOGGER.debug(s);
		}
		
		temp=prop.getProperty(FesaLabConstants.SVN_IGNORE_DIRECTORIES).split(",");
		LOGGER.debug("Loaded property " +FesaLabConstants.SVN_IGNORE_DIRECTORIES);
		for(String s:temp){
			fesaSVNignoreDirectories.add(s);
			LOGGER.debug(s);
		}

		// This key comes from FesaConstants rather than FesaLabConstants, and it is stored without
		// logging.
		cdtToolchain=prop.getProperty(FesaConstants.CDT_TOOLCHAIN);
	} // InitializeLabProperties
	
	/**
	 * Get FesaLabConfigurator instance
	 * @return FesaLabConfigurator instance
	 */
	public static FesaLabConfiguratorImpl getInstance() {
		// The instance is created lazily; initialize() is not called here, so a fresh instance has
		// no settings loaded.
		if (labInstance == null) {
			labInstance = new FesaLabConfiguratorImpl();
		}
		return labInstance;
	}
	
	/**
	 * Configures FESA
	 * 
	 * @param fesaVersion
	 *            Release number of the Fesa framework to be configured
	 * @throws FesaException
	 *             If configuration of the Japc Code Generation fails
	 */
	public void configure(String fesaVersion) throws FesaException {
		// Passes the lab's Japc mapping file, lab/javaBeans/japcGenerationConfig.xml, together
		// with the requested release.
		FesaJapcCodeGenerationConfigurator.getJapcInstance().configure(fesaVersion, FesaLabConstants.FESA_JAPC_CODE_GENERATION);
	}

	/**
	 * Overwrites any earlier value of these four keys, including ones given on the command line
	 * with -D, for the whole JVM. The schema and model paths are relative strings, resolved by
	 * whatever code reads them.
	 */
	public void setSystemProperties(){
		System.setProperty("institute", FesaLabConstants.INSTITUTE);
		LOGGER.debug("Set property institute to "+FesaLabConstants.INSTITUTE);
		System.setProperty("fesa.metamodel.schema","design/design-gsi.xsd");
		LOGGER.debug("Set property fesa.metamodel.schema to "+ System.getProperty("fesa.metamodel.schema"));
		System.setProperty("fesa.deploy.unit.schema","deployment/deployment-gsi.xsd");
		LOGGER.debug("Set property fesa.deploy.unit.schema to "+System.getProperty("fesa.deploy.unit.schema"));
		System.setProperty("model.xml.location", "/fesa-model-gsi/xml/");
		LOGGER.debug("Set property model.xml.location to "+ System.getProperty("model.xml.location"));
	}
}
