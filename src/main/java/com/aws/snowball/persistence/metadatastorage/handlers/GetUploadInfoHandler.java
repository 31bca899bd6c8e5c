/*
 * Fetches a stored upload by its id and returns its ids, paths, metadata and key fields as an
 * UploadInfo, or null when no upload has that id.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.dao.UploadDAO;
import com.aws.snowball.persistence.exception.InvalidRequestException;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.GetUploadInfoRequest;
import com.aws.snowball.persistence.metadatastorage.model.UploadInfo;
import com.aws.snowball.persistence.pojo.Upload;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class GetUploadInfoHandler {

    private final UploadDAO uploadDAO;

    public GetUploadInfoHandler(SnowballDAOFactory snowballDAOFactory) {
        this.uploadDAO = snowballDAOFactory.getUploadDAO();
    }

    /**
     * Validation runs before any DAO call, so a malformed request fails without touching storage.
     */
    public UploadInfo handle(GetUploadInfoRequest getUploadInfoRequest) throws SnowballPersistenceException {
        validate(getUploadInfoRequest);
        Upload upload = uploadDAO.getById(getUploadInfoRequest.getUploadId());
        if (upload != null) {
            return UploadInfo.builder().uploadId(upload.getUploadId()).userMetadata(upload.getUserMetadata())
                    .internalMetadata(upload.getInternalMetadata()).internalPath(upload.getInternalPath()).arn(upload.getArn()).
                            bucketKeyId(upload.getBucketKeyId()).encryptedObjectKey(upload.getEncryptedObjectKey()).build();
        }
        return null;
    }

    private void validate(final GetUploadInfoRequest getUploadInfoRequest) throws InvalidRequestException {
        // A null request makes checkNotNull throw NullPointerException, and a blank id such as "
        // " makes checkArgument throw IllegalArgumentException. Both are rewrapped as
        // InvalidRequestException with the same message.
        try {
            Preconditions.checkNotNull(getUploadInfoRequest, "request cannot be null");
            Preconditions.checkArgument(StringUtils.isNotBlank(getUploadInfoRequest.getUploadId()),
                    "uploadID cannot be null or empty");
        } catch (Exception e) {
            throw new InvalidRequestException(e.getMessage(), e);
        }
    }
}
