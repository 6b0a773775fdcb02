package gk.gk.mv5p.dialog;

import javax.swing.JDialog;

/**
 * Der Dialog, aus dem die Dokumente erstellt werden. Here only its class is used, as the name of
 * the logger that PDFTools2 writes its errors to.
 */
public class DokumenteDialog extends JDialog {
    
}
