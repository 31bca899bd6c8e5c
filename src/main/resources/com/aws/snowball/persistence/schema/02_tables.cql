-- Versions are time-based UUIDs (timeuuid), so they compare by time.

CREATE TABLE IF NOT EXISTS files (
    arn text PRIMARY KEY,
    version timeuuid,
    internal_path text,
    num_chunks int,
    part_metadata list<frozen<part_metadata>>,
    last_modified timestamp,
    size_in_bytes bigint,
    checksum text,
    enc_object_key text,
    bucket_key_id text,
    internal_metadata map<text, text>,
    user_metadata blob
);

CREATE TABLE IF NOT EXISTS file_versions (
    arn_hash int,
    arn text,
    version timeuuid,
    parent text,
    internal_path text,
    num_chunks int,
    part_metadata list<frozen<part_metadata>>,
    last_modified timestamp,
    size_in_bytes bigint,
    checksum text,
    enc_object_key text,
    bucket_key_id text,
    internal_metadata map<text, text>,
    user_metadata blob,
    PRIMARY KEY (arn_hash, arn, version)
);

CREATE TABLE IF NOT EXISTS chunks (
    upload_id text,
    chunk_index int,
    content_checksum text,
    encrypted_checksum text,
    size bigint,
    encryption_key text,
    volume_id bigint,
    sub_volume_id int,
    PRIMARY KEY (upload_id, chunk_index)
);

CREATE TABLE IF NOT EXISTS uploads (
    upload_id text PRIMARY KEY,
    arn text,
    internal_path text,
    enc_object_key text,
    bucket_key_id text,
    internal_metadata map<text, text>,
    user_metadata blob
);

CREATE TABLE IF NOT EXISTS volumes (
    volume_id bigint PRIMARY KEY,
    read_quorum int,
    version bigint,
    content text,
    volumelets map<frozen<vlet_key>, frozen<vlet_state>>
);

CREATE TABLE IF NOT EXISTS deleted_files (
    internal_path text PRIMARY KEY,
    num_chunks int,
    part_metadata list<frozen<part_metadata>>,
    arn text,
    version timeuuid
);

CREATE TABLE IF NOT EXISTS cluster_info (
    cluster_id text PRIMARY KEY,
    leader_timestamp_milliseconds bigint
);

CREATE TABLE IF NOT EXISTS repair_failures (
    volume_id bigint,
    internal_path text,
    shard_idx int,
    arn text,
    version timeuuid,
    node text,
    last_repair timestamp,
    PRIMARY KEY (volume_id, internal_path, shard_idx)
);

CREATE TABLE IF NOT EXISTS leases (
    name text PRIMARY KEY,
    owner text,
    duration_seconds int,
    created_date timestamp
);

-- The key index: one row per trie node, counting the keys at or below it.
CREATE TABLE IF NOT EXISTS tree_nodes (
    parent_path text,
    value text,
    leaf_count counter,
    PRIMARY KEY (parent_path, value)
);
