package com.aws.snowball.persistence;

import com.amazon.aws.snowball.metrics.MetricsClient;
import com.aws.snowball.persistence.metadatastorage.SnowballMetadataPersistenceClient;
import com.aws.snowball.persistence.metadatastorage.model.CompleteUploadRequest;
import com.aws.snowball.persistence.metadatastorage.model.InitiateUploadRequest;
import com.aws.snowball.persistence.metadatastorage.model.PartInfo;
import com.aws.snowball.persistence.metadatastorage.model.UploadPartMetadataRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;

/**
 * Gives each test class a fresh keyspace of its own and a client on it, built as a caller builds
 * it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class ClientTestBase {
    public static final long MIB = 1 << 20;

    protected SnowballMetadataPersistenceClient client;

    @BeforeAll
    void connect() throws Exception {
        final String keyspace = TestKeyspaces.create(getClass().getSimpleName().toLowerCase());
        client = new SnowballMetadataPersistenceClient(TestKeyspaces.CASSANDRA_ADDRESS, new MetricsClient(), keyspace);
    }

    @AfterAll
    void close() throws Exception {
        client.close();
    }

    protected static String unique(final String name) {
        return name + "-" + UUID.randomUUID();
    }

    /**
     * Starts an upload of arn with one part per size, numbered from 0, and returns its id.
     */
    protected String startUpload(final String arn, final String internalPath, final long... partSizes) throws Exception {
        final String uploadId = unique("upload");
        client.createUpload(new InitiateUploadRequest(uploadId, arn, internalPath, "object-key", "bucket-key",
                ByteBuffer.wrap("user".getBytes(StandardCharsets.UTF_8)), Collections.singletonMap("owner", "test")));
        for (int index = 0; index < partSizes.length; index++) {
            final UploadPartMetadataRequest part = new UploadPartMetadataRequest();
            part.setUploadId(uploadId);
            part.setIndex(index);
            part.setSizeInBytes(partSizes[index]);
            part.setVolumeId(10L + index);
            part.setSubVolumeId(index);
            part.setEncryptionKey("key-" + index);
            part.setDecryptedContentChecksum("md5-" + index);
            client.uploadPartMetadata(part);
        }
        return uploadId;
    }

    /**
     * The request that completes an upload started by startUpload with the given number of parts.
     */
    protected static CompleteUploadRequest completeRequest(final String uploadId, final int parts) {
        final List<PartInfo> partInfos = new ArrayList<>();
        for (int index = 0; index < parts; index++) {
            partInfos.add(new PartInfo(index, "md5-" + index));
        }
        return new CompleteUploadRequest().setUploadId(uploadId).setChecksum("md5-object").setPartInfoList(partInfos);
    }

    /**
     * Uploads arn as one small part and returns the stored version.
     */
    protected String upload(final String arn) throws Exception {
        final String uploadId = startUpload(arn, unique("path"), 100);
        return client.completeUpload(completeRequest(uploadId, 1)).getVersion();
    }
}
