/*
 * Completes a multipart upload by checking the stored chunks against the client's part list and
 * turning the upload into a stored file version. handle validates the request, loads the Upload,
 * walks chunks and parts in step to build each part's offset and location, then saves the version
 * and, only if it is the latest, the file record. Only after both saves return are the upload's
 * chunks and the upload itself deleted. A failure at any earlier step throws and leaves the upload
 * in place, so the completion can be retried.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.ChunkDAO;
import com.aws.snowball.persistence.dao.FileDAO;
import com.aws.snowball.persistence.dao.FileVersionDAO;
import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.dao.UploadDAO;
import com.aws.snowball.persistence.exception.InvalidRequestException;
import com.aws.snowball.persistence.exception.ObjectNotFoundException;
import com.aws.snowball.persistence.exception.PartSizeTooSmallException;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.CompleteUploadRequest;
import com.aws.snowball.persistence.metadatastorage.model.CompleteUploadResponse;
import com.aws.snowball.persistence.metadatastorage.model.PartInfo;
import com.aws.snowball.persistence.metadatastorage.model.PartMetadataInfo;
import com.aws.snowball.persistence.pojo.Chunk;
import com.aws.snowball.persistence.pojo.FileVersion;
import com.aws.snowball.persistence.pojo.PartMetadata;
import com.aws.snowball.persistence.pojo.SnowballFile;
import com.aws.snowball.persistence.pojo.Upload;
import com.aws.snowball.persistence.utils.ArnUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import lombok.Value;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CompleteUploadHandler {
    private final static Logger log = Logger.getLogger(CompleteUploadHandler.class);
    /**
     * 5 * 2^20 = 5,242,880 bytes. Every part except the last must be at least this large,
     * uncompressed.
     */
    private final static int MINIMUM_PART_SIZE = 5 * (1 << 20);
    private final ChunkDAO chunkDAO;
    private final FileVersionDAO fileVersionDAO;
    private final FileDAO fileDAO;
    private final UploadDAO uploadDAO;

    /**
     * All DAOs are taken from the factory once and kept, so one handler reuses the same DAO
     * instances across calls.
     */
    public CompleteUploadHandler(SnowballDAOFactory snowballDAOFactory) {
        chunkDAO = snowballDAOFactory.getChunkDAO();
        fileDAO = snowballDAOFactory.getFileDAO();
        fileVersionDAO = snowballDAOFactory.getFileVersionDAO();
        uploadDAO = snowballDAOFactory.getUploadDAO();
    }

    /**
     * The response carries the ARN and the version of the record passed to saveIfVersionIsLatest,
     * with the version turned into a string.
     */
    public CompleteUploadResponse handle(CompleteUploadRequest completeUploadRequest) throws SnowballPersistenceException {
        validateRequest(completeUploadRequest);
        final Upload upload = uploadDAO.getById(completeUploadRequest.getUploadId());
        if (upload == null) {
            throw new ObjectNotFoundException(String.format("UploadID %s not found", completeUploadRequest.getUploadId()));
        }
        // Uses the uploadId stored on the loaded Upload rather than the request's, so the chunk
        // lookup and later deletes use the same key.
        final ObjectInfo objectInfo = validateChunkChecksumAndReturnObjectInfo(upload.getUploadId(), completeUploadRequest.getPartInfoList());
        final FileVersion fileVersion = getFileVersion(upload, objectInfo, completeUploadRequest);
        fileVersionDAO.save(fileVersion);
        // The SnowballFile is built only after fileVersionDAO.save returns, so it copies
        // fileVersion as it stands after the save, including its version.
        final SnowballFile snowballFile = this.getSnowballFileFromFileVersion(fileVersion);
        fileDAO.saveIfVersionIsLatest(snowballFile);
        // Chunks are deleted before the upload row. If chunk deletion fails, the upload row still
        // exists for a retry.
        if (StringUtils.isNotBlank(upload.getUploadId())) {
            chunkDAO.deleteAll(upload.getUploadId());
            uploadDAO.delete(upload.getUploadId());
        }
        return new CompleteUploadResponse(snowballFile.getArn(), String.valueOf(snowballFile.getVersion()));
    }

    /**
     * Checks run in order and stop at the first failure. The null check comes first so the later
     * getters are never called on a null request. Guava throws IllegalArgumentException with the
     * given message, and that message is rewrapped as InvalidRequestException.
     */
    private void validateRequest(CompleteUploadRequest completeUploadRequest) throws InvalidRequestException {
        try {
            Preconditions.checkArgument(completeUploadRequest != null, "request cannot be null");
            Preconditions.checkArgument(StringUtils.isNotBlank(completeUploadRequest.getChecksum()), "Checksum cannot be null or empty");
            Preconditions.checkArgument(StringUtils.isNotBlank(completeUploadRequest.getUploadId()), "uploadId cannot be null or empty");
            Preconditions.checkArgument(completeUploadRequest.getPartInfoList() != null, "partInfo list cannot be nul");
            Preconditions.checkArgument(!completeUploadRequest.getPartInfoList().isEmpty(), "partInfo list cannot be empty");
        } catch (Exception e) {
            throw new InvalidRequestException(e.getMessage(), e);
        }
    }

    @Value
    private static class ObjectInfo {
        long size;
        List<PartMetadataInfo> partMetadataInfoList;
    }

    /**
     * Validate the stored chunks of the upload against the requested parts
     * (order, size and checksum) and return the total size and the
     * {@link PartMetadataInfo} of each part.
     *
     * @throws SnowballPersistenceException
     */
    private ObjectInfo validateChunkChecksumAndReturnObjectInfo(String uploadId, List<PartInfo> partInfoList) throws SnowballPersistenceException {
        // The loop keeps three values: the running byte offset, which is also the next part's
        // start, the part index expected next, and the collected metadata.
        final List<PartMetadataInfo> partMetadataInfoList = new ArrayList<>();
        long sizeInBytes = 0;
        int expectedNextPartIndex = 0;

        if(partInfoList == null || partInfoList.isEmpty()) {
            throw new SnowballPersistenceException("partInfoList cannot be null or empty");
        }

        // Chunks and parts are consumed pairwise. This needs the DAO to return chunks in index
        // order, because isPartInfoSame requires chunk n to carry index n.
        final Iterator<Chunk> chunks = chunkDAO.getAllByUploadId(uploadId);
        final Iterator<PartInfo> partInfoIterator = partInfoList.iterator();
        while (chunks.hasNext() && partInfoIterator.hasNext()) {
            Chunk chunk = chunks.next();
            PartInfo partInfo = partInfoIterator.next();

            // Part indexes must run 0, 1, 2, … with no gaps or repeats. For example, a list with
            // indexes 0, 2 fails here on the second part with "Expected part 1, got 2".
            if (partInfo.getIndex() != expectedNextPartIndex) {
                throw new SnowballPersistenceException("Expected part " + expectedNextPartIndex + ", got " + partInfo.getIndex());
            }
            expectedNextPartIndex++;

            // chunks.hasNext() is false only for the last stored chunk, so only the final part may
            // be below 5 MiB. A 1 MiB middle part throws PartSizeTooSmallException.
            if (chunks.hasNext() && chunk.getUncompressedSize() < MINIMUM_PART_SIZE) {
                throw new PartSizeTooSmallException("Part with number " + partInfo.getIndex() + " has part size " + chunk.getUncompressedSize());
            }
            if (!isPartInfoSame(chunk, partInfo)) {
                String errorMessage = "Checksum mismatch for chunk with index " + chunk.getChunkIndex();
                log.warn(errorMessage);
                throw new SnowballPersistenceException(errorMessage);
            }
            // The offset recorded is the running total before this chunk is added. For chunks of 6
            // MiB, 6 MiB and 1 MiB, the offsets are 0, 6291456 and 12582912, and the total size is
            // 13631488.
            partMetadataInfoList.add(new PartMetadataInfo(sizeInBytes, chunk.getVolumeId(), chunk.getSubVolumeId(), chunk.getEncryptionKey()));

            sizeInBytes += chunk.getUncompressedSize();
        }
        // If either side has items left, the counts differ. For example, three stored chunks but
        // two requested parts are rejected here, even if the first two match.
        if (chunks.hasNext() || partInfoIterator.hasNext()) {
            throw new SnowballPersistenceException("Number of parts on snowball doesn't match with request");
        }
        return new ObjectInfo(sizeInBytes, partMetadataInfoList);
    }

    /**
     * Two nulls count as equal and one null as unequal. Otherwise the chunk index and the checksum
     * must both match, and a part without a checksum never matches, even when the chunk's checksum
     * is also null.
     */
    private boolean isPartInfoSame(final Chunk chunk, final PartInfo partInfo) {
        if (chunk == null && partInfo == null) {
            log.debug("Both chunk and partInfo were null, returning true");
            return true;
        } else if (chunk == null || partInfo == null) {
            log.debug("Either chunk or partInfo was null");
            return false;
        }

        log.debug("Comparing " + chunk + " and " + partInfo);

        if (chunk.getChunkIndex() != partInfo.getIndex()) {
            return false;
        }

        if (partInfo.getChecksum() == null) {
            log.debug("partInfo did not have any checksum");
            return false;
        }

        if (!StringUtils.equals(chunk.getContentChecksum(), partInfo.getChecksum())) {
            return false;
        }
        return true;
    }

    /**
     * numberOfChunks comes from the request's part count. The validation has already shown this
     * equals the number of stored chunks. lastModified is the time of completion.
     */
    private FileVersion getFileVersion(Upload upload, ObjectInfo objectInfo, CompleteUploadRequest completeUploadRequest) {
        final FileVersion fileVersion = new FileVersion();
        fileVersion.setArn(upload.getArn());
        fileVersion.setSizeInBytes(objectInfo.getSize());
        fileVersion.setLastModified(new Date());
        fileVersion.setNumberOfChunks(completeUploadRequest.getPartInfoList().size());
        // Guava Lists.transform returns a lazy view, so toDbPojo runs each time an element is
        // read.
        fileVersion.setPartMetadataList(Lists.transform(objectInfo.getPartMetadataInfoList(), this::toDbPojo));
        fileVersion.setChecksum(completeUploadRequest.getChecksum());
        fileVersion.setInternalPath(upload.getInternalPath());
        fileVersion.setBucketKeyId(upload.getBucketKeyId());
        fileVersion.setEncryptedObjectKey(upload.getEncryptedObjectKey());
        fileVersion.setUserMetadata(upload.getUserMetadata());
        fileVersion.setInternalMetadata(upload.getInternalMetadata());
        // The parent is the ARN's parent plus a trailing slash.
        fileVersion.setParent(ArnUtils.getParentArn(upload.getArn()) + "/");
        return fileVersion;
    }

    /**
     * Copies the fields of the FileVersion record into a SnowballFile record. The parent field is
     * not set here.
     */
    private SnowballFile getSnowballFileFromFileVersion(final FileVersion fileVersion) {
        final SnowballFile snowballFile = new SnowballFile();
        snowballFile.setArn(fileVersion.getArn());
        snowballFile.setChecksum(fileVersion.getChecksum());
        snowballFile.setPartMetadataList(fileVersion.getPartMetadataList());
        snowballFile.setInternalMetadata(fileVersion.getInternalMetadata());
        snowballFile.setLastModified(fileVersion.getLastModified());
        snowballFile.setSizeInBytes(fileVersion.getSizeInBytes());
        snowballFile.setNumberOfChunks(fileVersion.getNumberOfChunks());
        snowballFile.setInternalPath(fileVersion.getInternalPath());
        snowballFile.setVersion(fileVersion.getVersion());
        snowballFile.setUserMetadata(fileVersion.getUserMetadata());
        snowballFile.setEncryptedObjectKey(fileVersion.getEncryptedObjectKey());
        snowballFile.setBucketKeyId(fileVersion.getBucketKeyId());
        return snowballFile;

    }


    /**
     * Converts the model part metadata to the persistence form, keeping offset, volume, sub-volume
     * and encryption key.
     */
    private PartMetadata toDbPojo(PartMetadataInfo partMetadataInfo) {
        PartMetadata partMetadata = new PartMetadata();
        partMetadata.setOffset(partMetadataInfo.getOffset());
        partMetadata.setVolumeId(partMetadataInfo.getVolumeId());
        partMetadata.setSubVolumeId(partMetadataInfo.getSubVolumeId());
        partMetadata.setEncryptionKey(partMetadataInfo.getEncryptionKey());
        return partMetadata;
    }
}
