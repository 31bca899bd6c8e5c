/*
 * Converts a page of listing results between a mutable bean and the Snowball protobuf response.
 * toProtobuf writes into a caller-supplied Response builder, filling both its object-listing and
 * prefix-listing parts, and fromProtobuf reads those same two parts back into a new bean. File
 * timestamps travel as epoch milliseconds and are rebuilt as Date objects on the way in.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
@Setter
@Getter
@ToString
@EqualsAndHashCode
public final class ListObjectsResponse {

  private List<FileInfoLite> snowballFiles;
  private List<String> commonPrefixes;
  private String nextMarker;

  private ListObjectsResponse(final List<FileInfoLite> snowballFiles, final List<String> commonPrefixes, final String nextMarker){
    this.snowballFiles = snowballFiles;
    this.nextMarker = nextMarker;
    this.commonPrefixes = commonPrefixes;
  }

  /**
   * A null response leaves the builder untouched; otherwise snowballFiles must be non-null, and
   * each file needs a non-null lastModified and internal metadata map, or a NullPointerException
   * is thrown before the builder is touched, while a null commonPrefixes fails only after the
   * listing part has already been set on the builder.
   */
  public static void toProtobuf(final ListObjectsResponse listObjectsResponse, final Snowball.Response.Builder responseBuilder) {
    if(listObjectsResponse == null){
      return;
    }
    final Iterable<Snowball.FileInfoLite> fileInfos = listObjectsResponse
        .getSnowballFiles()
        .stream()
        .map(file ->
                 Snowball.FileInfoLite
                     .newBuilder()
                     .setArn(file.getArn())
                     .setVersion(file.getVersion())
                     .setChecksum(file.getChecksum())
                     .setSizeInBytes(file.getSizeInBytes())
                     .setLastModified(file.getLastModified().getTime())
                     .putAllInternalMetadata(file.getInternalMetadata())
                     .build()
        )
        .collect(Collectors.toList());

    final Snowball.ListObjectsResponse.Builder builder = Snowball.ListObjectsResponse
        .newBuilder();

    // A blank marker is omitted so that fromProtobuf, which checks hasNextMarker, leaves
    // nextMarker null for the last page.
    if(StringUtils.isNotBlank(listObjectsResponse.getNextMarker())) {
      builder.setNextMarker(listObjectsResponse.getNextMarker());
    }

    builder.addAllFileInfo(fileInfos);

    responseBuilder.setListObjectsResponse(builder);

    responseBuilder.setListPrefixesResponse(Snowball.ListPrefixesResponse.newBuilder().addAllPrefixList(() -> listObjectsResponse.getCommonPrefixes().iterator()));
  }

  public static ListObjectsResponse fromProtobuf(Snowball.Response listResponseFromSnowball) {
    if (listResponseFromSnowball == null) {
      return null;
    }

    final Snowball.ListObjectsResponse listObjectsResponseFromSnowball = listResponseFromSnowball.getListObjectsResponse();
    final Snowball.ListPrefixesResponse listPrefixesResponseFromSnowball = listResponseFromSnowball.getListPrefixesResponse();

    final ListObjectsResponse listObjectsResponse = new ListObjectsResponse();

    if (listObjectsResponseFromSnowball != null) {
      // Each protobuf file entry becomes a FileInfoLite built positionally as arn, size, checksum,
      // Date from epoch millis, internal metadata map, version; this order differs from the
      // builder calls in toProtobuf, so check it against the constructor when changing either.
      listObjectsResponse.setSnowballFiles(
          listObjectsResponseFromSnowball
              .getFileInfoList()
              .stream()
              .filter(Objects::nonNull)
              .map(
                  fileInfoLite ->
                      new FileInfoLite(
                          fileInfoLite.getArn(), fileInfoLite.getSizeInBytes(),
                          fileInfoLite.getChecksum(),
                          new Date(fileInfoLite.getLastModified()),
                          fileInfoLite.getInternalMetadataMap(),
                          fileInfoLite.getVersion()))
              .collect(Collectors.toList())
      );

      if (listObjectsResponseFromSnowball.hasNextMarker()) {
        listObjectsResponse.setNextMarker(listObjectsResponseFromSnowball.getNextMarker());
      }
    }

    if (listPrefixesResponseFromSnowball != null) {
      // The prefixes are copied into a new ArrayList so the bean's list can be changed without
      // touching the immutable protobuf list.
      listObjectsResponse.setCommonPrefixes(new ArrayList<>(listPrefixesResponseFromSnowball.getPrefixListList()));
    }

    return listObjectsResponse;
  }
}
