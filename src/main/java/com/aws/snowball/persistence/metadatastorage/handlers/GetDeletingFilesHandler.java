/*
 * Turns a batch of deleted-file records into responses that say where their stored data lives. A
 * record may still hold an object arn or version. In that case finishTransitionToPendingDeletion
 * first removes the matching file-version row. It removes the live file row only if that row still
 * holds the same version, then clears both fields and saves the record. Each record then becomes a
 * response that carries only its internal path, chunk count and part locations with their keys.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.DeletedFileDAO;
import com.aws.snowball.persistence.dao.FileDAO;
import com.aws.snowball.persistence.dao.FileVersionDAO;
import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.GetObjectMetadataFullResponse;
import com.aws.snowball.persistence.metadatastorage.model.PartMetadataInfo;
import com.aws.snowball.persistence.pojo.DeletedFile;
import com.aws.snowball.persistence.pojo.PartMetadata;
import com.aws.snowball.persistence.pojo.SnowballFile;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

public class GetDeletingFilesHandler {
    private final FileDAO fileDAO;
    private final FileVersionDAO fileVersionDAO;
    private final DeletedFileDAO deletedFileDAO;

    public GetDeletingFilesHandler(SnowballDAOFactory snowballDAOFactory) {
        this.fileDAO = snowballDAOFactory.getFileDAO();
        this.fileVersionDAO = snowballDAOFactory.getFileVersionDAO();
        this.deletedFileDAO = snowballDAOFactory.getDeletedFileDAO();
    }

    /**
     * Returns an immutable list in the order the DAO yields records, and passes count to getSome
     * unchanged. Records that are already cleared skip the cleanup and are only converted.
     */
    public Iterable<GetObjectMetadataFullResponse> handle(int count) throws SnowballPersistenceException {
        ImmutableList.Builder<GetObjectMetadataFullResponse> files = new ImmutableList.Builder<>();
        for (DeletedFile deletedFile : deletedFileDAO.getSome(count)) {
            if (deletedFile.getVersion() != null || deletedFile.getArn() != null) {
                finishTransitionToPendingDeletion(deletedFile);
            }
            if (deletedFile.getPartMetadataList() == null) {
                // Use an empty list so the response can be built without part metadata.
                deletedFile.setPartMetadataList(ImmutableList.<PartMetadata>of());
            }
            files.add(objectMetadataForResponse(deletedFile));
        }
        return files.build();
    }

    private GetObjectMetadataFullResponse objectMetadataForResponse(DeletedFile deletedFile) {
        GetObjectMetadataFullResponse.GetObjectMetadataFullResponseBuilder builder = GetObjectMetadataFullResponse.builder();
        builder.internalPath(deletedFile.getInternalPath()).numberOfChunks(deletedFile.getNumberOfChunks()).
                partMetadataInfoList(
                        Lists.transform(deletedFile.getPartMetadataList(), partMetadata ->
                                new PartMetadataInfo(partMetadata.getOffset(), partMetadata.getVolumeId(),
                                        partMetadata.getSubVolumeId(), partMetadata.getEncryptionKey())
                        ));
        return builder.build();
    }

    /**
     * Example: a record for arn A at version 3, with the live file A also at version 3, deletes
     * both the file row and version (A,3). If the live file is at version 4, only version (A,3)
     * goes and version 4 stays.
     */
    void finishTransitionToPendingDeletion(DeletedFile deletedFile) throws SnowballPersistenceException {
        SnowballFile latestFileVersion = fileDAO.getFullByArn(deletedFile.getArn());
        if (latestFileVersion != null && latestFileVersion.getVersion().equals(deletedFile.getVersion()))
            fileDAO.delete(deletedFile.getArn());
        fileVersionDAO.delete(deletedFile.getArn(), deletedFile.getVersion());
        // Arn and version are cleared before saving, so a record read back after this save no
        // longer passes the check in handle, and the deletes are not repeated for it.
        deletedFile.setArn(null);
        deletedFile.setVersion(null);
        deletedFileDAO.save(deletedFile);
    }
}
