/*
 * Holds one page of a file listing: the files found, their common prefixes, and a marker string,
 * all set through one constructor.
 */
package com.aws.snowball.persistence.pojo;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;

@Data
public class ListFilesPageResult {
  private List<SnowballFile> snowballFileList;
  private List<String> commonPrefixes;
  private String marker;

  /**
   * Names the constructor parameters so bean-aware libraries can build the object from named
   * properties.
   */
  @ConstructorProperties({"snowballFileList", "commonPrefixes", "marker"})
  public ListFilesPageResult(List<SnowballFile> snowballFileList, List<String> commonPrefixes, String marker) {
    this.snowballFileList = snowballFileList;
    this.commonPrefixes = commonPrefixes;
    this.marker = marker;
  }
}
