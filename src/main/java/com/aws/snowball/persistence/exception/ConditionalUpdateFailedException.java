/*
 * Checked persistence exception for a conditional update that did not apply; the no-argument
 * constructor supplies a default message.
 */
package com.aws.snowball.persistence.exception;

public class ConditionalUpdateFailedException extends SnowballPersistenceException {

  public ConditionalUpdateFailedException() {
    this("Failed to apply conditional update");
  }

  public ConditionalUpdateFailedException(String message) {
    super(message);
  }

  public ConditionalUpdateFailedException(Throwable cause) {
    super(cause);
  }

  public ConditionalUpdateFailedException(String message, Throwable cause) {
    super(message, cause);
  }

}
