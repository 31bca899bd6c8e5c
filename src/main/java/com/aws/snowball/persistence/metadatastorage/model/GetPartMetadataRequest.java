/*
 * Immutable pair naming one part of an upload by upload id and chunk index; @ConstructorProperties
 * lets bean-aware tools bind constructor parameters by name.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import java.beans.ConstructorProperties;

import lombok.Getter;

/**
 * The request object for a part metadata.
 */
@Getter
public class GetPartMetadataRequest {
    private final String uploadId;
    private final int chunkIndex;

    @ConstructorProperties({"uploadId", "chunkIndex"})
    public GetPartMetadataRequest(final String uploadId, final int chunkIndex) {
        this.uploadId = uploadId;
        this.chunkIndex = chunkIndex;
    }
}
