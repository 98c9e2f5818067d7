INSERT INTO mig_component_mapping (excel_order, to_be_comp, to_be_attr, as_is_comp, as_is_attr, max_attr, repli_flag, repli_attr) VALUES
 (1, 'COMMON', 'productSku', NULL, NULL, NULL, NULL, NULL),
 (2, 'COMMON', 'jcr:title', '', NULL, NULL, NULL, NULL),
 (3, 'COMMON', 'pageName', NULL, NULL, NULL, NULL, NULL),
 (4, 'CT0001', 'spec/title', 'spec', 'title', NULL, NULL, NULL),
 (5, 'CT0002', 'feature/comp/text', 'feature', 'text', 'comp', NULL, NULL),
 (6, 'CT0003', 'list/item/name', 'list', 'name', NULL, 'Y', 'item'),
 (7, 'CT0004', 'tabs/tab/name', 'tabs', 'name', NULL, 'Y', 'tab'),
 (8, 'CT0005', 'dcr', 'desc', 'dcr', NULL, NULL, NULL);
INSERT INTO mig_pdp_mapping (page, as_is_page, locale, to_be_comp, to_be_attr, as_is_comp, as_is_attr, val, comp_order, repli_order) VALUES
 ('AB_12', 'M1', 'uk', 'CT0001', 'spec/title', 'spec', 'title', '$URL_PREFIX/spec', NULL, NULL),
 ('AB_12', 'M1', 'uk', 'CT0002', 'feature/comp/text', 'feature', 'text', 'first', 1, NULL),
 ('AB_12', 'M1', 'uk', 'CT0002', 'feature/comp/text', 'feature', 'text', 'second', 2, NULL),
 ('AB_12', 'M1', 'uk', 'CT0003', 'list/item/name', 'list', 'name', 'one', NULL, '1'),
 ('AB_12', 'M1', 'uk', 'CT0003', 'list/item/name', 'list', 'name', 'two', NULL, '2'),
 ('AB_12', 'M1', 'uk', 'CT0004', 'tabs/tab/name', 'tabs', 'name', 'tab two', NULL, '2'),
 ('AB_12', 'M1', 'uk', 'CT0005', 'dcr', 'desc', 'dcr', '/dcr/ab12', NULL, NULL),
 ('BAD_1', 'M2', 'uk', 'CT0003', 'list/item/name', 'list', 'name', 'bad', NULL, 'x'),
 ('CD_34', 'M3', 'uk', 'CT0001', 'spec/title', 'spec', 'title', 'cd', NULL, NULL);
INSERT INTO mig_pdp_dcr VALUES ('/dcr/ab12', ' dcr/a ', 'A'), ('/dcr/ab12', 'dcr/b', 'B');
INSERT INTO MIG_SKU_MAPPING VALUES ('AB.12', 'AB-12 "Pro"');
INSERT INTO mig_pdp_gallary (model_id, sku, locale_code, r_small_image_addr, r_large_image_addr, r_zoom_image_addr, r_zoom_mobile_image_addr) VALUES
 ('M1', 'AB_12', 'uk', '/s0.jpg', '/l0.jpg', '', NULL),
 ('M1', 'AB_12', 'uk', '/s1.jpg', '', '/z1.jpg', '/zm1.jpg');
INSERT INTO mig_pdp_gallary (model_id, sku, locale_code, r_small_image_addr, r_large_image_addr) VALUES ('M3', 'CD_34', 'uk', '/cd.jpg', '');
INSERT INTO mkt_model_m VALUES ('AB.12', 'AB.12', 'X'), ('CD.34', 'CD.34', '');
