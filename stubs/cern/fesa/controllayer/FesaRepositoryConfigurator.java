// Stand-in for the host framework's repository settings: the login of the user who runs it and
// no password, which is what a local file:// repository takes.
package cern.fesa.controllayer;

public class FesaRepositoryConfigurator {
	public String getLogin() {
		return System.getProperty("user.name");
	}

	public String getPassword() {
		return "";
	}
}
