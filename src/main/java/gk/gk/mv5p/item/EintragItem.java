package gk.gk.mv5p.item;

/**
 * Ein Eintrag der Mitgliederdatenbank: die Daten eines Mitglieds, so wie Abfrage sie liest.
 * Only "m" in geschlecht selects the masculine forms.
 */
public class EintragItem {
    
    public String vorname = "";
    public String name = "";
    public String geschlecht = "";
    public String strasse = "";
    public String plz = "";
    public String ort = "";
    public String telefon = "";
    public String handy = "";
    public String email = "";
    public String eintrittsdatum = "";
    
}
