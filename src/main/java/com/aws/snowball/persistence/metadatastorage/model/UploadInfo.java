/*
 * Maps a stored upload record to and from the Snowball.UploadInfo protobuf, with internalPath
 * carried as the message's storagePath. userMetadata takes no part in either conversion, so it is
 * null after fromProtobuf and is not written by toProtobuf.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;

import java.nio.ByteBuffer;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** UploadInfo are db model class. Class is annotated with
 * <a href="https://projectlombok.org/features/all">Lombok</a>
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class UploadInfo {
    private String uploadId;
    private String arn;
    private String internalPath;
    private String encryptedObjectKey;
    private String bucketKeyId;
    /**
     * Copied into the message entry by entry when converting to protobuf.
     */
    private Map<String, String> internalMetadata;
    private ByteBuffer userMetadata;

    /**
     * Builds db model from protobuf equivalent.
     *
     * @param sbUploadInfo Snowball.UploadInfo protobuf
     * @return created db model
     */
    public static UploadInfo fromProtobuf(Snowball.UploadInfo sbUploadInfo) {
        // Protobuf string getters return a default value instead of null, so every string field
        // set here is non-null.
        return builder()
                .arn(sbUploadInfo.getArn())
                .bucketKeyId(sbUploadInfo.getBucketKeyId())
                .encryptedObjectKey(sbUploadInfo.getEncryptedObjectKey())
                .internalMetadata(sbUploadInfo.getInternalMetadataMap())
                .uploadId(sbUploadInfo.getUploadId())
                .internalPath(sbUploadInfo.getStoragePath())
                .build();
    }

    /**
     * Builds protobuf equivalent.
     *
     * @return protobuf built from db model
     */
    public Snowball.UploadInfo toProtobuf() {
        // Each value passed to these setters must be non-null, since generated protobuf setters
        // reject null.
        final Snowball.UploadInfo.Builder builder = Snowball.UploadInfo.newBuilder()
                .setUploadId(this.getUploadId())
                .setArn(this.getArn())
                .setBucketKeyId(this.getBucketKeyId())
                .setEncryptedObjectKey(this.getEncryptedObjectKey())
                .setStoragePath(this.getInternalPath());
        // putAll copies the entries into the builder's own map, so later changes to
        // internalMetadata do not reach the built message; the map must be non-null here.
        builder.getMutableInternalMetadata().putAll(this.internalMetadata);
        return builder.build();
    }
}
