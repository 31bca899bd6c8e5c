/*
 * Maps one stored part-upload record to and from the Snowball.PartUploadInfo protobuf message. The
 * two conversions mirror each other field by field: chunkIndex is carried as the message's index
 * and uncompressedSize as its sizeInBytes. The optional boxed ids and the two checksums are
 * written to the message only when they are non-null.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** PartUploadInfo are db model class. Class is annotated with
 * <a href="https://projectlombok.org/features/all">Lombok</a>
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PartUploadInfo {
    private String uploadId;
    /**
     * Primitive, so a builder that never sets it leaves zero.
     */
    private int chunkIndex;
    private String contentChecksum;
    private String encryptedChecksum;
    private long uncompressedSize;
    private String encryptionKey;
    // Optional; only copied to the protobuf when present
    private Long volumeId;
    private Integer subVolumeId;

    /**
     * Builds Protobuf equivalent.
     *
     * @return Protobuf
     */
    public Snowball.PartUploadInfo toProtobuf() {
        final Snowball.PartUploadInfo.Builder builder = Snowball.PartUploadInfo.newBuilder();
        // Generated protobuf setters reject null, so uploadId and encryptionKey must be set before
        // this is called.
        builder.setUploadId(uploadId)
                .setIndex(chunkIndex)
                .setEncryptionKey(encryptionKey)
                .setSizeInBytes(uncompressedSize);
        // A null id leaves the field unset in the message, so fromProtobuf's has-checks read it
        // back as null.
        if (volumeId != null) {
            builder.setVolumeId(volumeId);
        }
        if (subVolumeId != null) {
            builder.setSubVolumeId(subVolumeId);
        }
        if (contentChecksum != null) {
            // Both checksums are tagged MD5 here, and only their value strings are kept in this
            // model.
            builder.setDecryptedContentChecksum(Snowball.Checksum.newBuilder()
                    .setValue(contentChecksum)
                    .setType(Snowball.ChecksumType.MD5));
        }
        if (encryptedChecksum != null) {
            builder.setEncryptedContentChecksum(Snowball.Checksum.newBuilder()
                    .setValue(encryptedChecksum)
                    .setType(Snowball.ChecksumType.MD5));
        }
        return builder.build();
    }

    /**
     * Builds the db model equivalent of the Protobuf
     *
     * @param partUploadInfo partUploadInfo protobuf
     * @return converted model of protobuf
     */
    public static PartUploadInfo fromProtobuf(Snowball.PartUploadInfo partUploadInfo) {
        final PartUploadInfoBuilder infoBuilder = builder();
        // Only ids the message explicitly carries are copied, so an absent id stays null instead
        // of becoming zero.
        if (partUploadInfo.hasVolumeId()) {
            infoBuilder.volumeId(partUploadInfo.getVolumeId());
        }
        if (partUploadInfo.hasSubVolumeId()) {
            infoBuilder.subVolumeId(partUploadInfo.getSubVolumeId());
        }
        return infoBuilder
                .uploadId(partUploadInfo.getUploadId())
                .encryptionKey(partUploadInfo.getEncryptionKey())
                .uncompressedSize(partUploadInfo.getSizeInBytes())
                .contentChecksum(partUploadInfo.getDecryptedContentChecksum().getValue())
                .encryptedChecksum(partUploadInfo.getEncryptedContentChecksum().getValue())
                .chunkIndex(partUploadInfo.getIndex())
                .build();
    }
}
