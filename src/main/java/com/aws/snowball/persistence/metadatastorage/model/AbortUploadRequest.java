package com.aws.snowball.persistence.metadatastorage.model;

import lombok.Value;

/**
 * The request object for an abort upload request.
 */
@Value
public class AbortUploadRequest {
    String uploadId;
}
