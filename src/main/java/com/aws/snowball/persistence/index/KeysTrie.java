/*
 * Keeps a set of keys as a trie in a TreeNodesStorage. The node strategy turns each key into a
 * chain of nodes, and the deepest node is what gets added, removed or checked. Listing walks the
 * tree depth first with a stack of child iterators and emits leaf keys; where a node's value
 * contains the delimiter, it emits the common prefix up to that delimiter instead of descending.
 * With a start-after marker, listing resumes from the marker's position and climbs toward the
 * prefix level. maxResults caps both emitted results and each storage read.
 */
package com.aws.snowball.persistence.index;

import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.KeyInfo;

import java.beans.ConstructorProperties;
import java.util.Iterator;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class KeysTrie implements KeysCollection {

  private static final Logger log = Logger.getLogger(KeysTrie.class);
  private final TreeNodesStorage treeNodesStorage;
  private final KeyNodeGenerationStrategy nodeGenerationStrategy;

  @Override
  public void add(final String key) throws SnowballPersistenceException {
    // Only null is rejected here; an empty key goes on to the strategy's getNode.
    Validate.isTrue(key != null, "key cannot be null or empty");
    treeNodesStorage.addPath(nodeGenerationStrategy.getNode(key, true));
  }

  @Override
  public void delete(String key) throws SnowballPersistenceException {
    Validate.isTrue(key != null, "key cannot be null or empty");
    treeNodesStorage.removePath(nodeGenerationStrategy.getNode(key, true));
  }

  @Override
  public boolean exists(String key) throws SnowballPersistenceException {
    Validate.isTrue(key != null, "key cannot be null or empty");
    return treeNodesStorage.exists(nodeGenerationStrategy.getNode(key, true));
  }

  @Override
  public void list(String prefix, String delimiter, String startAfter, int maxResults, Consumer<KeyInfo> keyInfoConsumer) throws SnowballPersistenceException {
    final long start = System.nanoTime();
    Validate.isTrue(prefix != null, "prefix cannot be null");
    Validate.isTrue(keyInfoConsumer != null, "keyInfoConsumer cannot be null");
    // With maxResults 0 the listing loops emit nothing.
    Validate.isTrue(0 <= maxResults && maxResults <= 1000, "maxResults cannot be greater than 1000 or less than 0");

    if (StringUtils.isEmpty(delimiter)) {
      // A null delimiter makes StringUtils.contains false for every value, which turns off
      // common-prefix grouping.
      delimiter = null;
    }

    // Listing starts at the prefix's parent and matches against the last segment of prefix. An
    // empty prefix stands for an empty segment under the root, so every key matches.
    final KeyNode prefixNode = prefix.isEmpty() ? new KeyNode(null, "", false) : nodeGenerationStrategy.getNode(prefix, true);

    int listingResultCount;
    // A marker that is absent, or that does not sort after the prefix, skips nothing within the
    // prefix range, so a plain listing is used.
    if (startAfter == null || startAfter.compareTo(prefix) <= 0) {
      // Lists under the prefix's parent, filtered by the prefix's last segment. For example,
      // "photos/" becomes an empty filter under "photos/", and "photos/20" becomes filter "20"
      // under "photos/".
      listingResultCount = doListing(prefixNode.getParent(), prefixNode.getValue(), "", delimiter, maxResults, keyInfoConsumer);
    } else {
      final KeyNode markerNode = nodeGenerationStrategy.getNode(startAfter, true);
      listingResultCount = doListingWithMarker(prefixNode, markerNode, delimiter, maxResults, keyInfoConsumer);
    }
    log.debug("Listing " + listingResultCount +" results took " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + "ms");
  }

  private int doListingWithMarker(final KeyNode prefixNode, KeyNode markerNode, final String delimiter, final int maxResults, final Consumer<KeyInfo> keyInfoConsumer) throws SnowballPersistenceException {
    int resultsFoundSoFar = 0;

    // Climbs from the marker's node until it reaches the prefix's level. Without a delimiter, each
    // step first lists the marker's later siblings together with their subtrees. With a delimiter,
    // the deeper levels are only climbed, not listed.
    while (resultsFoundSoFar < maxResults && !Objects.equals(markerNode.getParent(), prefixNode.getParent())) {
      if (StringUtils.isEmpty(delimiter)) {
        resultsFoundSoFar += doListing(markerNode.getParent(), "", markerNode.getValue(), delimiter, maxResults - resultsFoundSoFar, keyInfoConsumer);
      }
      markerNode = markerNode.getParent();
    }
    if (resultsFoundSoFar < maxResults) {
      // The last listing runs at the prefix's level, matching the prefix's last segment and
      // starting after the marker's ancestor at that level.
      resultsFoundSoFar += doListing(markerNode.getParent(), prefixNode.getValue(), markerNode.getValue(), delimiter, maxResults - resultsFoundSoFar, keyInfoConsumer);
    }
    return resultsFoundSoFar;
  }

  private int doListing(final KeyNode root, final String prefix, final String startAfter, final String delimiter, final int maxResults, final Consumer<KeyInfo> keyInfoConsumer)
      throws SnowballPersistenceException {
    int resultsFoundSoFar = 0;
    final Stack<Iterator<KeyNode>> traversalStack = new Stack<>();

    // Only the first level applies the prefix and startAfter filters; deeper levels read
    // unfiltered children.
    final Iterator<KeyNode> childrenIterator =
        nodeGenerationStrategy.resolve(root, treeNodesStorage.getChildren(root, prefix, startAfter, maxResults));

    traversalStack.push(childrenIterator);

    // Popping an exhausted iterator resumes the parent's remaining siblings, which yields
    // depth-first order; the walk stops once the budget is used up.
    while (!traversalStack.isEmpty() && resultsFoundSoFar < maxResults) {
      Iterator<KeyNode> keyNodeIterator = traversalStack.peek();
      if (keyNodeIterator.hasNext()) {
        final KeyNode keyNode = keyNodeIterator.next();
        final String key = keyNode.getKey();
        if (StringUtils.contains(keyNode.getValue(), delimiter)) {
          // The value is cut just after the first delimiter: a value "x-y/" with delimiter "-"
          // gives "x-". Under parent "a/" that becomes the common prefix "a/x-", and a top-level
          // node has no parent key to prepend.
          final String effectiveValue = keyNode.getValue().substring(0, keyNode.getValue().indexOf(delimiter) + 1);
          final String commonPrefix = keyNode.getParent() == null ? effectiveValue : keyNode.getParent().getKey() + effectiveValue;
          keyInfoConsumer.accept(new KeyInfo(commonPrefix, KeyInfo.Type.COMMON_PREFIX));
          resultsFoundSoFar++;
        } else if (keyNode.isLeaf()) {
          keyInfoConsumer.accept(new KeyInfo(key, KeyInfo.Type.KEY));
          resultsFoundSoFar++;
        } else {
          // An inner node whose value does not contain the delimiter is expanded, and its child
          // read is capped at the budget that remains.
          traversalStack.push(nodeGenerationStrategy.resolve(keyNode, treeNodesStorage.getChildren(keyNode, maxResults - resultsFoundSoFar)));
        }
      } else {
        traversalStack.pop();
      }
    }
    return resultsFoundSoFar;
  }

  @ConstructorProperties({"treeNodesStorage", "nodeGenerationStrategy"})
  public KeysTrie(final TreeNodesStorage treeNodesStorage, final KeyNodeGenerationStrategy nodeGenerationStrategy) {
    this.treeNodesStorage = treeNodesStorage;
    this.nodeGenerationStrategy = nodeGenerationStrategy;
  }
}
