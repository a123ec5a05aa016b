-- 交易记录表
CREATE TABLE IF NOT EXISTS t_transaction (
	transaction_id VARCHAR(128) NOT NULL PRIMARY KEY,
	transaction_status VARCHAR(16),
	item_type VARCHAR(64),
	item_id VARCHAR(128),
	item_content TEXT,
	trace_no VARCHAR(64),
	err_msg TEXT,
	update_time TIMESTAMP NULL
) DEFAULT CHARSET = utf8mb4;

-- 键值存储表
CREATE TABLE IF NOT EXISTS t_key_value_store (
	store_key VARCHAR(255) NOT NULL PRIMARY KEY,
	store_value MEDIUMTEXT
) DEFAULT CHARSET = utf8mb4;
