/*
 * Pairs a part index with the checksum of its decrypted content and converts it to and from the
 * Snowball PartInfo message.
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
public final class PartInfo {
  private final int index;
  private final String checksum;

  @ConstructorProperties({"index", "checksum"})
  public PartInfo(final int index, final String checksum) {
    this.index = index;
    this.checksum = checksum;
  }

  public static PartInfo fromProtobuf(Snowball.PartInfo partInfo) {
    return new PartInfo(
        partInfo.getIndex(),
        partInfo.getDecryptedContentChecksum().getValue()
    );
  }

  /**
   * The type is always set to MD5 and fromProtobuf reads only the value, so a checksum read in
   * with another type goes back out labelled MD5.
   */
  public Snowball.PartInfo toProtobuf() {
    final Snowball.PartInfo.Builder builder = Snowball.PartInfo.newBuilder();
    builder
        .getDecryptedContentChecksumBuilder()
        .setValue(getChecksum())
        .setType(Snowball.ChecksumType.MD5);
    return builder
        .setIndex(getIndex())
        .build();
  }

}
