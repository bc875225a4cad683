/*
 * Opens or creates the app's SQLite file and builds every CREATE TABLE statement from the Column
 * lists that the Table subclasses declare, so a column added with add shows up in the schema and
 * in the in-memory rows alike. The song, playlist, playlist-map and deck tables are static
 * singletons, so their rows lists are shared by the whole process. The album and category tables
 * are made fresh inside onCreate, only for their schema. BatchWriter wraps the SQLiteDatabase
 * transaction calls for bulk writes.
 */
package com.lordezo.song.remixmp3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's own media database: songs, their categories, playlists and the two deck queues. Each
 * table is described by a Table object whose columns give the INSERT column lists; rows are built
 * in memory as TableRows whose values follow the column order.
 */
public class PlaylistDatabase extends SQLiteOpenHelper {
    public static final String NAME = "DD_MediaStore2.db";

    /**
     * Shared by every PlaylistDatabase instance; their rows lists only grow through addRow, since
     * nothing here clears them.
     */
    public static final QueueTable songs = new QueueTable();
    public static final PlaylistsTable playlists = new PlaylistsTable();
    public static final PlaylistMapTable playlistMap = new PlaylistMapTable();
    public static final DeckTable deckOne = new DeckTable("deck1");
    public static final DeckTable deckTwo = new DeckTable("deck2");

    public PlaylistDatabase(Context context) {
        // Version 1 with no cursor factory; onUpgrade does nothing, so a schema change here
        // reaches only databases that onCreate makes afresh.
        super(context, NAME, null, 1);
        // The file and its tables are made as soon as the settings are applied.
        this.getWritableDatabase();
    }

    public SQLiteDatabase getDatabase(boolean writable) {
        // SQLiteOpenHelper returns the same open connection for both calls; the readable call
        // differs only when a writable open fails.
        return writable ? this.getWritableDatabase() : this.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created in this order, before the index statements below, which need the
        // audio and playlists_map tables to exist.
        Table[] tables = {songs, new AlbumTable(), new ArtistTable(), new FolderTable(), new GenreTable(),
            new ComposerTable(), playlists, playlistMap, deckOne, deckTwo};
        for (Table table : tables) {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.tableName).append(" (");
            for (Column column : table.columns) {
                // Each column is written as name, space, type and comma, in the order add was
                // called.
                sql.append(column.name).append(' ').append(column.type).append(',');
            }
            // Drops the last comma; every table here declares at least one column, so the cut
            // never reaches the opening parenthesis.
            sql.setLength(sql.length() - 1);
            // extraColumns starts with its own comma when it is not empty; for deck1 the statement
            // is CREATE TABLE deck1 (play_order INTEGER,audio_id INTEGER).
            db.execSQL(sql.append(table.extraColumns).append(')').toString());
        }
        // Indexes audio by _id and playlists_map by playlist_id, the columns lookups go by.
        db.execSQL("CREATE INDEX audio_id_index ON audio(_id)");
        db.execSQL("CREATE INDEX playlists_map_index ON playlists_map(playlist_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A column's name and SQL type as used in CREATE TABLE, plus index, its slot in
     * TableRow.values and in columnNames.
     */
    public static class Column {
        public final String name;
        public final String type;
        public final int index;

        Column(String name, String type, int index) {
            this.name = name;
            this.type = type;
            this.index = index;
        }
    }

    /**
     * A table's schema together with an in-memory list of rows; nothing in this class writes the
     * rows to SQL.
     */
    public static class Table {
        public final String tableName;
        public final ArrayList<Column> columns = new ArrayList<>();
        public final ArrayList<TableRow> rows = new ArrayList<>();
        /** Columns only SQL reads and writes: left out of the INSERTs so their defaults apply. */
        String extraColumns = "";

        Table(String tableName) {
            this.tableName = tableName;
        }

        Column add(String name, String type) {
            // The index is the count before adding, so columns are numbered 0, 1, 2 in the order
            // the field initialisers run; a subclass's own fields come after its parent's.
            Column column = new Column(name, type, this.columns.size());
            this.columns.add(column);
            return column;
        }

        public int count() {
            return this.rows.size();
        }

        public void addRow(TableRow row) {
            this.rows.add(row);
        }

        /** The first row whose column holds the given number, or null. */
        public TableRow findRow(Column column, int value) {
            // Linear scan in insertion order; because getInt reads null as 0, a search for 0 also
            // matches rows whose value is unset.
            for (TableRow row : this.rows) {
                if (row.getInt(column) == value) {
                    return row;
                }
            }
            return null;
        }

        public boolean hasRow(Column column, int value) {
            return findRow(column, value) != null;
        }

        /**
         * Names in index order, matching the positions in TableRow.values.
         */
        public String[] columnNames() {
            String[] names = new String[this.columns.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = this.columns.get(i).name;
            }
            return names;
        }

        /** Fills the row from the cursor's current row, each column by name and type; NULL stays null. */
        public void loadRow(TableRow row, Cursor cursor) {
            for (Column column : this.columns) {
                // Looked up by name, so the cursor may hold its columns in any order or hold only
                // some of them; a column the cursor lacks gives null.
                int i = cursor.getColumnIndex(column.name);
                if (i < 0 || cursor.isNull(i)) {
                    row.values[column.index] = null;
                } else if (column.type.equals("INTEGER")) {
                    // INTEGER values are stored as Long and REAL values as Float, so getInt and
                    // getFloat convert through Number rather than casting to one boxed type.
                    row.values[column.index] = cursor.getLong(i);
                } else if (column.type.equals("REAL")) {
                    // Read at float precision, even when SQL holds a double.
                    row.values[column.index] = cursor.getFloat(i);
                } else {
                    // Any other type, TEXT in every table here, is read as a String.
                    row.values[column.index] = cursor.getString(i);
                }
            }
        }
    }

    /**
     * The values array is sized from the table's column count when the row is made, so a column
     * added to the table later has no slot in existing rows.
     */
    public static class TableRow {
        public final Table table;
        public final Object[] values;
        public boolean isNew = false;

        public TableRow(Table table) {
            this.table = table;
            this.values = new Object[table.columns.size()];
        }

        public TableRow set(Column column, Object value) {
            // Stores the value as given, of any type; getInt and getFloat cast to Number, so a
            // String in a numeric column throws ClassCastException when read that way.
            this.values[column.index] = value;
            return this;
        }

        /** Numbers as int, booleans as 1/0, null as 0. */
        public int getInt(Column column) {
            Object value = this.values[column.index];
            if (value instanceof Boolean) {
                return ((Boolean) value) ? 1 : 0;
            }
            // Example: a Long 42 gives 42, Boolean true gives 1 and null gives 0.
            return value == null ? 0 : ((Number) value).intValue();
        }

        public float getFloat(Column column) {
            Object value = this.values[column.index];
            // Unlike getInt this has no Boolean case, so a Boolean value throws ClassCastException
            // here.
            return value == null ? 0 : ((Number) value).floatValue();
        }

        public String getString(Column column) {
            Object value = this.values[column.index];
            // Any type goes through toString: a Long 7 gives "7".
            return value == null ? null : value.toString();
        }
    }

    /** One transaction over many statements; it can begin again after end. */
    public static class BatchWriter {
        final SQLiteDatabase db;

        public BatchWriter(SQLiteDatabase db) {
            this.db = db;
        }

        /**
         * Calls pair as begin, then any number of step calls, commit only if the work succeeded,
         * then end; by SQLiteDatabase's rules, an end without commit rolls the transaction back.
         */
        public void begin() {
            this.db.beginTransaction();
        }

        /** One statement done; all of them stay in the one transaction. */
        public void step() {
        }

        public void commit() {
            // Only marks the transaction as successful; the changes are kept when end runs.
            this.db.setTransactionSuccessful();
        }

        public void end() {
            this.db.endTransaction();
        }
    }

    /**
     * The audio table: one row per song, with the analysis columns kept in extraColumns.
     */
    public static class QueueTable extends Table {
        /**
         * Declared in one statement, so these initialise left to right, from _id at index 0 to
         * cues at index 26; reordering them changes every row's layout.
         */
        public final Column id = add("_id", "INTEGER"), path = add("_data", "TEXT"), fileName = add("_display_name", "TEXT"),
            title = add("title", "TEXT"), album = add("album", "TEXT"), albumId = add("album_id", "INTEGER"),
            artist = add("artist", "TEXT"), artistId = add("artist_id", "INTEGER"), genre = add("genre", "TEXT"),
            genreId = add("genre_id", "INTEGER"), composer = add("composer", "TEXT"), composerId = add("composer_id", "INTEGER"),
            folder = add("folder", "TEXT"), folderId = add("folder_id", "INTEGER"), size = add("_size", "INTEGER"),
            duration = add("duration", "INTEGER"), trackNumber = add("track", "INTEGER"), year = add("year", "INTEGER"),
            bpm = add("tempo", "REAL"), bpmTime = add("tempo_modified", "INTEGER"), keyId = add("key", "INTEGER"),
            dateModified = add("date_modified", "INTEGER"), isDeleted = add("is_deleted", "INTEGER"),
            lastScanned = add("last_scanned", "INTEGER"), playCount = add("play_count", "INTEGER"),
            rating = add("rating", "INTEGER"), cues = add("cues", "TEXT");

        public QueueTable() {
            super("audio");
            // Analysis results: never bound by an INSERT, so a new song starts at detect_no 0.
            this.extraColumns = ",detect_no INTEGER NOT NULL DEFAULT 0,beat_start REAL DEFAULT 0,gain REAL DEFAULT 0,loudness REAL DEFAULT 0";
        }
    }

    /**
     * A fresh instance is made in onCreate for its schema only; no static field holds its rows.
     */
    public static class AlbumTable extends Table {
        public final Column id = add("album_id", "INTEGER"), name = add("album", "TEXT"), artistId = add("artist_id", "INTEGER"),
            artistName = add("artist", "TEXT"), numSongs = add("numsongs", "INTEGER"), compilation = add("compilation", "INTEGER");

        public AlbumTable() {
            super("albums");
        }
    }

    /** Artists, folders, genres and composers: a named category with its song count and first album. */
    public static class CategoryTable extends Table {
        public final Column id, name, numSongs, hasArtwork, firstAlbumId;

        /**
         * Each subclass supplies the table name and the id and name column names; the other three
         * columns are shared, so every category table has indexes 0 to 4 in the same order.
         */
        CategoryTable(String tableName, String idName, String nameName) {
            super(tableName);
            this.id = add(idName, "INTEGER");
            this.name = add(nameName, "TEXT");
            this.numSongs = add("numsongs", "INTEGER");
            this.hasArtwork = add("has_artwork", "INTEGER");
            this.firstAlbumId = add("first_album_id", "INTEGER");
        }
    }

    public static class ArtistTable extends CategoryTable {
        public ArtistTable() {
            super("artists", "artist_id", "artist");
        }
    }

    public static class FolderTable extends CategoryTable {
        /**
         * Initialised after the CategoryTable constructor has added its five columns, so path has
         * index 5.
         */
        public final Column path = add("path", "TEXT");

        public FolderTable() {
            super("folders", "folder_id", "folder");
        }
    }

    public static class GenreTable extends CategoryTable {
        public GenreTable() {
            super("genres", "genre_id", "genre");
        }
    }

    public static class ComposerTable extends CategoryTable {
        public ComposerTable() {
            super("composers", "composer_id", "composer");
        }
    }

    public static class PlaylistsTable extends Table {
        public final Column id = add("playlist_id", "INTEGER"), name = add("playlist", "TEXT"),
            insertCount = add("insert_count", "INTEGER");

        public PlaylistsTable() {
            super("playlists");
        }
    }

    /**
     * One row per song in a playlist, ordered by play_order; playlist_id is indexed in onCreate.
     */
    public static class PlaylistMapTable extends Table {
        public final Column playlistId = add("playlist_id", "INTEGER"), playOrder = add("play_order", "INTEGER"),
            audioId = add("audio_id", "INTEGER");

        public PlaylistMapTable() {
            super("playlists_map");
        }
    }

    /**
     * The two deck queues share this layout and differ only in table name, deck1 or deck2.
     */
    public static class DeckTable extends Table {
        public final Column playOrder = add("play_order", "INTEGER"), audioId = add("audio_id", "INTEGER");

        DeckTable(String tableName) {
            super(tableName);
        }
    }
}
