/*
 * Looks up the stored file for an arn and copies its fields into a full metadata response, or
 * returns null when no file is stored. Part metadata is mapped to lazy PartMetadataInfo views only
 * when the file has a part list. User metadata is copied out of its ByteBuffer into a new byte
 * array.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.aws.snowball.persistence.dao.FileDAO;
import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.GetObjectMetadataFullResponse;
import com.aws.snowball.persistence.metadatastorage.model.PartMetadataInfo;
import com.aws.snowball.persistence.pojo.PartMetadata;
import com.aws.snowball.persistence.pojo.SnowballFile;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class GetObjectMetadataHandler {
    private final FileDAO fileDAO;

    public GetObjectMetadataHandler(SnowballDAOFactory snowballDAOFactory) {
        this.fileDAO = snowballDAOFactory.getFileDAO();
    }

    public GetObjectMetadataFullResponse getFull(String arn) throws SnowballPersistenceException {
        SnowballFile snowballFile = fileDAO.getFullByArn(arn);
        if (snowballFile == null)
            return null;

        GetObjectMetadataFullResponse.GetObjectMetadataFullResponseBuilder fullResponse = GetObjectMetadataFullResponse.builder()
                .sizeInBytes(snowballFile.getSizeInBytes()).arn(arn).checksum(snowballFile.getChecksum())
                .version(snowballFile.getVersion()).internalPath(snowballFile.getInternalPath())
                .lastModified(snowballFile.getLastModified())
                .internalMetadata(snowballFile.getInternalMetadata()).numberOfChunks(snowballFile.getNumberOfChunks())
                .encryptedObjectKey(snowballFile.getEncryptedObjectKey()).bucketKeyId(snowballFile.getBucketKeyId());

        // Without a part list, the builder's part list is left unset rather than set to an empty
        // list.
        if (snowballFile.getPartMetadataList() != null) {
            fullResponse.partMetadataInfoList(Lists.transform(snowballFile.getPartMetadataList(), (PartMetadata partMetadata) ->
                    new PartMetadataInfo(partMetadata.getOffset(), partMetadata.getVolumeId(),
                            partMetadata.getSubVolumeId(), partMetadata.getEncryptionKey())
            ));
        }

        byte[] userMetadata;
        // getUserMetadata must be non-null here. Only the buffer's remaining bytes are returned: an
        // array-backed buffer has them copied from its backing array, any other buffer copies them
        // out.
        if (snowballFile.getUserMetadata().hasArray()) {
            final ByteBuffer stored = snowballFile.getUserMetadata();
            // Example: arrayOffset 2, position 1 and limit 5 copy backing indices 3 to 6, which is
            // four bytes, and the buffer's position is left as it was.
            userMetadata = Arrays.copyOfRange(stored.array(), stored.arrayOffset() + stored.position(),
                    stored.arrayOffset() + stored.limit());
        } else {
            userMetadata = new byte[snowballFile.getUserMetadata().remaining()];
            // The relative bulk get moves this buffer's position up to its limit, unlike the array
            // branch above.
            snowballFile.getUserMetadata().get(userMetadata);
        }

        fullResponse.userMetadata(userMetadata);

        return fullResponse.build();
    }
}
