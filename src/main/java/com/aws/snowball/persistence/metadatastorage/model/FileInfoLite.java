package com.aws.snowball.persistence.metadatastorage.model;

import java.util.Date;
import java.util.Map;

import lombok.Value;

/**
 * The metadata of one object in a listing.
 */
@Value
public class FileInfoLite {
    String arn;
    long sizeInBytes;
    String checksum;
    Date lastModified;
    Map<String, String> internalMetadata;
    String version;
}
