/*
 * Carries a list-by-prefix request (prefix, resume marker, page size) and converts it to and from
 * the ListObjectPrefix protobuf message.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Getter
public final class ListObjectsByPrefixRequest {
    private final String prefix;
    private final String nextMarker;
    private final int maxKeys;

    @ConstructorProperties({"prefix", "nextMarker", "maxKeys"})
    public ListObjectsByPrefixRequest(final String prefix, final String nextMarker, final int maxKeys) {
        this.prefix = prefix;
        this.nextMarker = nextMarker;
        this.maxKeys = maxKeys;
    }

    public static ListObjectsByPrefixRequest fromProtobuf(final Snowball.Request.ListObjectPrefix protoBufListObjectsByPrefixRequest) {
        return new ListObjectsByPrefixRequest(
                protoBufListObjectsByPrefixRequest.getPrefix(),
                protoBufListObjectsByPrefixRequest.getNextMarker(),
                protoBufListObjectsByPrefixRequest.getMaxKeys()
        );
    }

    /**
     * Unlike the parent-based request, both strings are optional here and only null is filtered:
     * an empty or blank marker or prefix is copied into the message as given.
     */
    public Snowball.Request.ListObjectPrefix toProtoBuf(){
        final Snowball.Request.ListObjectPrefix.Builder listObjectPrefixRequest = Snowball.Request.ListObjectPrefix.newBuilder();

        if (nextMarker != null) {
            listObjectPrefixRequest.setNextMarker(nextMarker);
        }

        if(prefix != null) {
            listObjectPrefixRequest.setPrefix(prefix);
        }
        // maxKeys is written on every call and is not range-checked, so zero or a negative count
        // reaches the message unchanged.
        return listObjectPrefixRequest
                .setMaxKeys(maxKeys)
                .build();
    }

}
