/*
 * Builds KeyNode chains from paths, and child nodes from stored values.
 */
package com.aws.snowball.persistence.index;

import java.util.Iterator;

public interface KeyNodeGenerationStrategy {

  KeyNode getNode(String path, boolean isKey);

  Iterator<KeyNode> resolve(KeyNode parent, Iterator<String> value);
}
