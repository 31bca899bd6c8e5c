/*
 * Holds the metadata of one uploaded part and converts it to and from the Snowball UploadPart
 * protobuf message. Optional fields are null in this object and unset in the message, and each
 * checksum travels as an MD5-typed checksum sub-message.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;

import lombok.Data;

@Data
public class UploadPartMetadataRequest {

	private String uploadId;
	private int index;
	private Long volumeId;
	private Integer subVolumeId;
	private long sizeInBytes;
	private String encryptionKey;
	private String decryptedContentChecksum;
	private String encryptedContentChecksum;
	
	public Snowball.Request.UploadPart toProtobuf() {
		Snowball.Request.UploadPart.Builder b = Snowball.Request.UploadPart.newBuilder();
		// uploadId and encryptionKey must be non-null, because generated protobuf string setters
		// throw NullPointerException on null.
		b.setUploadId(uploadId).setSizeInBytes(sizeInBytes).setEncryptionKey(encryptionKey).setIndex(index);
		if (volumeId != null) b.setVolumeId(volumeId);
		if (subVolumeId != null) b.setSubVolumeId(subVolumeId);
		// The checksum type is always written as MD5, and fromProtobuf reads back only the value.
		if (decryptedContentChecksum != null)
			b.getDecryptedContentChecksumBuilder().setValue(decryptedContentChecksum).setType(Snowball.ChecksumType.MD5);
		if (encryptedContentChecksum != null)
			b.getEncryptedContentChecksumBuilder().setValue(encryptedContentChecksum).setType(Snowball.ChecksumType.MD5);
		return b.build();
	}
	public static UploadPartMetadataRequest fromProtobuf(Snowball.Request.UploadPart p) {
		UploadPartMetadataRequest r = new UploadPartMetadataRequest();
		r.setUploadId(p.getUploadId());
		r.setIndex(p.getIndex());
		r.setSizeInBytes(p.getSizeInBytes());
		r.setEncryptionKey(p.getEncryptionKey());
		// Only fields the message reports as present are copied, so unset ones stay null rather
		// than taking protobuf defaults.
		if (p.hasVolumeId()) r.setVolumeId(p.getVolumeId());
		if (p.hasSubVolumeId()) r.setSubVolumeId(p.getSubVolumeId());
		if (p.hasDecryptedContentChecksum()) r.setDecryptedContentChecksum(p.getDecryptedContentChecksum().getValue());
		if (p.hasEncryptedContentChecksum()) r.setEncryptedContentChecksum(p.getEncryptedContentChecksum().getValue());
		return r;
	}
}
