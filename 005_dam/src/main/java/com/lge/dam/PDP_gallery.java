/*
 * Exports one spreadsheet per product page from MySQL gallery migration rows and records each
 * export's outcome in a history table. main reads connection and batch settings from a properties
 * file and selects the distinct sku/model_id pairs to process, either as a LIMIT slice chosen by
 * the first argument or as an explicit comma-separated model list. It then calls excelEx once per
 * pair on one shared Connection. excelEx builds rows in a TreeMap keyed by an increasing index, so
 * insertion order becomes sheet row order. Whether excelEx throws decides the Y/N flag and stack
 * trace that main upserts after each page.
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
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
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

public class PDP_gallery {

    /**
     * Renders the exception's full stack trace into a String so main can store it in the error_log
     * column of the history row.
     */
    public static String getPrintStackTrace(Exception ex) {
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    /**
     * Writes <pageHeader>.xlsx with a sheet of the same name. The sheet holds a header row, then
     * fixed page property rows with page name, title and SKU filled in, then one row per non-empty
     * gallery image address for model as_is_page in the given locale. The caller's connection is
     * used but not closed here. Any failure, including the file write, reaches the caller as an
     * Exception that wraps the cause.
     */
    public static void excelEx(String pageHeader, String as_is_page, Connection con, String downloadlocation, String location, String locale) throws Exception {

        String filePath = downloadlocation;
        String fileNm = pageHeader + ".xlsx";

        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(pageHeader);
        // Keys give the row order: TreeMap iterates them ascending, so key 1 becomes sheet row 0,
        // key 2 becomes row 1, and so on.
        Map<Integer, Object[]> data = new TreeMap<>();
        // A live view of data's keys, so rows put into the map after this line are still iterated
        // at the write step.
        Set<Integer> keyset = data.keySet();
        int rownum = 0;
        PreparedStatement stmt = null;
        PreparedStatement stmt6 = null;
        ResultSet rs = null;
        ResultSet rs6 = null;
        int excel_index = 0;
        Object[] keyRow;

        try {

            Class.forName("com.mysql.cj.jdbc.Driver");              // 연결시도를 할 라이브러리를 찾아서 로드

            //테이블로부터 원하는 값 읽어오기 위한 쿼리문
            // 1차 SELECT
            String mig_pdp_gallery = "select * from (\r\n"
                    + "select 'r_small_image_addr' as name, r_small_image_addr as value from mig_pdp_gallary where model_id =? and r_small_image_addr != '' and locale_code = ?"
                    + "\r\n"
                    + "union all"
                    + "\r\n"
                    + "select 'r_large_image_addr' as name, r_large_image_addr as value from mig_pdp_gallary where model_id=? and r_large_image_addr  != '' and locale_code = ?"
                    + "\r\n"
                    + "union all"
                    + "\r\n"
                    + "select 'r_zoom_image_addr' as name, r_zoom_image_addr as value from mig_pdp_gallary where model_id =? and r_zoom_image_addr !='' and locale_code = ?"
                    + "\r\n"
                    + "union all"
                    + "\r\n"
                    + "select 'r_zoom_mobile_image_addr' as name, r_zoom_mobile_image_addr as value from mig_pdp_gallary where model_id=? and r_zoom_mobile_image_addr !='' and locale_code = ?) b;";

            System.out.println(pageHeader);
            // Looks up the page name in mkt_model_m by comparing the master sku, with dots turned
            // into underscores, against pageHeader. Dots in model_name become hyphens, and a
            // non-empty additional_product_name is appended after a hyphen, e.g. model A.B with
            // suffix X gives A-B-X.
            String model_name = "SELECT CASE WHEN additional_product_name != '' THEN concat(replace(model_name,'.','-'), '-',additional_product_name)"
                    + " WHEN additional_product_name = null THEN concat( replace(model_name,'.','-') ,'-',additional_product_name) ELSE replace(model_name,'.','-') END as page_name from mkt_model_m WHERE replace(sku,'.','_')=?;";

            excel_index = 1; //data맵에 저장될 활용될 인덱스
            // The query has four UNION ALL branches, each turning one image-address column into
            // (name, value) rows. Each branch takes model_id then locale, hence the alternating
            // bindings 1 to 8.
            stmt = con.prepareStatement(mig_pdp_gallery);
            stmt.setString(1, as_is_page);
            stmt.setString(2, locale);
            stmt.setString(3, as_is_page);
            stmt.setString(4, locale);
            stmt.setString(5, as_is_page);
            stmt.setString(6, locale);
            stmt.setString(7, as_is_page);
            stmt.setString(8, locale);
            // Column counter within a row; it is shared across rows and reset when each new row
            // starts below.
            int cellnum = 0;
            rs = stmt.executeQuery();						  //쿼리 실행문

            // Key 1 holds the two-column header. The fixed rows that follow take keys 2 to 19, so
            // the first gallery row gets key 20.
            data.put(excel_index, new Object[]{"attr", "pdp"});
            excel_index++;

            // One counter per image kind, so each kind numbers its own items from 0. The first
            // small image goes to item0/imageThumbnail and the first large one to item0/imageRef,
            // so entries are paired by their position within each kind.
            int r_small_image_addr_count = 0;
            int r_large_image_addr_count = 0;
            int r_zoom_image_addr = 0;
            int r_zoom_mobile_image_addr = 0;

            data.put(excel_index++, new Object[]{"Page Properties"});
            data.put(excel_index++, new Object[]{"path"});

            // 모델명 받아오기
            stmt6 = con.prepareStatement(model_name);
            stmt6.setString(1, pageHeader);
            rs6 = stmt6.executeQuery();

            String val = "";

            // If several master rows match, the last one wins; if none match, pageName is written
            // with an empty value.
            while (rs6.next()) {
                val = rs6.getString(1);

            }
            data.put(excel_index++, new Object[]{"pageName", val});
            data.put(excel_index++, new Object[]{"jcr:title", pageHeader});
            // The SKU property reverses the underscore form, e.g. pageHeader AB_12 gives AB.12.
            data.put(excel_index++, new Object[]{"productSku", pageHeader.replace("_", ".")});
            // Rows holding only a key get a single cell, so their value column stays blank in the
            // sheet.
            data.put(excel_index++, new Object[]{"pwaCachestrategy"});
            data.put(excel_index++, new Object[]{"pwaDisplay"});
            data.put(excel_index++, new Object[]{"pwaOrientation"});
            data.put(excel_index++, new Object[]{"footerDisclaimerXf"});
            data.put(excel_index++, new Object[]{"hideGallery"});

            data.put(excel_index++, new Object[]{"hideInTheBox"});
            data.put(excel_index++, new Object[]{"product/imageRefLarge"});
            data.put(excel_index++, new Object[]{"product/imageRefMedium"});
            data.put(excel_index++, new Object[]{"product/imageRefSmall"});
            data.put(excel_index++, new Object[]{"product/imageRefBundle"});
            data.put(excel_index++, new Object[]{"product/imageRefBundleMobile"});
            data.put(excel_index++, new Object[]{"product/imageRefDimensionDesk"});
            data.put(excel_index++, new Object[]{"product/imageRefDimensionImageMobile"});

            // Rows are written in the order the result set returns them; a name outside the four
            // known labels adds no row.
            while (rs.next()) {

                if (rs.getString(1) != null && !rs.getString(1).equals("") && rs.getString(1).equals("r_small_image_addr")) { // 결과값이 있으면

                    String imageThumbnail = "product/mediaDescriptionImageList/item" + r_small_image_addr_count + "/imageThumbnail";
                    data.put(excel_index, new Object[]{imageThumbnail, rs.getString(2)});
                    excel_index++;
                    r_small_image_addr_count++;

                } else if (rs.getString(1) != null && !rs.getString(1).equals("") && rs.getString(1).equals("r_large_image_addr")) { // 결과값이 있으면

                    String imageRef = "product/mediaDescriptionImageList/item" + r_large_image_addr_count + "/imageRef";
                    data.put(excel_index, new Object[]{imageRef, rs.getString(2)});
                    excel_index++;
                    r_large_image_addr_count++;

                } else if (rs.getString(1) != null && !rs.getString(1).equals("") && rs.getString(1).equals("r_zoom_image_addr")) { // 결과값이 있으면

                    String zoomImageRef = "product/mediaDescriptionImageList/item" + r_zoom_image_addr + "/zoomImageRef";
                    data.put(excel_index, new Object[]{zoomImageRef, rs.getString(2)});
                    excel_index++;
                    r_zoom_image_addr++;

                } else if (rs.getString(1) != null && !rs.getString(1).equals("") && rs.getString(1).equals("r_zoom_mobile_image_addr")) { // 결과값이 있으면

                    String zoomImageRefMobile = "product/mediaDescriptionImageList/item" + r_zoom_mobile_image_addr + "/zoomImageRefMobile";
                    data.put(excel_index, new Object[]{zoomImageRefMobile, rs.getString(2)});
                    excel_index++;
                    r_zoom_mobile_image_addr++;
                }
            }

            // Each map entry becomes one sheet row. Only String and Integer values get a cell
            // value; any other type leaves the created cell empty.
            for (Integer key : keyset) {
                Row row = sheet.createRow(rownum++);

                // Resets the column to 0 for every row after the first. Without it, the second row
                // would start at the column after the first row's last cell.
                if (cellnum >= 1) {
                    cellnum = 0;
                }
                keyRow = data.get(key);

                for (Object obj : keyRow) {
                    Cell cell = row.createCell(cellnum++);
                    if (obj instanceof String) {
                        cell.setCellValue((String) obj);
                    } else if (obj instanceof Integer) {
                        cell.setCellValue((Integer) obj);
                    }
                }
            }

            // mkdir creates only the last directory level, so the parent of downloadlocation has
            // to exist already or the file write below fails.
            File Folder = new File(filePath);
            // 해당 디렉토리가 없을경우 디렉토리를 생성합니다.
            if (!Folder.exists()) {
                Folder.mkdir(); //폴더 생성
            }

            // An existing file of the same name is overwritten. Try-with-resources closes the
            // stream even when writing fails.
            try (FileOutputStream out = new FileOutputStream(new File(filePath, fileNm));) {
                workbook.write(out);
                System.out.println("row수:" + data.size());
                System.out.println("추출완료!");
            } catch (Exception e) {
                e.printStackTrace();
                // Re-throwing sends the error through the outer catch, which wraps it once more
                // before it reaches main.
                throw new Exception(e);
            }

        } catch (Exception e) {
            System.out.println("연결 실패");
            e.printStackTrace();
            throw new Exception(e);
        } finally {
            // Closing a statement closes its result set too.
            if (stmt != null) {
                stmt.close();
            }
            if (stmt6 != null) {
                stmt6.close();
            }
        }
    }

    /**
     * Packs one list-query row into a poiVO: the sku column, and the model_id column stored as
     * as_is_page. The other fields stay null.
     */
    public static poiVO setb(String sku, String as_is_page) {
        poiVO poivo = new poiVO();
        poivo.setSku(sku);
        poivo.setAs_is_page(as_is_page);

        return poivo;
    }

    /**
     * Batch entry point. args[0] picks which slice of count pages to export when no pageList is
     * configured, and it is also recorded as start_number in each history row.
     */
    public static void main(String[] args) throws Exception {

        String locale = null;
        String url = null;
        String dbid = null;
        String dbpw = null;
        int count = 0;
        String downloadlocation = "";
        String creation_person = null;
        String location = null;
        Properties properties = new Properties();
        FileReader resources = null;
        String pageList = null;

        try {
            // If the file is missing, the settings stay null, so the connection or list query
            // fails below and the run ends with that error.
            resources = new FileReader("C:\\gallery.properties");
        } catch (FileNotFoundException e) {
            System.out.println("엑셀 프로퍼티를 못찾아요~");
        }

        if (resources != null) {
            try {
                properties.load(resources);
                resources.close();

                locale = properties.getProperty("locale");
                //mysql 드라이버 및 주소
                dbid = properties.getProperty("db.id");
                dbpw = properties.getProperty("db.pw");
                url = properties.getProperty("db.url");
                // extract 한번에 몇 건씩 돌릴 건가
                count = Integer.parseInt(properties.getProperty("count"));
                // download
                downloadlocation = properties.getProperty("downloadlocation");
                // creation_person
                creation_person = properties.getProperty("creation_person");
                // location
                location = properties.getProperty("location");
                //pageList
                pageList = properties.getProperty("pageList");

                System.out.println("!!!!!!!!!!!!!" + pageList);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.out.println("!@@@@@@@@@@@@@@@@" + pageList);
        List<poiVO> pageHeaderList = new ArrayList<poiVO>();

        //파라미터 받아오기
        int idx = Integer.parseInt(args[0]);
        // Offset of this batch, e.g. args[0] = 2 with count = 100 gives LIMIT 200,100, which
        // covers the 201st to 300th distinct pairs.
        int start = idx * count;

        Connection con = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Insert-or-update: when the row hits an existing unique key, a rerun overwrites the
        // page's flag, error log and modifier and stamps modified_date instead of adding a second
        // row.
        String insertLog = "INSERT INTO mig_extract_excel_hist (as_is_page,sku,error_log,extract_yn,creation_person,start_number,location) values(?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE as_is_page = ? , sku = ?, error_log = ?, extract_yn = ?,modified_date = current_timestamp(3),modified_person = ?;"; // with on duplicate
        String error_log = "";
        
        try {

            Class.forName("com.mysql.cj.jdbc.Driver");              // 연결시도를 할 라이브러리를 찾아서 로드

            System.out.println("Driver okay");

            con = DriverManager.getConnection(url, dbid, dbpw);
            System.out.println("Connection Made");

            String mig_pdp_galleryList = null;
            List<String> listParams = new ArrayList<String>();
            listParams.add(locale);
            // An empty pageList selects a slice by offset. Otherwise only the listed model ids are
            // selected, and start and count play no part.
            if (pageList.isEmpty()) {
                mig_pdp_galleryList = "select distinct sku, model_id from mig_pdp_gallary where locale_code=?  limit " + start + "," + count + ";";
            } else {
                // The -1 limit keeps trailing empty entries, so A,B, yields the ids A, B and an
                // empty one.
                String[] pages = pageList.split(",", -1);
                // One placeholder per id, joined with or. listParams keeps locale first and then
                // the ids, in the same order as the placeholders they bind to.
                StringBuilder modelCond = new StringBuilder("model_id = ?");
                listParams.add(pages[0]);
                for (int i = 1; i < pages.length; i++) {
                    modelCond.append(" or model_id = ?");
                    listParams.add(pages[i]);
                }
                mig_pdp_galleryList = "select distinct sku, model_id from mig_pdp_gallary where locale_code=? and " + modelCond + ";";
            }
            
            System.out.println("QRY ::" + mig_pdp_galleryList);
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"+pageList);
            PreparedStatement listStmt = con.prepareStatement(mig_pdp_galleryList);
            for (int i = 0; i < listParams.size(); i++) {
                listStmt.setString(i + 1, listParams.get(i));
            }
            stmt = listStmt;
            rs = listStmt.executeQuery();						  //쿼리 실행문

            //데이터베이스로부터 읽어들인 정보를 담아두는 곳
            while (rs.next()) {
                pageHeaderList.add(setb(rs.getString(1), rs.getString(2)));
            }
            listStmt.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing ends the run before any page is exported when the list cannot be read.
            throw e;
        }

        StopWatch stopWatch = new StopWatch(); //테스트 시작
        // start is reused here as a 1-based progress counter for the log line.
        start = 1; // (outer index)
        stopWatch.start();
        String as_is_page = "";
        String sku = "";
        String YnFlag = "";

        //POI 추출 대상 페이지 리스트
        for (poiVO pageVO : pageHeaderList) {

            System.out.println("총 추출 갯수 : " + pageHeaderList.size() + "엑셀추출 현재 idx ==" + start++);
            try {
                //JDBC 드라이버 로드
                Class.forName("com.mysql.cj.jdbc.Driver");              // 연결시도를 할 라이브러리를 찾아서 로드
                // as_is_page and sku are set before excelEx, so the history row names this page
                // even when the export fails.
                as_is_page = pageVO.getAs_is_page();
                sku = pageVO.getSku();
                excelEx(sku, as_is_page, con, downloadlocation, location, locale);
                YnFlag = "Y";

            } catch (Exception e) {
                // A failed page is logged as N with its stack trace, and the loop moves on to the
                // next page.
                YnFlag = "N";
                /*extract 실패한 경우 stacktrace 저장*/
                error_log = getPrintStackTrace(e);

            } finally {
                try {
                    /*실패 여부 log 저장*/
                    pstmt = con.prepareStatement(insertLog);
                    pstmt.setString(1, as_is_page);
                    pstmt.setString(2, sku);
                    pstmt.setString(3, error_log);
                    pstmt.setString(4, YnFlag);
                    pstmt.setString(5, creation_person);
                    // start_number receives the batch index args[0], not the per-page counter.
                    pstmt.setInt(6, idx);
                    pstmt.setString(7, location);

                    //update
                    pstmt.setString(8, as_is_page);
                    pstmt.setString(9, sku);
                    pstmt.setString(10, error_log);
                    pstmt.setString(11, YnFlag);
                    pstmt.setString(12, creation_person);
                    pstmt.executeUpdate();
                    pstmt.close();
                    // Cleared only after the row is written, so a later successful page does not
                    // carry this page's stack trace.
                    error_log = "";

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        //close connection
        if (con != null) {
            if (!con.isClosed()) {
                con.close();
            }
        }
        // The elapsed time covers the page loop and closing the connection, not the setup and list
        // query.
        stopWatch.stop(); //테스트 끝

        // %20d right-aligns the millisecond count in a 20-character field.
        System.out.println(String.format("추출 걸린 시간: %20dms", stopWatch.getTime()));

    }

}
