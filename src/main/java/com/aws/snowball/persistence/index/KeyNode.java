package com.aws.snowball.persistence.index;

import lombok.Value;

/**
 * One segment of a key in the trie, chained to its parent segment. Equal by content, so nodes
 * built apart for the same key compare equal.
 */
@Value
public class KeyNode {
  KeyNode parent;
  String value;
  boolean leaf;

  /**
   * The parent's key followed by this value, e.g. "dir/" under "bucket/" gives "bucket/dir/".
   */
  public String getKey() {
    return parent == null ? value : parent.getKey() + value;
  }
}
