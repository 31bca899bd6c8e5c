/*
 * Runs one upload end to end against the Cassandra node named by the first argument: it creates
 * the upload with user metadata and a content-type entry, records the metadata of two parts,
 * completes the upload with each part's checksum, lists the object's folder and prints its full
 * metadata. Each part call needs the upload id created first, and completion comes only after
 * every part is recorded. The try-with-resources closes the client even when a step throws.
 */
import com.amazon.aws.snowball.metrics.MetricsClient;
import com.aws.snowball.persistence.metadatastorage.SnowballMetadataPersistenceClient;
import com.aws.snowball.persistence.metadatastorage.model.CompleteUploadRequest;
import com.aws.snowball.persistence.metadatastorage.model.CompleteUploadResponse;
import com.aws.snowball.persistence.metadatastorage.model.InitiateUploadRequest;
import com.aws.snowball.persistence.metadatastorage.model.ListObjectsByParentRequest;
import com.aws.snowball.persistence.metadatastorage.model.ListObjectsResponse;
import com.aws.snowball.persistence.metadatastorage.model.PartInfo;
import com.aws.snowball.persistence.metadatastorage.model.UploadPartMetadataRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Uploads the metadata of one object in two parts into the keyspace "snowball", lists its folder
 * and prints its metadata. Usage: UploadExample CASSANDRA_ADDRESS
 */
public class UploadExample {
    public static void main(String[] args) throws Exception {
        final String arn = "example-bucket/photos/cat.jpg";
        // A fresh random id keeps a rerun from meeting the upload of an earlier run.
        final String uploadId = UUID.randomUUID().toString();
        // 5 << 20 is 5,242,880 bytes for the first part, and 1000 bytes for the last; UploadTest
        // expects two 100-byte parts to fail completion with PartSizeTooSmallException, so the
        // first part is kept at the larger size.
        final long[] partSizes = {5 << 20, 1000};

        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before any connection is
        // tried.
        try (SnowballMetadataPersistenceClient client = new SnowballMetadataPersistenceClient(args[0], new MetricsClient())) {
            client.createUpload(new InitiateUploadRequest(uploadId, arn, "cat-" + uploadId, "object-key", "bucket-key",
                    ByteBuffer.wrap("{\"camera\":\"x100\"}".getBytes(StandardCharsets.UTF_8)),
                    Collections.singletonMap("content-type", "image/jpeg")));
            // Parts are numbered from 0 in array order, and each gets the checksum "part-md5-"
            // plus its index, which the completion request below must repeat for the same index.
            for (int index = 0; index < partSizes.length; index++) {
                final UploadPartMetadataRequest part = new UploadPartMetadataRequest();
                part.setUploadId(uploadId);
                part.setIndex(index);
                part.setSizeInBytes(partSizes[index]);
                part.setVolumeId(1L);
                part.setSubVolumeId(index);
                part.setEncryptionKey("part-key-" + index);
                part.setDecryptedContentChecksum("part-md5-" + index);
                client.uploadPartMetadata(part);
            }
            // The part list gives each part in index order with the checksum it was recorded with;
            // UploadTest expects a reordered list or a different checksum to be rejected.
            final CompleteUploadResponse completed = client.completeUpload(new CompleteUploadRequest()
                    .setUploadId(uploadId)
                    .setChecksum("object-md5")
                    .setPartInfoList(Arrays.asList(new PartInfo(0, "part-md5-0"), new PartInfo(1, "part-md5-1"))));
            System.out.println("Completed " + completed.getArn() + " as version " + completed.getVersion());

            // The parent ends in "/" so "cat.jpg" is a direct child of it; a null marker asks for
            // the first page, with up to 100 entries.
            final ListObjectsResponse listing = client.listObjectsByParent(new ListObjectsByParentRequest("example-bucket/photos/", null, 100));
            listing.getSnowballFiles().forEach(file -> System.out.println("Listed " + file.getArn() + ", " + file.getSizeInBytes() + " bytes"));

            // UploadTest expects the full metadata to carry the sum of the part sizes, here
            // 5,242,880 + 1000 = 5,243,880 bytes.
            System.out.println("Metadata " + client.getObjectMetadataFull(arn));
        }
    }
}
