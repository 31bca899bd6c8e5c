/*
 * Serves paged object listings either by key prefix or by parent. Each request is validated and
 * then turned into one page query on the file DAO. Both paths share fetchResponse, which maps each
 * returned file to a FileInfoLite and copies the page's marker and common prefixes into the
 * response.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.FileDAO;
import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.exception.InvalidRequestException;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.FileInfoLite;
import com.aws.snowball.persistence.metadatastorage.model.ListObjectsByParentRequest;
import com.aws.snowball.persistence.metadatastorage.model.ListObjectsByPrefixRequest;
import com.aws.snowball.persistence.metadatastorage.model.ListObjectsResponse;
import com.aws.snowball.persistence.pojo.ListFilesPageResult;
import com.aws.snowball.persistence.pojo.SnowballFile;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ListObjectsHandler {

    private static final Logger log = Logger.getLogger(ListObjectsHandler.class);
    private final FileDAO fileDAO;

    public ListObjectsHandler(SnowballDAOFactory snowballDAOFactory) {
        this.fileDAO = snowballDAOFactory.getFileDAO();
    }

    /**
     * The next marker and max keys go to the DAO unchanged, and validate only requires max keys to
     * be at least 1.
     */
    public ListObjectsResponse handle(ListObjectsByPrefixRequest listObjectsByPrefixRequest) throws SnowballPersistenceException {
        validate(listObjectsByPrefixRequest);
        // A null, empty or whitespace-only prefix such as "  " lists every object through getAll
        // instead of a prefix query.
        if (StringUtils.isBlank(listObjectsByPrefixRequest.getPrefix())) {
            return fetchResponse(fileDAO.getAll(listObjectsByPrefixRequest.getNextMarker(),
                    listObjectsByPrefixRequest.getMaxKeys()));
        } else {
            return fetchResponse(fileDAO.getAllWithPrefix(listObjectsByPrefixRequest.getPrefix(),
                    listObjectsByPrefixRequest.getNextMarker(), listObjectsByPrefixRequest.getMaxKeys()));
        }
    }

    /**
     * Unlike the prefix listing, this one requires a parent, so a blank parent fails validation
     * instead of listing all objects.
     */
    public ListObjectsResponse handle(ListObjectsByParentRequest listObjectsByParentRequest)
            throws SnowballPersistenceException {
        validate(listObjectsByParentRequest);

        return fetchResponse(fileDAO.getAllByParent(listObjectsByParentRequest.getParent(),
                listObjectsByParentRequest.getNextMarker(), listObjectsByParentRequest.getMaxKeys()));
    }

    private ListObjectsResponse fetchResponse(final ListFilesPageResult listFilesPageResult) {
        ListObjectsResponse listObjectsResponse = new ListObjectsResponse();
        List<FileInfoLite> fileInfoList = new ArrayList<>();
        for (SnowballFile snowballFile : listFilesPageResult.getSnowballFileList()) {
            // A file with no version gets an empty string rather than null in its listing entry.
            String version = snowballFile.getVersion() == null ? "" : snowballFile.getVersion().toString();
            FileInfoLite fileInfoFile = new FileInfoLite(snowballFile.getArn(), snowballFile.getSizeInBytes(), snowballFile.getChecksum(),
                    snowballFile.getLastModified(), snowballFile.getInternalMetadata(), version);
            fileInfoList.add(fileInfoFile);
        }
        listObjectsResponse.setSnowballFiles(fileInfoList);
        // The page result's marker becomes the response's next marker, which a later request can
        // pass back as its own next marker.
        listObjectsResponse.setNextMarker(listFilesPageResult.getMarker());
        listObjectsResponse.setCommonPrefixes(listFilesPageResult.getCommonPrefixes());
        return listObjectsResponse;
    }

    private void validate(final ListObjectsByPrefixRequest listObjectsByPrefixRequest) throws InvalidRequestException {
        try {
            Preconditions.checkArgument(listObjectsByPrefixRequest != null, "request cannot be null");
            // A max keys value of 0 is rejected along with negatives. Each failure is rewrapped as
            // InvalidRequestException with the same message.
            Preconditions.checkArgument(listObjectsByPrefixRequest.getMaxKeys() > 0, "Max Keys cannot be less than zero");
        } catch (Exception e) {
            throw new InvalidRequestException(e.getMessage(), e);
        }
    }

    private void validate(final ListObjectsByParentRequest listObjectsByParentRequest) throws InvalidRequestException {
        try {
            Preconditions.checkArgument(listObjectsByParentRequest != null, "request cannot be null");
            Preconditions.checkArgument(StringUtils.isNotBlank(listObjectsByParentRequest.getParent()),
                    "arn cannot be null or empty");
            Preconditions.checkArgument(listObjectsByParentRequest.getMaxKeys() > 0, "Max Keys cannot be less than zero");
        } catch (Exception e) {
            throw new InvalidRequestException(e.getMessage(), e);
        }
    }
}
