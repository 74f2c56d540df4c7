/*
 * Accepts only files whose names end with FesaConstants.H_EXTENSION, so directory listings can be
 * filtered during delivery.
 */
package gsi.fesa.labcontrollayer;

import cern.fesa.controllayer.FesaConstants;

import java.io.File;
import java.io.FileFilter;

public class FesaHeaderFile implements FileFilter {
  @Override
  public boolean accept(final File pathname) {
    return pathname.getName().endsWith(FesaConstants.H_EXTENSION);
  }
}
