package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;

import lombok.Value;

/** SaveVolumeRequest are db model class. Class is annotated with
 * <a href="https://projectlombok.org/features/all">Lombok</a>
 */
@Value
public class SaveVolumeRequest {

    Volume volume;

    /**
     * Builds a SaveVolumeRequest object from a SaveVolume protobuf
     *
     * @param saveVolume SaveVolume protobuf
     * @return SaveVolumeRequest object built from the protobuf
     */
    public static SaveVolumeRequest fromProtobuf(Snowball.Request.SaveVolume saveVolume) {
        final Snowball.VolumeInfo requestVolume = saveVolume.getVolume();
        if (requestVolume != null) {
            return new SaveVolumeRequest(Volume.fromProtobuf(requestVolume));
        } else {
            return new SaveVolumeRequest(null);
        }
    }

    /**
     * volume must be non-null because it is dereferenced directly.
     */
    public Snowball.Request.SaveVolume toProtobuf() {
        return Snowball.Request.SaveVolume.newBuilder()
                .setVolume(volume.toProtobuf())
                .build();
    }

}
