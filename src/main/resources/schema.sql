-- Applied at start when the database is set. The advisory lock keeps two nodes starting at once apart.
SELECT pg_advisory_lock(0);

CREATE TABLE IF NOT EXISTS request_log (
    id BIGSERIAL PRIMARY KEY,
    request_time BIGINT NOT NULL,
    trace_id VARCHAR(64) NOT NULL,
    username VARCHAR(255),
    http_method VARCHAR(16) NOT NULL,
    request_path TEXT NOT NULL,
    status_code INT NOT NULL,
    duration_ms BIGINT NOT NULL,
    search_text TSVECTOR GENERATED ALWAYS AS (to_tsvector('simple', regexp_replace(coalesce(username, '') || ' '
        || http_method || ' ' || request_path || ' ' || status_code::text, '[^[:alnum:]]+', ' ', 'g'))) STORED
);
CREATE INDEX IF NOT EXISTS request_log_time_idx ON request_log (request_time, id);
CREATE INDEX IF NOT EXISTS request_log_trace_idx ON request_log (trace_id);
CREATE INDEX IF NOT EXISTS request_log_search_idx ON request_log USING GIN (search_text);

CREATE TABLE IF NOT EXISTS outbound_request_log (
    id BIGSERIAL PRIMARY KEY,
    request_time BIGINT NOT NULL,
    trace_id VARCHAR(64) NOT NULL,
    repo_key VARCHAR(255),
    http_method VARCHAR(16) NOT NULL,
    request_url TEXT NOT NULL,
    status_code INT NOT NULL,
    duration_ms BIGINT NOT NULL,
    ttfb_ms BIGINT NOT NULL,
    response_size BIGINT NOT NULL,
    search_text TSVECTOR GENERATED ALWAYS AS (to_tsvector('simple', regexp_replace(coalesce(repo_key, '') || ' '
        || http_method || ' ' || request_url || ' ' || status_code::text, '[^[:alnum:]]+', ' ', 'g'))) STORED
);
CREATE INDEX IF NOT EXISTS outbound_request_log_time_idx ON outbound_request_log (request_time, id);
CREATE INDEX IF NOT EXISTS outbound_request_log_trace_idx ON outbound_request_log (trace_id);
CREATE INDEX IF NOT EXISTS outbound_request_log_repo_idx ON outbound_request_log (repo_key, request_time);
CREATE INDEX IF NOT EXISTS outbound_request_log_search_idx ON outbound_request_log USING GIN (search_text);

SELECT pg_advisory_unlock(0);
