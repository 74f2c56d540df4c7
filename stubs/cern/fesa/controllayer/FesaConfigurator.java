// Stand-in for the host framework's configurator: the singleton through which the lab layer
// reaches the lab settings and the repository settings.
package cern.fesa.controllayer;

public class FesaConfigurator {
	private static final FesaConfigurator INSTANCE = new FesaConfigurator();

	private FesaLabConfigurator labConfigurator;
	private final FesaRepositoryConfigurator repositoryConfigurator = new FesaRepositoryConfigurator();

	public static FesaConfigurator getInstance() {
		return INSTANCE;
	}

	public FesaLabConfigurator getLabConfigurator() {
		return labConfigurator;
	}

	public void setLabConfigurator(FesaLabConfigurator labConfigurator) {
		this.labConfigurator = labConfigurator;
	}

	public FesaRepositoryConfigurator getRepositoryConfigurator() {
		return repositoryConfigurator;
	}
}
