package gk.gk.mv5p.utils;

import gk.gk.mv5p.MV5p;
import gk.gk.mv5p.item.EintragItem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abfragen der Mitgliederdatenbank mv5p.db im MV5p-Ordner. Its table is made from the schema
 * mv5p.sql that ships with the program.
 */
public class Abfrage {
    
    /**
     * Returns the member with this id. If there is none, or the database can't be read, the
     * returned item is empty.
     */
    public static EintragItem getMitgliederID(int id){
        
        EintragItem eintragItem = new EintragItem();
        
        try (Connection verbindung = DriverManager.getConnection("jdbc:sqlite:" + MV5p.getMv5Dir() + "mv5p.db");
             PreparedStatement abfrage = verbindung.prepareStatement("SELECT * FROM mitglieder WHERE id = ?")) {
            
            abfrage.setInt(1, id);
            try (ResultSet rs = abfrage.executeQuery()) {
                if (rs.next()) {
                    eintragItem.vorname = rs.getString("vorname");
                    eintragItem.name = rs.getString("name");
                    eintragItem.geschlecht = rs.getString("geschlecht");
                    eintragItem.strasse = rs.getString("strasse");
                    eintragItem.plz = rs.getString("plz");
                    eintragItem.ort = rs.getString("ort");
                    eintragItem.telefon = rs.getString("telefon");
                    eintragItem.handy = rs.getString("handy");
                    eintragItem.email = rs.getString("email");
                    eintragItem.eintrittsdatum = rs.getString("eintrittsdatum");
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(Abfrage.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return eintragItem;
    }
}
