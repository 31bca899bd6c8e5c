/*
 * Checked base for the persistence exceptions, built from a message, a cause or both; callers must
 * catch or declare it.
 */
package com.aws.snowball.persistence.exception;

public class SnowballPersistenceException extends Exception {

  public SnowballPersistenceException(String message) {
    super(message);
  }

  public SnowballPersistenceException(Throwable cause) {
    super(cause);
  }

  public SnowballPersistenceException(String message, Throwable cause) {
    super(message, cause);
  }
}
