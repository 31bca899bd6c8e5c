/*
 * Tests listing through the client by parent and by prefix, and through the file DAO with an empty
 * prefix. A helper uploads four keys under a fresh bucket, two at the top, one in "dir/" and one
 * in "dir/sub/", so each test sees a known tree whatever other tests in the class stored. Paged
 * tests repeat the request with the returned marker until it is null. Further tests cover a blank
 * prefix, a key whose file row was deleted behind the index, keys that end in the delimiter, and
 * invalid requests.
 */
package com.aws.snowball.persistence.metadatastorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aws.snowball.persistence.ClientTestBase;
import com.aws.snowball.persistence.exception.InvalidRequestException;
import com.aws.snowball.persistence.metadatastorage.model.FileInfoLite;
import com.aws.snowball.persistence.metadatastorage.model.ListObjectsByParentRequest;
import com.aws.snowball.persistence.metadatastorage.model.ListObjectsByPrefixRequest;
import com.aws.snowball.persistence.metadatastorage.model.ListObjectsResponse;
import com.aws.snowball.persistence.pojo.ListFilesPageResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ListingTest extends ClientTestBase {

    /**
     * Keeps response order, so the assertions also check the order of the listing.
     */
    private static List<String> arns(final ListObjectsResponse response) {
        return response.getSnowballFiles().stream().map(FileInfoLite::getArn).collect(Collectors.toList());
    }

    /**
     * Lists by prefix page by page, following the marker, and returns the ARNs of each page.
     */
    private List<List<String>> pagesByPrefix(final String prefix, final int pageSize) throws Exception {
        // The do-while sends at least one request, the first with a null marker.
        final List<List<String>> pages = new ArrayList<>();
        String marker = null;
        do {
            final ListObjectsResponse page = client.listObjectsByPrefix(new ListObjectsByPrefixRequest(prefix, marker, pageSize));
            pages.add(arns(page));
            marker = page.getNextMarker();
        } while (marker != null);
        return pages;
    }

    private String bucket() throws Exception {
        // The trailing "/" makes the bucket usable as a parent, and the unique name keeps its keys
        // apart from other tests' keys.
        final String bucket = unique("bucket") + "/";
        for (String key : Arrays.asList("a", "b", "dir/c", "dir/sub/d")) {
            // Each key is stored as one 100-byte part through upload().
            upload(bucket + key);
        }
        return bucket;
    }

    @Test
    void listByParentGivesTheChildrenAndTheCommonPrefixes() throws Exception {
        final String bucket = bucket();
        final ListObjectsResponse response = client.listObjectsByParent(new ListObjectsByParentRequest(bucket, null, 10));
        // Only a and b are direct children; dir/c and dir/sub/d both fold into the single common
        // prefix dir/, and with nothing left the marker is null.
        assertEquals(Arrays.asList(bucket + "a", bucket + "b"), arns(response));
        assertEquals(Collections.singletonList(bucket + "dir/"), response.getCommonPrefixes());
        assertNull(response.getNextMarker());
        assertEquals(100, response.getSnowballFiles().get(0).getSizeInBytes());
    }

    @Test
    void listByPrefixGivesEveryKeyUnderItPageByPage() throws Exception {
        final String bucket = bucket();
        // With page size 3 the four keys arrive as a, b, dir/c and then dir/sub/d, in key order,
        // so a prefix listing goes into folders instead of grouping them.
        assertEquals(Arrays.asList(Arrays.asList(bucket + "a", bucket + "b", bucket + "dir/c"),
                Collections.singletonList(bucket + "dir/sub/d")), pagesByPrefix(bucket, 3));

        // A prefix need not end at the delimiter: "di" matches both keys under dir/.
        assertEquals(Arrays.asList(bucket + "dir/c", bucket + "dir/sub/d"),
                arns(client.listObjectsByPrefix(new ListObjectsByPrefixRequest(bucket + "di", null, 10))));
    }

    @Test
    void listByParentPagesAfterTheMarker() throws Exception {
        final String bucket = bucket();
        // The page of 2 is filled by a and b, and the marker is the last key returned, the bucket
        // plus "b".
        final ListObjectsResponse first = client.listObjectsByParent(new ListObjectsByParentRequest(bucket, null, 2));
        assertEquals(Arrays.asList(bucket + "a", bucket + "b"), arns(first));
        assertEquals(bucket + "b", first.getNextMarker());

        final ListObjectsResponse second = client.listObjectsByParent(new ListObjectsByParentRequest(bucket, first.getNextMarker(), 2));
        // The second page starts after b, holds no keys, and brings the dir/ prefix that did not
        // appear on the full first page; its null marker ends the listing.
        assertEquals(Collections.emptyList(), arns(second));
        assertEquals(Collections.singletonList(bucket + "dir/"), second.getCommonPrefixes());
        assertNull(second.getNextMarker());
    }

    @Test
    void blankPrefixPagesOverTheWholeFilesTable() throws Exception {
        final String bucket = bucket();
        // The blank prefix also returns keys stored by other tests, so results are narrowed to
        // this bucket and sorted before comparing.
        assertEquals(Arrays.asList(bucket + "a", bucket + "b", bucket + "dir/c", bucket + "dir/sub/d"),
                pagesByPrefix(" ", 2).stream().flatMap(List::stream).filter(arn -> arn.startsWith(bucket)).sorted()
                        .collect(Collectors.toList()));
    }

    @Test
    void anEmptyPrefixPagesOverTheWholeKeyIndex() throws Exception {
        final String bucket = bucket();
        final List<String> all = new ArrayList<>();
        String marker = null;
        do {
            // An empty prefix is passed straight to the file DAO, three files per page, starting
            // from a null marker.
            final ListFilesPageResult page = client.getFileDAO().getAllWithPrefix("", marker, 3);
            page.getSnowballFileList().forEach(file -> all.add(file.getArn()));
            marker = page.getMarker();
        } while (marker != null);
        // No sorting here: the DAO pages are expected to come back in key order.
        assertEquals(Arrays.asList(bucket + "a", bucket + "b", bucket + "dir/c", bucket + "dir/sub/d"),
                all.stream().filter(arn -> arn.startsWith(bucket)).collect(Collectors.toList()));
    }

    @Test
    void aKeyWhoseFileIsGoneIsDroppedFromTheIndex() throws Exception {
        final String bucket = bucket();
        // Deletes the file row for a directly, leaving its key-index entry in place.
        client.getCassandraClient().getSession().execute("DELETE FROM files WHERE arn = ?", bucket + "a");

        assertEquals(Collections.singletonList(bucket + "b"),
                arns(client.listObjectsByParent(new ListObjectsByParentRequest(bucket, null, 10))));
        // Listing also updates the index: the node for a under parent path "/" plus the bucket now
        // has a leaf count of 0.
        assertEquals(0L, client.getCassandraClient().getSession().execute(
                "SELECT leaf_count FROM tree_nodes WHERE parent_path = ? AND value = ?", "/" + bucket, "a").one().getLong(0));
    }

    @Test
    void aKeyEndingInTheDelimiterIsListedInsideItsFolder() throws Exception {
        final String bucket = unique("bucket") + "/";
        // This key ends in the delimiter, so it sits at the same path as the folder holding dir/c.
        upload(bucket + "dir/");
        upload(bucket + "dir/c");

        final ListObjectsResponse parent = client.listObjectsByParent(new ListObjectsByParentRequest(bucket, null, 10));
        // At bucket level the key dir/ is not listed as a key but only as the common prefix.
        assertEquals(Collections.emptyList(), arns(parent));
        assertEquals(Collections.singletonList(bucket + "dir/"), parent.getCommonPrefixes());
        // Inside dir/ it is listed as a key, ahead of dir/c.
        assertEquals(Arrays.asList(bucket + "dir/", bucket + "dir/c"),
                arns(client.listObjectsByParent(new ListObjectsByParentRequest(bucket + "dir/", null, 10))));
    }

    @Test
    void listingNeedsAParentAndAPositivePageSize() {
        // A blank parent and a page size of 0 are both rejected before any read.
        assertThrows(InvalidRequestException.class, () -> client.listObjectsByParent(new ListObjectsByParentRequest(" ", null, 10)));
        assertThrows(InvalidRequestException.class, () -> client.listObjectsByPrefix(new ListObjectsByPrefixRequest("a", null, 0)));
    }
}
