package com.aws.snowball.persistence.index;

import com.aws.snowball.persistence.exception.SnowballPersistenceException;

import java.util.Iterator;

/**
 * Stores trie nodes and answers child lookups under a parent node.
 */
public interface TreeNodesStorage {

  void addPath(KeyNode keyNode) throws SnowballPersistenceException;

  void removePath(KeyNode keyNode) throws SnowballPersistenceException;

  /**
   * startAfter is exclusive, and at most maxResults child values are returned.
   */
  Iterator<String> getChildren(KeyNode parent, String prefix, String startAfter, int maxResults) throws SnowballPersistenceException;

  Iterator<String> getChildren(KeyNode parent, int maxResults) throws SnowballPersistenceException;

  boolean exists(KeyNode keyNode) throws SnowballPersistenceException;
}
