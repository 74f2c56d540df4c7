/*
 * Keeps one lazily created instance of this template configurator subclass. getJapcInstance
 * returns it typed as the subclass, while getInstance returns the same object as the base type.
 */
package gsi.fesa.labcontrollayer;

import cern.fesa.controllayer.FesaTemplateConfigurator;

public class FesaJapcCodeGenerationConfigurator extends FesaTemplateConfigurator {
  private static FesaJapcCodeGenerationConfigurator instance = null;
  
  /**
   * Protected, so code outside this package and its subclasses gets the shared instance through
   * getJapcInstance.
   */
  protected FesaJapcCodeGenerationConfigurator() {
  }
  
  /**
   * This method returns a reference to the singleton class.
   */
  public static FesaJapcCodeGenerationConfigurator getJapcInstance() {
    if (FesaJapcCodeGenerationConfigurator.instance == null) {
      FesaJapcCodeGenerationConfigurator.instance = new FesaJapcCodeGenerationConfigurator();
    }
    return FesaJapcCodeGenerationConfigurator.instance;
  }
  
  public static FesaTemplateConfigurator getInstance() {
    return FesaJapcCodeGenerationConfigurator.getJapcInstance();
  }
}
