// Stand-in for the host framework's constants: file extensions, project folders and the
// placeholders of the delivery paths.
package cern.fesa.controllayer;

public class FesaConstants {
	public static final String H_EXTENSION = ".h";
	public static final String DEPLOY_EXTENSION = ".deploy";
	public static final String CLASS_EXTENSION = ".design";
	public static final String INSTANTIATE_EXTENSION = ".instance";
	public static final String FESA_SRC_DIRECTORY = "src";
	public static final String FESA_GENERATED_DIRECTORY = "generated";
	public static final String FESA_XML_DIRECTORY = "xml";
	public static final String FESA_COMMON_DIRECTORY = "common";
	public static final String FESA_RT_DIRECTORY = "RealTime";
	public static final String FESA_SERVER_DIRECTORY = "Server";
	public static final String FESA_CLASSSTATE_DEVELOPMENT = "development";
	public static final String FESA_HTML_DOC_NAME = "${className}.html";
	public static final String FESA_RELEASE_PARAMETER = "FESA_RELEASE";
	public static final String FESA_DELIVERY_PATH_FESA_CLASS_NAME = "CLASS_NAME";
	public static final String FESA_DELIVERY_PATH_FESA_CLASS_VERSION = "CLASS_VERSION";
	public static final String FESA_DELIVERY_PATH_CPU = "CPU";
	public static final String CDT_TOOLCHAIN = "CDT_TOOLCHAIN";
}
