package com.aws.snowball.persistence.metadatastorage.model;

import lombok.Value;

/**
 * The request object for an upload info request.
 */
@Value
public class GetUploadInfoRequest {
    String uploadId;
}
