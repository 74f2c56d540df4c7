// Stand-in for the host framework's exception: a message code, or a plain message, with
// optional parameters.
package cern.fesa.model;

@SuppressWarnings("serial")
public class FesaException extends Exception {
	public static final String FESA_CONFIGURATION_ERROR = "FESA_CONFIGURATION_ERROR";
	public static final String SOURCE_CODE_COMPILATION_ERROR = "SOURCE_CODE_COMPILATION_ERROR";
	public static final String MANDATORY_RESOURCE_NOT_IN_REPOSITORY = "MANDATORY_RESOURCE_NOT_IN_REPOSITORY";
	public static final String FESA_DEPLOYUNIT_DELIVERY_ERROR = "FESA_DEPLOYUNIT_DELIVERY_ERROR";
	public static final String FESA_PROJECT_CONTAINS_UNVERSIONED_SOURCES = "FESA_PROJECT_CONTAINS_UNVERSIONED_SOURCES";

	public FesaException(String code) {
		super(code);
	}

	public FesaException(String code, String[] params) {
		super(code + ": " + String.join(", ", params));
	}
}
