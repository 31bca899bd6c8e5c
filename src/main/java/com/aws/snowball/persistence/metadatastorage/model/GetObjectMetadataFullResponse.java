/*
 * Holds the full stored metadata of one object and converts it to and from the Snowball
 * ObjectMetadataFull protobuf message. fromProtobuf copies every message field into the builder
 * and parses the version only when it is not blank. toProtobuf always writes path, chunk count,
 * size and parts, and writes the other fields only when they are non-null. The Date and byte array
 * are copied on the way into the builder and again on the way out of the getters, so callers never
 * share the stored instances.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.val;

import org.apache.commons.lang3.StringUtils;

@Getter
@EqualsAndHashCode
@ToString
@Builder
public class GetObjectMetadataFullResponse {
    private String arn;
    private UUID version;
    private String internalPath;
    private int numberOfChunks;
    /**
     * When built by fromProtobuf this is a lazy view, so each element read runs
     * PartMetadataInfo::fromProtobuf again; it must be non-null before toProtobuf, which passes it
     * to Lists.transform.
     */
    private List<PartMetadataInfo> partMetadataInfoList;
    // Mutable; exposed only through a defensive copy.
    @Getter(AccessLevel.NONE) private Date lastModified;
    private long sizeInBytes;
    private String checksum;
    private String encryptedObjectKey;
    private String bucketKeyId;
    private Map<String, String> internalMetadata;
    // Mutable; exposed only through a defensive copy.
    @Getter(AccessLevel.NONE) private byte[] userMetadata;

    /**
     * Returns a new Date on every call, so changing the result leaves the stored time unchanged.
     */
    public Date getLastModified() {
        if (lastModified != null) {
            return new Date(lastModified.getTime());
        } else {
            return null;
        }
    }

    public byte[] getUserMetadata() {
        if (userMetadata == null) {
            return null;
        } else {
            return Arrays.copyOf(userMetadata, userMetadata.length);
        }
    }

    public static GetObjectMetadataFullResponse fromProtobuf(final Snowball.ObjectMetadataFull objectMetadataFull) {
        // userMetadata and lastModified go through the copying builder methods below. An unset
        // lastModified reads as 0 and becomes the epoch Date, not null.
        val fullResponse = GetObjectMetadataFullResponse.builder()
                .arn(objectMetadataFull.getArn())
                .sizeInBytes(objectMetadataFull.getSizeInBytes())
                .userMetadata(objectMetadataFull.getUserMetadata().toByteArray())
                .partMetadataInfoList(Lists.transform(objectMetadataFull.getPartMetadataInfoList(), PartMetadataInfo::fromProtobuf))
                .checksum(objectMetadataFull.getChecksum())
                .bucketKeyId(objectMetadataFull.getBucketKeyId())
                .encryptedObjectKey(objectMetadataFull.getEncryptedObjectKey())
                .internalPath(objectMetadataFull.getInternalPath())
                .internalMetadata(objectMetadataFull.getInternalMetadataMap())
                .lastModified(new Date(objectMetadataFull.getLastModified()))
                .numberOfChunks(objectMetadataFull.getNumberOfChunks());
        // A null, empty or whitespace-only version leaves the field null; a non-blank value that
        // is not a UUID makes UUID.fromString throw IllegalArgumentException.
        if (StringUtils.isNotBlank(objectMetadataFull.getVersion())) {
            fullResponse.version(UUID.fromString(objectMetadataFull.getVersion()));
        }
        return fullResponse.build();
    }

    public Snowball.ObjectMetadataFull toProtobuf() {
        val builder = Snowball.ObjectMetadataFull.newBuilder();
        // These fields are set without null checks; generated protobuf setters reject null, so
        // internalPath must be present.
        builder.setInternalPath(this.getInternalPath())
                .setNumberOfChunks(this.getNumberOfChunks())
                .setSizeInBytes(this.getSizeInBytes())
                .addAllPartMetadataInfo(Lists.transform(this.getPartMetadataInfoList(), PartMetadataInfo::toProtobuf));
        if (this.getArn() != null) {
            builder.setArn(this.getArn());
        }
        if (this.getBucketKeyId() != null) {
            builder.setBucketKeyId(this.getBucketKeyId());
        }
        if (this.getEncryptedObjectKey() != null) {
            builder.setEncryptedObjectKey(this.getEncryptedObjectKey());
        }
        if (this.getChecksum() != null) {
            builder.setChecksum(this.getChecksum());
        }
        if (this.getVersion() != null) {
            builder.setVersion(this.getVersion().toString());
        }
        if (this.getLastModified() != null) {
            builder.setLastModified(this.getLastModified().getTime());
        }
        // The getter already returns a copy and ByteString.copyFrom copies again, so the message
        // never holds the stored array.
        if (this.getUserMetadata() != null) {
            builder.setUserMetadata(ByteString.copyFrom(this.getUserMetadata()));
        }
        if (this.getInternalMetadata() != null) {
            builder.putAllInternalMetadata(this.getInternalMetadata());
        }
        return builder.build();
    }

    /**
     * Lombok generates the rest of this builder and keeps these hand-written methods. Both
     * dereference their argument, so a null value throws NullPointerException; leave the field
     * unset instead.
     */
    public static class GetObjectMetadataFullResponseBuilder {
        // The builder keeps its own copies of the mutable values it is given.
        public GetObjectMetadataFullResponseBuilder userMetadata(final byte[] userMetadata) {
            this.userMetadata = Arrays.copyOf(userMetadata, userMetadata.length);
            return this;
        }

        public GetObjectMetadataFullResponseBuilder lastModified(final Date lastModified) {
            this.lastModified = new Date(lastModified.getTime());
            return this;
        }
    }
}
