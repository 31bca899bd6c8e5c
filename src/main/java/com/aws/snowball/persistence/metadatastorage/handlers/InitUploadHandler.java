/*
 * Records the start of an upload by copying the request's arn, storage path, upload id, metadata
 * and key fields into a new Upload and saving it through the upload DAO.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.dao.UploadDAO;
import com.aws.snowball.persistence.exception.InvalidRequestException;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.InitiateUploadRequest;
import com.aws.snowball.persistence.pojo.Upload;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class InitUploadHandler {

    private static final Logger log = Logger.getLogger(InitUploadHandler.class);

    private final UploadDAO uploadDAO;

    public InitUploadHandler(SnowballDAOFactory snowballDAOFactory) {
        this.uploadDAO = snowballDAOFactory.getUploadDAO();
    }

    public void handle(final InitiateUploadRequest initUploadRequest) throws SnowballPersistenceException {
        validate(initUploadRequest);

        Upload upload = new Upload();
        upload.setArn(initUploadRequest.getArn());
        // Field names differ here: the request's storage path becomes the upload's internal path,
        // and its user-defined metadata becomes the user metadata.
        upload.setInternalPath(initUploadRequest.getStoragePath());
        upload.setUploadId(initUploadRequest.getUploadId());
        upload.setInternalMetadata(initUploadRequest.getInternalMetadata());
        upload.setUserMetadata(initUploadRequest.getUserDefinedMetadata());
        upload.setEncryptedObjectKey(initUploadRequest.getEncryptedObjectKey());
        upload.setBucketKeyId(initUploadRequest.getBucketKeyId());
        // Only arn, upload id and storage path are checked, so the metadata and key fields are
        // saved as given, nulls included.
        uploadDAO.save(upload);
    }

    private void validate(final InitiateUploadRequest initUploadRequest) throws InvalidRequestException {
        try {
            // checkArgument throws IllegalArgumentException for a null request, so the getters
            // below are never called on null. Every failure is rewrapped as
            // InvalidRequestException with its message.
            Preconditions.checkArgument(initUploadRequest != null, "request cannot be null");
            Preconditions.checkArgument(StringUtils.isNotBlank(initUploadRequest.getArn()),
                    "arn cannot be null or empty");
            Preconditions.checkArgument(StringUtils.isNotBlank(initUploadRequest.getUploadId()),
                    "uploadId cannot be null or empty");
            Preconditions.checkArgument(StringUtils.isNotBlank(initUploadRequest.getStoragePath()),
                    "storagePath cannot be null or empty");
        } catch (Exception e) {
            throw new InvalidRequestException(e.getMessage(), e);
        }
    }
}
