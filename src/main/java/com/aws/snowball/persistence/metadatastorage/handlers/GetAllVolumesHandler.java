/*
 * Reads every stored volume record and converts each into the model Volume with its set of
 * volumelets. A record whose volumelets cannot be converted is logged and skipped rather than
 * failing the whole call. The result is an immutable list, and its volume IDs are logged before it
 * is returned.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.dao.VolumeDAO;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.Volume;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class GetAllVolumesHandler {
    private final static Logger log = Logger.getLogger(GetAllVolumesHandler.class);

    private final VolumeDAO volumeDao;

    public GetAllVolumesHandler(SnowballDAOFactory daoFactory) {
        volumeDao = daoFactory.getVolumeDAO();
    }

    public Collection<Volume> handle() throws SnowballPersistenceException {
        Iterator<com.aws.snowball.persistence.pojo.Volume> iterator = volumeDao.getAll();
        ImmutableList.Builder<Volume> volumes = ImmutableList.builder();
        // Records are converted one by one, so a bad record only loses that volume.
        while (iterator.hasNext()) {
            com.aws.snowball.persistence.pojo.Volume vol = iterator.next();
            try {
                log.debug("saved volume record: " + vol);
                ImmutableSet.Builder<Volume.Volumelet> vletsBuilder = ImmutableSet.builder();
                // Each map entry becomes one model volumelet. Node and shard index come from the
                // key. UID, serial and status come from the value.
                for (Map.Entry<com.aws.snowball.persistence.pojo.Volume.VolumeletKey, com.aws.snowball.persistence.pojo.Volume.VolumeletState> vletEntry
                        : vol.getVolumelets().entrySet()) {
                    com.aws.snowball.persistence.pojo.Volume.VolumeletKey k = vletEntry.getKey();
                    com.aws.snowball.persistence.pojo.Volume.VolumeletState v = vletEntry.getValue();
                    // Enum valueOf throws IllegalArgumentException for a status string with no
                    // matching constant. The catch below turns that into skipping the volume.
                    Volume.Volumelet.VolumeletStatus status = Volume.Volumelet.VolumeletStatus.valueOf(v.getStatus());
                    vletsBuilder.add(new Volume.Volumelet(k.getNode(), k.getShardIndex(), v.getVolumeletUid(),
                            v.getVolumeletSerial(), status));
                }
                // The volume is added only after all its volumelets convert, so a partly converted
                // volume is never returned.
                volumes.add(new Volume(vol.getVolumeId(), vol.getReadQuorum(), vletsBuilder.build(), vol.getVersion()));
            } catch (RuntimeException e) {
                log.warn("Skipping unparseable volume record: " + vol, e);
            }
        }
        Collection<Volume> result = volumes.build();
        // Only the IDs are logged at info level. The full records are logged at debug level above.
        List<Long> volumeIdsInResponse = result.stream().map(Volume::getVolumeId).collect(Collectors.toList());
        log.info("GetAllVolumesHandler response with volumeIds: " + volumeIdsInResponse);
        return result;
    }
}
