/*
 * Lists every stored version of an object as protobuf ObjectMetadataFull messages. The ARN check
 * and all conversion errors are caught and rethrown as SnowballPersistenceException with the same
 * message.
 */
package com.aws.snowball.persistence.metadatastorage.handlers;

import com.amazon.aws.awsie.snowball.pb.Snowball;
import com.aws.snowball.persistence.dao.FileVersionDAO;
import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.PartMetadataInfo;
import com.aws.snowball.persistence.pojo.FileVersion;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class GetAllVersionsHandler {
    private final FileVersionDAO fileVersionDAO;

    public GetAllVersionsHandler (final SnowballDAOFactory factory) {
        this.fileVersionDAO = factory.getFileVersionDAO();
    }

    public List<Snowball.ObjectMetadataFull> handle (String arn) throws SnowballPersistenceException {
        try {
            Preconditions.checkArgument(StringUtils.isNotBlank(arn), "arn cannot be null or empty");
            // Each FileVersion is mapped in DAO order. A null entry becomes a null element in the
            // list, because Collectors.toList accepts nulls.
            return fileVersionDAO.getAllVersions(arn).stream()
                    .map(GetAllVersionsHandler::toObjectMetadataFull)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // This also wraps runtime errors, including the IllegalArgumentException from the ARN
            // check.
            throw new SnowballPersistenceException(e.getMessage(), e);
        }
    }

    private static Snowball.ObjectMetadataFull toObjectMetadataFull(FileVersion version) {
        if (version == null) {
            return null;
        }

        // The fields set here are passed straight to protobuf setters, which throw
        // NullPointerException on null values. Such an error ends up wrapped above. Only internal
        // metadata, part metadata and user metadata are null-checked below.
        Snowball.ObjectMetadataFull.Builder builder = Snowball.ObjectMetadataFull.newBuilder()
                .setSizeInBytes(version.getSizeInBytes())
                .setArn(version.getArn())
                .setChecksum(version.getChecksum())
                .setVersion(version.getVersion().toString())
                .setInternalPath(version.getInternalPath())
                .setLastModified(version.getLastModified().getTime())
                .setNumberOfChunks(version.getNumberOfChunks())
                .setEncryptedObjectKey(version.getEncryptedObjectKey())
                .setBucketKeyId(version.getBucketKeyId());

        if (version.getInternalMetadata() != null) {
            builder.putAllInternalMetadata(version.getInternalMetadata());
        }
        if (version.getPartMetadataList() != null) {
            // Each stored part is rebuilt as a PartMetadataInfo so that class's toProtobuf does
            // the message conversion.
            builder.addAllPartMetadataInfo(version.getPartMetadataList().stream()
                                                    .map(partMetadata -> new PartMetadataInfo(partMetadata.getOffset(), partMetadata.getVolumeId(),
                                                                                              partMetadata.getSubVolumeId(), partMetadata.getEncryptionKey()))
                                                    .map(PartMetadataInfo::toProtobuf)
                                                    .collect(Collectors.toList()));
        }
        if (version.getUserMetadata() != null) {
            // ByteString.copyFrom copies the byte array into the message.
            builder.setUserMetadata(ByteString.copyFrom(version.getUserMetadata()));
        }
        return builder.build();
    }
}
