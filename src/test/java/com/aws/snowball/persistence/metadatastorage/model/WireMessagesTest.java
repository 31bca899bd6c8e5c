/*
 * Round-trips protobuf messages through the model classes. Each message is built with known field
 * values, read with the model's fromProtobuf, written back with toProtobuf (toProtoBuf for the
 * listing requests), and compared by protobuf equality. That equality covers every field, repeated
 * entry and map entry, so a field the model drops or alters fails the comparison.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazon.aws.awsie.snowball.pb.Snowball;
import com.google.protobuf.ByteString;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Each wire message, read into its model and written back, comes out as it went in.
 */
class WireMessagesTest {
    /**
     * One checksum message, reused wherever a request or response carries a checksum.
     */
    private static final Snowball.Checksum MD5 = Snowball.Checksum.newBuilder().setValue("md5").setType(Snowball.ChecksumType.MD5).build();
    /**
     * Part metadata that the full object metadata below carries as its one part.
     */
    private static final Snowball.PartMetadataInfo PART = Snowball.PartMetadataInfo.newBuilder()
            .setOffset(5).setVolumeId(7).setSubVolumeId(1).setEncryptionKey("key").build();

    @Test
    void requestsSurviveTheWireMessages() {
        // Sets every upload field the model reads, including the byte-string user metadata and one
        // internal metadata entry.
        final Snowball.Request.InitUpload initUpload = Snowball.Request.InitUpload.newBuilder().setUploadId("upload")
                .setArn("bucket/object").setStoragePath("path").setEncryptedObjectKey("object-key").setBucketKeyId("bucket-key")
                .setUserDefinedMetadata(ByteString.copyFromUtf8("user")).putInternalMetadata("owner", "test").build();
        final InitiateUploadRequest initiateUploadRequest = InitiateUploadRequest.fromProtobuf(initUpload);
        // Converting a second time must give the same message, so toProtobuf leaves the model as
        // it found it.
        assertEquals(initUpload, initiateUploadRequest.toProtobuf());
        assertEquals(initUpload, initiateUploadRequest.toProtobuf());

        // This message sets no checksum of its own, only one part with a decrypted checksum, so
        // the comparison also checks that nothing absent is filled in.
        final Snowball.Request.CompleteUpload withoutChecksum = Snowball.Request.CompleteUpload.newBuilder().setUploadId("upload")
                .addPartInfos(Snowball.PartInfo.newBuilder().setIndex(0).setDecryptedContentChecksum(MD5)).build();
        assertEquals(withoutChecksum, CompleteUploadRequest.fromProtobuf(withoutChecksum).toProtobuf());

        final Snowball.Request.UploadPart uploadPart = Snowball.Request.UploadPart.newBuilder().setUploadId("upload").setIndex(3)
                .setVolumeId(7).setSubVolumeId(1).setSizeInBytes(100).setEncryptionKey("key")
                .setDecryptedContentChecksum(MD5).setEncryptedContentChecksum(MD5).build();
        assertEquals(uploadPart, UploadPartMetadataRequest.fromProtobuf(uploadPart).toProtobuf());

        // Both listing requests carry a marker and a key limit, and their model classes name the
        // writer toProtoBuf.
        final Snowball.Request.ListObjectParent byParent = Snowball.Request.ListObjectParent.newBuilder()
                .setParent("bucket/").setNextMarker("bucket/a").setMaxKeys(10).build();
        assertEquals(byParent, ListObjectsByParentRequest.fromProtobuf(byParent).toProtoBuf());
        final Snowball.Request.ListObjectPrefix byPrefix = Snowball.Request.ListObjectPrefix.newBuilder()
                .setPrefix("bucket/").setNextMarker("bucket/a").setMaxKeys(10).build();
        assertEquals(byPrefix, ListObjectsByPrefixRequest.fromProtobuf(byPrefix).toProtoBuf());

        // The first volumelet sets every field including stats, while the second leaves node,
        // serial and stats unset, so both a full and a sparse volumelet must come through
        // unchanged.
        final Snowball.Request.SaveVolume saveVolume = Snowball.Request.SaveVolume.newBuilder().setVolume(Snowball.VolumeInfo.newBuilder()
                .setVolumeId(4).setReadQuorum(2).setVersion(3)
                .addVolumelets(Snowball.VolumeletInfo.newBuilder().setNode("node-1").setShardIndex(0).setVolumeletUid(11)
                        .setVolumeletSerial(1).setStatus(Snowball.VolumeletStatus.MIGRATE_SOURCE)
                        .setStats(Snowball.VolumeletStats.newBuilder().setFilesCount(2).setFilesSizeInBytes(200)))
                .addVolumelets(Snowball.VolumeletInfo.newBuilder().setShardIndex(1).setVolumeletUid(12)
                        .setStatus(Snowball.VolumeletStatus.NORMAL))).build();
        assertEquals(saveVolume, SaveVolumeRequest.fromProtobuf(saveVolume).toProtobuf());
    }

    @Test
    void responsesSurviveTheWireMessages() {
        // One response holds both the object listing and the prefix list, and the single model
        // must return both.
        final Snowball.Response listing = Snowball.Response.newBuilder()
                .setListObjectsResponse(Snowball.ListObjectsResponse.newBuilder().setNextMarker("bucket/a")
                        .addFileInfo(Snowball.FileInfoLite.newBuilder().setArn("bucket/a").setVersion("v").setChecksum("md5")
                                .setSizeInBytes(100).setLastModified(1000).putInternalMetadata("owner", "test")))
                .setListPrefixesResponse(Snowball.ListPrefixesResponse.newBuilder().addPrefixList("bucket/dir/")).build();
        // ListObjectsResponse writes into a builder it is given instead of returning a message, so
        // the builder is built here before comparing.
        final Snowball.Response.Builder written = Snowball.Response.newBuilder();
        ListObjectsResponse.toProtobuf(ListObjectsResponse.fromProtobuf(listing), written);
        assertEquals(listing, written.build());

        // Carries the shared part as its only part, next to the object-level checksum, keys,
        // internal metadata and user metadata.
        final Snowball.ObjectMetadataFull metadata = Snowball.ObjectMetadataFull.newBuilder().setArn("bucket/a")
                .setVersion(UUID.randomUUID().toString()).setInternalPath("path").setNumberOfChunks(1).addPartMetadataInfo(PART)
                .setLastModified(1000).setSizeInBytes(100).setChecksum("md5").setEncryptedObjectKey("object-key")
                .setBucketKeyId("bucket-key").putInternalMetadata("owner", "test").setUserMetadata(ByteString.copyFromUtf8("user")).build();
        assertEquals(metadata, GetObjectMetadataFullResponse.fromProtobuf(metadata).toProtobuf());

        // The stored part record, with the same fields as the upload-part request.
        final Snowball.PartUploadInfo partUploadInfo = Snowball.PartUploadInfo.newBuilder().setUploadId("upload").setIndex(2)
                .setEncryptionKey("key").setSizeInBytes(100).setVolumeId(7).setSubVolumeId(1)
                .setDecryptedContentChecksum(MD5).setEncryptedContentChecksum(MD5).build();
        assertEquals(partUploadInfo, PartUploadInfo.fromProtobuf(partUploadInfo).toProtobuf());

        // The stored upload record, which has no user metadata, unlike the initiate request.
        final Snowball.UploadInfo uploadInfo = Snowball.UploadInfo.newBuilder().setUploadId("upload").setArn("bucket/a")
                .setBucketKeyId("bucket-key").setEncryptedObjectKey("object-key").setStoragePath("path")
                .putInternalMetadata("owner", "test").build();
        assertEquals(uploadInfo, UploadInfo.fromProtobuf(uploadInfo).toProtobuf());
    }
}
