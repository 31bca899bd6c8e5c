/*
 * Checked persistence exception built only from a message together with an underlying cause.
 */
package com.aws.snowball.persistence.exception;

public class InvalidRequestException extends SnowballPersistenceException {

    public InvalidRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
