/*
 * Set of string keys that can be added, deleted, tested and listed; a listing hands each result to
 * a consumer and is bounded by a prefix, a delimiter, a start-after key and a result cap.
 */
package com.aws.snowball.persistence.index;

import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.model.KeyInfo;

import java.util.function.Consumer;

public interface KeysCollection {


  void add(String key) throws SnowballPersistenceException;

  void delete(String key) throws SnowballPersistenceException;

  boolean exists(String key) throws SnowballPersistenceException;

  void list(String prefix, String delimiter, String startAfter, int maxResults, Consumer<KeyInfo> keyInfoConsumer) throws SnowballPersistenceException;
}
