package gsi.fesa.labcontrollayer;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.sourcecode.FesaDeployUnitSourceCodeManagement3;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;

import java.io.File;

/**
 * Customized methods to manage the generated source code for a FESA project.<br>
 * Uses the customized class FesaLabDeployUnitManagement to create the startup
 * scripts.
 *
 * FESA usage: 
 * <code>
 * <li> store for each FEC of the deploy unit a local startup script
 * </code>
 *
 */
public class FesaLabDeployUnitSourceCodeManagement extends FesaDeployUnitSourceCodeManagement3
{

   /**
    * Method extracts the FEC list for a startup script and stores for each FEC
    * a startup script.
    * 
    * @param deployUnit, generate a local startup script for each fec
    * @param srcDirectory, directory of the deploy unit file
    * @throws FesaException if an error occurs
    */
   public void generateDeployUnitCode(FesaDeployUnit deployUnit, File srcDirectory) throws FesaException
   {   
      // The deploy unit file is expected directly in srcDirectory, named after the deploy unit
      // plus the deploy extension; the FEC list is read from it.
      final File deployUnitFile = new File(srcDirectory +File.separator +deployUnit.getDeployUnitName() 
      		+FesaConstants.DEPLOY_EXTENSION);
      File[] fecs = FesaLabDeployUnitManagement.getFECs(deployUnit, deployUnitFile);
      // One script is created per FEC; if the list is empty, nothing is generated or logged.
      for (File fec : fecs) {
    	  // platform, CMW project, FESA install directory and FESA environment are fixed values
    	  String script = FesaLabDeployUnitManagement.createLocalDUStartScript (deployUnit, fec.getName(),
		   			     srcDirectory.getParent() + File.separator + FesaConstants.FESA_GENERATED_DIRECTORY, 
		   			     "i686", deployUnitFile, 
		   			     "aslCluster", 
		   			     "/opt/fesa/", 
		   			     "fesa-environment-gsi");
    	  File scriptFile = new File(script);
    	  // The returned path is checked on disk rather than trusted, so a script that was not
    	  // written is only logged as an error; the loop goes on with the next FEC and no
    	  // exception is thrown.
    	  if (scriptFile.exists()) {
    		  LOGGER.info("Local start script " + script + " created in " + srcDirectory +".");
    	  } else {
    		  LOGGER.error("Local start script " + script + " could not be created in " + srcDirectory +".");	  
    	  }
          
      }
   }
  
}
