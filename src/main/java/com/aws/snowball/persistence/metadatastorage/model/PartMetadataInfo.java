/*
 * Describes where a part lives (offset, optional volume and sub-volume, encryption key) and
 * converts it to and from the Snowball PartMetadataInfo message.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Getter
public final class PartMetadataInfo {

  private final long offset;
  /**
   * Boxed so that null can stand for an unset protobuf field: fromProtobuf maps hasVolumeId false
   * to null and toProtobuf skips null, so absence survives a round trip.
   */
  private final Long volumeId;
  private final Integer subVolumeId;
  private final String encryptionKey;

  @ConstructorProperties({"offset", "volumeId", "subVolumeId", "encryptionKey"})
  public PartMetadataInfo(final long offset, final Long volumeId, final Integer subVolumeId, final String encryptionKey) {
    this.offset = offset;
    this.volumeId = volumeId;
    this.subVolumeId = subVolumeId;
    this.encryptionKey = encryptionKey;
  }

  /**
   * The encryption key has no presence check, so an unset key is read as the field's default value
   * rather than null.
   */
  public static PartMetadataInfo fromProtobuf(final Snowball.PartMetadataInfo partInfo) {
    return new PartMetadataInfo(
        partInfo.getOffset(),
        partInfo.hasVolumeId() ? partInfo.getVolumeId() : null,
        partInfo.hasSubVolumeId() ? partInfo.getSubVolumeId() : null,
        partInfo.getEncryptionKey()
    );
  }

  public Snowball.PartMetadataInfo toProtobuf() {
    final Snowball.PartMetadataInfo.Builder builder = Snowball.PartMetadataInfo
        .newBuilder();

    if(volumeId != null) {
      builder.setVolumeId(volumeId);
    }

    if(subVolumeId != null) {
      builder.setSubVolumeId(subVolumeId);
    }

    if(encryptionKey != null) {
      builder.setEncryptionKey(encryptionKey);
    }

    return builder
        .setOffset(offset)
        .build();
  }
}
