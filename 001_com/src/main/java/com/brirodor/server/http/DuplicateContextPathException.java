/*
 * A checked exception that carries the context path name which collided; it has no message text,
 * and only this package can construct it.
 */
package com.brirodor.server.http;

public class DuplicateContextPathException extends Exception
{
  private final String mDuplicateName;
  
  DuplicateContextPathException(String duplicateName) {
    mDuplicateName = duplicateName;
  }

  
  /**
   * Method getDuplicateName.
   * @return String
   */
  public String getDuplicateName() {
    return mDuplicateName;
  }
  
  
}
