-- The tables and columns that PDP_excel and PDP_gallery read and write.
-- Table names in the case the SQL writes them: MariaDB and MySQL on Linux tell the cases apart.

CREATE TABLE mig_component_mapping (
	excel_order INT,
	to_be_comp VARCHAR(100),
	to_be_attr VARCHAR(500),
	as_is_comp VARCHAR(100),
	as_is_attr VARCHAR(200),
	max_attr VARCHAR(100),
	repli_flag CHAR(1),
	repli_attr VARCHAR(100),
	max_cnt INT
);

CREATE TABLE mig_pdp_mapping (
	page VARCHAR(200),
	as_is_page VARCHAR(200),
	locale VARCHAR(20),
	to_be_comp VARCHAR(100),
	to_be_attr VARCHAR(500),
	as_is_comp VARCHAR(100),
	as_is_attr VARCHAR(200),
	val TEXT,
	comp_order INT,
	repli_order VARCHAR(20),
	ext_no INT
);

CREATE TABLE mig_pdp_dcr (
	path VARCHAR(500),
	attr VARCHAR(500),
	val TEXT
);

CREATE TABLE mig_pdp_gallary (
	model_id VARCHAR(200),
	sku VARCHAR(200),
	locale_code VARCHAR(20),
	r_small_image_addr VARCHAR(1000),
	r_large_image_addr VARCHAR(1000),
	r_zoom_image_addr VARCHAR(1000),
	r_zoom_mobile_image_addr VARCHAR(1000)
);

CREATE TABLE MIG_SKU_MAPPING (
	sku VARCHAR(200),
	page_name VARCHAR(500)
);

CREATE TABLE mkt_model_m (
	sku VARCHAR(200),
	model_name VARCHAR(200),
	additional_product_name VARCHAR(200)
);

-- One row a page and location: the upsert's ON DUPLICATE KEY hits the unique key.
CREATE TABLE mig_extract_excel_hist (
	as_is_page VARCHAR(200),
	sku VARCHAR(200),
	location VARCHAR(100),
	error_log TEXT,
	extract_yn CHAR(1),
	creation_person VARCHAR(100),
	start_number INT,
	modified_date DATETIME(3),
	modified_person VARCHAR(100),
	UNIQUE KEY mig_extract_excel_hist_page (as_is_page, sku, location)
);
