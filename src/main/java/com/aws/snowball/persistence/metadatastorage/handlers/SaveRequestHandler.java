/*
 * Converts the volume in a save request into the persistence Volume, copying its id, read quorum
 * and each volumelet, then writes it through the volume DAO.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.dao.VolumeDAO;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.SaveVolumeRequest;
import com.aws.snowball.persistence.metadatastorage.model.Volume.Volumelet;
import com.aws.snowball.persistence.pojo.Volume;

/**
 * Saves a volume; a request carrying a version is saved only if the stored version matches.
 */
public class SaveRequestHandler {
    private final VolumeDAO volumeDao;

    public SaveRequestHandler(final SnowballDAOFactory daoFactory) {
        this.volumeDao = daoFactory.getVolumeDAO();
    }

    public void handle(final SaveVolumeRequest request) throws SnowballPersistenceException {
        final Volume volume = new Volume();
        volume.setVolumeId(request.getVolume().getVolumeId());
        volume.setReadQuorum(request.getVolume().getReadQuorum());

        for (final Volumelet volumelet : request.getVolume().getVolumelets()) {
            volume.addVolumelet(volumelet.getNode(), volumelet.getShardIndex(), volumelet.getVolumeletUid(),
                    volumelet.getVolumeletSerial(), volumelet.getStatus().name());
        }

        // Only a version above 0 counts as carried. A version of 0 or below takes the plain save
        // path, and no version is copied onto the volume.
        if (request.getVolume().getVersion() > 0) {
            volume.setVersion(request.getVolume().getVersion());
            volumeDao.saveIfVersionMatches(volume);
        } else {
            volumeDao.save(volume);
        }
    }
}
