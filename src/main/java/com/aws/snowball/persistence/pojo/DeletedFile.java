/*
 * Maps a deleted_files row that records a file's internal path, chunk count, part metadata, arn
 * and version, using the same column names that FileVersion uses.
 */
package com.aws.snowball.persistence.pojo;

import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Table(name = "deleted_files", caseSensitiveTable = true)
@AllArgsConstructor
@NoArgsConstructor
@Data
public class DeletedFile {
	/**
	 * The internal path is the whole primary key, so there is one row per path, and writing
	 * another row with the same path replaces it.
	 */
	@PartitionKey
	@Column(name = "internal_path")
	private String internalPath;
	
	@Column(name = "num_chunks")
	private int numberOfChunks;

	
	@Column(name = "part_metadata")		
	private List<PartMetadata> partMetadataList;
	
	@Column(name = "arn")
	private String arn;
	
	@Column(name = "version")
	private UUID version;
}
