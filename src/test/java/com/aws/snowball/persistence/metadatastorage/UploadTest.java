/*
 * Tests the upload path of the client: connecting where no Cassandra answers, a two-part upload
 * and what it leaves in each table, a completion request passed through its protobuf form, an ARN
 * whose hash is Integer.MIN_VALUE, the checks made at completion, blank required fields, and
 * aborting. Most tests start uploads with startUpload, which gives part i volume id 10 + i and
 * checksum "md5-" + i, and finish them with completeRequest, which lists the same checksums in
 * index order.
 */
package com.aws.snowball.persistence.metadatastorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.amazon.aws.awsie.snowball.pb.Snowball;
import com.amazon.aws.snowball.metrics.MetricsClient;
import com.aws.snowball.persistence.ClientTestBase;
import com.aws.snowball.persistence.exception.InvalidRequestException;
import com.aws.snowball.persistence.exception.ObjectNotFoundException;
import com.aws.snowball.persistence.exception.PartSizeTooSmallException;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.AbortUploadRequest;
import com.aws.snowball.persistence.metadatastorage.model.CompleteUploadRequest;
import com.aws.snowball.persistence.metadatastorage.model.CompleteUploadResponse;
import com.aws.snowball.persistence.metadatastorage.model.GetObjectMetadataFullResponse;
import com.aws.snowball.persistence.metadatastorage.model.GetPartMetadataRequest;
import com.aws.snowball.persistence.metadatastorage.model.GetUploadInfoRequest;
import com.aws.snowball.persistence.metadatastorage.model.InitiateUploadRequest;
import com.aws.snowball.persistence.metadatastorage.model.PartInfo;
import com.aws.snowball.persistence.metadatastorage.model.PartMetadataInfo;
import com.aws.snowball.persistence.metadatastorage.model.PartUploadInfo;
import com.aws.snowball.persistence.metadatastorage.model.UploadPartMetadataRequest;
import com.aws.snowball.persistence.pojo.DeletedFile;
import com.aws.snowball.persistence.pojo.PartMetadata;
import com.aws.snowball.persistence.utils.PersistenceHelper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class UploadTest extends ClientTestBase {

    @Test
    void connectingWhereNothingAnswersFailsAndRecordsAMetric() {
        // Records the name of each metric the client puts, so the test can check which failure was
        // reported.
        final List<String> metrics = new ArrayList<>();
        final MetricsClient metricsClient = new MetricsClient() {
            @Override
            public void putValue(final String name, final double value, final Unit unit) {
                metrics.add(name);
            }
        };
        assertThrows(SnowballPersistenceException.class,
                () -> new SnowballMetadataPersistenceClient("127.0.0.2", metricsClient, "snowball"));
        // Exactly one metric is expected, naming the driver exception that was caught.
        assertEquals(Arrays.asList("NoHostAvailableException: failed to connect to cassandra"), metrics);
    }

    @Test
    void multipartUploadStoresTheObjectAndItsVersion() throws Exception {
        final String arn = unique("bucket/object");
        // A 5 MiB first part and a 100-byte last part; only non-last parts have to be large, so
        // this upload can complete.
        final String uploadId = startUpload(arn, "path", 5 * MIB, 100);

        // Part 1 is read back while the upload is open, with its 100-byte size and the checksum it
        // was given.
        final PartUploadInfo part = client.getPartMetadata(new GetPartMetadataRequest(uploadId, 1));
        assertEquals(100, part.getUncompressedSize());
        assertEquals("md5-1", part.getContentChecksum());
        assertEquals(arn, client.getUploadInfo(new GetUploadInfoRequest(uploadId)).getArn());

        final CompleteUploadResponse response = client.completeUpload(completeRequest(uploadId, 2));
        assertEquals(arn, response.getArn());

        final GetObjectMetadataFullResponse metadata = client.getObjectMetadataFull(arn);
        assertEquals(response.getVersion(), metadata.getVersion().toString());
        // The object size is the sum of the parts: 5,242,880 + 100 = 5,242,980.
        assertEquals(5 * MIB + 100, metadata.getSizeInBytes());
        assertEquals("md5-object", metadata.getChecksum());
        assertEquals(2, metadata.getNumberOfChunks());
        // Each offset is the sum of the sizes before it: 0 for part 0 and 5,242,880 for part 1.
        assertEquals(Arrays.asList(0L, 5 * MIB), metadata.getPartMetadataInfoList().stream()
                .map(PartMetadataInfo::getOffset).collect(Collectors.toList()));
        assertArrayEquals("user".getBytes(StandardCharsets.UTF_8), metadata.getUserMetadata());

        final List<Snowball.ObjectMetadataFull> versions = client.getAllVersions(arn);
        assertEquals(1, versions.size());
        assertEquals(response.getVersion(), versions.get(0).getVersion());
        assertEquals(2, versions.get(0).getPartMetadataInfoCount());

        // Completion removes the upload and its parts, so both lookups now return null instead of
        // throwing.
        assertNull(client.getUploadInfo(new GetUploadInfoRequest(uploadId)));
        assertNull(client.getPartMetadata(new GetPartMetadataRequest(uploadId, 0)));
    }

    @Test
    void aCompleteUploadRequestReadFromItsWireMessageCompletesTheUpload() throws Exception {
        final String uploadId = startUpload(unique("bucket/object"), "path", 5 * MIB, 100);
        final CompleteUploadRequest request = completeRequest(uploadId, 2);

        // A round trip through toProtobuf and fromProtobuf must give an equal request that the
        // client still accepts.
        final CompleteUploadRequest received = CompleteUploadRequest.fromProtobuf(request.toProtobuf());
        assertEquals(request, received);
        assertNotNull(client.completeUpload(received).getVersion());
    }

    @Test
    void anArnWhoseHashIsTheSmallestIntegerIsStored() throws Exception {
        final String arn = "bucket/object-rb2cr9";
        // The assertion confirms this ARN hashes to Integer.MIN_VALUE, the one int whose negation
        // and Math.abs both stay negative; the 30-second preemptive timeout makes the test fail
        // rather than hang if storing it never returns.
        assertEquals(Integer.MIN_VALUE, new PersistenceHelper().getFNV1aHash(arn));
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> upload(arn));
        assertEquals(1, client.getAllVersions(arn).size());
    }

    @Test
    void completeUploadChecksThePartsAgainstTheStoredOnes() throws Exception {
        final String uploadId = startUpload(unique("bucket/object"), "path", 5 * MIB, 100);
        // Both checksums are right, but the parts are listed out of index order.
        final List<PartInfo> outOfOrder = Arrays.asList(new PartInfo(1, "md5-1"), new PartInfo(0, "md5-0"));
        assertThrows(SnowballPersistenceException.class,
                () -> client.completeUpload(completeRequest(uploadId, 2).setPartInfoList(outOfOrder)));
        // The right order with a checksum that differs from the one stored for part 1.
        final List<PartInfo> wrongChecksum = Arrays.asList(new PartInfo(0, "md5-0"), new PartInfo(1, "other"));
        assertThrows(SnowballPersistenceException.class,
                () -> client.completeUpload(completeRequest(uploadId, 2).setPartInfoList(wrongChecksum)));
        // Naming only one of the two stored parts is also rejected.
        assertThrows(SnowballPersistenceException.class, () -> client.completeUpload(completeRequest(uploadId, 1)));

        // With two 100-byte parts, the first is below the size that the 5 MiB first part above
        // meets, so completion reports it as too small.
        final String smallPartUpload = startUpload(unique("bucket/object"), "path", 100, 100);
        assertThrows(PartSizeTooSmallException.class, () -> client.completeUpload(completeRequest(smallPartUpload, 2)));

        // An upload id that was never started gives ObjectNotFoundException.
        assertThrows(ObjectNotFoundException.class, () -> client.completeUpload(completeRequest(unique("upload"), 1)));
        // The upload that failed its checks is still there to be completed.
        assertNotNull(client.completeUpload(completeRequest(uploadId, 2)).getVersion());
    }

    @Test
    void blankRequiredFieldsAreInvalidRequests() {
        // Each call lacks a required value: a blank upload id, an empty part request, a completion
        // with no checksum or parts, an empty id and a null id.
        assertThrows(InvalidRequestException.class, () -> client.createUpload(
                new InitiateUploadRequest(" ", "arn", "path", null, null, null, null)));
        assertThrows(InvalidRequestException.class, () -> client.uploadPartMetadata(new UploadPartMetadataRequest()));
        assertThrows(InvalidRequestException.class, () -> client.completeUpload(new CompleteUploadRequest().setUploadId("id")));
        assertThrows(InvalidRequestException.class, () -> client.getUploadInfo(new GetUploadInfoRequest("")));
        assertThrows(InvalidRequestException.class, () -> client.abortUpload(new AbortUploadRequest(null)));
    }

    @Test
    void abortUploadMovesTheChunkLocationsToDeletedFiles() throws Exception {
        // A unique internal path lets the deleted-file record be read back by it.
        final String internalPath = unique("path");
        final String uploadId = startUpload(unique("bucket/object"), internalPath, 5 * MIB, 100);

        client.abortUpload(new AbortUploadRequest(uploadId));

        final DeletedFile deleted = client.getDeletedFileDAO().get(internalPath);
        // The record keeps both chunks, with volume ids 10 and 11 in part order as startUpload
        // assigned them.
        assertEquals(2, deleted.getNumberOfChunks());
        assertEquals(Arrays.asList(10L, 11L), deleted.getPartMetadataList().stream()
                .map(PartMetadata::getVolumeId).collect(Collectors.toList()));
        assertNull(client.getUploadInfo(new GetUploadInfoRequest(uploadId)));
        assertNull(client.getPartMetadata(new GetPartMetadataRequest(uploadId, 0)));
        // The first abort removed the upload, so a second abort of the same id finds nothing.
        assertThrows(ObjectNotFoundException.class, () -> client.abortUpload(new AbortUploadRequest(uploadId)));
    }
}
