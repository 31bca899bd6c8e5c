/*
 * Stores a key tree in the Cassandra table tree_nodes, with one row per node addressed by its
 * parent's path and its own value, and a leaf_count counter. Adding a key increments the counter
 * on the key's node and on every ancestor up to the root in one counter batch, and removing a key
 * decrements the same nodes. A node's count is therefore the number of added, not yet removed,
 * keys that pass through it, and the node exists while that count is above zero. Listing reads a
 * parent's children that have a positive count, then filters them by prefix and trims them to the
 * limit in a lazy stream.
 */
package com.aws.snowball.persistence.index;

import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class CassandraTreeNodesStorage implements TreeNodesStorage {

  private static final String INCREMENT_LEAF_COUNT = "UPDATE tree_nodes SET leaf_count = leaf_count + 1 WHERE parent_path = ? and value = ?";
  private static final String DECREMENT_LEAF_COUNT = "UPDATE tree_nodes SET leaf_count = leaf_count - 1 WHERE parent_path = ? AND value = ?";
  private static final String GET_LEAF_COUNT = "SELECT leaf_count FROM tree_nodes WHERE parent_path = ? AND value = ?";
  /**
   * Nodes whose count has dropped to zero keep their rows, and the leaf_count > 0 condition hides
   * them from every child query.
   */
  private static final String GET_CHILDREN_GREATER_THAN = "SELECT value FROM tree_nodes WHERE parent_path = ? AND value > ? AND leaf_count > 0 ALLOW FILTERING";
  private static final String GET_CHILDREN_GREATER_THAN_EQUAL_TO = "SELECT value FROM tree_nodes WHERE parent_path = ? AND value >= ? AND leaf_count > 0 ALLOW FILTERING";
  /**
   * Only this query caps rows in Cassandra; the two range queries above fetch without a limit and
   * are trimmed later in mapWithPrefix.
   */
  private static final String GET_ALL_CHILDREN = "SELECT value FROM tree_nodes WHERE parent_path = ? AND leaf_count > 0 LIMIT ? ALLOW FILTERING";

  /**
   * Parent path used for top-level nodes; every other parent path is this slash followed by the
   * parent's key.
   */
  private static final String ROOT_STORAGE_PATH = "/";
  private final CassandraClient cassandraClient;

  @Override
  public void addPath(final KeyNode keyNode) throws SnowballPersistenceException {
    incrementCounters(getAllNodesForKey(keyNode));
  }

  @Override
  public void removePath(final KeyNode keyNode) throws SnowballPersistenceException {
    decrementCounters(getAllNodesForKey(keyNode));
  }

  @Override
  public Iterator<String> getChildren(final KeyNode parent, final String prefix, final String startAfter, final int maxResults) throws SnowballPersistenceException {

    // Chooses the query from the bound that starts later. For example, with prefix "photos/" and
    // startAfter "photos/a", startAfter is not smaller, so the code reads values after "photos/a"
    // and keeps those starting with "photos/". If startAfter is smaller than prefix, the read
    // starts at prefix itself and applies an empty filter.
    if(StringUtils.isEmpty(startAfter)) {
      return getChildrenWithPrefix(parent, prefix, maxResults);
    } else if (startAfter.compareTo(prefix) >= 0) {
      return mapWithPrefix(cassandraClient.executePreparedStatement(GET_CHILDREN_GREATER_THAN, getStoragePath(parent), startAfter).iterator(), prefix, maxResults);
    }
    return mapWithPrefix(cassandraClient.executePreparedStatement(GET_CHILDREN_GREATER_THAN_EQUAL_TO, getStoragePath(parent), prefix).iterator(), "", maxResults);
  }

  private Iterator<String> getChildrenWithPrefix(final KeyNode parent, final String prefix, final int maxResults) throws SnowballPersistenceException {
    // With neither a prefix nor a marker there is nothing to filter, so the limit is applied
    // inside Cassandra instead.
    if(StringUtils.isEmpty(prefix)) {
      return getChildren(parent, maxResults);
    }
    return mapWithPrefix(cassandraClient.executePreparedStatement(GET_CHILDREN_GREATER_THAN_EQUAL_TO, getStoragePath(parent), prefix).iterator(), prefix, maxResults);
  }

  @Override
  public Iterator<String> getChildren(final KeyNode parent, final int maxResults) throws SnowballPersistenceException {
    return map(cassandraClient.executePreparedStatement(GET_ALL_CHILDREN, getStoragePath(parent), maxResults).iterator()).iterator();
  }

  @Override
  public boolean exists(final KeyNode keyNode) throws SnowballPersistenceException {
    // A node with no row counts as zero and so reports as absent.
    return getLeafCount(keyNode) > 0;
  }

  private void incrementCounters(final Collection<KeyNode> keyNodes) throws SnowballPersistenceException {
    updateNodeCounters(keyNodes, true);
  }

  private void decrementCounters(final Collection<KeyNode> keyNodes) throws SnowballPersistenceException {
    updateNodeCounters(keyNodes, false);
  }

  /**
   * Counter updates must go in a batch of type COUNTER. All nodes of the path therefore change in
   * one execute call, and a failure surfaces from that call.
   */
  private void updateNodeCounters(final Collection<KeyNode> keyNodes, final boolean increment) throws SnowballPersistenceException {
    final BatchStatement batchStatement = new BatchStatement(BatchStatement.Type.COUNTER);
    // The statement is prepared once and then bound separately for each node.
    final PreparedStatement preparedStatement = cassandraClient.getPreparedStatement(increment ? INCREMENT_LEAF_COUNT : DECREMENT_LEAF_COUNT);
    keyNodes.stream()
        .filter(Objects::nonNull)
        .forEach(keyNode -> batchStatement.add(preparedStatement.bind(getStoragePath(keyNode.getParent()), keyNode.getValue())));
    cassandraClient.execute(batchStatement);
  }

  private long getLeafCount(@NonNull final KeyNode keyNode) throws SnowballPersistenceException {
    final ResultSet resultSet = cassandraClient.executePreparedStatement(GET_LEAF_COUNT, getStoragePath(keyNode.getParent()), keyNode.getValue());
    Row row = resultSet.one();
    // A missing row means the node was never counted, so the method returns 0 instead of failing.
    return row != null ? row.getLong("leaf_count") : 0;
  }

  /**
   * A null node stands for the root, so its children live under "/"; any other node maps to "/"
   * followed by its key.
   */
  private String getStoragePath(final KeyNode keyNode) {
    if (keyNode == null) {
      return ROOT_STORAGE_PATH;
    }
    return ROOT_STORAGE_PATH + keyNode.getKey();
  }

  /**
   * The filter runs before the limit, so maxResults counts only matching values. An empty prefix
   * matches every value, and rows are pulled from the iterator only as the caller consumes them.
   */
  private Iterator<String> mapWithPrefix(final Iterator<Row> rowIterator, final String prefix, final int maxResults) {
    return map(rowIterator)
        .filter(value -> StringUtils.startsWith(value, prefix))
        .limit(maxResults)
        .iterator();
  }

  private Stream<String> map(final Iterator<Row> rowIterator) {
    // Builds a sequential stream that reads the row iterator lazily and maps each row to its value
    // column.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(rowIterator, Spliterator.SORTED), false).map(row -> row.getString("value"));
  }

  /**
   * Follows parent links from the given node up to the root, collecting each node once. For
   * example, the nodes "a/", "b/" and "c" yield three nodes. Order does not matter because all of
   * them go into one batch.
   */
  private Collection<KeyNode> getAllNodesForKey(final KeyNode keyNode) {
    final Set<KeyNode> keyNodes = new HashSet<>();
    for (KeyNode node = keyNode; node != null; node = node.getParent()) {
      keyNodes.add(node);
    }
    return keyNodes;
  }

  @ConstructorProperties("cassandraClient")
  public CassandraTreeNodesStorage(final CassandraClient cassandraClient) {
    this.cassandraClient = cassandraClient;
  }
}
