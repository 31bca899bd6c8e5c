/*
 * Removes DeletedFile records once their chunks are gone, one DAO delete for each internal path,
 * in list order. A null list throws NullPointerException from the loop.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.DeletedFileDAO;
import com.aws.snowball.persistence.dao.SnowballDAOFactory;

import java.util.List;

public class FinishedDeletingObjectsHandler {
    private final DeletedFileDAO deletedFileDAO;

    public FinishedDeletingObjectsHandler(final SnowballDAOFactory snowballDAOFactory) {
        deletedFileDAO = snowballDAOFactory.getDeletedFileDAO();
    }

    public void handle(List<String> internalPathList) {
        for (String internalPath : internalPathList) {
                deletedFileDAO.delete(internalPath);
        }
    }
}
