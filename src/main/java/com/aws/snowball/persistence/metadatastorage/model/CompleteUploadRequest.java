package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The request object for a complete upload request.
 */

@Data
@Accessors(chain = true)
public class CompleteUploadRequest {
    private String uploadId;
    private List<PartInfo> partInfoList;
    private String checksum;

    /**
     * The checksum is copied only when the message carries one; otherwise it stays null. The part
     * list is a lazy Guava view that converts each element when read.
     */
    public static CompleteUploadRequest fromProtobuf(final Snowball.Request.CompleteUpload completeUpload) {
        final CompleteUploadRequest completeUploadRequest = new CompleteUploadRequest();
        if (completeUpload.hasChecksum()) {
            completeUploadRequest.setChecksum(completeUpload.getChecksum().getValue());
        }
        completeUploadRequest.setUploadId(completeUpload.getUploadId())
                .setPartInfoList(null != completeUpload.getPartInfosList()
                        ? Lists.transform(completeUpload.getPartInfosList(), PartInfo::fromProtobuf)
                        : null);
        return completeUploadRequest;
    }

    /**
     * The checksum is always tagged as MD5, whatever produced the stored value, and a null one is
     * left out of the message. Parts are converted as the builder reads the lazy view.
     */
    public Snowball.Request.CompleteUpload toProtobuf() {
        final Snowball.Request.CompleteUpload.Builder builder = Snowball.Request.CompleteUpload.newBuilder()
                .setUploadId(getUploadId())
                .addAllPartInfos(Lists.transform(getPartInfoList(), PartInfo::toProtobuf));
        if (getChecksum() != null) {
            builder.setChecksum(Snowball.Checksum.newBuilder()
                    .setValue(getChecksum())
                    .setType(Snowball.ChecksumType.MD5));
        }
        return builder.build();
    }
}
