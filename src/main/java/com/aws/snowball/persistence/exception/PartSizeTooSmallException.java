/*
 * Checked persistence exception that carries only a message, with no cause.
 */
package com.aws.snowball.persistence.exception;

public class PartSizeTooSmallException extends SnowballPersistenceException {

  public PartSizeTooSmallException(String message) {
    super(message);
  }
}
