/*
 * Stores file records in the Cassandra "files" table and keeps a separate key index in step with
 * it: a trie of ARNs split on '/'. Listings by parent or prefix are served from that index. Saves
 * add the ARN to the index first, then try an insert-if-absent, and fall back to an update that
 * only applies over an older version. Listings walk the index and feed each entry to a
 * ListBatchResultsConsumer, which loads rows in asynchronous batches via getLiteByArnBatchAsync
 * and reports index entries without a row back through notifyInvalidEntryInList. getAll skips the
 * index and pages the table directly.
 */
package com.aws.snowball.persistence.dao;

import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.core.PagingResultSet;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.index.CassandraTreeNodesStorage;
import com.aws.snowball.persistence.index.CharDelimiterBasedNodeGenerationStrategy;
import com.aws.snowball.persistence.index.KeysCollection;
import com.aws.snowball.persistence.index.KeysTrie;
import com.aws.snowball.persistence.pojo.ListFilesPageResult;
import com.aws.snowball.persistence.pojo.SnowballFile;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.mapping.Mapper;
import com.datastax.driver.mapping.Result;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class FileDAO extends AbstractDAO {
    private final Mapper<SnowballFile> mapper;

    /**
     * Index of every saved ARN, with trie nodes persisted through CassandraTreeNodesStorage;
     * getAllByParent and getAllWithPrefix read only from here, not from the files table.
     */
    private final KeysCollection keysCollection;
    private static final String SELECT_FILE_LITE = "SELECT version, internal_path, num_chunks, last_modified, size_in_bytes, checksum, internal_metadata FROM files WHERE arn = ?";
    private static final String SELECT_FILE_LITE_BY_PATH = "SELECT arn, version, num_chunks, last_modified, size_in_bytes, checksum, internal_metadata FROM files WHERE internal_path = ?";
    private static final String SELECT_FILE_BY_PATH = "SELECT arn, version, num_chunks, part_metadata, last_modified, size_in_bytes, checksum, internal_metadata FROM files WHERE internal_path = ?";
    private static final String INSERT_IF_NOT_EXISTS = "INSERT INTO files (arn, version, internal_path, num_chunks, part_metadata, last_modified, size_in_bytes, checksum, enc_object_key, bucket_key_id, internal_metadata, user_metadata) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?) IF NOT EXISTS";
    private static final String DELETE_IF_VERSION_MATCHES = "DELETE FROM files WHERE arn = ? IF version = ?";
    /**
     * Lightweight transaction that applies only when the stored version is less than the bound
     * one; the last two binds are the row's arn and the same new version used in the IF clause.
     */
    private static final String UPDATE_IF_VERSION_IS_LATEST = "UPDATE files SET version = ?, internal_path = ?, num_chunks = ?, part_metadata = ?, last_modified = ?, size_in_bytes = ?, checksum = ?, enc_object_key = ?, bucket_key_id = ?, internal_metadata = ?, user_metadata = ? WHERE arn = ? IF version < ?";
    private static final String GET_ALL = "SELECT arn, size_in_bytes, last_modified, checksum, internal_metadata, version FROM files";

    /**
     * Used both to split keys into trie nodes and as the listing delimiter in getAllByParent, so
     * the two must stay the same character.
     */
    private static final char delimiter = '/';

    /**
     * ARNs per batched IN query during listings, read from the "listBatchSize" system property;
     * Integer.getInteger falls back to 50 when the property is absent or not a number.
     */
    private final static int listBatchSize = Integer.getInteger("listBatchSize", 50);

    @Inject
    public FileDAO(CassandraClient dbClient) {
        super(dbClient);

        mapper = this.dbClient.getMappingManager().mapper(SnowballFile.class);

        keysCollection = new KeysTrie(new CassandraTreeNodesStorage(dbClient), new CharDelimiterBasedNodeGenerationStrategy(delimiter));
    }

    /**
     * The index entry is written before the row, so an entry may exist without a row; a later
     * listing that finds no row for it removes it through notifyInvalidEntryInList.
     */
    public SaveResult saveIfVersionIsLatest(SnowballFile snowballFile) throws SnowballPersistenceException {

        updateIndex(snowballFile.getArn());

        // The insert applies only when no row with this arn exists; when one already exists,
        // wasApplied is false and the version-guarded update is tried instead.
        boolean wasInserted = dbClient.executePreparedStatement(INSERT_IF_NOT_EXISTS,
                snowballFile.getArn(),
                snowballFile.getVersion(),
                snowballFile.getInternalPath(),
                snowballFile.getNumberOfChunks(),
                snowballFile.getPartMetadataList(),
                snowballFile.getLastModified(),
                snowballFile.getSizeInBytes(),
                snowballFile.getChecksum(),
                snowballFile.getEncryptedObjectKey(),
                snowballFile.getBucketKeyId(),
                snowballFile.getInternalMetadata(),
                snowballFile.getUserMetadata()
        ).wasApplied();
        if (!wasInserted) {
            // The update binds the eleven SET values in column order, then arn for WHERE and
            // version again for IF; for example, if the stored version is newer than or equal to
            // the one being saved, nothing is applied and FAILED is returned.
            if (wrapCall(() -> dbClient.executePreparedStatement(UPDATE_IF_VERSION_IS_LATEST,
                    snowballFile.getVersion(),
                    snowballFile.getInternalPath(),
                    snowballFile.getNumberOfChunks(),
                    snowballFile.getPartMetadataList(),
                    snowballFile.getLastModified(),
                    snowballFile.getSizeInBytes(),
                    snowballFile.getChecksum(),
                    snowballFile.getEncryptedObjectKey(),
                    snowballFile.getBucketKeyId(),
                    snowballFile.getInternalMetadata(),
                    snowballFile.getUserMetadata(),
                    snowballFile.getArn(),
                    snowballFile.getVersion()).wasApplied()

            )) {
                return SaveResult.UPDATED_VERSION;
            } else {
                return SaveResult.FAILED;
            }

        }
        return SaveResult.CREATED_NEW;
    }


    /**
     * The existence check keeps repeated saves of the same ARN from adding it to the trie again.
     */
    private void updateIndex(String key) throws SnowballPersistenceException {
        if (!keysCollection.exists(key)) {
            keysCollection.add(key);
        }
    }

    public SnowballFile getFullByArn(final String arn) throws SnowballPersistenceException {
        return wrapCall(() -> mapper.get(arn));
    }

    /**
     * SELECT_FILE_LITE does not select arn, so the ARN is copied back from the argument;
     * unselected mapped fields stay unset, and null is returned when no row matches.
     */
    public SnowballFile getLiteByArn(final String arn) throws SnowballPersistenceException {
        SnowballFile snowballFile = null;
        ResultSet resultSet = wrapCall(() -> dbClient.executePreparedStatement(SELECT_FILE_LITE, arn));
        Result<SnowballFile> result = mapper.map(resultSet);
        if (result.iterator().hasNext()) {
            snowballFile = result.one();
            snowballFile.setArn(arn);
        }

        return snowballFile;
    }

    /**
     * One IN query fetches every ARN in the list; the resulting map is keyed by arn in row order,
     * so ARNs with no row are simply absent, which ListBatchResultsConsumer relies on to detect
     * stale index entries.
     */
    public ListenableFuture<Map<String, SnowballFile>> getLiteByArnBatchAsync(List<String> arns) throws SnowballPersistenceException {
        Statement statement = QueryBuilder.select("arn", "last_modified", "size_in_bytes", "checksum", "internal_metadata")
                .from("files")
                .where(QueryBuilder.in("arn", arns));
        ResultSetFuture resultSetFuture = wrapCall(() -> dbClient.executeAsync(statement));
        // The mapping runs when the query completes, so the returned future yields the finished
        // map and surfaces any query error through get().
        return Futures.transform(resultSetFuture, (AsyncFunction<ResultSet, Map<String, SnowballFile>>) resultSet -> {
            Result<SnowballFile> resultIterator = this.mapper.map(resultSet);
            Iterator<SnowballFile> snowballFileIterator = resultIterator.iterator();
            Map<String, SnowballFile> results = new LinkedHashMap<>();
            while (snowballFileIterator.hasNext()) {
                SnowballFile snowballFile = snowballFileIterator.next();
                results.put(snowballFile.getArn(), snowballFile);
            }
            return Futures.immediateFuture(results);
        });
    }

    /**
     * The row is looked up by internal_path, which is not selected, so it is set from the
     * argument; one() yields null on no rows and only the first row if several share the path.
     */
    public SnowballFile getLiteByInternalPath(final String internalPath) throws SnowballPersistenceException {
        ResultSet results = wrapCall(() -> dbClient.executePreparedStatement(SELECT_FILE_LITE_BY_PATH, internalPath));
        SnowballFile file = mapper.map(results).one();
        if (file != null) {
            file.setInternalPath(internalPath);
        }
        return file;

    }

    /**
     * Same lookup as getLiteByInternalPath but also returns part_metadata.
     */
    public SnowballFile getFileByInternalPath(final String internalPath) throws SnowballPersistenceException {
        ResultSet results = wrapCall(() -> dbClient.executePreparedStatement(SELECT_FILE_BY_PATH, internalPath));
        SnowballFile file = mapper.map(results).one();
        if (file != null) {
            file.setInternalPath(internalPath);
        }
        return file;
    }

    /**
     * The row is removed unconditionally, then the ARN is dropped from the index only if it is
     * there.
     */
    public void delete(final String arn) throws SnowballPersistenceException {
        wrapCall(() -> mapper.delete(arn));
        if (keysCollection.exists(arn)) {
            keysCollection.delete(arn);
        }
    }

    /**
     * The index is touched only when the conditional delete applied, that is, when the stored
     * version equalled the given one; on a mismatch both row and index entry are kept.
     */
    public void deleteIfVersionMatches(final String arn, final UUID version) throws SnowballPersistenceException {
        final boolean deleted = wrapCall(() -> dbClient.executePreparedStatement(DELETE_IF_VERSION_MATCHES, arn, version)).wasApplied();
        if (deleted) {
            if (keysCollection.exists(arn)) {
                keysCollection.delete(arn);
            }
        }
    }

    /**
     * Lists with '/' as the delimiter; index entries that come back as prefixes end up in the
     * page's common prefixes rather than its files.
     */
    public ListFilesPageResult getAllByParent(final String parent, final String pagingMarker, int pageSize) throws SnowballPersistenceException {
        ListBatchResultsConsumer resultsConsumer = new ListBatchResultsConsumer(this, listBatchSize, pageSize);

        keysCollection.list(parent, String.valueOf(delimiter), pagingMarker, pageSize, resultsConsumer);
        try {
            // Waits on all batch futures; execution and interruption errors are rethrown as
            // SnowballPersistenceException.
            return resultsConsumer.getResponse();
        } catch (ExecutionException | InterruptedException e) {
            throw new SnowballPersistenceException(e);
        }
    }

    /**
     * A null delimiter gives a flat listing of every indexed key starting with the prefix.
     */
    public ListFilesPageResult getAllWithPrefix(final String prefix, final String pagingMarker, int pageSize) throws SnowballPersistenceException {
        ListBatchResultsConsumer resultsConsumer = new ListBatchResultsConsumer(this, listBatchSize, pageSize);

        keysCollection.list(prefix, null, pagingMarker, pageSize, resultsConsumer);
        try {
            return resultsConsumer.getResponse();
        } catch (ExecutionException | InterruptedException e) {
            throw new SnowballPersistenceException(e);
        }
    }

    public ListFilesPageResult getAll(final String pagingMarker, int pageSize) throws SnowballPersistenceException {
        // The paging marker goes straight to executePaginatedSelect, and the next marker comes
        // from its result, not from the key index.
        PagingResultSet pagingResultSet = dbClient.executePaginatedSelect(GET_ALL, pagingMarker, pageSize);
        return getFilesPageResult(pagingResultSet);
    }

    // Builds the page result from raw rows, column by column
    private ListFilesPageResult getFilesPageResult(PagingResultSet pagingResultSet) {
        // Only the columns in GET_ALL are copied onto each SnowballFile; all other fields stay
        // unset.
        Iterator<Row> rowIterator = pagingResultSet.getPageResult().iterator();
        List<SnowballFile> filesList = new ArrayList<>();
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            SnowballFile snowballFile = new SnowballFile();
            snowballFile.setArn(row.getString("arn"));
            snowballFile.setSizeInBytes(row.getLong("size_in_bytes"));
            snowballFile.setLastModified(row.getTimestamp("last_modified"));
            snowballFile.setChecksum(row.getString("checksum"));
            snowballFile.setInternalMetadata(row.getMap("internal_metadata", String.class, String.class));
            snowballFile.setVersion(row.getUUID("version"));
            filesList.add(snowballFile);
        }
        // A full-table page never has common prefixes, so an empty list is passed.
        return new ListFilesPageResult(filesList, new ArrayList<>(), pagingResultSet.getNextPage());
    }

    /**
     * Called by ListBatchResultsConsumer when an indexed ARN has no row, so that later listings no
     * longer return it.
     */
    void notifyInvalidEntryInList(String arn) throws SnowballPersistenceException {
        keysCollection.delete(arn);
    }
}
