/*
 * Collects one page of results from the key index. KEY entries are grouped into ARN batches of
 * batchSize, and each batch's rows are requested asynchronously as soon as it fills; every other
 * entry is kept as a common prefix. getResponse submits the last partial batch, waits on each
 * future in submission order, and builds the page. ARNs with no row are reported to FileDAO for
 * removal from the index and skipped. The next-page marker is the last value seen once the entry
 * count reaches the page size, otherwise null.
 */
package com.aws.snowball.persistence.dao;

import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.KeyInfo;
import com.aws.snowball.persistence.pojo.ListFilesPageResult;
import com.aws.snowball.persistence.pojo.SnowballFile;
import com.google.common.util.concurrent.ListenableFuture;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang3.Validate;

@NotThreadSafe
public class ListBatchResultsConsumer implements Consumer<KeyInfo> {
    private final FileDAO fileDAO;
    private final int batchSize;

    private List<String> currentBatch;
    /**
     * Insertion order is kept so files come back in the order the index listed them; each key is
     * the batch list sent to getLiteByArnBatchAsync.
     */
    private LinkedHashMap<List<String>, ListenableFuture<Map<String, SnowballFile>>> batchFutures;
    private List<String> commonPrefixes;

    /**
     * Counts both keys and prefixes, so prefixes also use up the page size.
     */
    private int resultsFound;
    private String lastSeenKey;

    private final int resultSetMaxSize;

    ListBatchResultsConsumer(FileDAO fileDAO, int batchSize, int resultSetMaxSize) {
        this.fileDAO = fileDAO;
        this.commonPrefixes = new ArrayList<>();
        this.currentBatch = new ArrayList<>(batchSize);
        this.batchFutures = new LinkedHashMap<>();
        this.batchSize = batchSize;
        this.resultSetMaxSize = resultSetMaxSize;
        // The check runs after the fields are set; a batchSize of zero or less throws
        // IllegalArgumentException.
        Validate.isTrue(batchSize > 0, "Batch size cannot be negative or zero");
    }

    @Override
    public void accept(KeyInfo keyInfo) {
        if (keyInfo.getType() == KeyInfo.Type.KEY) {
            addToCurrentBatch(keyInfo.getValue());
        } else {
            commonPrefixes.add(keyInfo.getValue());
        }
        lastSeenKey = keyInfo.getValue();
        resultsFound += 1;
    }

    /**
     * For example, with batchSize 50 the 50th ARN submits the batch and the 51st starts a fresh
     * list; the checked exception is wrapped because Consumer.accept cannot throw it.
     */
    private void addToCurrentBatch(String arn) {
        try {
            currentBatch.add(arn);
            if (currentBatch.size() == batchSize) {
                batchFutures.put(currentBatch, fileDAO.getLiteByArnBatchAsync(currentBatch));
                currentBatch = new ArrayList<>(batchSize);
            }
        } catch (SnowballPersistenceException e) {
            throw new RuntimeException(e);
        }
    }

    ListFilesPageResult getResponse() throws ExecutionException, InterruptedException, SnowballPersistenceException {
        List<SnowballFile> fileMetadata = new ArrayList<>();

        // The last, partly filled batch has not been submitted by accept, so it is sent here.
        if (!currentBatch.isEmpty()) {
            batchFutures.put(currentBatch, fileDAO.getLiteByArnBatchAsync(currentBatch));
        }

        for (Map.Entry<List<String>, ListenableFuture<Map<String, SnowballFile>>> batchFuture : batchFutures.entrySet()) {
            List<String> arnBatch = batchFuture.getKey();
            // Blocks until that batch's query finishes; a failed query surfaces as
            // ExecutionException.
            Map<String, SnowballFile> batchResults = batchFuture.getValue().get();
            for (String arn : arnBatch) {
                SnowballFile snowballFile = batchResults.get(arn);
                // No row exists for an indexed ARN, so the entry is dropped from the index and
                // left out of the page.
                if (snowballFile == null) {
                    fileDAO.notifyInvalidEntryInList(arn);
                    continue;
                }
                fileMetadata.add(snowballFile);
            }
        }
        // For example, with a page size of 100, accepting exactly 100 entries returns the last
        // seen value as the marker, while 37 returns null to signal the final page.
        return new ListFilesPageResult(fileMetadata, commonPrefixes, resultsFound < resultSetMaxSize ? null : lastSeenKey);
    }

    /**
     * Assigns each field as given, without the batch-size check of the other constructor.
     */
    @ConstructorProperties({"fileDAO", "batchSize", "currentBatch", "batchFutures", "commonPrefixes", "resultsFound", "lastSeenKey", "resultSetMaxSize"})
    public ListBatchResultsConsumer(FileDAO fileDAO, int batchSize, List<String> currentBatch, LinkedHashMap<List<String>, ListenableFuture<Map<String, SnowballFile>>> batchFutures, List<String> commonPrefixes, int resultsFound, String lastSeenKey, int resultSetMaxSize) {
        this.fileDAO = fileDAO;
        this.batchSize = batchSize;
        this.currentBatch = currentBatch;
        this.batchFutures = batchFutures;
        this.commonPrefixes = commonPrefixes;
        this.resultsFound = resultsFound;
        this.lastSeenKey = lastSeenKey;
        this.resultSetMaxSize = resultSetMaxSize;
    }

    public List<String> getCommonPrefixes() {
        return commonPrefixes;
    }
}
