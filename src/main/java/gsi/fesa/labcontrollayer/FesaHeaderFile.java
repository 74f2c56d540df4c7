package gsi.fesa.labcontrollayer;

import cern.fesa.controllayer.FesaConstants;

import java.io.File;
import java.io.FileFilter;

@SuppressWarnings("all")
public class FesaHeaderFile implements FileFilter {
  @Override
  public boolean accept(final File pathname) {
    String _name = pathname.getName();
    final String fileName = _name;
    // Accepts only names ending in the header extension; the match is case-sensitive and ignores
    // whether the path is a directory.
    boolean _endsWith = fileName.endsWith(FesaConstants.H_EXTENSION);
    if (_endsWith) {
      return true;
    }
    return false;
  }
}
