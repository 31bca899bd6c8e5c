-- Secondary indexes for the lookups by internal path and by repairing node.

CREATE INDEX IF NOT EXISTS files_internal_path_idx ON files (internal_path);

CREATE INDEX IF NOT EXISTS repair_failures_node_idx ON repair_failures (node);
