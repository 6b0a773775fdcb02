package gk.gk.mv5p;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Die Einstellungen des Programms. Its folder is MV5p in the user's home; the file
 * mv5p.properties in it holds the keys ogvid, ogname and bezirk.
 */
public class MV5p {
    
    /**
     * The folder ends with a separator, so file names can be appended directly.
     */
    public static String getMv5Dir(){
        return System.getProperty("user.home") + File.separator + "MV5p" + File.separator;
    }
    
    // Mitglieds-ID des oder der Vorsitzenden der Ortsgruppe
    public static int getOGVID(){
        return Integer.parseInt(getEinstellung("ogvid"));
    }
    
    public static String getOgName(){
        return getEinstellung("ogname");
    }
    
    public static String getBezirkText(){
        return getEinstellung("bezirk");
    }
    
    private static String getEinstellung(String schluessel){
        Properties einstellungen = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(getMv5Dir(), "mv5p.properties"))) {
            einstellungen.load(reader);
        } catch (IOException ex) {
            Logger.getLogger(MV5p.class.getName()).log(Level.SEVERE, null, ex);
        }
        return einstellungen.getProperty(schluessel, "");
    }
}
