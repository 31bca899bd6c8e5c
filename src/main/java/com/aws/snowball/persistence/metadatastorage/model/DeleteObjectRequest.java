package com.aws.snowball.persistence.metadatastorage.model;

import lombok.Value;

/**
 * The request object for a delete object request. An empty version means every version.
 */
@Value
public class DeleteObjectRequest {
    String arn;
    String version;
}
