/*
 * Holds the fields of an upload-initiation request and converts them to and from the Snowball
 * protobuf InitUpload message. fromProtobuf copies each message field into the constructor, and
 * toProtobuf builds a new message from the getters, so a round trip carries all seven values,
 * including the deprecated storage path.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;
import com.google.protobuf.ByteString;

import java.beans.ConstructorProperties;
import java.nio.ByteBuffer;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Getter
public final class InitiateUploadRequest {

  private final String uploadId;

  private final String arn;

  @Deprecated
  private final String storagePath;

  private final String encryptedObjectKey;

  private final String bucketKeyId;

  /**
   * Lombok's equality and hashing use ByteBuffer.equals and hashCode, which look only at the bytes
   * between position and limit, so two requests holding the same bytes at different positions
   * compare unequal.
   */
  private final ByteBuffer userDefinedMetadata;

  private final Map<String,String> internalMetadata;

  @ConstructorProperties({"uploadId", "arn", "storagePath", "encryptedObjectKey", "bucketKeyId",
          "userDefinedMetadata", "internalMetadata"})
  public InitiateUploadRequest(final String uploadId, final String arn, final String storagePath,
          final String encryptedObjectKey, final String bucketKeyId, final ByteBuffer userDefinedMetadata,
          final Map<String,String> internalMetadata) {
    this.uploadId = uploadId;
    this.arn = arn;
    this.storagePath = storagePath;
    this.encryptedObjectKey = encryptedObjectKey;
    this.bucketKeyId = bucketKeyId;
    this.userDefinedMetadata = userDefinedMetadata;
    this.internalMetadata = internalMetadata;
  }

  /**
   * The metadata buffer is a read-only view of the message's ByteString, so writes through it
   * throw ReadOnlyBufferException, and the metadata map is the message's own unmodifiable map
   * view.
   */
  public static InitiateUploadRequest fromProtobuf(final Snowball.Request.InitUpload protoBufInitiateUploadRequest) {

    return new InitiateUploadRequest(
            protoBufInitiateUploadRequest.getUploadId(),
            protoBufInitiateUploadRequest.getArn(),
            protoBufInitiateUploadRequest.getStoragePath(),
            protoBufInitiateUploadRequest.getEncryptedObjectKey(),
            protoBufInitiateUploadRequest.getBucketKeyId(),
            protoBufInitiateUploadRequest.getUserDefinedMetadata().asReadOnlyByteBuffer(),
            protoBufInitiateUploadRequest.getInternalMetadataMap());
  }

  /**
   * Protobuf setters reject null, so every field except internalMetadata must be non-null here.
   * copyFrom copies the buffer's remaining bytes, starting at its current position, from a
   * duplicate, so the stored buffer's position is left as it is.
   */
  public Snowball.Request.InitUpload toProtobuf() {
    final Snowball.Request.InitUpload.Builder initUploadBuilder = Snowball.Request.InitUpload.newBuilder()
            .setArn(getArn())
            .setStoragePath(getStoragePath())
            .setBucketKeyId(getBucketKeyId())
            .setEncryptedObjectKey(getEncryptedObjectKey())
            .setUploadId(this.getUploadId())
            .setUserDefinedMetadata(ByteString.copyFrom(getUserDefinedMetadata().duplicate()));
    // A null map is skipped because putAll would throw on it; the message's map then stays empty,
    // so reading it back with fromProtobuf yields an empty map, not null.
    if(getInternalMetadata()!=null) {
      initUploadBuilder.putAllInternalMetadata(getInternalMetadata());
    }
    return initUploadBuilder.build();
    }
  }
