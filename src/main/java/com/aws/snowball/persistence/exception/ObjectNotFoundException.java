/*
 * Checked persistence exception that carries only a message, with no cause.
 */
package com.aws.snowball.persistence.exception;

public class ObjectNotFoundException extends SnowballPersistenceException {


  public ObjectNotFoundException(String message) {
    super(message);
  }
}
