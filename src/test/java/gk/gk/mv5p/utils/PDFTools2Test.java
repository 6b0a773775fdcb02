/*
 * Builds a throwaway MV5p setup for each test and checks the PDFs that PDFTools2 saves by reading
 * them back with PDFBox. setUp points user.home at a temporary folder and writes mv5p.properties
 * there. It then creates the database from the mv5p.sql resource and stores the chair (ID 1) and a
 * member (ID 2). Each test reads the member through Abfrage, calls one PDFTools2 method and opens
 * the returned path through laden. It then compares either the stripped text lines or AcroForm
 * field values. The user.home property is shared state, so it has to be set before MV5p or Abfrage
 * is used.
 */
package gk.gk.mv5p.utils;

import gk.gk.mv5p.item.EintragItem;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Die vier Dokumente, erstellt aus einem MV5p-Ordner im temporären Home: mv5p.properties und eine
 * Datenbank aus dem mitgelieferten Schema mit der Vorsitzenden (ID 1) und einem Mitglied (ID 2).
 */
class PDFTools2Test {

    /**
     * JUnit creates a fresh folder for each test, so a test that rewrites row 1 or user.home does
     * not affect the next one.
     */
    @TempDir
    Path home;
    Path mv5Dir;

    @BeforeEach
    void setUp() throws Exception {
        // MV5p.getMv5Dir reads user.home on every call, so this one property sends both the
        // properties lookup and the database lookup into the temporary folder.
        System.setProperty("user.home", home.toString());
        mv5Dir = Files.createDirectory(home.resolve("MV5p"));
        // With ogvid=1, the row stored with ID 1 is the chair whose name and gender the documents
        // use.
        Files.writeString(mv5Dir.resolve("mv5p.properties"), "ogvid=1\nogname=Ortsgruppe Köln\nbezirk=Bezirk West\n");
        // The schema is read from the test classpath as UTF-8 and executed in one executeUpdate
        // call.
        String schema = new String(getClass().getClassLoader().getResourceAsStream("mv5p.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Connection verbindung = datenbank()) {
            verbindung.createStatement().executeUpdate(schema);
        }
        // The values are bound by position, so their order must follow the table's column order:
        // id, vorname, name, geschlecht, strasse, plz, ort, telefon, handy, email, eintrittsdatum.
        speichern(1, "Hans", "Vorsitz", "m", "Domplatz 1", "53111", "Bonn", "", "", "", "");
        speichern(2, "Erika", "Muster", "w", "Am Markt 12", "50667", "Köln", "0221 123", "0170 456", "erika@example.org", "01.03.2010");
    }

    @Test
    void wahlordnungEnthaeltMitgliedUndTexte() throws IOException {
        String pfad = new PDFTools2().makeWahlordnung(Abfrage.getMitgliederID(2), "Kassiererin", "Ortsgruppe Köln", "Hans Vorsitz");

        // Only the end of the file name is checked, so any prefix is accepted as long as it ends
        // in _Vorname_Name_ and the document title.
        assertTrue(pfad.endsWith("_Erika_Muster_Erklärung_Wahlordnung.pdf"), pfad);
        assertTrue(zeilen(pfad).containsAll(List.of("Erika Muster", "Kassiererin", "Ortsgruppe Köln", "Hans Vorsitz")));
    }

    // PDFTools2 is loaded by a class loader that finds the template in a jar, as in a packaged program.
    @Test
    void wahlordnungMitVorlageAusJar() throws Exception {
        Path jar = home.resolve("vorlagen.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("Wahlordnung.pdf"));
            zip.write(getClass().getClassLoader().getResourceAsStream("Wahlordnung.pdf").readAllBytes());
        }
        // This is the folder of the compiled main classes, so the new loader can define its own
        // copy of PDFTools2 from it.
        URL klassen = PDFTools2.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader lader = new URLClassLoader(new URL[]{jar.toUri().toURL(), klassen}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only PDFTools2 is loaded child-first, so its resource lookups go through this
                // loader. Every other class is delegated to the parent, so EintragItem stays the
                // test's class and the reflective invoke accepts the argument.
                return name.equals(PDFTools2.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
            }

            @Override
            public URL getResource(String name) {
                // Skipping the parent means a template is found only in the jar or the class
                // folder and not among the test resources.
                return findResource(name);
            }
        }) {
            // Reflection is needed because this Class object is a different class from the
            // PDFTools2 the test was compiled against.
            Class<?> klasse = lader.loadClass(PDFTools2.class.getName());
            Object pdfTools = klasse.getConstructor().newInstance();
            String pfad = (String) klasse.getMethod("makeWahlordnung", EintragItem.class, String.class, String.class, String.class)
                    .invoke(pdfTools, Abfrage.getMitgliederID(2), "Kassiererin", "Ortsgruppe Köln", "Hans Vorsitz");

            assertTrue(zeilen(pfad).contains("Erika Muster"), pfad);
        }
    }

    @Test
    void datenschutzvereinbarungWeiblichesMitgliedMaennlicherVorsitz() throws IOException {
        String pfad = new PDFTools2().makeDatenschutzvereinbarung(Abfrage.getMitgliederID(2), "Kassiererin");

        assertTrue(pfad.endsWith("_Erika_Muster_Datenschutzerklärung.pdf"), pfad);
        // The last expected line has two spaces after "Unterschrift". That line is compared whole,
        // so the spacing must match exactly.
        assertTrue(zeilen(pfad).containsAll(List.of("Frau Erika Muster", "Kassiererin", "Sie",
                "Ort, Datum, Unterschrift Vorsitzender Hans Vorsitz", "Ort, Datum, Unterschrift  Erika Muster")));
    }

    @Test
    void datenschutzvereinbarungMaennlichesMitgliedWeiblicherVorsitz() throws Exception {
        // INSERT OR REPLACE overwrites row 1, which makes the chair female while ogvid stays 1.
        speichern(1, "Hanna", "Vorsitz", "w", "Domplatz 1", "53111", "Bonn", "", "", "", "");
        EintragItem mitglied = Abfrage.getMitgliederID(2);
        // The gender is changed only in memory. The first name stays Erika, so "Herr Erika Muster"
        // shows that the salutation follows geschlecht and not the name.
        mitglied.geschlecht = "m";

        List<String> zeilen = zeilen(new PDFTools2().makeDatenschutzvereinbarung(mitglied, "Kassierer"));

        assertTrue(zeilen.containsAll(List.of("Herr Erika Muster", "Er", "Ort, Datum, Unterschrift Vorsitzende Hanna Vorsitz")));
        assertTrue(zeilen.stream().noneMatch(zeile -> zeile.startsWith("Frau") || zeile.equals("Sie")));
    }

    @Test
    void devkRechtsschutzAntragFuelltFormular() throws IOException {
        String pfad = new PDFTools2().makeDEVKRechtsschutzAntrag(Abfrage.getMitgliederID(2));

        try (PDDocument dokument = laden(pfad)) {
            PDAcroForm form = dokument.getDocumentCatalog().getAcroForm();
            assertEquals("Erika Muster", form.getField("name").getValueAsString());
            // The DEVK field plz holds the postal code and the place joined by one space.
            assertEquals("50667 Köln", form.getField("plz").getValueAsString());
            assertEquals("0170 456", form.getField("tel_privat").getValueAsString());
            assertEquals("01.03.2010", form.getField("dat.1").getValueAsString());
            assertEquals("Am Markt 12", form.getField("straße").getValueAsString());
            // The expected value is the chair's place (Bonn, from row 1) plus today's date in
            // dd.MM.yyyy, computed when the assertion runs.
            assertEquals("Bonn " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()), form.getField("Ort_Dat.1").getValueAsString());
        }
    }

    @Test
    void arbeitsRechtschutzAntragFuelltFormular() throws IOException {
        String pfad = new PDFTools2().makeArbeitsRechtschutzAntrag(Abfrage.getMitgliederID(2));

        try (PDDocument dokument = laden(pfad)) {
            PDAcroForm form = dokument.getDocumentCatalog().getAcroForm();
            assertEquals("Muster", form.getField("Name").getValueAsString());
            assertEquals("Erika", form.getField("Vorname").getValueAsString());
            assertEquals("50667", form.getField("PLZ").getValueAsString());
            assertEquals("Köln", form.getField("Ort").getValueAsString());
            assertEquals("erika@example.org", form.getField("EMail privat").getValueAsString());
            assertEquals("0221 123", form.getField("Telefon").getValueAsString());
            assertEquals("0170 456", form.getField("Mobil").getValueAsString());
            // These two values come from ogname and bezirk in mv5p.properties, not from the member
            // row.
            assertEquals("Ortsgruppe Köln", form.getField("Ortsgruppe").getValueAsString());
            assertEquals("Bezirk West", form.getField("Bezirk").getValueAsString());
            assertEquals("01.03.2010", form.getField("GDLMitglied seit").getValueAsString());
        }
    }

    @Test
    void arbeitsRechtschutzAntragTrenntHausnummerVonStrasse() throws IOException {
        EintragItem mitglied = Abfrage.getMitgliederID(2);
        // Each case gives the input street, the expected Straße and the expected HausNr. For
        // example, "Am Markt 12 a" splits into "Am Markt" and "12 a", and a street without a
        // number leaves HausNr empty.
        for (String[] fall : new String[][]{{"Am Markt 12", "Am Markt", "12"}, {"Am Markt 12 a", "Am Markt", "12 a"},
                {"Am Markt 12a", "Am Markt", "12a"}, {"Marktplatz", "Marktplatz", ""}, {"Am Markt", "Am Markt", ""}}) {
            mitglied.strasse = fall[0];
            try (PDDocument dokument = laden(new PDFTools2().makeArbeitsRechtschutzAntrag(mitglied))) {
                PDAcroForm form = dokument.getDocumentCatalog().getAcroForm();
                assertEquals(fall[1], form.getField("Straße").getValueAsString(), fall[0]);
                assertEquals(fall[2], form.getField("HausNr").getValueAsString(), fall[0]);
            }
        }
    }

    @Test
    void wahlordnungOhneMv5pOrdnerGibtLeerenPfad() {
        // The member is read before user.home moves, because Abfrage would otherwise open a
        // database in the missing folder and return an empty item.
        EintragItem mitglied = Abfrage.getMitgliederID(2);
        System.setProperty("user.home", home.resolve("ohne").toString());

        assertEquals("", new PDFTools2().makeWahlordnung(mitglied, "Kassiererin", "Ortsgruppe Köln", "Hans Vorsitz"));
    }

    // Helvetica only encodes WinAnsi, so the name cannot be written and the job fails with "".
    @Test
    void wahlordnungMitZeichenAusserhalbDerSchriftGibtLeerenPfad() {
        EintragItem mitglied = Abfrage.getMitgliederID(2);
        mitglied.vorname = "Ayşe";

        assertEquals("", new PDFTools2().makeWahlordnung(mitglied, "Kassiererin", "Ortsgruppe Köln", "Hans Vorsitz"));
    }

    private Connection datenbank() throws SQLException {
        // This is the same file that Abfrage opens, because getMv5Dir resolves to home/MV5p/ with
        // mv5p.db appended.
        return DriverManager.getConnection("jdbc:sqlite:" + mv5Dir.resolve("mv5p.db"));
    }

    private void speichern(Object... werte) throws SQLException {
        try (Connection verbindung = datenbank();
             PreparedStatement befehl = verbindung.prepareStatement("INSERT OR REPLACE INTO mitglieder VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (int i = 0; i < werte.length; i++) {
                // JDBC parameters count from 1, so the first argument, the id, binds to the first
                // placeholder.
                befehl.setObject(i + 1, werte[i]);
            }
            befehl.executeUpdate();
        }
    }

    // Checks that the saved PDF lies in the MV5p folder before loading it.
    private PDDocument laden(String pfad) throws IOException {
        // Path equality on the parent means a file saved in a subfolder or elsewhere fails here,
        // before PDFBox opens it.
        assertEquals(mv5Dir, Path.of(pfad).getParent(), pfad);
        return Loader.loadPDF(new File(pfad));
    }

    private List<String> zeilen(String pfad) throws IOException {
        try (PDDocument dokument = laden(pfad)) {
            // Stripping each line lets the assertions compare whole lines without surrounding
            // spaces, and the document is closed once the text has been extracted.
            return new PDFTextStripper().getText(dokument).lines().map(String::strip).toList();
        }
    }
}
