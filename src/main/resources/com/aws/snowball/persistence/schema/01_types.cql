-- User-defined types, created before the tables that use them.

CREATE TYPE IF NOT EXISTS part_metadata (
    offset bigint,
    volume_id bigint,
    sub_volume_id int,
    encryption_key text
);

CREATE TYPE IF NOT EXISTS vlet_key (
    node text,
    shard_idx int
);

CREATE TYPE IF NOT EXISTS vlet_state (
    volumelet_uid bigint,
    volumelet_serial bigint,
    status text
);
