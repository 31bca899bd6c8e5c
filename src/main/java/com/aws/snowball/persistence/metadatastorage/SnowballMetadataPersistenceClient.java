/*
 * Exposes metadata persistence as one facade. Each upload, object, volume, listing and deletion
 * operation is passed straight to a handler, while leader timestamps go directly to the
 * cluster-info DAO. Every handler is built once in the constructor from the same DAO factory, so
 * they all work over the DAOs that factory supplies. The string constructors first build that
 * factory from a database address, keyspace and metrics client. The DAO getters hand out the
 * factory's DAOs for lower-level access, and close shuts the factory down.
 */
package com.aws.snowball.persistence.metadatastorage;

import com.amazon.aws.awsie.snowball.exceptions.SnowballServiceException;
import com.amazon.aws.awsie.snowball.pb.Snowball;
import com.amazon.aws.snowball.metrics.MetricsClient;
import com.aws.snowball.persistence.core.CassandraClient;
import com.aws.snowball.persistence.dao.ChunkDAO;
import com.aws.snowball.persistence.dao.ClusterInfoDAO;
import com.aws.snowball.persistence.dao.DeletedFileDAO;
import com.aws.snowball.persistence.dao.FileDAO;
import com.aws.snowball.persistence.dao.FileVersionDAO;
import com.aws.snowball.persistence.dao.LeaseDAO;
import com.aws.snowball.persistence.dao.RepairFailureDAO;
import com.aws.snowball.persistence.dao.SnowballDAOFactory;
import com.aws.snowball.persistence.dao.UploadDAO;
import com.aws.snowball.persistence.dao.VolumeDAO;
import com.aws.snowball.persistence.exception.SnowballPersistenceException;
import com.aws.snowball.persistence.metadatastorage.handlers.AbortUploadHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.CompleteUploadHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.DeleteObjectChunksHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.DeleteObjectHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.FinishedDeletingObjectsHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.GetAllVersionsHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.GetAllVolumesHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.GetDeletingFilesHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.GetObjectMetadataHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.GetUploadInfoHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.InitUploadHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.ListObjectsHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.PartMetadataHandler;
import com.aws.snowball.persistence.metadatastorage.handlers.SaveRequestHandler;
import com.aws.snowball.persistence.metadatastorage.model.AbortUploadRequest;
import com.aws.snowball.persistence.metadatastorage.model.CompleteUploadRequest;
import com.aws.snowball.persistence.metadatastorage.model.CompleteUploadResponse;
import com.aws.snowball.persistence.metadatastorage.model.DeleteObjectRequest;
import com.aws.snowball.persistence.metadatastorage.model.GetObjectMetadataFullResponse;
import com.aws.snowball.persistence.metadatastorage.model.GetPartMetadataRequest;
import com.aws.snowball.persistence.metadatastorage.model.GetUploadInfoRequest;
import com.aws.snowball.persistence.metadatastorage.model.InitiateUploadRequest;
import com.aws.snowball.persistence.metadatastorage.model.ListObjectsByParentRequest;
import com.aws.snowball.persistence.metadatastorage.model.ListObjectsByPrefixRequest;
import com.aws.snowball.persistence.metadatastorage.model.ListObjectsResponse;
import com.aws.snowball.persistence.metadatastorage.model.PartUploadInfo;
import com.aws.snowball.persistence.metadatastorage.model.SaveVolumeRequest;
import com.aws.snowball.persistence.metadatastorage.model.UploadInfo;
import com.aws.snowball.persistence.metadatastorage.model.UploadPartMetadataRequest;
import com.aws.snowball.persistence.metadatastorage.model.Volume;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class SnowballMetadataPersistenceClient implements Closeable {

	/**
	 * There is one handler per operation group, and each is final and assigned only in the
	 * constructor, so a client never swaps handlers after construction.
	 */
	private final CompleteUploadHandler completeUploadHandler;
	private final InitUploadHandler initUploadHandler;
	private final PartMetadataHandler partMetadataHandler;
	private final DeleteObjectHandler deleteObjectHandler;
	private final AbortUploadHandler abortUploadHandler;
	private final SaveRequestHandler saveRequestHandler;
	private final GetAllVolumesHandler getAllVolumesHandler;
	private final GetObjectMetadataHandler getObjectMetadataHandler;
	private final GetUploadInfoHandler getUploadInfoHandler;
	private final ListObjectsHandler listObjectsHandler;
	private final DeleteObjectChunksHandler deleteObjectChunksHandler;
	private final FinishedDeletingObjectsHandler finishedDeletingObjectsHandler;
	private final GetDeletingFilesHandler getDeletingFilesHandler;
	private final GetAllVersionsHandler getAllVersionsHandler;
	/**
	 * Kept after construction because close, the leader-timestamp methods and the DAO getters all
	 * call it directly rather than going through a handler.
	 */
	private final SnowballDAOFactory snowballDAOFactory;

	/**
	 * Delegates with the keyspace fixed to "snowball"; a factory for any other keyspace needs the
	 * three-argument constructor.
	 */
	public SnowballMetadataPersistenceClient(final String dbAddress, final MetricsClient metricsClient) throws SnowballPersistenceException {
		this(dbAddress, metricsClient, "snowball");
	}
	
	/**
	 * Instantiates the Persistence with the DAO Factory as its only dependency.
	 */
	public SnowballMetadataPersistenceClient( final SnowballDAOFactory snowballDAOFactory) throws SnowballPersistenceException {

		// The factory is stored first and every handler receives this same instance. A new
		// operation needs its handler built here as well, because a final field left unassigned in
		// the constructor does not compile.
		this.snowballDAOFactory = snowballDAOFactory;

		completeUploadHandler = new CompleteUploadHandler(snowballDAOFactory);
		initUploadHandler = new InitUploadHandler(snowballDAOFactory);
		partMetadataHandler = new PartMetadataHandler(snowballDAOFactory);
		deleteObjectHandler = new DeleteObjectHandler(snowballDAOFactory);
		abortUploadHandler = new AbortUploadHandler(snowballDAOFactory);
		saveRequestHandler = new SaveRequestHandler(snowballDAOFactory);
		getAllVolumesHandler = new GetAllVolumesHandler(snowballDAOFactory);
		getObjectMetadataHandler = new GetObjectMetadataHandler(snowballDAOFactory);
		getUploadInfoHandler = new GetUploadInfoHandler(snowballDAOFactory);
        listObjectsHandler = new ListObjectsHandler( snowballDAOFactory );
		deleteObjectChunksHandler = new DeleteObjectChunksHandler(snowballDAOFactory);
		finishedDeletingObjectsHandler = new FinishedDeletingObjectsHandler(snowballDAOFactory);
		getDeletingFilesHandler = new GetDeletingFilesHandler(snowballDAOFactory);
		getAllVersionsHandler = new GetAllVersionsHandler(snowballDAOFactory);

	}
	
	/**
	 * Builds the factory from address, keyspace and metrics client, then reuses the factory
	 * constructor, so a factory created here is closed by this client's close.
	 */
	public SnowballMetadataPersistenceClient( final String dbAddress, final MetricsClient metricsClient, final String keyspace) throws SnowballPersistenceException {
		this(new SnowballDAOFactory(dbAddress, keyspace, metricsClient));
	}

	
	/**
	 * Forwards the request unchanged; any validation or storage failure comes from the handler as
	 * SnowballPersistenceException.
	 */
	public void createUpload(final InitiateUploadRequest initiateUploadRequest) throws SnowballPersistenceException {
		initUploadHandler.handle(initiateUploadRequest);
	}

	public void uploadPartMetadata(final UploadPartMetadataRequest uploadPartMetadataRequest) throws SnowballPersistenceException {
		partMetadataHandler.handle(uploadPartMetadataRequest);
	}

	/**
	 * Uses the same handler as uploadPartMetadata, where the request type picks the overload that
	 * reads part metadata back instead of writing it.
	 */
	public PartUploadInfo getPartMetadata(final GetPartMetadataRequest getPartMetadataRequest) throws SnowballPersistenceException {
		return partMetadataHandler.handle(getPartMetadataRequest);
	}

	public CompleteUploadResponse completeUpload(final CompleteUploadRequest completeUploadRequest) throws SnowballPersistenceException {
		return completeUploadHandler.handle(completeUploadRequest);
	}

	public void deleteObject(final DeleteObjectRequest deleteObjectRequest) throws SnowballPersistenceException {
		deleteObjectHandler.handle(deleteObjectRequest);
	}

	public void abortUpload(final AbortUploadRequest abortUploadRequest) throws SnowballPersistenceException {
		abortUploadHandler.handle(abortUploadRequest);
	}

	/**
	 * Parses versionString before calling the handler, so a malformed value such as "abc" never
	 * reaches it and becomes a SnowballServiceException with INVALID_REQUEST. Because the handler
	 * call sits inside the same try, an IllegalArgumentException thrown by the handler also
	 * surfaces with the "version must be a UUID" message.
	 */
	public void deleteObjectChunks(String arn, String versionString) throws SnowballServiceException, SnowballPersistenceException {
		try {
			UUID version = UUID.fromString(versionString);
			deleteObjectChunksHandler.handle(arn, version);
		} catch (IllegalArgumentException e) {
			throw new SnowballServiceException("version must be a UUID").withErrorCode(Snowball.ErrorCode.INVALID_REQUEST);
		}
	}

	/**
	 * Unlike the other operations, this one declares no checked exception and takes internal paths
	 * rather than ARNs.
	 */
	public void finishedDeleting(List<String> internalPathList) {
		finishedDeletingObjectsHandler.handle(internalPathList);
	}

	/**
	 * count is passed through as is; how many results come back is decided by the handler.
	 */
	public Iterable<GetObjectMetadataFullResponse> getDeletingFiles(int count) throws SnowballPersistenceException {
		return getDeletingFilesHandler.handle(count);
	}

	public Collection<Volume> getAllVolumes() throws SnowballPersistenceException {
		return getAllVolumesHandler.handle();
	}

	public void saveVolume(final SaveVolumeRequest saveVolumeRequest) throws SnowballPersistenceException {
		saveRequestHandler.handle(saveVolumeRequest);
	}

	/**
	 * Calls getFull rather than handle, and takes the ARN directly instead of a request object.
	 */
	public GetObjectMetadataFullResponse getObjectMetadataFull(String arn) throws SnowballPersistenceException {
		return getObjectMetadataHandler.getFull(arn);
	}

	public UploadInfo getUploadInfo(final GetUploadInfoRequest getUploadInfoRequest) throws SnowballPersistenceException {
		return getUploadInfoHandler.handle(getUploadInfoRequest);
	}

	/**
	 * Both listing methods share one handler, where the request class selects the overload, and
	 * both return the same response type.
	 */
	public ListObjectsResponse listObjectsByPrefix(final ListObjectsByPrefixRequest listObjectsByPrefixRequest) throws SnowballPersistenceException {
		return listObjectsHandler.handle(listObjectsByPrefixRequest);
	}

	public ListObjectsResponse listObjectsByParent(final ListObjectsByParentRequest listObjectsByParentRequest) throws SnowballPersistenceException {
		return listObjectsHandler.handle(listObjectsByParentRequest);
	}

	/**
	 * Returns protobuf metadata records rather than the model types that the other read methods
	 * return.
	 */
	public List<Snowball.ObjectMetadataFull> getAllVersions(final String arn) throws SnowballPersistenceException {
		return getAllVersionsHandler.handle(arn);
	}

	/**
	 * The three leader-timestamp methods bypass the handlers and call the cluster-info DAO for the
	 * given cluster id, returning its long result unchanged.
	 */
	public long getLeaderTimes(String clusterId) throws SnowballPersistenceException {
		return snowballDAOFactory.getClusterInfoDAO().getLeaderTimestamp(clusterId);
	}

	public long insertLeaderTimestamp(String clusterId) throws SnowballPersistenceException {
		return snowballDAOFactory.getClusterInfoDAO().insertLeaderTimestamp(clusterId);
	}

	/**
	 * previousTimestamp is forwarded with the cluster id, and the returned long comes straight
	 * from the DAO.
	 */
	public long updateLeaderTimestamp(String clusterId, long previousTimestamp) throws SnowballPersistenceException {
		return snowballDAOFactory.getClusterInfoDAO().updateLeaderTimestamp(clusterId, previousTimestamp);
	}

	@Override
	public void close() throws IOException {
		// Only the factory is closed; the handlers have no close of their own here, so all
		// resource release goes through the factory.
		snowballDAOFactory.close();
	}


	/**
	 * Each getter asks the factory on every call and keeps nothing in this client, so the DAO
	 * returned is whatever the factory hands out.
	 */
	public FileDAO getFileDAO() {
		return snowballDAOFactory.getFileDAO();
	}

	public FileVersionDAO getFileVersionDAO() {
		return snowballDAOFactory.getFileVersionDAO();
	}

	public ChunkDAO getChunkDAO() {
		return snowballDAOFactory.getChunkDAO();
	}

	public UploadDAO getUploadDAO() {
		return snowballDAOFactory.getUploadDAO();
	}

	public VolumeDAO getVolumeDAO() {
		return snowballDAOFactory.getVolumeDAO();
	}

	public DeletedFileDAO getDeletedFileDAO() {
		return snowballDAOFactory.getDeletedFileDAO();
	}

	public ClusterInfoDAO getClusterInfoDAO() {
		return snowballDAOFactory.getClusterInfoDAO();
	}

	public RepairFailureDAO getRepairFailureDAO() {
		return snowballDAOFactory.getRepairFailureDAO();
	}

	public LeaseDAO getLeaseDAO() {
		return snowballDAOFactory.getLeaseDAO();
	}

	public CassandraClient getCassandraClient() {
		return snowballDAOFactory.getCassandraClient();
	}

	public MetricsClient getMetricsClient() {
		return snowballDAOFactory.getMetricsClient();
	}
}
