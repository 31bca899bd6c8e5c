/*
 * Carries a list-by-parent request (parent, resume marker, page size) and converts it to and from
 * the ListObjectParent protobuf message.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
@ToString
@Getter
public final class ListObjectsByParentRequest {
    private final String parent;
    private final String nextMarker;
    private final int maxKeys;

    @ConstructorProperties({"parent", "nextMarker", "maxKeys"})
    public ListObjectsByParentRequest(final String parent, final String nextMarker, final int maxKeys) {
        this.parent = parent;
        this.nextMarker = nextMarker;
        this.maxKeys = maxKeys;
    }

    public static ListObjectsByParentRequest fromProtobuf(final Snowball.Request.ListObjectParent protoBufListObjectParentRequest) {
        return new ListObjectsByParentRequest(
                protoBufListObjectParentRequest.getParent(),
                protoBufListObjectParentRequest.getNextMarker(),
                protoBufListObjectParentRequest.getMaxKeys()
        );
    }

    /**
     * Parent and maxKeys are set unconditionally, so a null parent throws from the protobuf
     * setter, and a maxKeys of zero or below is passed through unchecked.
     */
    public Snowball.Request.ListObjectParent toProtoBuf(){
        final Snowball.Request.ListObjectParent.Builder listObjectParentBuilder = Snowball.Request.ListObjectParent.newBuilder()
                .setParent(this.parent)
                .setMaxKeys(this.maxKeys);

        // isNotBlank skips null, empty and whitespace-only markers, so a marker of only spaces is
        // left unset and comes back through fromProtobuf as the field's default value.
        if(StringUtils.isNotBlank(this.nextMarker)){
            listObjectParentBuilder.setNextMarker(this.nextMarker);
        }

        return listObjectParentBuilder.build();
    }

}
