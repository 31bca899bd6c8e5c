package com.aws.snowball.persistence.metadatastorage.model;

import lombok.Value;

/**
 * The response to a complete upload request: the object and the version it was stored under.
 */
@Value
public class CompleteUploadResponse {
    String arn;
    String version;
}
