package gsi.fesa.labcontrollayer;

/**
 * @description Contains all constants strings used in <i>FesaLab</i> libraries
 * and binary files
 */
public class FesaLabConstants {
	/**
	 * Might be included in the properties files in the
	 * <code>FESA_EXPORTBASE/FESA_RELEASE/resources/config</code> folder. Indicates
	 * where the <i>FESA</i> deploy units should be delivered.
	 */
	public static String FESA_RESOURCES = "FESA_RESOURCES";

	/**
	 * This a query that indicates where to deliver the different <i>FESA</i> delivery
	 * units. It is part of the command executed to deliver the <i>FESA</i> deploy unit.
	 */
	public static String FESA_DEPLOYUNIT_DELIVERY = "${EXPORTBASE}/arch/${CPU}/eqp_software/";
    
	/**
	 * <i>FESA</i> instance destination: this a query that indicates where
	 * the generated <i>FESA</i> instance files will be deliverd. It is part of the
	 * command executed to deliver the <i>FESA</i> deploy unit.
	 */
	public static String FESA_INSTANCE_DIRECTORY ="${EXPORTBASE}/data/${FEC}/${STATE}/fesa-data/";

	/**
	 * <i>FESA</i> instance destination on the FEC: this a query that indicates where
	 * the generated <i>FESA</i> instance files will be deliverd.
	 */
    public static String FESA_INSTANCE_DIRECTORY_FEC="/opt/fesa/data/${STATE}/fesa-data/";
    
    /**
     * <i>FESA</i> script destination: this a query that indicates where the start
     * scripts of the <i>FESA</i> deploy units deployed on a machine are located.
     */
    public static String FESA_STARTSCRIPT_DIRECTORY="${EXPORTBASE}/local/${FEC}/scripts/";
         
    /**
     * Base directory for new FESA location on machine producers.
     */
    public static String FESA_EXPORT4FEC_DIRECTORYBASE="/common/export/fesa/";
    
    /**
     * Base directory for FESA on the FEC.
     */
    public static String FESA_FEC_BASE_PATH="/opt/fesa/";
    
    /**
     * Base directory for FESA data on machine producers.
     */
    public static String FESA_EXPORT4FEC_DATADIRECTORYBASE="/common/fesadata/";
    
    /**
     * STuff needed for getting CPU list.
     */
	public static String CPUs = "CPUs";
	/**
	 * These constants, like the ones above, are keys in fesaLab.properties, not values. CPUs and
	 * ACCs are read as comma-separated lists.
	 */
	public static String ACCs = "ACCs";
	public static String JAVAWS_PATH = "JAVAWS_PATH";
	public static String FESA_NAVIGATOR = "FESA_NAVIGATOR";
	public static String DB_ENV = "DB_ENV";

    /**
     * Comma-separated lists that the configurator loads into hiddenAttributes, notRemoveElement
     * and notModifieElement.
     */
    public static String HIDDEN_ATTRIBUTES = "HIDDEN_ATTRIBUTES";
    public static String NOT_REMOVED = "NOT_REMOVED";
    public static String NOT_MODIFIED = "NOT_MODIFIED";

	/**
	 * Configuration file providing properties used by all the <i>lab</i> libraries
	 */
	public static String FESA_LAB_CONFIGURATION_FILE = "fesaLab.properties";
	
	/**
	 * Configuration file providing XPath properties
	 */
	public static String FESA_LAB_XPATH_FILE = "fesaXpath.properties";
	
	/**
	 * XML file containing the japc value type to java class mappings
	 */
	public static String FESA_JAPC_CODE_GENERATION = "lab/javaBeans/japcGenerationConfig.xml";
	
	/**
	 * XSLT template file for generating FESA delivery unit FEC timing XML
	 */
	public static String FESA_FEC_CREATION_TEMPLATE = "lab/deployment/FESA_FecTemplate.xslt";
	
	/**
	 * FEC naming convention
	 */
	public static String FESA_FEC_TEMPLATE = "${fecName}Timing.xml";
	
	/**
	 * Resources properties
	 */
	public static String FESA_WELCOMEPAGE = "FESA_WELCOMEPAGE";
	/**
	 * A ResourceBundle base name rather than a file name; the bundle is always loaded with
	 * Locale.ENGLISH, and getBundle throws MissingResourceException when it cannot be found.
	 */
	public static String FESAVIDEO_CONFIGURATION_FILE = "fesaVideo";
	public static String FESAVIDEO_VIDEOHOST = "FESAVIDEO_VIDEOHOST";

    
	/**
	 * Keys for the delivery include, XML and libs class settings; the raw strings are stored
	 * without splitting.
	 */
	public static String FESA_INCLUDES_CLASS = "FESA_INCLUDES_CLASS";
	public static String FESA_LIBS_CLASS = "FESA_LIBS_CLASS";
	public static String FESA_XML_CLASS = "FESA_XML_CLASS";

    public static String FESA_INHERITANCE_DIRECTORY = "FESA_INHERITANCE_DIRECTORY";
    /**
     * Comma-separated list of administrator names.
     */
    public static String ADMINS_LIST = "ADMINS_LIST";

	/**
	 * FESA timing simulation definition template used by FESA deliver scripts to
	 * deliver or undeliver timing simulator configuration file in FESA deploy
	 * unit folder
	 */
	public static String FESA_SIMTIMING = "/${FESA_RELEASE}/fesa-model-gsi/xml/templates/TimingSimulationConfigTemplate.xml";

	/**
	 * FESA server start script
	 */
	public static String FESA_DU_STARTSCRIPT = "start_${DUNAME}_${WHAT}_${CPU}.sh";
    /**
     * Uses the same placeholders as FESA_DU_STARTSCRIPT, so both names are filled in the same way.
     */
    public static String FESA_DU_STARTSCRIPT_REMOTEDEBUG = "start_remoteDebug_${DUNAME}_${WHAT}_${CPU}.sh";

	/**
	 * Build option: do not validate the xml files like deploy unit, design,
	 * instance and mapping-parameters
	 */
	public static boolean FESA_DONTVALIDATEXML = false;
	
	/**
	 * Build option: do not upgrade existing classes during XML generation from
	 * Java classes
	 */
	public static boolean FESA_DONTGENERATE = false;
	
	/**
	 * Build option: do not compile the Java classes during the project build
	 */
	public static boolean FESA_DONTCOMPILE = false;

	/**
	 * Build option: do not store the FESA classes in the radant repository
	 * during the project deliver
	 */
	public static boolean FESA_DONTCHECKREPOSITORY = false;

	/**
	 * Operational version
	 */
	public static String FESA_STATE_OPERATIONAL = "operational";
	
	/**
	 * Version in development
	 */
	public static String FESA_STATE_DEVELOPMENT = "development";
	
	/**
	 * Institute name
	 */
	public static String INSTITUTE = "GSI";
	
	
	/**
	 * Names of JVM system properties that can override the install group and delivery command
	 * defaults below.
	 */
	public static String FESA_INSTALL_GROUP_PREF = "fesa.group";
	public static String FESA_DELIVER_COMMAND_PREF = "fesa.install.command";
	/**
	 * Read once when the class is initialized, so setting the system property afterwards has no
	 * effect. These fields are non-final, so code elsewhere can still reassign them.
	 */
	public static String FESA_INSTALL_GROUP = System.getProperty(FESA_INSTALL_GROUP_PREF,"fesa");
	/**
	 * The default command has the group fixed as "fesa"; overriding fesa.group alone does not
	 * change it.
	 */
	public static String FESA_DELIVER_CMD = System.getProperty(FESA_DELIVER_COMMAND_PREF,"install -m 775 -g fesa");
	
	/**
	 * Folder where the FESA start scripts are located
	 */
	public static String FESA_STARTSCRIPT_FOLDER = "script";
	
	/**
	 * FESA SVN repository
	 */
	public static String FESA_SVN_REPO_CLASS = "FESA_SVN_REPO_CLASS";
	/**
	 * Per-key values are passed through setters on the configurator; the two SVN list keys below
	 * are comma-separated.
	 */
	public static String FESA_SVN_REPO_DEPLOYUNIT = "FESA_SVN_REPO_DEPLOYUNIT";
	public static String SVN_ACCEPTED_EXTENSIONS = "SVN_ACCEPTED_EXTENSIONS";
	public static String SVN_IGNORE_DIRECTORIES = "SVN_IGNORE_DIRECTORIES";
	
	public static String FESA_DEPLOYUNIT_DELIVERY_ERROR = "An error occurred while delivering the FESA deploy-unit.";
	
	public static String FESA_CLASS_DOCUMENTATION_LOCATION = "https://www-docs.example/dav/fesa/classes";
	/**
	 * Compared with the SVN_IGNORE_DIRECTORIES property, this list is built in and does not come
	 * from configuration.
	 */
	public static String[] FESA_WORKSPACE_IGNORED_DIRECTORIES = { ".settings", "bin", "build" };
	/**
	 * Regular expression matched against file names; it is only anchored when the whole name must
	 * match, as with String.matches, so "a.cpp" matches but "a.cpp.bak" does not.
	 */
	public static String FESA_WORKSPACE_ACCEPTED_FILE_EXTENSIONS_PATTERN = ".*\\.(cpp|h|xml|xsd|design|deploy|instance|xmldoc|specific|docs|html)";
}
