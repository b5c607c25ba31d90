/*
 * Tests ReadData on the fixture files in src/test/resources/data, with setUp reading them once per
 * test using the arguments 12 and TOTAL. Each resulting row is a String array: the leading fields
 * carry the catch line, and the computed fields follow, with index 28 the category label, 29 the
 * species name, 30 the order code, 31 a weight description and 32 to 35 weights derived through
 * the scaling factor. One test runs the command-line entry point and one writes its own catch file
 * next to a copy of species.csv.
 */
package fr.lorlerex.common.readfilecatch;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadDataTest {

	/**
	 * A relative path, so the tests must run from the module folder.
	 */
	private static final String DIR = "src/test/resources/data";

	/**
	 * First expected row joined with semicolons; its label shows the summed weight 10.0 in blue
	 * italics followed by the Male sub-category of 4 kg.
	 */
	private static final String COD_MALE = "T1;S1;2020-01-01;OTB;Z1;V1;50;COD;M;X;;Lot;1;10.0;;;kg;;;;;;;;;2;12.5;2;"
			+ "Lot - Male;Cabillaud - Cod;001001;Lot / <font color='blue'><i>10.0</i></font> kg - Male / 4 kg;8.0;20.0;4.0;25.0";

	private List<String[]> rows;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		rows = new ReadData().getData(DIR, 12, "TOTAL");
	}

	@Test
	public void commandPrintsOneLinePerRow() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured in UTF-8 and System.out is restored in finally, even when main
		// throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ReadData.main(new String[] { DIR, "12", "TOTAL" });
		} finally {
			System.setOut(out);
		}
		// \R splits on any line break, so the count does not depend on the platform separator.
		String[] lines = printed.toString("UTF-8").split("\\R");
		assertEquals(3, lines.length);
		assertEquals(COD_MALE, lines[0]);
	}

	@Test
	public void parentWeightIsSummedFromSubCategoriesAndFlagged() {
		assertEquals(COD_MALE, String.join(";", rows.get(0)));
	}

	@Test
	public void recordOverTwoLinesIsJoinedAndItsCommentBlanked() {
		// A record spread over two lines is read as one row, which gives three rows.
		assertEquals(3, rows.size());
		String[] femelle = rows.get(1);
		assertEquals("", femelle[10]);
		assertEquals("Lot - Femelle", femelle[28]);
	}

	@Test
	public void emptyFirstAndLastFieldsKeepTheirPlace() throws Exception {
		// A catch file written beside a copy of species.csv; its first data line has an empty
		// first field and its last line has a remark.
		Files.copy(Paths.get(DIR, "species.csv"), new File(tmp.getRoot(), "species.csv").toPath());
		Files.write(new File(tmp.getRoot(), "catch.csv").toPath(), Arrays.asList(
				"TRIP;STATION;DATE;GEAR;ZONE;VESSEL;DEPTH;SPECIES;SIZE;SEX;COMMENT;CAT1;NB1;W1;REF1;X1;UNIT1;CAT2;NB2;W2;REF2;X2;UNIT2;TOTAL;T1;T2;T3;T4;T5;T6;T7;NBCAPT;WCAPT;FACTOR;REMARK",
				";S1;2020-01-01;OTB;Z1;V1;50;HAD;M;X;;Lot;7;3;;;kg;;;;;;;;;;;;;;;1;3;1;",
				"T2;S1;2020-01-01;OTB;Z1;V1;50;COD;M;X;;Lot;7;3;;;kg;;;;;;;;;;;;;;;1;3;1;ok"), StandardCharsets.UTF_8);
		List<String[]> read = new ReadData().getData(tmp.getRoot().getPath(), 12, "TOTAL");
		// The empty first and last fields are kept in place, so the HAD row still starts with a
		// semicolon.
		assertEquals(2, read.size());
		assertEquals(";S1;2020-01-01;OTB;Z1;V1;50;HAD;M;X;;Lot;7;3;;;kg;;;;;;;;;1;3;1;;Lot;Melanogrammus aeglefinus - Haddock;007000;Lot / 3 kg;3.0;3.0;3.0;3.0",
				String.join(";", read.get(0)));
	}

	@Test
	public void orderCodesAndSpeciesNames() {
		assertEquals("001001", rows.get(0)[30]);
		assertEquals("001002", rows.get(1)[30]);
		// a numbered category is padded to three digits, an empty block gives 000
		assertEquals("007000", rows.get(2)[30]);
		// without a local name, the latin name comes first
		assertEquals("Melanogrammus aeglefinus - Haddock", rows.get(2)[29]);
	}

	@Test
	public void referenceWeightAndScalingFactor() {
		// weight 4 of the last category times the factor 2
		assertEquals("8.0", rows.get(0)[32]);
		// the reference weight 5 replaces the weight 6 before scaling
		assertEquals("10.0", rows.get(1)[32]);
		assertEquals("6.0", rows.get(1)[34]);
		// capture weight: the first category's weight times the factor; total: 2 x 12.5
		assertEquals("20.0", rows.get(1)[33]);
		assertEquals("25.0", rows.get(1)[35]);
		// no sub-category: the weight is taken as it is and not flagged
		assertEquals("Lot / 3 kg", rows.get(2)[31]);
	}
}
