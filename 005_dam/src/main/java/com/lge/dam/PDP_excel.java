/*
 * Exports one spreadsheet of attribute/value rows per product page from a MySQL mapping database,
 * and records each export's outcome. main reads a properties file (args[0]) and a 1-based page
 * number (args[1]), then selects a slice of (page, as_is_page) pairs for the locale. It calls
 * excelEx once per pair, sharing one connection across all calls. excelEx joins the component
 * mapping with that page's mapping rows and walks them in order, filling a TreeMap of numbered
 * rows that includes expanded "dcr" entries, gallery image rows and COMMON values, then writes the
 * map as an .xlsx file. After each call main upserts a history row with Y or N and any stack
 * trace, and excelEx later counts those Y rows to suffix repeated file names.
 */
package com.lge.dam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PDP_excel {

	/**
	 * Renders the exception's full stack trace as a String, so main can store it in the error_log
	 * column of the history table.
	 */
	public static String getPrintStackTrace(Exception e) { 
		StringWriter errors = new StringWriter(); 
		e.printStackTrace(new PrintWriter(errors)); 
		return errors.toString(); 
	}

	/**
	 * pageHeader is the SKU and also names the sheet and the file, as_is_page is the model id for
	 * the gallery query, and location filters the history count. Any failure is rethrown wrapped
	 * in an Exception, and the finally block closes every statement, result set, stream and the
	 * workbook, but not con, which stays open for the caller.
	 */
	public static void excelEx(String pageHeader, String as_is_page, Connection con, String downloadlocation, String location ,String locale) throws Exception {

		String filePath = downloadlocation;
		String fileNm = pageHeader + ".xlsx";

		XSSFWorkbook workbook = new XSSFWorkbook();

		XSSFSheet sheet = workbook.createSheet(pageHeader);

		// The TreeMap is keyed by row index, so iteration follows index order. Skipped indices
		// leave no gap, because sheet rows are numbered by rownum, one per map entry.
		Map<Integer, Object[]> data = new TreeMap<Integer, Object[]>();
		// keySet is a live view, so it also sees every row added after this line.
		Set<Integer> keyset = data.keySet();
		int rownum = 0;

		PreparedStatement stmt = null;
		Statement stmt2 = null;
		PreparedStatement stmt3 = null;
		PreparedStatement stmt4 = null;
		PreparedStatement stmt5 = null;
		PreparedStatement stmt6 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		ResultSet rs3 = null;
		ResultSet rs4 = null;
		ResultSet rs5 = null;
		ResultSet rs6 = null;
		FileOutputStream out = null;
		try {
			Class.forName("com.mysql.cj.jdbc.Driver");

			// The LEFT OUTER JOIN keeps every mapping row even when the page has no value for it,
			// and then to_val, repli_order and comp_order are null. The ORDER BY fixes the order
			// of rows in the sheet.
			String exQr = "SELECT  "
					+ "		a.to_be_comp"
					+ "		, a.excel_order"
					+ "		, a.to_be_attr"
					+ "		, replace(replace (b.val ,'$URL_PREFIX','' ),'$url_prefix','') as to_val"
					+ "		, a.as_is_comp"
					+ "		, a.as_is_attr"
					+ "		, a.max_attr"
					+ "		, a.repli_flag"
					+ "		, a.repli_attr"
					+ "		, a.max_cnt"
					+ "		,b.repli_order"
					+ "		,b.comp_order"
					+ "		,b.ext_no"
					+ "		,b.as_is_page"
					+ "	FROM "
					+ "		(SELECT "
					+ "				excel_order"
					+ "				,to_be_comp"
					+ "				, as_is_comp"
					+ "				, as_is_attr"
					+ "				,to_be_attr"
					+ "				,max_attr"
					+ "				,repli_flag"
					+ "				,repli_attr"
					+ "				,max_cnt"
					+ "		FROM mig_component_mapping) a"
					+ "		LEFT outer JOIN (select *"
					+ "						from mig_pdp_mapping aa"
					+ "						where aa.page = ?"
					+ "						and aa.locale = ? ) b"
					+ "		ON a.to_be_comp = b.to_be_comp"
					+ "					AND a.to_be_attr = b.to_be_attr"
					+ "					AND a.as_is_comp = b.as_is_comp"
					+ "					AND a.as_is_attr = b.as_is_attr"
					+ "		ORDER BY a.excel_order,b.comp_order,b.repli_order;"; 
			// Four unioned selects each return (name, value) pairs for one image column, skipping
			// empty addresses. The eight placeholders alternate model id and locale.
			String mig_pdp_gallery = 
					"select * from (\r\n" + 
							"select 'r_small_image_addr' as name, r_small_image_addr as value from mig_pdp_gallary"
							+ " where model_id =? and r_small_image_addr != '' and locale_code = ? " + 
							"union all\r\n" +
							"select 'r_large_image_addr' as name, r_large_image_addr as value from mig_pdp_gallary"
							+ " where model_id=? and r_large_image_addr  != '' and locale_code = ? " + 
							"union all\r\n" +
							"select 'r_zoom_image_addr' as name, r_zoom_image_addr as value from mig_pdp_gallary"
							+ " where model_id =? and r_zoom_image_addr !='' and locale_code = ? " +
							"union all\r\n" +
							"select 'r_zoom_mobile_image_addr' as name, r_zoom_mobile_image_addr as value from mig_pdp_gallary"
							+ " where model_id=? and r_zoom_mobile_image_addr !='' and locale_code = ?) b;";

			String model_name ="select lower(REGEXP_REPLACE(page_name,'[`~!#$%^&*|\\'\";:\\/+\ufffd()]', ''))\r\n" + 
					"from MIG_SKU_MAPPING \r\n" + 
					"where replace(sku,'.','_')=?\r\n" + 
					";"; 

			int excel_index = 1; // 행 순서 키값 (1부터 시작)
			List<Map<String, String>> exList = new ArrayList<Map<String, String>>();

			String to_be_comp = ""; 


			stmt = con.prepareStatement(exQr);
			stmt.setString(1, pageHeader);
			stmt.setString(2, locale);
			stmt2 = con.createStatement();
			rs = stmt.executeQuery();

			String as_is_comp = "";
			String cmp = "";
			// comp_number is the suffix for max_attr path segments. It resets to 1001 for each new
			// component pair and grows by one for each further instance of the same component.
			int comp_number = 1001;
			int cellnum = 0;	

			ResultSetMetaData rsmd = rs.getMetaData();
			// Copies every row into a map keyed by column label, so all mapping rows can be read
			// later by name. SQL NULLs are stored as null values.
			while(rs.next()) {
				Map<String, String> rd = new HashMap<String, String>();
				for(int i = 0; i < rsmd.getColumnCount(); i++) {
					rd.put(rsmd.getColumnLabel(i+1), rs.getString(i+1));
				}
				exList.add(rd);
			}

			stmt4 = con.prepareStatement(mig_pdp_gallery);
			stmt4.setString(1, as_is_page);
			stmt4.setString(2, locale);
			stmt4.setString(3, as_is_page);
			stmt4.setString(4, locale);
			stmt4.setString(5, as_is_page);
			stmt4.setString(6, locale);
			stmt4.setString(7, as_is_page);
			stmt4.setString(8, locale);
			// rs4 is drained the first time the image block runs. After that, next() returns
			// false, so gallery rows appear at most once per sheet.
			rs4 = stmt4.executeQuery();

			// This header row takes index 1, so mapping rows start at index 2.
			data.put(excel_index++, new Object[]{"attr","pdp"});

			String comp_flag ="Y";
			String com_flag_comp = "ST0020";
			String val ="";
			String attr ="";

			String jh_test ="N";
			for(int i = 0; i < exList.size(); i++) {

				Map<String, String> exRow = exList.get(i);


				if(!exRow.get("to_be_comp").equals(com_flag_comp)){
					comp_flag = "N";
					com_flag_comp=exRow.get("to_be_comp");
				}else {
					comp_flag="Y";
				}

				// For a dcr row, to_val holds a path. Each (attr, val) stored under that path in
				// mig_pdp_dcr becomes its own sheet row, in place of the mapping row.
				if (exRow.get("to_be_attr").equals("dcr")) {
					String mig_pdp_dcr_path=exRow.get("to_val");

					String mig_pdp_dcr = "select attr,val from mig_pdp_dcr where path =?;";

					stmt3 = con.prepareStatement(mig_pdp_dcr);
					stmt3.setString(1, mig_pdp_dcr_path);
					rs3 = stmt3.executeQuery();

					List<Map<String, String>> dcrList = new ArrayList<Map<String, String>>();
					ResultSetMetaData dcrMeta =rs3.getMetaData();

					while(rs3.next()) {
						Map<String, String> rd = new HashMap<String, String>();
						for(int j = 0; j < dcrMeta.getColumnCount(); j++) {
							rd.put(dcrMeta.getColumnLabel(j+1), rs3.getString(j+1));
						}
						dcrList.add(rd);
					}
					// A new statement is prepared for every dcr row, so it is closed here, which
					// also closes rs3 under JDBC rules.
					stmt3.close();

					for(int j = 0; j < dcrList.size(); j++) {
						Map<String, String> dcrRow = dcrList.get(j);
						data.put(excel_index++, new Object[]{ dcrRow.get("attr").trim(), dcrRow.get("val")});
					}	
				} else {
					if (exRow.get("as_is_comp") != null && !exRow.get("as_is_comp").equals("")) {

						if(jh_test.equals("Y")&&excel_index > 0) {
							// These placeholder rows have a single cell and no value.
							data.put(excel_index++, new Object[]{"product/imageRefLarge"});
							data.put(excel_index++, new Object[]{"product/imageRefMedium"});
							data.put(excel_index++, new Object[]{"product/imageRefSmall"});
							data.put(excel_index++, new Object[]{"product/imageRefBundle"});
							data.put(excel_index++, new Object[]{"product/imageRefBundleMobile"});
							data.put(excel_index++, new Object[]{"product/imageRefDimensionDesk"});
							data.put(excel_index++, new Object[]{"product/imageRefDimensionImageMobile"});
						//img count--------------------------------------------------------------------------
						int r_small_image_addr_count = 0 ;
						int r_large_image_addr_count = 0 ;
						int r_zoom_image_addr =0; 
						int r_zoom_mobile_image_addr =0;


						while(rs4.next()){
							// Each image type keeps its own counter, so two small images yield
							// .../item0/imageThumbnail and .../item1/imageThumbnail, whatever
							// order the types arrive in.
							if(rs4.getString(1) != null && !rs4.getString(1).equals("") && rs4.getString(1).equals("r_small_image_addr")) {
								String imageThumbnail = "product/mediaDescriptionImageList/item"+r_small_image_addr_count+"/imageThumbnail";
								data.put(excel_index, new Object[]{imageThumbnail,rs4.getString(2)});
								excel_index++;
								r_small_image_addr_count++;
							} else if(rs4.getString(1) != null && !rs4.getString(1).equals("") && rs4.getString(1).equals("r_large_image_addr")) {
								String imageRef = "product/mediaDescriptionImageList/item"+r_large_image_addr_count+"/imageRef";
								data.put(excel_index, new Object[]{imageRef,rs4.getString(2)});
								excel_index++;
								r_large_image_addr_count++;
							} else if(rs4.getString(1) != null && !rs4.getString(1).equals("") && rs4.getString(1).equals("r_zoom_image_addr")) {
								String  zoomImageRef = "product/mediaDescriptionImageList/item"+r_zoom_image_addr+"/zoomImageRef";
								data.put(excel_index, new Object[]{zoomImageRef,rs4.getString(2)});
								excel_index++;
								r_zoom_image_addr++;
							} else if(rs4.getString(1) != null && !rs4.getString(1).equals("") && rs4.getString(1).equals("r_zoom_mobile_image_addr")) {
								String  zoomImageRefMobile ="product/mediaDescriptionImageList/item"+r_zoom_mobile_image_addr+"/zoomImageRefMobile";
								data.put(excel_index, new Object[]{zoomImageRefMobile,rs4.getString(2)});
								excel_index++;
								r_zoom_mobile_image_addr++;
							}

						}


						jh_test ="N";
						}

						if(!to_be_comp.equals(exRow.get("as_is_comp"))) {
							// A new (to_be_comp, as_is_comp) pair writes a blank row and a header
							// row and resets comp_number to 1001. The same to_be_comp with a new
							// as_is_comp writes the same two rows but raises comp_number, so that
							// instance's segments get _1002.
							if(!exRow.get("to_be_comp").equals(to_be_comp)&&!exRow.get("as_is_comp").equals(as_is_comp)) {
								to_be_comp = exRow.get("to_be_comp");
								as_is_comp = exRow.get("as_is_comp");

								data.put(excel_index++, new Object[] {});
								data.put(excel_index++, new Object[]{exRow.get("to_be_comp")});
								comp_number=1001;
							} else if(exRow.get("to_be_comp").equals(to_be_comp)&&!exRow.get("as_is_comp").equals(as_is_comp)) {
								as_is_comp = exRow.get("as_is_comp");
								data.put(excel_index++, new Object[] {});
								data.put(excel_index++, new Object[]{exRow.get("to_be_comp")});
								comp_number++;
							}
						
							// This holds only when to_be_comp changed but as_is_comp did not. It
							// writes another blank row and header row, and leaves the tracked
							// to_be_comp unchanged.
							if (!exRow.get("to_be_comp").equals(to_be_comp) ) {
								data.put(excel_index++, new Object[] {});
								data.put(excel_index++, new Object[]{exRow.get("to_be_comp")});
							}
							
							// Without max_attr, the path is used as stored, apart from
							// replication.
							if (exRow.get("max_attr") == null || exRow.get("max_attr").equals("")) {
								attr = exRow.get("to_be_attr");
								
								// Example: repli_attr "item" with repli_order "3" turns a/item/b
								// into a/item2/b, while repli_attr "tab" with order "2" gives
								// a/tab-2/b. replaceFirst treats its first argument as a regex,
								// and a non-numeric repli_order makes parseInt throw, which fails
								// the whole export.
								if(exRow.get("repli_flag") != null && exRow.get("repli_flag").equals("Y") && exRow.get("repli_attr") != null && exRow.get("repli_order") != null) {
									if(exRow.get("repli_attr").equals("item")) {
										attr = attr.replaceFirst("/"+exRow.get("repli_attr")+"/", "/"+exRow.get("repli_attr")+(Integer.parseInt(exRow.get("repli_order"))-1)+"/");
									}else {
										attr = attr.replaceFirst("/"+exRow.get("repli_attr")+"/", "/"+exRow.get("repli_attr")+"-"+exRow.get("repli_order")+"/");
									}
								}
								
								data.put(excel_index, new Object[]{attr.trim(), exRow.get("to_val")});
								excel_index++;
							} else {
								
								// cmp holds the last comp_order seen. A change between two
								// non-null values starts a new instance: a blank row, a header row
								// and comp_number++. A null comp_order clears cmp, so the next
								// non-null value is only recorded.
								if(exRow.get("comp_order") == null) {
									cmp="";
								} else if (cmp.equals("") && exRow.get("comp_order") != null) {
									cmp = exRow.get("comp_order");
								} else if (exRow.get("comp_order") != null && !cmp.equals(exRow.get("comp_order")) && !cmp.equals("")) {
									cmp = exRow.get("comp_order");
									
									data.put(excel_index++, new Object[] {});
									data.put(excel_index++, new Object[]{exRow.get("to_be_comp")});
									comp_number++;
								}
								
								// Example: max_attr "list", to_be_attr "x/list/y" and comp_number
								// 1002 give x/list_1002/y. String.replace is literal and replaces
								// every occurrence.
								attr = exRow.get("to_be_attr").replace("/"+exRow.get("max_attr")+"/", "/"+exRow.get("max_attr")+"_"+comp_number+"/");
								
								if(exRow.get("repli_flag") != null && exRow.get("repli_flag").equals("Y") && exRow.get("repli_attr") != null && exRow.get("repli_order") != null) {
									if(exRow.get("repli_attr").equals("item")) {
										attr = attr.replaceFirst("/"+exRow.get("repli_attr")+"/", "/"+exRow.get("repli_attr")+(Integer.parseInt(exRow.get("repli_order"))-1)+"/");
									}else {
										attr = attr.replaceFirst("/"+exRow.get("repli_attr")+"/", "/"+exRow.get("repli_attr")+"-"+exRow.get("repli_order")+"/");
									}
								}
								data.put(excel_index, new Object[]{attr.trim(), exRow.get("to_val") });
								excel_index++;
								
							}  
						}
						
						// This extra increment skips a key, and because the map gets no entry for
						// it, no blank row results.
						excel_index++;

					} else {
			
						// val is assigned only for COMMON rows. Example: productSku for pageHeader
						// AB_123 becomes AB.123. jcr:title is the raw pageHeader, and other COMMON
						// attributes are empty.
						if (exRow.get("to_be_comp").equals("COMMON")) {
							if (exRow.get("to_be_attr").equals("productSku")) {
								val = pageHeader.replace("_", ".");
							}else if(exRow.get("to_be_attr").equals("jcr:title")){
								val = pageHeader;
							}else if(exRow.get("to_be_attr").equals("pageName")){
								stmt6 = con.prepareStatement(model_name);
								stmt6.setString(1, pageHeader);
								rs6 = stmt6.executeQuery();
								// If the lookup returns several rows, the last page name is kept.
								while(rs6.next()){
									val = rs6.getString(1);
								}
								stmt6.close();
								System.out.println(val);
							} else {
								val ="";
							}
						}

						attr = exRow.get("to_be_attr");
						
						if(exRow.get("repli_flag") != null && exRow.get("repli_flag").equals("Y") && exRow.get("repli_attr") != null && exRow.get("repli_order") != null) {
							if(exRow.get("repli_attr").equals("item")) {
								attr = attr.replaceFirst("/"+exRow.get("repli_attr")+"/", "/"+exRow.get("repli_attr")+(Integer.parseInt(exRow.get("repli_order"))-1)+"/");
							}else {
								attr = attr.replaceFirst("/"+exRow.get("repli_attr")+"/", "/"+exRow.get("repli_attr")+"-"+exRow.get("repli_order")+"/");
							}
						}
						
						data.put(excel_index, new Object[] { attr.trim(), val });
						excel_index++;
						
						jh_test = "Y";
					}
				}
			}

			// Each map entry becomes one sheet row with cells from column 0. Strings and Integers
			// are written, a null value leaves an empty cell, and an empty array yields a blank
			// separator row.
			for (Integer key : keyset) {
				Row row = sheet.createRow(rownum++);
				if (cellnum >= 1) {
					cellnum = 0;
				}
				Object[] objArr = data.get(key);
				for (Object obj : objArr) {
					Cell cell = row.createCell(cellnum++);
					if (obj instanceof String) {
						cell.setCellValue((String) obj);
					} else if (obj instanceof Integer) {
						cell.setCellValue((Integer) obj);
					}
				}
			}

			// 이미 추출된 이력이 있으면 파일명 뒤에 건수를 붙인다
			String counta = "select count(as_is_page) from mig_extract_excel_hist where sku = ? and extract_yn ='Y' and location =?";
			stmt5 = con.prepareStatement(counta);
			stmt5.setString(1, pageHeader);
			stmt5.setString(2, location);
			rs5 = stmt5.executeQuery();
			int skuCount = 0;
			while (rs5.next()) {
				skuCount = rs5.getInt(1);
			}

			// Example: with two earlier successful extracts, the file becomes <sku>.xlsx2.
			if (skuCount > 0) {
				out = new FileOutputStream(new File(filePath, fileNm + skuCount));
			} else {
				out = new FileOutputStream(new File(filePath, fileNm));
			}

			// A write failure is wrapped here and then wrapped again by the outer catch.
			try {
				workbook.write(out);
				System.out.println("modelid:::" + as_is_page);
				System.out.println("row수: " + data.size());
				System.out.println("추출완료!");
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e);
			}

		}catch (Exception e) {
			System.out.println("연결 실패");
			e.printStackTrace();
			throw new Exception(e);
		} finally { 
			// Each one is closed on its own, also when a query failed, so a null one or a failed
			// close leaves none of the others open.
			for (AutoCloseable c : new AutoCloseable[] { out, workbook, rs, rs2, rs3, rs4, rs5, rs6, stmt, stmt2, stmt3, stmt4, stmt5, stmt6 }) {
				try {
					if (c != null) {
						c.close();
					}
				} catch (Exception e) { 
				}
			}
		}

	}

	/**
	 * Packs one SKU and its as_is_page into a poiVO through its setters, as an entry in main's
	 * work list.
	 */
	public static poiVO setb(String sku, String as_is_page) {
		poiVO poivo = new poiVO();
		poivo.setSku(sku);
		poivo.setAs_is_page(as_is_page);
		return poivo;
	}

	/**
	 * args[0] is the properties path and args[1] the page number. The keys read are locale, db.id,
	 * db.pw, db.url, count, downloadlocation, creation_person, location and pageList.
	 */
	public static void main(String[] args) throws Exception {

		String url = null;
		String locale = null;
		String dbid = null;
		String dbpw = null;
		int count = 0;
		String downloadlocation = "";
		String creation_person = null;
		String location = null;
		String pageList = null;

		Properties P = new Properties();
		FileReader resources = null;


		try {
			resources=new FileReader(args[0]);
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if(resources != null) {
			try {
				P.load(resources);
				resources.close();
				locale = P.getProperty("locale");
				dbid = P.getProperty("db.id");
				dbpw = P.getProperty("db.pw");
				url = P.getProperty("db.url");
				// count must parse as an int, or parseInt throws here.
				count = Integer.parseInt(P.getProperty("count"));
				downloadlocation = P.getProperty("downloadlocation");
				creation_person = P.getProperty("creation_person");
				location = P.getProperty("location");
				pageList = P.getProperty("pageList");
			}catch(IOException e) {
				e.printStackTrace();
			}
		}


		List<poiVO> pageHeaderList = new ArrayList<poiVO>();

		int pageIndex = Integer.parseInt(args[1]);
		// Converts the page number to zero-based form. Example: page 3 with count 50 gives offset
		// 100. The zero-based value is also logged as start_number.
		pageIndex = (pageIndex == 1) ? 0 : pageIndex-1;
		int start1 = (pageIndex)*count;

		Connection con = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;


		// This is an upsert: on a duplicate key, status, error, modified time and modified_person
		// are updated, while creation_person, start_number and location keep their first values.
		String insertLog ="INSERT INTO mig_extract_excel_hist (as_is_page,sku,error_log,extract_yn,creation_person,start_number,location) values(?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE as_is_page = ? , sku = ?, error_log = ?, extract_yn = ?,modified_date = current_timestamp(3),modified_person = ?;";
		String error_log="";


		try {
			Class.forName("com.mysql.cj.jdbc.Driver");
			System.out.println("Driver okay");
			con = DriverManager.getConnection(url,dbid,dbpw);
			String pageHeaderListqr = null;
			String[] pages = null;

			// An empty pageList selects every page for the locale. Otherwise each comma-separated
			// as_is_page gets its own placeholder, so "A,B" binds A at 2 and B at 3. split with -1
			// keeps trailing empties, so "A," binds an empty string.
			if(pageList.isEmpty()) {
				pageHeaderListqr = "select distinct (page),as_is_page from mig_pdp_mapping where locale=? limit " + start1 + "," + count +";";
			}else {
				pages = pageList.split(",", -1);
				StringBuilder pageCond = new StringBuilder("as_is_page = ?");
				for (int i = 1; i < pages.length; i++) {
					pageCond.append(" or as_is_page = ?");
				}
				pageHeaderListqr = "select distinct (page),as_is_page from mig_pdp_mapping where locale=? and "+ pageCond +" limit " + start1 + "," + count +" ";
			}
			System.out.println("QRY ::" + pageHeaderListqr);
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" + pageList);
			PreparedStatement listStmt = con.prepareStatement(pageHeaderListqr);
			listStmt.setString(1, locale);
			if (pages != null) {
				for (int i = 0; i < pages.length; i++) {
					listStmt.setString(i + 2, pages[i]);
				}
			}
			stmt = listStmt;
			rs = listStmt.executeQuery();

			while(rs.next()) {
				pageHeaderList.add(setb(rs.getString(1),rs.getString(2)));
			}
			listStmt.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		StopWatch stopWatch = new StopWatch();
		int start = 1;
		stopWatch.start();

		String as_is_page="";
		String sku="";
		String YnFlag ="";
		// Each page is exported inside its own try block, so one failure is logged as N and the
		// loop goes on to the next page.
		for (poiVO pageVo : pageHeaderList) {
			
			System.out.println("총 추출 갯수 : "+pageHeaderList.size() +"엑셀추출 현재 idx =="+start++);
			try {
				Class.forName("com.mysql.cj.jdbc.Driver");
				as_is_page = pageVo.getAs_is_page();
				sku = pageVo.getSku();

				excelEx(sku,as_is_page,con,downloadlocation,location , locale);

				YnFlag ="Y"; 
			} catch (Exception e) { 
				error_log = PDP_excel.getPrintStackTrace(e);

				YnFlag ="N"; 
			} finally { 
				try {
					pstmt = con.prepareStatement(insertLog);

					pstmt.setString(1,as_is_page);
					pstmt.setString(2,sku);
					pstmt.setString(3,error_log);
					pstmt.setString(4,YnFlag);
					pstmt.setString(5,creation_person);
					pstmt.setInt(6,pageIndex);
					pstmt.setString(7,location);
					pstmt.setString(8,as_is_page);
					pstmt.setString(9,sku);
					pstmt.setString(10,error_log);
					pstmt.setString(11,YnFlag);
					pstmt.setString(12,creation_person);

					pstmt.executeUpdate();
					pstmt.close();
					// Clearing error_log here keeps an earlier failure's trace out of later
					// successful rows.
					error_log="";

				}catch (SQLException e) { 
					e.printStackTrace(); 
				} 
			}
		}

		// The shared connection is closed only after every page has been exported and logged.
		if (con != null && !con.isClosed()) {
			con.close();  
		}

		stopWatch.stop();

		// Prints the elapsed milliseconds, right-aligned in a 20-character field.
		System.out.println(String.format("추출 걸린 시간: %20dms", stopWatch.getTime()));
	}
}
