/*
 * Tests deletion through the client: removing one version, removing a file and all its versions
 * with an empty version, deleting chunks so their locations wait in the deleting list until
 * finishedDeleting, and finishing a deletion that was recorded but not carried out. Two helpers
 * read the versions of an ARN and find a deleting record by internal path. Each test uses a unique
 * ARN since the keyspace is shared by the whole class.
 */
package com.aws.snowball.persistence.metadatastorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.aws.awsie.snowball.exceptions.SnowballServiceException;
import com.amazon.aws.awsie.snowball.pb.Snowball;
import com.aws.snowball.persistence.ClientTestBase;
import com.aws.snowball.persistence.exception.InvalidRequestException;
import com.aws.snowball.persistence.metadatastorage.model.DeleteObjectRequest;
import com.aws.snowball.persistence.metadatastorage.model.GetObjectMetadataFullResponse;
import com.aws.snowball.persistence.pojo.DeletedFile;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class DeletionTest extends ClientTestBase {

    /**
     * Gives the version string of each stored version, in the order getAllVersions returns them.
     */
    private List<String> versions(final String arn) throws Exception {
        return client.getAllVersions(arn).stream().map(Snowball.ObjectMetadataFull::getVersion).collect(Collectors.toList());
    }

    /**
     * Looks through up to 1000 deleting files for the given internal path and returns null when
     * none of them match.
     */
    private GetObjectMetadataFullResponse deleting(final String internalPath) throws Exception {
        return StreamSupport.stream(client.getDeletingFiles(1000).spliterator(), false)
                .filter(file -> file.getInternalPath().equals(internalPath)).findFirst().orElse(null);
    }

    @Test
    void deleteObjectWithAVersionRemovesThatVersionOnly() throws Exception {
        final String arn = unique("bucket/object");
        // Two uploads of one ARN store two versions, and the later one becomes current.
        final String older = upload(arn);
        final String latest = upload(arn);

        // Deleting the older version leaves the latest as both the current object and the only
        // version.
        client.deleteObject(new DeleteObjectRequest(arn, older));
        assertEquals(latest, client.getObjectMetadataFull(arn).getVersion().toString());
        assertEquals(Collections.singletonList(latest), versions(arn));

        // Once the last version goes, there is no current object either.
        client.deleteObject(new DeleteObjectRequest(arn, latest));
        assertNull(client.getObjectMetadataFull(arn));
        assertEquals(Collections.emptyList(), versions(arn));
    }

    @Test
    void deleteObjectWithoutAVersionRemovesTheFileAndAllItsVersions() throws Exception {
        final String arn = unique("bucket/object");
        upload(arn);
        upload(arn);

        // One call with an empty version removes both stored versions and the object.
        client.deleteObject(new DeleteObjectRequest(arn, ""));
        assertNull(client.getObjectMetadataFull(arn));
        assertEquals(Collections.emptyList(), versions(arn));

        // A non-empty version must parse as a UUID, and a blank ARN is rejected even when the
        // version is null.
        assertThrows(InvalidRequestException.class, () -> client.deleteObject(new DeleteObjectRequest(arn, "not-a-uuid")));
        assertThrows(InvalidRequestException.class, () -> client.deleteObject(new DeleteObjectRequest(" ", null)));
    }

    @Test
    void deleteObjectChunksRecordsTheLocationsUntilDeletingIsFinished() throws Exception {
        final String arn = unique("bucket/object");
        final String version = upload(arn);
        // The internal path is read first because the deleting record is found by it and the
        // object's metadata is gone after the delete.
        final String internalPath = client.getObjectMetadataFull(arn).getInternalPath();

        client.deleteObjectChunks(arn, version);
        assertNull(client.getObjectMetadataFull(arn));
        assertEquals(Collections.emptyList(), versions(arn));

        final GetObjectMetadataFullResponse deleting = deleting(internalPath);
        // The single part written by upload() shows up with volume id 10, the id startUpload gives
        // part 0.
        assertEquals(1, deleting.getNumberOfChunks());
        assertEquals(10L, deleting.getPartMetadataInfoList().get(0).getVolumeId());

        // Once the chunks are reported deleted, the record leaves the deleting list.
        client.finishedDeleting(Collections.singletonList(internalPath));
        assertNull(deleting(internalPath));
    }

    @Test
    void deleteObjectChunksNeedsAUuidVersion() {
        // Unlike deleteObject, this call reports a bad version as SnowballServiceException
        // carrying the INVALID_REQUEST error code.
        final SnowballServiceException e = assertThrows(SnowballServiceException.class,
                () -> client.deleteObjectChunks("bucket/object", "not-a-uuid"));
        assertEquals(Snowball.ErrorCode.INVALID_REQUEST, e.getErrorCode());
    }

    @Test
    void getDeletingFilesFinishesAHalfDoneDeletion() throws Exception {
        final String arn = unique("bucket/object");
        final String version = upload(arn);
        final GetObjectMetadataFullResponse file = client.getObjectMetadataFull(arn);
        // Saves a deletion record with one chunk, no part list, and the ARN and version, while the
        // object is still stored, as a deletion stopped halfway would leave it.
        client.getDeletedFileDAO().save(new DeletedFile(file.getInternalPath(), 1, null, arn, UUID.fromString(version)));

        // Reading the deleting list is what finishes the deletion: the record comes back with no
        // parts, and afterwards the object and all its versions are gone.
        assertTrue(deleting(file.getInternalPath()).getPartMetadataInfoList().isEmpty());
        assertNull(client.getObjectMetadataFull(arn));
        assertEquals(Collections.emptyList(), versions(arn));
        // The record itself stays, but its ARN and version are cleared once the object has been
        // removed.
        final DeletedFile record = client.getDeletedFileDAO().get(file.getInternalPath());
        assertNull(record.getArn());
        assertNull(record.getVersion());
    }
}
