/*
 * Accepts file names that end with a configured extension, compared without regard to case.
 */
package com.calrazo.client;

import java.io.File;
import java.io.FilenameFilter;

public class CancelQFileNameFilter
  implements FilenameFilter
{
  private String
    extension;

  public CancelQFileNameFilter()
  {
  }

  public CancelQFileNameFilter(String _Extention)
  {
    extension = _Extention;
  }

  public boolean accept(File _odir,String _stName)
  {
    // With no extension set, toUpperCase throws on null, which is caught here, so every name is
    // rejected.
    try
    {
      return _stName.toUpperCase().endsWith(extension.toUpperCase());
    }
    catch (Exception ex)
    {
      return false;
    }
  }
}
