package com.aws.snowball.persistence.metadatastorage.model;

import lombok.Value;

/**
 * One listing result: a whole key, or a common prefix that groups the keys below it.
 */
@Value
public class KeyInfo {
    public enum Type {
        KEY,
        COMMON_PREFIX
    }

    String value;
    Type type;
}
