package com.amazon.aws.awsie.snowball.exceptions;

import com.amazon.aws.awsie.snowball.pb.Snowball;

import lombok.Getter;

/**
 * Stand-in for the maker's service exception, which no registry serves: a checked exception
 * carrying the Snowball error code that the caller is answered with.
 */
public class SnowballServiceException extends Exception {
    @Getter
    private Snowball.ErrorCode errorCode;

    public SnowballServiceException(final String message) {
        super(message);
    }

    public SnowballServiceException withErrorCode(final Snowball.ErrorCode errorCode) {
        this.errorCode = errorCode;
        return this;
    }
}
