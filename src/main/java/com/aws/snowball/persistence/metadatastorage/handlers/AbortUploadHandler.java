/*
 * Aborts an upload. It validates the request, records the volume locations of chunks already
 * written as a deleted_files entry, then removes the upload's chunk rows and finally its upload
 * row. The order matters because moveToDeletedFiles reads both the upload row and its chunks,
 * which the later deletes remove. An unknown upload id throws ObjectNotFoundException before
 * anything is deleted.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.ChunkDAO;
import com.aws.snowball.persistence.dao.DeletedFileDAO;
import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.dao.UploadDAO;
import com.aws.snowball.persistence.exception.InvalidRequestException;
import com.aws.snowball.persistence.exception.ObjectNotFoundException;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.AbortUploadRequest;
import com.aws.snowball.persistence.pojo.DeletedFile;
import com.aws.snowball.persistence.pojo.PartMetadata;
import com.aws.snowball.persistence.pojo.Upload;
import com.datastax.driver.core.utils.UUIDs;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AbortUploadHandler {

    private static final Logger log = Logger.getLogger(AbortUploadHandler.class);

    private final ChunkDAO chunkDAO;
    private final UploadDAO uploadDAO;
    private final DeletedFileDAO deletedFileDAO;

    public AbortUploadHandler(final SnowballDAOFactory snowballDAOFactory) {
        this.chunkDAO = snowballDAOFactory.getChunkDAO();
        this.uploadDAO = snowballDAOFactory.getUploadDAO();
        this.deletedFileDAO = snowballDAOFactory.getDeletedFileDAO();
    }

    public void handle(final AbortUploadRequest abortUploadRequest) throws SnowballPersistenceException {

        validate(abortUploadRequest);

        final String uploadId = abortUploadRequest.getUploadId();

        // This must stay ahead of deleteAll and delete; run after them, the upload lookup would
        // find nothing and the chunk locations would be lost.
        moveToDeletedFiles(uploadId);

        // Removing chunks that were uploaded before aborting the upload
        chunkDAO.deleteAll(uploadId);

        // Delete from upload table
        uploadDAO.delete(uploadId);

    }

    private void moveToDeletedFiles(final String uploadId) throws SnowballPersistenceException {
        //Adding it to deleted_files to remove volume files of intermediate chunks
        final Upload upload = uploadDAO.getById(uploadId);
        if (upload == null) {
            throw new ObjectNotFoundException(String.format("UploadID %s not found", uploadId));
        }

        // Such uploads still lose their chunk and upload rows in handle; only the deleted_files
        // entry is skipped.
        if (upload.getInternalPath().contains("/")) {
            // internal paths containing '/' are not added to deleted_files
            return;
        }

        final DeletedFile fileToDelete = new DeletedFile();
        fileToDelete.setInternalPath(upload.getInternalPath());
        fileToDelete.setArn(upload.getArn());
        // A fresh time-based UUID gives the entry its own version, separate from any version the
        // upload itself had.
        fileToDelete.setVersion(UUIDs.timeBased());
        final List<PartMetadata> partMetadatas = new ArrayList<>();
        chunkDAO.getAllByUploadId(uploadId).forEachRemaining( chunk -> {
            final PartMetadata partMetadata = new PartMetadata();
            partMetadata.setVolumeId(chunk.getVolumeId());
            partMetadata.setSubVolumeId(chunk.getSubVolumeId());
            // offset holds the chunk's index exactly as read from the chunk row.
            partMetadata.setOffset(chunk.getChunkIndex());
            partMetadatas.add(partMetadata);
        });
        fileToDelete.setPartMetadataList(partMetadatas);
        // The count is the number of chunks collected, so an upload with no chunks is still saved,
        // with an empty list and zero chunks.
        fileToDelete.setNumberOfChunks(partMetadatas.size());

        deletedFileDAO.save(fileToDelete);
    }

    /**
     * Preconditions throws IllegalArgumentException, which is rewrapped as InvalidRequestException
     * keeping its message. The null check runs first, so the upload id is never read from a null
     * request, and a blank id such as " " is rejected just like an empty one.
     */
    private void validate(final AbortUploadRequest abortUploadRequest) throws InvalidRequestException {
        try {
            Preconditions.checkArgument(abortUploadRequest != null, "request cannot be null");
            Preconditions.checkArgument(StringUtils.isNotBlank(abortUploadRequest.getUploadId()), "upload id cannot be null or empty");
        } catch (final Exception e) {
            throw new InvalidRequestException(e.getMessage(), e);
        }
    }
}
