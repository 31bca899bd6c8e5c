/*
 * Deletes one version of an object while keeping a DeletedFile record of where its chunks live.
 * handle looks up both the current file row and the row for the requested version, and builds the
 * record from whichever applies. It saves that record before deleting anything. It then removes
 * the version row and, if the version is the current one, the file row. Finally it clears the ARN
 * and version on the record. Because the record is saved first and an existing one is reused, a
 * failed call can be rerun and still reach the same end state.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.amazon.aws.awsie.snowball.exceptions.SnowballServiceException;
import com.amazon.aws.awsie.snowball.pb.Snowball;
import com.aws.snowball.persistence.dao.DeletedFileDAO;
import com.aws.snowball.persistence.dao.FileDAO;
import com.aws.snowball.persistence.dao.FileVersionDAO;
import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.pojo.DeletedFile;
import com.aws.snowball.persistence.pojo.FileVersion;
import com.aws.snowball.persistence.pojo.PartMetadata;
import com.aws.snowball.persistence.pojo.SnowballFile;
import com.google.common.collect.Lists;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class DeleteObjectChunksHandler {

    private final FileDAO fileDAO;
    private final FileVersionDAO fileVersionDAO;
    private final DeletedFileDAO deletedFileDAO;

    public DeleteObjectChunksHandler(final SnowballDAOFactory snowballDAOFactory) {
        this.fileDAO = snowballDAOFactory.getFileDAO();
        this.fileVersionDAO = snowballDAOFactory.getFileVersionDAO();
        this.deletedFileDAO = snowballDAOFactory.getDeletedFileDAO();
    }

    /**
     * Arguments are checked first, so a blank ARN or null version fails before any DAO call.
     */
    public void handle(String arn, UUID version) throws SnowballServiceException, SnowballPersistenceException {
        validate(arn, version);

        SnowballFile latestFileVersion = this.fileDAO.getFullByArn(arn);
        FileVersion requestedFileVersion = this.fileVersionDAO.getByArnAndVersion(arn, version);

        // make sure that there is something to delete
        DeletedFile proposedDeletion = null;
        // The current file row is kept only when its version equals the requested one. Otherwise
        // it is nulled, so the file row for a different current version is never deleted below.
        if (latestFileVersion != null && version.equals(latestFileVersion.getVersion())) {
            proposedDeletion = buildDeletedRecord(latestFileVersion);
        } else {
            latestFileVersion = null;
        }
        // The current file record wins when both exist. The version row is used only when the
        // requested version is not the current one.
        if (requestedFileVersion != null && proposedDeletion == null) {
            proposedDeletion = buildDeletedRecord(requestedFileVersion);
        }
        // Neither row exists, so a repeat call after a finished deletion returns without touching
        // the deleted-file table.
        if (proposedDeletion == null) {
            return;
        }

        // The record is keyed by internal path. An existing one from an earlier attempt is reused
        // instead of overwritten.
        DeletedFile currentDeletion = this.deletedFileDAO.get(proposedDeletion.getInternalPath());
        if (currentDeletion == null) {
            this.deletedFileDAO.save(proposedDeletion);
            currentDeletion = proposedDeletion;
        }

        // order the operations in such a way that if one of them fail, the
        // consistency of data isn't violated and the operation can be retried

        // whether the latest version or not, if in the fileversion table, delete it
        if (requestedFileVersion != null) {
            this.fileVersionDAO.delete(arn, version);
        }

        if (latestFileVersion != null) {
            // in case it is the latest version, delete it
            this.fileDAO.delete(arn);
        }

        // Clearing ARN and version is done last and only when one is still set. On a retry where
        // this already happened, no extra save is made.
        if (currentDeletion.getVersion() != null || currentDeletion.getArn() != null) {
            // delete old references to ARN/versions if any
            currentDeletion.setVersion(null);
            currentDeletion.setArn(null);
            this.deletedFileDAO.save(currentDeletion);
        }
    }

    /**
     * Overloads for the current file record and the version record build the same DeletedFile from
     * the same fields. The part list is a lazy Guava view over partMetadataFilter.
     */
    static DeletedFile buildDeletedRecord(SnowballFile file) {
        return new DeletedFile(file.getInternalPath(), file.getNumberOfChunks(),
                Lists.transform(file.getPartMetadataList(), DeleteObjectChunksHandler::partMetadataFilter),
                file.getArn(), file.getVersion());
    }

    static DeletedFile buildDeletedRecord(FileVersion file) {
        return new DeletedFile(file.getInternalPath(), file.getNumberOfChunks(),
                Lists.transform(file.getPartMetadataList(), DeleteObjectChunksHandler::partMetadataFilter),
                file.getArn(), file.getVersion());
    }

    /**
     * Offset and encryption key are dropped, so the deleted record keeps only where each chunk is
     * stored.
     */
    private static PartMetadata partMetadataFilter(PartMetadata partMetadata) {
                /* only keep the following fields in the deleted part metadata: volumeId, subVolumeId */
        PartMetadata filteredPartMetadata = new PartMetadata();
        filteredPartMetadata.setVolumeId(partMetadata.getVolumeId());
        filteredPartMetadata.setSubVolumeId(partMetadata.getSubVolumeId());
        return filteredPartMetadata;
    }

    /**
     * Both failures carry the INVALID_REQUEST error code.
     */
    private void validate(String arn, UUID version) throws SnowballServiceException {
        if (StringUtils.isBlank(arn)) {
            throw new SnowballServiceException("missing arn")
                    .withErrorCode(Snowball.ErrorCode.INVALID_REQUEST);
        }
        if (version == null) {
            throw new SnowballServiceException("missing version")
                    .withErrorCode(Snowball.ErrorCode.INVALID_REQUEST);
        }
    }
}
