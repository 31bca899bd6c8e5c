/*
 * Describes a volume as an id, a read quorum, a version and a set of volumelets, and converts it
 * to and from the Snowball VolumeInfo protobuf message. Each Volumelet places one shard on a node
 * with a status and optional file statistics. Statistics are the only mutable part and are ignored
 * by equality, so a changed status means building a new Volumelet.
 */
package com.aws.snowball.persistence.metadatastorage.model;

import com.amazon.aws.awsie.snowball.pb.Snowball;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

@Immutable
@Value
@AllArgsConstructor
public class Volume {

	// stats is left out of equals and hashCode
	@Getter
	@ToString
	@EqualsAndHashCode(exclude = "stats")
	@RequiredArgsConstructor
	public static class Volumelet {		
		/**
		 * The status is mapped by enum name, so valueOf throws IllegalArgumentException for a
		 * protobuf status not declared in VolumeletStatus. Stats are set after construction
		 * because the generated constructor takes only the final fields.
		 */
		public static Volumelet fromProtobuf(@NonNull Snowball.VolumeletInfo fromVolumelet) {
			final Volumelet v = new Volumelet(fromVolumelet.hasNode() ? fromVolumelet.getNode() : null,
					fromVolumelet.getShardIndex(),
					fromVolumelet.getVolumeletUid(),
					fromVolumelet.hasVolumeletSerial() ? fromVolumelet.getVolumeletSerial() : null,
					VolumeletStatus.valueOf(fromVolumelet.getStatus().toString()));
			if (fromVolumelet.hasStats())
				v.setStats(new VolumeletStats(
						fromVolumelet.getStats().getFilesCount(),
						fromVolumelet.getStats().getFilesSizeInBytes()
				));
			return v;	
		}
		/**
		 * The clone gets null stats, since stats are not passed to the constructor.
		 */
		public Volumelet cloneWithStatus(VolumeletStatus status) {
			return new Volumelet(node, shardIndex, volumeletUid, volumeletSerial, status);
		}
		/**
		 * Null node, serial, status or stats are left unset in the message, mirroring what
		 * fromProtobuf reads back as null.
		 */
		public Snowball.VolumeletInfo toProtobuf() {
			final Snowball.VolumeletInfo.Builder b = Snowball.VolumeletInfo.newBuilder().setShardIndex(shardIndex).setVolumeletUid(volumeletUid);
			if (node != null) b.setNode(node);
			if (volumeletSerial != null) b.setVolumeletSerial(volumeletSerial);
			if (status != null) b.setStatus(Snowball.VolumeletStatus.valueOf(status.name()));
			if (stats != null) {
				final Snowball.VolumeletStats toStats = Snowball.VolumeletStats.newBuilder().
					setFilesCount(stats.getFilesCount()).
					setFilesSizeInBytes(stats.getFilesSizeInBytes()).
					build();
				b.setStats(toStats);
			}
			return b.build();
		}

		/**
		 * These names must match Snowball.VolumeletStatus, since both conversions go by name.
		 */
		public static enum VolumeletStatus {
			NORMAL, MIGRATE_SOURCE, MIGRATE_DESTINATION, DEPRECATED, ORPHANED, PENDING_REPAIR
		};

		@Value
		@NonFinal
		public static class VolumeletStats {
			long filesCount;
			long filesSizeInBytes;
		}
		private final String node;
		private final int shardIndex;
		private final long volumeletUid;
		private final Long volumeletSerial;
		private final VolumeletStatus status;
		/**
		 * Needs a setter because fromProtobuf attaches stats only after construction.
		 */
		@Setter
		private VolumeletStats stats;
	}

	private final long volumeId;
	private final int readQuorum;
	private final Set<Volumelet> volumelets;
	private final long version;
	/**
	 * Volumes built this way always have version 0.
	 */
	@Deprecated
	public Volume(long volumeId, int readQuorum, Set<Volumelet> volumelets) {
		this.volumeId = volumeId;
		this.readQuorum = readQuorum;
		this.volumelets = volumelets;
		this.version = 0;
	}
	
	/**
	 * Keeps the id, quorum and version, and passes the given set through as is.
	 */
	public Volume cloneWithVolumelets(Set<Volumelet> volumelets) {
		return new Volume(volumeId, readQuorum, volumelets, version);
	}
	
	public static Volume fromProtobuf(@NonNull Snowball.VolumeInfo fromVolume) {
		final List<Snowball.VolumeletInfo> requestVolumelets = fromVolume.getVolumeletsList();
		// Volumelets that are equal while differing only in stats collapse into one entry in the
		// ImmutableSet, keeping the first.
		final ImmutableSet.Builder<Volumelet> volumeletsBuilder = ImmutableSet.builder();
        if (requestVolumelets != null) {
            for (final Snowball.VolumeletInfo requestVolumelet : requestVolumelets) {
            	volumeletsBuilder.add(Volumelet.fromProtobuf(requestVolumelet));
            }
        }	
        return new Volume(
				fromVolume.getVolumeId(),
				fromVolume.getReadQuorum(),
				volumeletsBuilder.build(),
				fromVolume.getVersion());
	}	
	/**
	 * The result keeps the order of the input list.
	 */
	public static List<Volume> fromProtobuf(@NonNull List<Snowball.VolumeInfo> volumesList) {
        final ImmutableList.Builder<Volume> volumes = ImmutableList.builder();
        for (final Snowball.VolumeInfo volume : volumesList) {
        	volumes.add(fromProtobuf(volume));
        }
        return volumes.build();
	}
	public Snowball.VolumeInfo toProtobuf() {
		final Snowball.VolumeInfo.Builder b = Snowball.VolumeInfo.newBuilder();
		// Volumelets are added in the iteration order of the set.
		for (Volumelet v : volumelets)
			b.addVolumelets(v.toProtobuf());
		b.setVersion(version);
		return b.setVolumeId(volumeId).setReadQuorum(readQuorum).build();
	}
}
