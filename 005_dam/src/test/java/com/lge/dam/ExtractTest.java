/*
 * Drops and recreates one database for the whole class, then runs PDP_excel and PDP_gallery with
 * properties files written by the test. It checks the cells of the workbooks they leave and the
 * rows they log in mig_extract_excel_hist. Both tests share that database, and the history is
 * filtered by location.
 */
package com.lge.dam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs both programs on a database made from schema.sql and test data (MariaDB or MySQL at
 * localhost:3306, root without password; -Ddb.server changes it).
 */
class ExtractTest {
	/**
	 * The server URL without a database, used to drop and create the test database. DB appends the
	 * database name for everything else.
	 */
	static final String SERVER = System.getProperty("db.server", "jdbc:mysql://localhost:3306/");
	static final String DB = SERVER + "dam_extract_test";

	@BeforeAll
	static void createDatabase() throws Exception {
		// Dropping the database first means each run starts from the scripts alone. utf8mb4 lets
		// the data hold any Unicode text.
		try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement st = con.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS dam_extract_test");
			st.execute("CREATE DATABASE dam_extract_test CHARACTER SET utf8mb4");
		}
		try (Connection con = DriverManager.getConnection(DB, "root", ""); Statement st = con.createStatement()) {
			for (String file : new String[] { "/schema.sql", "/data.sql" }) {
				// Paths.get on the resource URI needs the scripts to be plain files on disk, not
				// entries inside a jar.
				final byte[] script = Files.readAllBytes(Paths.get(ExtractTest.class.getResource(file).toURI()));
				// Scripts are split at every semicolon, so a semicolon may appear only between
				// statements. Blank pieces, such as the one after the last statement, are skipped.
				for (String sql : new String(script, StandardCharsets.UTF_8).split(";")) {
					if (!sql.trim().isEmpty()) {
						st.execute(sql);
					}
				}
			}
		}
	}

	@Test
	void pdpExcelWritesAWorkbookAPageAndLogsEachPage() throws Exception {
		final Path out = Files.createTempDirectory("excel");
		final Path properties = out.resolve("pdp.properties");
		// The properties file is written into the output folder itself, with location excel and an
		// empty pageList.
		Files.write(properties, properties(out, "excel", "").getBytes(StandardCharsets.UTF_8));
		PDP_excel.main(new String[] { properties.toString(), "1" });

		// Expected sheet for AB_12. A row holding only a key, such as product/imageRefLarge, has
		// no value cell. Each component block starts with an empty row and its code, and CT0002
		// appears twice for its two components.
		assertEquals(String.join("\n", "attr|pdp", "productSku|AB.12", "jcr:title|AB_12", "pageName|ab-12 pro",
				"product/imageRefLarge", "product/imageRefMedium", "product/imageRefSmall", "product/imageRefBundle",
				"product/imageRefBundleMobile", "product/imageRefDimensionDesk", "product/imageRefDimensionImageMobile",
				"product/mediaDescriptionImageList/item0/imageThumbnail|/s0.jpg",
				"product/mediaDescriptionImageList/item1/imageThumbnail|/s1.jpg",
				"product/mediaDescriptionImageList/item0/imageRef|/l0.jpg",
				"product/mediaDescriptionImageList/item0/zoomImageRef|/z1.jpg",
				"product/mediaDescriptionImageList/item0/zoomImageRefMobile|/zm1.jpg",
				"", "CT0001", "spec/title|/spec",
				"", "CT0002", "feature/comp_1001/text|first", "", "CT0002", "feature/comp_1002/text|second",
				"", "CT0003", "list/item0/name|one", "list/item1/name|two",
				"", "CT0004", "tabs/tab-2/name|tab two", "dcr/a|A", "dcr/b|B"), cells(out.resolve("AB_12.xlsx")));
		// Each entry is page, SKU and extract flag, followed by whether a non-empty error_log
		// mentions NumberFormatException. BAD_1 failed for that cause and left no workbook; the
		// others logged nothing.
		assertEquals("[M1 AB_12 Y , M2 BAD_1 N true, M3 CD_34 Y ]", history("excel"));
		assertTrue(out.resolve("CD_34.xlsx").toFile().exists());
		assertFalse(out.resolve("BAD_1.xlsx").toFile().exists());
		// no workbook file is left open
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().startsWith(out.toRealPath().toString()), fd.getCanonicalPath());
		}

		// Running again while AB_12.xlsx exists must produce a file with 1 appended to its name.
		PDP_excel.main(new String[] { properties.toString(), "1" });
		assertTrue(out.resolve("AB_12.xlsx1").toFile().exists());
	}

	@Test
	void pdpGalleryPagesByBatchIndexOrTakesTheListedModels() throws Exception {
		final Path out = Files.createTempDirectory("gallery");
		// PDP_gallery gets no properties path here, so the settings go to this fixed name. On
		// Windows that is a file on drive C; elsewhere the same string names a file in the working
		// directory. It is deleted in finally.
		final File settings = new File("C:\\gallery.properties");
		try {
			// a download folder that does not exist yet is made
			Files.write(settings.toPath(), properties(out.resolve("new"), "gallery", "").replace("count=10", "count=1").getBytes(StandardCharsets.UTF_8));
			PDP_gallery.main(new String[] { "1" });
			assertEquals("[M3 CD_34 Y ]", history("gallery"));
			assertTrue(out.resolve("new/CD_34.xlsx").toFile().exists());
			assertFalse(out.resolve("AB_12.xlsx").toFile().exists());

			// pageList=M1 with argument 0 takes the listed model, adding AB_12 beside the earlier
			// CD_34 in the existing folder.
			Files.write(settings.toPath(), properties(out, "gallery", "M1").getBytes(StandardCharsets.UTF_8));
			PDP_gallery.main(new String[] { "0" });
			assertEquals("[M1 AB_12 Y , M3 CD_34 Y ]", history("gallery"));
			// The gallery sheet adds value-less page-property rows and a different pageName,
			// AB-12-X, ahead of the same image rows.
			assertEquals(String.join("\n", "attr|pdp", "Page Properties", "path", "pageName|AB-12-X", "jcr:title|AB_12",
					"productSku|AB.12", "pwaCachestrategy", "pwaDisplay", "pwaOrientation", "footerDisclaimerXf", "hideGallery",
					"hideInTheBox", "product/imageRefLarge", "product/imageRefMedium", "product/imageRefSmall",
					"product/imageRefBundle", "product/imageRefBundleMobile", "product/imageRefDimensionDesk",
					"product/imageRefDimensionImageMobile", "product/mediaDescriptionImageList/item0/imageThumbnail|/s0.jpg",
					"product/mediaDescriptionImageList/item1/imageThumbnail|/s1.jpg",
					"product/mediaDescriptionImageList/item0/imageRef|/l0.jpg",
					"product/mediaDescriptionImageList/item0/zoomImageRef|/z1.jpg",
					"product/mediaDescriptionImageList/item0/zoomImageRefMobile|/zm1.jpg"), cells(out.resolve("AB_12.xlsx")));
		} finally {
			settings.delete();
		}
	}

	/**
	 * Backslashes become slashes because the properties format treats a backslash as an escape,
	 * which would mangle a Windows path. db.pw is left empty for the password-less root user.
	 */
	static String properties(Path out, String location, String pageList) {
		return String.join("\n", "locale=uk", "db.url=" + DB, "db.id=root", "db.pw=", "count=10",
				"downloadlocation=" + out.toString().replace("\\", "/"), "creation_person=test", "location=" + location,
				"pageList=" + pageList);
	}

	/** Each row's cells joined by '|', the rows by new lines. */
	static String cells(Path workbook) throws Exception {
		// Sheet and row iteration visit only rows and cells that exist, so a missing value adds no
		// trailing '|'. getStringCellValue requires every cell to be text.
		final List<String> rows = new ArrayList<>();
		try (XSSFWorkbook wb = new XSSFWorkbook(workbook.toFile())) {
			for (Row row : wb.getSheetAt(0)) {
				final List<String> cells = new ArrayList<>();
				row.forEach(cell -> cells.add(cell.getStringCellValue()));
				rows.add(String.join("|", cells));
			}
		}
		return String.join("\n", rows);
	}

	/** as_is_page, sku, extract_yn and whether error_log holds the cause, for one location. */
	static String history(String location) throws Exception {
		final List<String> rows = new ArrayList<>();
		try (Connection con = DriverManager.getConnection(DB, "root", "");
				PreparedStatement st = con.prepareStatement("SELECT as_is_page, sku, extract_yn, error_log FROM mig_extract_excel_hist WHERE location = ? ORDER BY as_is_page")) {
			st.setString(1, location);
			final ResultSet rs = st.executeQuery();
			while (rs.next()) {
				// error_log must not be null here: an empty string marks a page without error.
				final String log = rs.getString(4);
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " "
						+ (log.isEmpty() ? "" : String.valueOf(log.contains("NumberFormatException"))));
			}
		}
		// List.toString gives the bracketed, comma-separated form the assertions compare against.
		return rows.toString();
	}
}
