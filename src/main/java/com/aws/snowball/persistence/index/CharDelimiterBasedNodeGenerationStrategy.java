/*
 * Splits a path on a single delimiter character into a chain of KeyNodes, one per segment, where a
 * segment keeps its trailing delimiter. A segment that ends in the delimiter is an inner node and
 * any other segment is a leaf. getNode builds the chain from the root down and returns the deepest
 * node. resolve lazily wraps child value strings read from storage into nodes under a given
 * parent, using the same leaf rule.
 */
package com.aws.snowball.persistence.index;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class CharDelimiterBasedNodeGenerationStrategy implements KeyNodeGenerationStrategy {

  private final char delimiter;

  @Override
  public KeyNode getNode(final String path, final boolean isKey) {
    // A null or empty path fails here with IllegalArgumentException.
    Validate.isTrue(StringUtils.isNotEmpty(path));
    KeyNode keyNode = null;
    // With '/', the path "a/b/c" yields the nodes "a/" then "b/" then "c", each linked to the one
    // before it; "c" is a leaf only when isKey is set.
    for (String value : allNodePaths(path.toCharArray())) {
      keyNode = new KeyNode(keyNode, value, isKey && isLeaf(value));
    }
    // A key such as "a/" ends at an inner node, so an empty-valued leaf is added under it to let
    // the key itself be stored and found.
    if (path.endsWith(String.valueOf(delimiter)) && isKey) {
      return new KeyNode(keyNode, "", true);
    }
    return keyNode;
  }

  private List<String> allNodePaths(final char[] keyChars) {
    final List<String> paths = new ArrayList<>();
    // Consecutive delimiters produce a segment that holds only the delimiter: "a//b" yields "a/",
    // then "/", then "b".
    for (int currEndIdx = 0; currEndIdx < keyChars.length; currEndIdx++) {
      final StringBuilder value = new StringBuilder();
      boolean encounteredDelimiter = false;
      // shares the outer index, so each segment resumes after the previous delimiter
      for (; currEndIdx < keyChars.length; currEndIdx++) {
        if (keyChars[currEndIdx] == delimiter) {
          encounteredDelimiter = true;
          break;
        }
        value.append(keyChars[currEndIdx]);
      }
      if (encounteredDelimiter) {
        value.append(delimiter);
      }
      paths.add(value.toString());
    }
    return paths;
  }

  @Override
  public Iterator<KeyNode> resolve(final KeyNode parent, final Iterator<String> valueIterator) {
    return new Iterator<KeyNode>() {

      @Override
      public boolean hasNext() {
        return valueIterator.hasNext();
      }

      @Override
      public KeyNode next() {
        final String child = valueIterator.next();
        return new KeyNode(parent, child, isLeaf(child));
      }
    };
  }

  private boolean isLeaf(final String value) {
    return !StringUtils.endsWith(value, String.valueOf(delimiter));
  }

  @ConstructorProperties("delimiter")
  public CharDelimiterBasedNodeGenerationStrategy(final char delimiter) {
    this.delimiter = delimiter;
  }
}
