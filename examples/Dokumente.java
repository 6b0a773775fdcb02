import gk.gk.mv5p.item.EintragItem;
import gk.gk.mv5p.utils.Abfrage;
import gk.gk.mv5p.utils.PDFTools2;

/**
 * Erstellt die vier Dokumente für ein Mitglied und gibt die Pfade der gespeicherten PDFs aus.
 * Aufruf: Dokumente ID AMT OG NAME (the last three are the texts of the election-rules declaration).
 */
public class Dokumente {

    public static void main(String[] args) {
        EintragItem eintragItem = Abfrage.getMitgliederID(Integer.parseInt(args[0]));
        PDFTools2 pdfTools = new PDFTools2();

        System.out.println(pdfTools.makeWahlordnung(eintragItem, args[1], args[2], args[3]));
        System.out.println(pdfTools.makeDatenschutzvereinbarung(eintragItem, args[1]));
        System.out.println(pdfTools.makeDEVKRechtsschutzAntrag(eintragItem));
        System.out.println(pdfTools.makeArbeitsRechtschutzAntrag(eintragItem));
    }
}
