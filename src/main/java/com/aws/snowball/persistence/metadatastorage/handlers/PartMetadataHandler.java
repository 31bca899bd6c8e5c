/*
 * Stores and reads per-part metadata of an upload as Chunk records, keyed by upload id and chunk
 * index. Saving validates the request, copies checksums, encryption key, size and volume location
 * into a new Chunk, and saves it. Reading validates the upload id, looks the chunk up and maps it
 * to a PartUploadInfo, or returns null when none is stored.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.ChunkDAO;
import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.exception.InvalidRequestException;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.GetPartMetadataRequest;
import com.aws.snowball.persistence.metadatastorage.model.PartUploadInfo;
import com.aws.snowball.persistence.metadatastorage.model.UploadPartMetadataRequest;
import com.aws.snowball.persistence.pojo.Chunk;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PartMetadataHandler {

    private static final Logger log = Logger.getLogger(PartMetadataHandler.class);
    private final ChunkDAO chunkDAO;


    /**
     * The upper size limit for one part, in units of 1024³ bytes; validate turns it into 5 × 1024³
     * = 5368709120 bytes.
     */
    private static final int MAX_SIZE_IN_GB = 5;

    public PartMetadataHandler(SnowballDAOFactory snowballDAOFactory) {
        this.chunkDAO = snowballDAOFactory.getChunkDAO();
    }

    public void handle(final UploadPartMetadataRequest uploadPartMetadataRequest) throws SnowballPersistenceException {
        validate(uploadPartMetadataRequest);
        Chunk chunk = new Chunk();
        chunk.setUploadId(uploadPartMetadataRequest.getUploadId());

        String encryptedContentChecksum = uploadPartMetadataRequest.getEncryptedContentChecksum();
        // The encrypted checksum is optional and is set on the chunk only when present.
        if (encryptedContentChecksum != null) {
            chunk.setEncryptedChecksum(encryptedContentChecksum);
        }

        String decryptedContentChecksum = uploadPartMetadataRequest.getDecryptedContentChecksum();
        if (decryptedContentChecksum != null) {
            chunk.setContentChecksum(decryptedContentChecksum);
        }

        chunk.setEncryptionKey(uploadPartMetadataRequest.getEncryptionKey());
        chunk.setChunkIndex(uploadPartMetadataRequest.getIndex());
        // The request's size is stored as the chunk's uncompressed size.
        chunk.setUncompressedSize(uploadPartMetadataRequest.getSizeInBytes());
        // Volume and sub-volume ids may be null and are copied as given.
        chunk.setVolumeId(uploadPartMetadataRequest.getVolumeId());
        chunk.setSubVolumeId(uploadPartMetadataRequest.getSubVolumeId());

        chunkDAO.save(chunk);
    }

    public PartUploadInfo handle(GetPartMetadataRequest getPartMetadataRequest) throws SnowballPersistenceException {
        validate(getPartMetadataRequest);

        // The lookup needs both upload id and index, and a miss returns null rather than throwing.
        Chunk chunk = chunkDAO.getByUploadIdAndIndex(getPartMetadataRequest.getUploadId(), getPartMetadataRequest.getChunkIndex());

        if (chunk == null) {
            return null;
        }

        return PartUploadInfo.builder()
                .chunkIndex(chunk.getChunkIndex())
                .volumeId(chunk.getVolumeId())
                .subVolumeId(chunk.getSubVolumeId())
                .contentChecksum(chunk.getContentChecksum())
                .encryptedChecksum(chunk.getEncryptedChecksum())
                .encryptionKey(chunk.getEncryptionKey())
                .uncompressedSize(chunk.getUncompressedSize())
                .uploadId(chunk.getUploadId())
                .build();
    }

    private void validate(final UploadPartMetadataRequest uploadPartMetadataRequest) throws InvalidRequestException {
        try {
            Preconditions.checkArgument(uploadPartMetadataRequest != null, "request cannot be null");

            // The decrypted checksum is required, while the encrypted one is not.
            Preconditions.checkArgument(StringUtils.isNotBlank(uploadPartMetadataRequest.getDecryptedContentChecksum()),
                    "decryptedChecksum cannot be null or empty");
            Preconditions.checkArgument(StringUtils.isNotBlank(uploadPartMetadataRequest.getUploadId()),
                    "uploadId cannot be null or empty");

            Preconditions.checkArgument(uploadPartMetadataRequest.getIndex() >= 0, "index cannot be negative");

            final long sizeInBytes = uploadPartMetadataRequest.getSizeInBytes();
            Preconditions.checkArgument(sizeInBytes >= 0, "size cannot be negative");

            // The long cast makes the final multiply run in long. 1024³ = 1073741824 still fits an
            // int, but times 5 it would overflow int back to 1073741824, which would drop the
            // limit to 1024³ bytes.
            final long maxSize = 1024 * 1024 * 1024 * (long) MAX_SIZE_IN_GB;
            // Sizes from 0 to 5368709120 bytes inclusive pass, and one byte more is rejected.
            Preconditions.checkArgument(sizeInBytes <= maxSize, "size cannot be greater than " + MAX_SIZE_IN_GB + "GB");

            Long volumeId = uploadPartMetadataRequest.getVolumeId();
            // Null means no volume was given and passes; only negative values are rejected.
            Preconditions.checkArgument(volumeId == null || volumeId >= 0, "volumeId cannot be negative");

            Integer subVolumeId = uploadPartMetadataRequest.getSubVolumeId();
            Preconditions.checkArgument(subVolumeId == null || subVolumeId >= 0, "subVolumeId cannot be negative");

        } catch (Exception e) {
            // Every failed check, and any exception from the getters, is rethrown as
            // InvalidRequestException with the original message.
            throw new InvalidRequestException(e.getMessage(), e);
        }
    }

    private void validate(final GetPartMetadataRequest getPartMetadataRequest) throws InvalidRequestException {
        try {
            Preconditions.checkArgument(getPartMetadataRequest != null, "request cannot be null");
            Preconditions.checkArgument(StringUtils.isNotBlank(getPartMetadataRequest.getUploadId()),
                    "uploadId cannot be null or empty");
        } catch (Exception e) {
            throw new InvalidRequestException(e.getMessage(), e);
        }
    }
}
