/*
 * Deletes an object's metadata, either a single version or every version. With a version, the file
 * row is removed only if it still holds that version, and then that one version row is deleted.
 * Without a version, the file row and all version rows for the ARN are deleted. No deleted-file
 * record is written here.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.FileDAO;
import com.aws.snowball.persistence.dao.FileVersionDAO;
import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.exception.InvalidRequestException;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.DeleteObjectRequest;
import com.google.common.base.Preconditions;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class DeleteObjectHandler {
    private final FileDAO fileDAO;
    private final FileVersionDAO fileVersionDAO;

    public DeleteObjectHandler(SnowballDAOFactory snowballDAOFactory) {
        fileDAO = snowballDAOFactory.getFileDAO();
        fileVersionDAO = snowballDAOFactory.getFileVersionDAO();
    }

    public void handle(DeleteObjectRequest deleteObjectRequest) throws SnowballPersistenceException {
        validate(deleteObjectRequest);
        String arn = deleteObjectRequest.getArn();
        UUID version = null;
        // An empty or null version string means "all versions". A whitespace-only string is not
        // empty, so it reaches UUID.fromString and comes back as InvalidRequestException.
        if (StringUtils.isNotEmpty(deleteObjectRequest.getVersion())) {
            try {
                version = UUID.fromString(deleteObjectRequest.getVersion());
            } catch (Exception e) {
                throw new InvalidRequestException("Invalid version " + deleteObjectRequest.getVersion(), e);
            }
        }
        if (version != null) {
            // The conditional delete leaves the file row alone when it already points to a newer
            // version. The version row is removed either way.
            fileDAO.deleteIfVersionMatches(arn, version);
            fileVersionDAO.delete(arn, version);
        } else {
            fileDAO.delete(arn);
            fileVersionDAO.deleteAllVersions(arn);
        }
    }

    /**
     * A null request is rejected before getArn is called. Guava's IllegalArgumentException message
     * becomes the InvalidRequestException message.
     */
    private void validate(DeleteObjectRequest deleteObjectRequest) throws InvalidRequestException {
        try {
            Preconditions.checkArgument(deleteObjectRequest != null, "request cannot be null");
            Preconditions.checkArgument(StringUtils.isNotBlank(deleteObjectRequest.getArn()), "arn cannot be null or empty");
        } catch (Exception e) {
            throw new InvalidRequestException(e.getMessage(), e);
        }
    }
}
