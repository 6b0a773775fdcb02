-- Die Mitgliederdatenbank mv5p.db im MV5p-Ordner: sqlite3 ~/MV5p/mv5p.db < mv5p.sql
CREATE TABLE mitglieder (
    id INTEGER PRIMARY KEY,
    vorname TEXT NOT NULL DEFAULT '',
    name TEXT NOT NULL DEFAULT '',
    geschlecht TEXT NOT NULL DEFAULT '',
    strasse TEXT NOT NULL DEFAULT '',
    plz TEXT NOT NULL DEFAULT '',
    ort TEXT NOT NULL DEFAULT '',
    telefon TEXT NOT NULL DEFAULT '',
    handy TEXT NOT NULL DEFAULT '',
    email TEXT NOT NULL DEFAULT '',
    eintrittsdatum TEXT NOT NULL DEFAULT ''
);
