/*
 * Fills PDF templates loaded from the classpath with a member's data and saves each result in the
 * program directory, returning the saved file name, or "" when something fails. Two methods draw
 * text and signature lines onto fixed positions of each page. They measure those positions in
 * millimetres from the top of the page and convert them to PDF points. The other two methods fill
 * AcroForm fields by name instead. Every method reads its template fully into memory, strips
 * security if the template is encrypted, writes, and then saves under a timestamped name. The x
 * and y fields are a cursor that each method overwrites before every write, so calls on one
 * instance must not overlap.
 */
package gk.gk.mv5p.utils;

import gk.gk.mv5p.MV5p;
import gk.gk.mv5p.dialog.DokumenteDialog;
import gk.gk.mv5p.item.EintragItem;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public class PDFTools2 {
    
    /**
     * Used for file names: year-month-day_hour-minute-second joined by hyphens and an underscore,
     * so names sort by time and contain no colons.
     */
    private final SimpleDateFormat dateFormatYYYYMMTT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",  Locale.GERMANY);
    private final SimpleDateFormat dateFormatTTMMYYYY = new SimpleDateFormat("dd.MM.yyyy",  Locale.GERMANY);
    
    /**
     * Height in points of a capital letter in 12 pt Helvetica, used to lift signature lines above
     * a caption's baseline.
     */
    private final float capHeight12;
    
    private float marginLeft = mmToPt(20);
    private float marginRight = mmToPt(20);
        
    /**
     * Only read by writeMultiLine's wrapping test, as the maximum line width in points.
     */
    private float width;
    /**
     * Cursor position in PDF points, with the origin at the bottom-left of the page.
     */
    private float x;
    private float y;
    
    
    private static final double MM_TO_PT_FACTOR = 72 / 25.4; // 72 pro Zoll. 25,4 mm pro Zoll
    
    public PDFTools2(){
        PDType1Font font = new PDType1Font( Standard14Fonts.FontName.HELVETICA  );
        // The font descriptor gives cap height in units of 1/1000 em, so dividing by 1000 and
        // multiplying by 12 gives points at 12 pt; a cap height of 700 units would give 8.4 pt.
        capHeight12 = font.getFontDescriptor().getCapHeight() / 1000 * 12;
    }
    
    /**
     * Stamps the member's full name, amt, og and name onto page 0 of Wahlordnung.pdf, draws a
     * signature line with its caption and saves the result. An IOException or
     * IllegalArgumentException is logged and gives "".
     */
    public String makeWahlordnung(EintragItem eintragItem, String amt, String og, String name){
        
        URL url;
        
        try {
            url = getClass().getClassLoader().getResource("Wahlordnung.pdf");
        
            // The template is read through the URL's stream, so it loads from a folder or a jar.
            try (InputStream vorlage = url.openStream(); PDDocument dokument = Loader.loadPDF(vorlage.readAllBytes());) {

                // setAllSecurityToBeRemoved makes save write the document without encryption; if
                // that fails, the method gives up with "".
                if (dokument.isEncrypted()) {
                    try {
                        dokument.setAllSecurityToBeRemoved(true);
                    } catch (Exception e) {
                        return "";
                    }
                }

                PDPage page = dokument.getPage(0);
                float pageHeight = page.getMediaBox().getHeight();



                // APPEND keeps the template's content and draws on top of it. The final true wraps
                // the existing content in a save/restore pair, so transformations left behind by
                // the template do not shift the coordinates used here.
                PDPageContentStream contentStream = new PDPageContentStream(dokument, page, PDPageContentStream.AppendMode.APPEND, true, true);
                
                

                // Left edge for every item on this page: 10 mm is about 28.35 pt.
                x = mmToPt(10);
                
                // Name
                y = pageHeight - mmToPt(86.8);
                // PDF y grows upward, so pageHeight minus the distance from the top gives the
                // baseline. On an A4 page (841.89 pt high), 86.8 mm is about 246.05 pt, so y is
                // about 595.84.
                writeText(contentStream, x, y, eintragItem.vorname + " " +eintragItem.name, 1, 14);
                // Amt
                y = pageHeight - mmToPt(101.4);
                writeText(contentStream, x, y, amt, 1, 14);
                // Ortsverband
                y = pageHeight - mmToPt(109.0);
                // Written in regular 12 pt, unlike the bold 14 pt values around it.
                writeText(contentStream, x, y, og);
                y = pageHeight - mmToPt(115.9);
                writeText(contentStream, x, y, name, 1, 14);
                

                // unterschrieben
                y = pageHeight - mmToPt(145.9)+ capHeight12;                
                // The line lies 2 mm above the caption's baseline plus one cap height, so it
                // clears the caption's capitals. It runs from x to the absolute x of 190 mm, about
                // 538.58 pt.
                drawHLine(contentStream, x, y, mmToPt(190), 1,  Color.BLACK);
                // Datum und Unterschrift
                y = pageHeight - mmToPt(147.9);
                writeText(contentStream, x, y, "Ort, Datum, Unterschrift");

                

                
                // The stream must be closed before save so that its drawing operators are written
                // into the page.
                contentStream.close();

                String datum = dateFormatYYYYMMTT.format(new Date());
                // getMv5Dir() is concatenated directly with the timestamp, so any path separator
                // must come from that value.
                String dateiName = MV5p.getMv5Dir()+datum+"_"+eintragItem.vorname+"_"+eintragItem.name+"_Erklärung_Wahlordnung.pdf";
                dokument.save(dateiName);
             
                return dateiName;
            }

        } catch (IOException | IllegalArgumentException ex) {
            
            // Logged under the DokumenteDialog logger; control then falls through to the
            // empty-string result.
            Logger.getLogger(DokumenteDialog.class.getName()).log(Level.SEVERE, null, ex);
        }  
        
        return "";
    }
    
    
    /**
     * Fills the three pages of Datenschutzerklärung.pdf: salutation and name, amt, the pronoun,
     * and signature lines for the member and for the chair. The chair is the member looked up by
     * MV5p.getOGVID().
     */
    public String makeDatenschutzvereinbarung(EintragItem eintragItem, String amt){
        
        URL url;
        
        EintragItem ogv = Abfrage.getMitgliederID(MV5p.getOGVID());
        
        String oFrau ="Vorsitzende";
        // Only the value "m" selects the masculine title; any other value keeps "Vorsitzende".
        if ( ogv.geschlecht.equals("m")) oFrau = "Vorsitzender";
        
        String frau ="Frau";
        String sie = "Sie";
        // As above, only "m" switches to "Herr" and "Er"; everything else gives the feminine
        // forms.
        if ( eintragItem.geschlecht.equals("m")) {
            frau = "Herr";
            sie = "Er";
        }
        
        try {
            url = getClass().getClassLoader().getResource("Datenschutzerklärung.pdf");
        
            try (InputStream vorlage = url.openStream(); PDDocument dokument = Loader.loadPDF(vorlage.readAllBytes());) {

                // Falls das Dokument verschlüsselt ist
                if (dokument.isEncrypted()) {
                    try {
                        dokument.setAllSecurityToBeRemoved(true);
                    } catch (Exception e) {
                        return "";
                    }
                }
                
                PDPage page = dokument.getPage(0);
                float pageHeight = page.getMediaBox().getHeight();
                // One appending stream is opened per page and closed before the next page's stream
                // is opened.
                PDPageContentStream contentStream = new PDPageContentStream(dokument, page, PDPageContentStream.AppendMode.APPEND, true, true);

                x = mmToPt(20);

                // Anrede und Name
                y = pageHeight - mmToPt(76.8);
                writeText(contentStream, x, y, frau + " " + eintragItem.vorname + " " +eintragItem.name, 1, 14);
                // Amt
                y = pageHeight - mmToPt(91.3);
                writeText(contentStream, x, y, amt, 1, 14);
                // unterschrieben
                y = pageHeight - mmToPt(176.6)+ capHeight12;                
                drawHLine(contentStream, x, y, mmToPt(190), 1,  Color.BLACK);
                // Datum und Unterschrift
                y = pageHeight - mmToPt(178.6);
                writeText(contentStream, x, y, "Ort, Datum, Unterschrift");
                              
                contentStream.close();
                
                
                // SEITE2
                page = dokument.getPage(1);
                // Page height is read again for each page, so pages of different sizes still get
                // correct from-top positions.
                pageHeight = page.getMediaBox().getHeight();
                contentStream = new PDPageContentStream(dokument, page, PDPageContentStream.AppendMode.APPEND, true, true);

                x = mmToPt(20);

                // Anrede und Name
                y = pageHeight - mmToPt(81.2);
                writeText(contentStream, x, y, frau + " " + eintragItem.vorname + " " + eintragItem.name, 1, 14);
                
                // Personalpronomen
                y = pageHeight - mmToPt(105.7);
                writeText(contentStream, x, y, sie, 1, 14);
                // unterschrieben
                y = pageHeight - mmToPt(166.1) + capHeight12;
                drawHLine(contentStream, x, y, mmToPt(190), 1,  Color.BLACK);
                // Datum und Unterschrift
                y = pageHeight - mmToPt(168.1);
                // Caption for the chair's signature, built from the gendered title and the chair's
                // name.
                writeText(contentStream, x, y, "Ort, Datum, Unterschrift "+oFrau+" " + ogv.vorname + " " + ogv.name);
                // Unterschrieben 2
                y = pageHeight - mmToPt(219.7)+ capHeight12;
                drawHLine(contentStream, x, y, mmToPt(190), 1,  Color.BLACK);
                // Datum und Unterschrift
                y = pageHeight - mmToPt(221.7);
                writeText(contentStream, x, y, "Ort, Datum, Unterschrift  "+eintragItem.vorname+" "+eintragItem.name);
                
                contentStream.close();
                
                //SEITE3
                
                page = dokument.getPage(2);
                pageHeight = page.getMediaBox().getHeight();
                contentStream = new PDPageContentStream(dokument, page, PDPageContentStream.AppendMode.APPEND, true, true);
                                            
                // Anrede und Name
                x = mmToPt(31.8);
                y = pageHeight - mmToPt(106.3);
                writeText(contentStream, x, y, frau + " " + eintragItem.vorname + " " + eintragItem.name, 1, 14);                
                // Anrede und Name
                x = mmToPt(20);
                y = pageHeight - mmToPt(178.4);
                writeText(contentStream, x, y, frau + " " +eintragItem.vorname + " " +eintragItem.name, 1, 14);
                
                // unterschrieben
                y = pageHeight - mmToPt(229.9)+ capHeight12;                
                drawHLine(contentStream, x, y, mmToPt(190), 1,  Color.BLACK);
                // Datum und Unterschrift
                y = pageHeight - mmToPt(231.9);
                writeText(contentStream, x, y, "Ort, Datum, Unterschrift "+oFrau+" " + ogv.vorname + " " + ogv.name);
                //unterschrieben
                y = pageHeight - mmToPt(254.3)+ capHeight12;                
                drawHLine(contentStream, x, y, mmToPt(190), 1,  Color.BLACK);
                // Datum und Unterschrift
                y = pageHeight - mmToPt(256.3);
                writeText(contentStream, x, y, "Ort, Datum, Unterschrift  "+eintragItem.vorname+" "+eintragItem.name);
                
                contentStream.close();
                
                String datum = dateFormatYYYYMMTT.format(new Date());
                String dateiName = MV5p.getMv5Dir()+datum+"_"+eintragItem.vorname+"_"+eintragItem.name+"_Datenschutzerklärung.pdf";
                dokument.save(dateiName);
             
                return dateiName;
            }

        } catch (IOException | IllegalArgumentException ex) {
            
            Logger.getLogger(DokumenteDialog.class.getName()).log(Level.SEVERE, null, ex);
        }  
        
        return "";
    }
    
    /**
     * Fills the AcroForm of DEVK_Rechtsschutz.pdf with the member's address, phone and entry date,
     * plus the chair's town and today's date. Any exception is logged and gives "". A template
     * without a form also returns "", without saving.
     */
    public String makeDEVKRechtsschutzAntrag(EintragItem eintragItem){

        EintragItem ogv = Abfrage.getMitgliederID(MV5p.getOGVID());
        
        // dd.MM.yyyy is the date format placed in the form; the same variable is later reused for
        // the file timestamp.
        String datum = dateFormatTTMMYYYY.format(new Date());
       
        try {
            URL url = getClass().getClassLoader().getResource("DEVK_Rechtsschutz.pdf");
            
            try ( InputStream vorlage = url.openStream(); PDDocument dokument = Loader.loadPDF(vorlage.readAllBytes())) {
                
                 if (dokument.isEncrypted()) {
                    try {
                        dokument.setAllSecurityToBeRemoved(true);
                    } catch (Exception e) {
                        // Rethrown so the outer catch logs it and the method returns "", instead
                        // of returning early here.
                        throw new Exception("The document is encrypted and we can't decrypt it.", e);
                    }
                }

                PDAcroForm acroForm = dokument.getDocumentCatalog().getAcroForm();
                if (acroForm != null) {

                    // Neuen Text für das Formularfeld setzen
                    acroForm.getField("name").setValue(eintragItem.vorname+" "+eintragItem.name);
                    acroForm.getField("plz").setValue(eintragItem.plz+" "+eintragItem.ort);
                    acroForm.getField("tel_privat").setValue(eintragItem.handy);
                    acroForm.getField("dat.1").setValue(eintragItem.eintrittsdatum);
                    
                    acroForm.getField("straße").setValue(eintragItem.strasse);
                    
                    // The town comes from the chair's record, not the member's.
                    acroForm.getField("Ort_Dat.1").setValue(ogv.ort +" "+ datum);

 
                    // datum now switches to the file-name format; the form has already received
                    // the dd.MM.yyyy value.
                    datum = dateFormatYYYYMMTT.format(new Date());
                    String dateiName = MV5p.getMv5Dir()+datum+"_"+eintragItem.vorname+"_"+eintragItem.name+"_DEVK_Rechtsschutz.pdf";
                    dokument.save(dateiName);
 
                    return dateiName;
              }
            }

        } catch (Exception ex) {
            Logger.getLogger(DokumenteDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return "";
    }
    
    /**
     * Fills the AcroForm of Arbeitsrechtsschutz.pdf, with the street split into name and house
     * number, and saves it. Failures are logged and give "".
     */
    public String makeArbeitsRechtschutzAntrag(EintragItem eintragItem){
    
        // The last word is the house number if it is digits, with letters attached or not.
        // Otherwise, if the word before it is digits, the last two words form number and suffix.
        // For example, "Am Markt 12" gives hn "12" and st "Am Markt", "Am Markt 12a" gives hn
        // "12a", and "Am Markt 12 a" gives hn "12 a" and st "Am Markt". A street with no number
        // stays whole in st, and hn stays "".
        String[] str = eintragItem.strasse.split(" ");
        // An empty street splits to [""], which matches neither branch, so both hn and st end up
        // "".
        String hn="";
        String st="";
        // The pattern allows an optional minus, one or more digits, then any letters. "12a"
        // matches; "a12" does not.
        if ( str[str.length-1].matches("-?\\d+\\p{L}*")) { // Hausnummer ohne Zusatz oder mit angehängtem, z. B. "12a"
            hn = str[ str.length-1];
            str[str.length-1] = "";
        }
        else if ( str.length > 1 && str[str.length-2].matches("-?\\d+")) {
            // Hausnummer mit Zusatz, z. B. "12 a"
            hn = str[str.length-2]+" "+str[str.length-1];
            str[str.length-1] = "";
            str[str.length-2] = "";
        }
        
        // Blanked entries still add separators, so the trailing spaces are stripped.
        st = String.join(" ", str).stripTrailing();
        
        try {
            URL url = getClass().getClassLoader().getResource("Arbeitsrechtsschutz.pdf");
            
            try ( InputStream vorlage = url.openStream(); PDDocument dokument = Loader.loadPDF(vorlage.readAllBytes())) {
                
                 if (dokument.isEncrypted()) {
                    try {
                        dokument.setAllSecurityToBeRemoved(true);
                    } catch (Exception e) {
                        throw new Exception("The document is encrypted and we can't decrypt it.", e);
                    }
                }
                
                PDAcroForm acroForm = dokument.getDocumentCatalog().getAcroForm();
                if (acroForm != null) {

                    // Prints the full name of every field in the form to standard output, which
                    // shows the exact names that getField must use.
                    for (PDField field : acroForm.getFieldTree()) {
                        System.out.println("Field Name: " + field.getFullyQualifiedName());
                    }

                    acroForm.getField("Name").setValue(eintragItem.name);
                    acroForm.getField("Vorname").setValue(eintragItem.vorname);
                    acroForm.getField("Straße").setValue(st);
                    acroForm.getField("HausNr").setValue(hn);
                    acroForm.getField("PLZ").setValue(eintragItem.plz);
                    acroForm.getField("Ort").setValue(eintragItem.ort);
                    acroForm.getField("EMail privat").setValue(eintragItem.email);
                    acroForm.getField("Telefon").setValue(eintragItem.telefon);
                    acroForm.getField("Mobil").setValue(eintragItem.handy);
                    // Ortsgruppe and Bezirk come from MV5p rather than from the member record.
                    acroForm.getField("Ortsgruppe").setValue(MV5p.getOgName());
                    acroForm.getField("Bezirk").setValue(MV5p.getBezirkText());
                    acroForm.getField("GDLMitglied seit").setValue(eintragItem.eintrittsdatum);
 
                    String datum = dateFormatYYYYMMTT.format(new Date());
                    String dateiName = MV5p.getMv5Dir()+datum+"_"+eintragItem.vorname+"_"+eintragItem.name+"_Arbeitsrechtsschutz.pdf";
                    dokument.save(dateiName);
 
                    return dateiName;
              }
            }

        } catch (Exception ex) {
            Logger.getLogger(DokumenteDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return "";
    }
    
    /**
     * 72 points per inch divided by 25.4 mm per inch; for example, 20 mm × 2.8346 ≈ 56.69 pt.
     */
    private float mmToPt(double mm) {
        return (float) (mm * MM_TO_PT_FACTOR);
    }

    /**
     * Inverse of mmToPt: 56.69 pt ÷ 2.8346 ≈ 20 mm.
     */
    private double ptToMm(float pt) {
        return pt / MM_TO_PT_FACTOR;
    }

  

    /**
     * Draws a horizontal line at height y in the given colour, h points thick, from x to xEnde.
     */
    private void drawHLine(PDPageContentStream cs, float x, float y, float xEnde, float h, Color farbe) throws IOException {
        cs.setStrokingColor(farbe);
        cs.setLineWidth(h);
        cs.moveTo(x, y);
        // xEnde is the absolute x coordinate where the line ends, not a length. Callers pass
        // mmToPt(190) as the right end.
        cs.lineTo(xEnde, y);
        cs.stroke();
    }
    
    /**
     * Regular Helvetica, 12 pt, black.
     */
    private void writeText(PDPageContentStream cs, float x, float y, String text) throws IOException {
        writeText( cs, x, y, text, 0, 12, Color.BLACK);
    }
    
    /**
     * Chosen style at 12 pt in black.
     */
    private void writeText(PDPageContentStream cs, float x, float y, String text, int style) throws IOException {
        writeText( cs, x, y, text, style, 12, Color.BLACK);
    }
    
    /**
     * Chosen style and size in black.
     */
    private void writeText(PDPageContentStream cs, float x, float y, String text, int style, int fontSize) throws IOException {
        writeText( cs, x, y, text, style, fontSize, Color.BLACK);
    }
     
    /**
     * Each call opens its own text object, so (x, y) is the absolute baseline start. Only styles 0
     * to 3 select a font, so callers must stay in that range. With these built-in fonts, showText
     * throws IllegalArgumentException for characters their encoding cannot represent.
     */
    private void writeText(PDPageContentStream cs, float x, float y, String text, int style, int fontSize, Color farbe) throws IOException {
        cs.beginText();
        cs.setNonStrokingColor(farbe);
        switch ( style ){
            case 0:
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), fontSize);
                break;
            case 1:
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), fontSize);
                break;
            case 2:
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE), fontSize);
                break;
            case 3:
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE), fontSize);
                break;
            }
        
        // Inside a fresh text object, this offset is measured from the page origin, which places
        // the baseline at (x, y).
        cs.newLineAtOffset(x, y);
        cs.showText(text);
        cs.endText(); 
    }
    
    /**
     * Breaks text into lines greedily by words, measured in Helvetica, then draws them downward
     * from one start point. This method closes the stream it receives.
     */
    private void writeMultiLine(PDPageContentStream cs, float x, float y, String text1, int style, int fontSize, Color farbe) throws IOException {
        PDFont pdfFont = new PDType1Font( Standard14Fonts.FontName.HELVETICA  );
        
        // Line spacing is 1.5 times the font size; at 12 pt, each line sits 18 pt below the
        // previous one.
        float leading = 1.5f * fontSize;
        String text = "I am trying to create a PDF file with a lot of text contents in the document. I am using PDFBox";
        List<String> lines = new ArrayList<>();
        int lastSpace = -1;
        // Text wortweise in Zeilen aufteilen, die in die Breite passen
        while (text.length() > 0) {
            // Looks for the next space after the last break candidate; if there is none, the whole
            // remaining text is the candidate.
            int spaceIndex = text.indexOf(' ', lastSpace + 1); 
            if (spaceIndex < 0) {
                spaceIndex = text.length();
            }
            String subString = text.substring(0, spaceIndex);
            // getStringWidth returns 1/1000 em units; for example, 11000 units at 10 pt give 110
            // pt.
            float size = fontSize * pdfFont.getStringWidth(subString) / 1000;
            if (size > width) {
                // When even the first word is too wide, that word becomes a line of its own rather
                // than looping forever.
                if (lastSpace < 0) {
                    lastSpace = spaceIndex;
                }
                subString = text.substring(0, lastSpace);
                lines.add(subString);
                // The rest starts after the cut, and trim drops the leading space. Resetting
                // lastSpace restarts the search for the next line.
                text = text.substring(lastSpace).trim();
                System.out.printf("'%s' is line\n", subString);
                
                lastSpace = -1;
            } else if (spaceIndex == text.length()) {
                lines.add(text);
                System.out.printf("'%s' is line\n", text);
                text = "";
              } else {
                // The prefix still fits, so this space becomes the latest place where a line could
                // break.
                lastSpace = spaceIndex;
                }
        }
        
        cs.beginText();
            cs.setFont(pdfFont, fontSize);
            cs.newLineAtOffset(x, x);
            for (String line: lines) {
            cs.showText(line);
            // Moves the next line down by the leading, relative to the start of the current line.
            cs.newLineAtOffset(0, -leading);
            }
         cs.endText();    
        cs.close();
    }

}
