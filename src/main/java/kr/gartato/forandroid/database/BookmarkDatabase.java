/*
 * Stores reader-side data in one SQLite file: bookmarks, memos, per-split ebook heights,
 * time-stamped overlap checks, and two small log tables, network_check and api_log. Each public
 * method opens a connection from the helper, runs one or a few statements and closes it, so no
 * connection is held between calls. Values travel in and out as string-keyed maps whose keys match
 * column names. Most save methods work as upserts: they try an update on the key columns first and
 * insert only when no row changed, because the tables carry no matching unique constraint.
 * checkNetworkRequest, drainPendingNetworkLog and updatePendingState share network_check rows
 * through a state letter ('c', 'p', 'y'). logApiCall fills api_log, and drainApiLog reads it and
 * then empties it.
 */
package kr.gartato.forandroid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BookmarkDatabase extends SQLiteOpenHelper {

    private Context context = null;

    public BookmarkDatabase(Context context){
        // The file name is "bookmark_list" and the schema version is 9. When an installed file has
        // a lower version, SQLiteOpenHelper calls onUpgrade with that old version. So any table
        // added to onCreate must also be added to the upgrade path.
        super(context, "bookmark_list", null, 9);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds every table at the current schema. bookmark_list has no primary key, so duplicate
        // rows are kept out only by the update-then-insert in saveBookmark. The column order here
        // fixes the positional indexes that getBookmark reads through SELECT *.
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark_list ( " +
                        "nvSrl     INTEGER NOT NULL, " +
                        " neSrl     INTEGER NOT NULL, " +
                        " type      CHAR, " +
                        " font_size INTEGER, " +
                        " offset    INTEGER, " +
                        " uxid    VARCHARE(10) DEFAULT '' , " +
                        " bookmarkType VARCHARE(9) DEFAULT 'passivity' " +
                        ") "
        );

        // idx is declared exactly INTEGER PRIMARY KEY, which makes it an alias of the rowid.
        // SQLite therefore assigns it when saveOverlapCheck inserts without an idx.
        db.execSQL("CREATE TABLE IF NOT EXISTS check_overlap ( " +
                        "idx \t\t\tINTEGER PRIMARY KEY, " +
                        " uxid  \t\t\tVARCHAR(10), " +
                        " nvSrl     \t\tINTEGER NOT NULL, " +
                        " neSrl     \t\tINTEGER NOT NULL, " +
                        " insert_date \tbigint " +
                        ") "
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS content ( " +
                        "idx \t\t\tINTEGER PRIMARY KEY AUTOINCREMENT, " +
                        " uxid  \t\t\tVARCHAR(10), " +
                        " nvSrl     \t\tINTEGER NOT NULL, " +
                        " neSrl     \t\tINTEGER NOT NULL, " +
                        " content   \t\tTEXT, " +
                        " cn_update  \tbigint, " +
                        " insert_date \tbigint " +
                        ") "
        );

        // idx is a caller-chosen key. Because it is declared bigint rather than INTEGER, it is not
        // a rowid alias. The primary key acts as a uniqueness constraint, so inserting an existing
        // idx fails and saveMemo has to try its update first.
        db.execSQL("CREATE TABLE IF NOT EXISTS memo ( " +
                        "idx \t\t\tbigint PRIMARY KEY, " +
                        " title \t\t\tVARCHAR(60), " +
                        " content   \t\tTEXT, " +
                        " insert_date \tbigint " +
                        ") "
        );

        // Holds one row per (nvSrl, neSrl, splitIdx). Only saveEbookHeight keeps that rule,
        // through its update-then-insert; the table itself declares no constraint.
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark_ebook ( " +
                        "nvSrl     INTEGER NOT NULL, " +
                        " neSrl     INTEGER NOT NULL, " +
                        " splitIdx  INTEGER, " +
                        " height    INTEGER, " +
                        " insert_date \tbigint " +
                        ") "
        );

        // startTime receives System.currentTimeMillis() values. Under the VARCHAR (text) affinity
        // they are stored as text, and checkNetworkRequest compares them as text. Text order
        // matches numeric order while both sides have the same number of digits.
        db.execSQL("CREATE TABLE IF NOT EXISTS network_check ( " +
                        "url       VARCHAR(150) NOT NULL, " +
                        " startTime VARCHAR(30) NOT NULL, " +
                        " state \t   CHAR(1) NOT NULL, " +
                        " cnt  \t   INTEGER " +
                        ") "
        );
        db.execSQL("CREATE TABLE IF NOT EXISTS api_log ( " +
                        "url       \tVARCHAR(255) NOT NULL, " +
                        " startTime \tVARCHAR(30) NOT NULL, " +
                        " returnText\tTEXT " +
                        ") "
        );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dispatches on the installed version. Cases 2 through 6 fall through, so a file at
        // version 3 gets content, then memo, then bookmark_ebook, then the bookmark_list rebuild
        // and network_check, then breaks. Cases 1, 6, 7 and 8 break to the shared api_log creation
        // after the switch. Any other old version returns through default without touching the
        // schema.
        switch (oldVersion){
            case 1:
                // Version 1 rebuilds bookmark_list with the uxid and bookmarkType columns and then
                // creates every other table except api_log, which is added after the switch.
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS bookmark_list2 ( " +
                                "nvSrl     INTEGER NOT NULL, " +
                                " neSrl     INTEGER NOT NULL, " +
                                " type      CHAR, " +
                                " font_size INTEGER, " +
                                " offset    INTEGER, " +
                                "  uxid    VARCHARE(10) DEFAULT '' , " +
                                " bookmarkType VARCHARE(9) DEFAULT 'passivity'" +
                                ") "
                );
                // Only the five older columns are copied. Each migrated row therefore takes uxid
                // '' and bookmarkType 'passivity' from the defaults. The "uxid = ''" branch of the
                // bookmark lookups then matches it for any uxid.
                db.execSQL( "INSERT INTO bookmark_list2 (nvSrl, neSrl, type, font_size, offset) "
                        + "SELECT nvSrl, neSrl, type, font_size, offset FROM bookmark_list "
                );
                // The old table must be dropped before the rename, because RENAME TO fails while a
                // table named bookmark_list still exists.
                db.execSQL( "DROP TABLE bookmark_list");
                db.execSQL( "ALTER TABLE bookmark_list2 RENAME TO bookmark_list;");
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS check_overlap ( " +
                                "idx \t\t\tINTEGER PRIMARY KEY, " +
                                " uxid  \t\t\tVARCHAR(10), " +
                                " nvSrl     \t\tINTEGER NOT NULL, " +
                                " neSrl     \t\tINTEGER NOT NULL, " +
                                " insert_date \tbigint " +
                                ") "
                );
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS content ( " +
                                "idx \t\t\tINTEGER PRIMARY KEY AUTOINCREMENT, " +
                                " uxid  \t\t\tVARCHAR(10), " +
                                " nvSrl     \t\tINTEGER NOT NULL, " +
                                " neSrl     \t\tINTEGER NOT NULL, " +
                                " content   \t\tTEXT, " +
                                " cn_update  \tbigint, " +
                                " insert_date \tbigint " +
                                ") "
                );
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS memo ( " +
                                "idx \t\t\tbigint PRIMARY KEY, " +
                                " title \t\t\tVARCHAR(60), " +
                                " content   \t\tTEXT, " +
                                " insert_date \tbigint " +
                                ") "
                );
                db.execSQL("CREATE TABLE IF NOT EXISTS bookmark_ebook ( " +
                                "nvSrl     INTEGER NOT NULL, " +
                                " neSrl     INTEGER NOT NULL, " +
                                " splitIdx  INTEGER, " +
                                " height    INTEGER, " +
                                " insert_date \tbigint " +
                                ") "
                );
                db.execSQL("CREATE TABLE IF NOT EXISTS network_check ( " +
                                "url       VARCHAR(150) NOT NULL, " +
                                " startTime VARCHAR(30) NOT NULL, " +
                                " state \t   CHAR(1) NOT NULL, " +
                                " cnt  \t   INTEGER " +
                                ") "
                );
                break;
            // No break here: a version-2 file also receives every step from case 3 onward.
            case 2:
                db.execSQL("CREATE TABLE IF NOT EXISTS check_overlap ( " +
                                "idx \t\t\tINTEGER PRIMARY KEY, " +
                                " uxid  \t\t\tVARCHAR(10), " +
                                " nvSrl     \t\tINTEGER NOT NULL, " +
                                " neSrl     \t\tINTEGER NOT NULL, " +
                                " insert_date \tbigint " +
                                ") "
                );
            case 3:
                db.execSQL("CREATE TABLE IF NOT EXISTS content ( " +
                                "idx \t\t\tINTEGER PRIMARY KEY AUTOINCREMENT, " +
                                " uxid  \t\t\tVARCHAR(10), " +
                                " nvSrl     \t\tINTEGER NOT NULL, " +
                                " neSrl     \t\tINTEGER NOT NULL, " +
                                " content   \t\tTEXT, " +
                                " cn_update  \tbigint, " +
                                " insert_date \tbigint " +
                                ") "
                );
            case 4:
                db.execSQL("CREATE TABLE IF NOT EXISTS memo ( " +
                                "idx \t\t\tbigint PRIMARY KEY, " +
                                " title \t\t\tVARCHAR(60), " +
                                " content   \t\tTEXT, " +
                                " insert_date \tbigint " +
                                ") "
                );
            case 5:
                db.execSQL("CREATE TABLE IF NOT EXISTS bookmark_ebook ( " +
                                "nvSrl     INTEGER NOT NULL, " +
                                " neSrl     INTEGER NOT NULL, " +
                                " splitIdx  INTEGER, " +
                                " height    INTEGER, " +
                                " insert_date \tbigint " +
                                ") "
                );
            // This is the same copy-drop-rename rebuild as the version-1 path, and every file at
            // versions 2 through 6 reaches it through fall-through.
            case 6:
                db.execSQL( "CREATE TABLE IF NOT EXISTS bookmark_list2 ( " +
                                "nvSrl     INTEGER NOT NULL, " +
                                " neSrl     INTEGER NOT NULL, " +
                                " type      CHAR, " +
                                " font_size INTEGER, " +
                                " offset    INTEGER, " +
                                "  uxid    VARCHARE(10) DEFAULT '' , " +
                                " bookmarkType VARCHARE(9) DEFAULT 'passivity'" +
                                ") "
                );
                db.execSQL( "INSERT INTO bookmark_list2 (nvSrl, neSrl, type, font_size, offset) "
                        + "SELECT nvSrl, neSrl, type, font_size, offset FROM bookmark_list "
                );
                db.execSQL( "DROP TABLE bookmark_list");
                db.execSQL( "ALTER TABLE bookmark_list2 RENAME TO bookmark_list;");
                db.execSQL("CREATE TABLE IF NOT EXISTS network_check ( " +
                                "url       VARCHAR(150) NOT NULL, " +
                                " startTime VARCHAR(30) NOT NULL, " +
                                " state \t   CHAR(1) NOT NULL, " +
                                " cnt  \t   INTEGER " +
                                ") "
                );
                break;
            // Version 7 needs only network_check; version 8 needs only the api_log creation that
            // follows the switch.
            case 7:
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS network_check ( " +
                                "url       VARCHAR(150) NOT NULL, " +
                                " startTime VARCHAR(30) NOT NULL, " +
                                " state \t   CHAR(1) NOT NULL, " +
                                " cnt  \t   INTEGER " +
                                ") "
                );
                break;
            case 8:
                break;
            default:
                return;
        }
        // Runs for every old version from 1 through 8, because each of those cases breaks here. IF
        // NOT EXISTS keeps it harmless if the table is already present.
        db.execSQL( "CREATE TABLE IF NOT EXISTS api_log ( " +
                        "url       \tVARCHAR(255) NOT NULL, " +
                        " startTime \tVARCHAR(30) NOT NULL, " +
                        " returnText\tTEXT " +
                        ") "
        );
    }

    /***
     * 신규 북마크 저장하는 메소드
     * @param bookmarkMap
     * 북마크 설정에 필요한 데이터들
     * @return
     * true 저장 완료, false 저장 실패
     */
    public boolean saveBookmark( HashMap<String, String> bookmarkMap){
        // The || short-circuits, so the insert runs only when the update touched zero rows. A row
        // whose uxid is '' also matches, and the update overwrites its uxid with the caller's,
        // which ties that shared row to the caller's uxid. The method returns true when at least
        // one row was updated or the insert did not return -1.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valuees = new ContentValues();
        valuees.put( "nvSrl", bookmarkMap.get("nvSrl"));
        valuees.put( "neSrl", bookmarkMap.get("neSrl"));
        valuees.put( "type", bookmarkMap.get("type"));
        valuees.put( "font_size", bookmarkMap.get("font_size"));
        valuees.put( "offset", bookmarkMap.get("offset"));
        valuees.put( "uxid", bookmarkMap.get("uxid"));
        valuees.put( "bookmarkType", bookmarkMap.get("bookmarkType"));

        boolean result =
                db.update("bookmark_list", valuees, "nvSrl = ? and neSrl = ? and (uxid = ? OR uxid = '') and bookmarkType = ?", new String[]{
                        String.valueOf(bookmarkMap.get("nvSrl")),
                        String.valueOf(bookmarkMap.get("neSrl")),
                        String.valueOf(bookmarkMap.get("uxid")),
                        String.valueOf(bookmarkMap.get("bookmarkType"))
                }) != 0
                        ||
                db.insert("bookmark_list" , null, valuees) != -1
                ;

        db.close();

        return result;
    }

    public boolean deleteBookmark( HashMap<String, String> bookmarkMap ) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Uses the same where clause as saveBookmark, so it also removes rows whose uxid is ''.
        // The count that delete returns is ignored and the method returns false in every case.
        db.delete(
                "bookmark_list",
                "nvSrl = ? and neSrl = ? and (uxid = ? OR uxid = '' ) and bookmarkType = ?",
                new String[]{
                        String.valueOf(bookmarkMap.get("nvSrl")),
                        String.valueOf(bookmarkMap.get("neSrl")),
                        String.valueOf(bookmarkMap.get("uxid")),
                        String.valueOf(bookmarkMap.get("bookmarkType"))
                }
        );

        db.close();
        return false;

    }

    /***
     * 북마크를 가져오는 메소드
     * 해당 매개변수와 게재 scrl을 비교 -> 일치하는 게재의 북마크가 존재해야할 경우 해당 데이터를 저장해서 리턴합니다.
     * @param bookmarkMap
     * 게재 scrl
     * @return
     * 북마크 데이터 / 없을 경우 null
     */
    public HashMap<String, String> getBookmark( HashMap<String, String> bookmarkMap){
        SQLiteDatabase db = this.getReadableDatabase();
        // Takes only the first matching row and returns its first five columns by position. The
        // positions depend on the column order set in onCreate and in the upgrade rebuild: nvSrl,
        // neSrl, type, font_size, offset. uxid and bookmarkType are not copied out. The method
        // returns null when nothing matches.
        Cursor cursor =
                db.rawQuery(
                        "SELECT * FROM bookmark_list where nvSrl = ? and neSrl = ? and (uxid = ? or uxid = '') and bookmarkType = ?",
                        new String[]{
                                String.valueOf(bookmarkMap.get("nvSrl")),
                                String.valueOf(bookmarkMap.get("neSrl")),
                                String.valueOf(bookmarkMap.get("uxid")),
                                String.valueOf(bookmarkMap.get("bookmarkType"))

                        }
                );

        HashMap<String, String> returnData = null;
        if( cursor.moveToFirst() ) {
            returnData = new HashMap<>();
            returnData.put("nvSrl", cursor.getString(0));
            returnData.put("neSrl", cursor.getString(1));
            returnData.put("type", cursor.getString(2));
            returnData.put("font_size", cursor.getString(3));
            returnData.put("offset", cursor.getString(4));
        }

        cursor.close();
        db.close();
        return returnData;
    }

    public HashMap<String, String> getBookmarkNeSrls( HashMap<String, String> bookmarkMap ) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.rawQuery(
                        "SELECT neSrl FROM bookmark_list WHERE nvSrl = ? and (uxid = ? or uxid = '') and bookmarkType = ?",
                        new String[]{
                                String.valueOf(bookmarkMap.get("nvSrl")),
                                String.valueOf( bookmarkMap.get("uxid") ),
                                String.valueOf(bookmarkMap.get("bookmarkType"))
                        }
                );

        HashMap<String, String> returnData = null;
        // Joins the neSrl values of every matching row into one comma-separated string. For
        // example, rows 11, 12 and 15 give "11,12,15". There is no ORDER BY, so the order is
        // whatever SQLite returns. The method returns null when there is no row.
        if( cursor.moveToFirst() && cursor.getCount() > 0 ) {
            returnData = new HashMap<>();
            String contentSet = "";
            for (int i = 0; i < cursor.getCount(); i++ ) {
                contentSet += (i > 0) ? "," : "";
                contentSet += cursor.getString(0);
                cursor.moveToNext();
            }

            returnData.put("neSrl", contentSet );
        }

        cursor.close();
        db.close();
        return returnData;

    }

    public boolean saveMemo ( HashMap<String, String> data ) {

        // Every save restamps insert_date with the current milliseconds. loadMemo's optional
        // insertDate filter compares against that stamp.
        long insertDate = System.currentTimeMillis();

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put( "idx" , data.get("idx") );
        values.put( "title" , data.get("title") );
        // The content column is read from the map key "context", so callers must pass the memo
        // body under that key.
        values.put( "content" , data.get("context") );
        values.put( "insert_date" , insertDate );

        // Updates the memo with this idx, or inserts a new one when none exists. Since idx is
        // unique, the insert is reached only for a new idx, and the method returns false only if
        // that insert fails.
        boolean result =
                db.update("memo", values, "idx = ?", new String[]{
                        String.valueOf(data.get("idx"))
                })!= 0
                        ||
                        ( db.insert("memo" , null, values) != -1 )
                ;

        db.close();

        return result;
    }

    public String[] loadMemo( String idx, String insertDate ) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // With no insertDate, the memo is fetched by idx alone. Otherwise it is returned only if
        // it was saved after the given milliseconds, which lets a caller ask whether the memo
        // changed since a time.
        if( insertDate == null ) {
            cursor =
                    db.rawQuery(
                            "SELECT title, content FROM memo where idx = ?",
                            new String[]{idx}
                    );
        } else {
            cursor =
                    db.rawQuery(
                            "SELECT title, content FROM memo where idx = ? and insert_date > ?",
                            new String[]{idx, insertDate}
                    );
        }

        // When there is no row, both slots stay null. When the row has a null title, the result is
        // {null, ""}. Callers can tell the two apart by checking result[1] for null.
        String[] result = new String[2];

        if( cursor.moveToFirst() ) {
            if( cursor.getString(0) == null ) {
                result[0] = null;
                result[1] = "";
            } else {
                result[0] = cursor.getString(0);
                result[1] = cursor.getString(1);
            }
        }

        db.close();
        return result;
    }

    public boolean deleteMemo( String idx ) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The number of deleted rows is ignored, and the method returns false in every case.
        db.delete( "memo", "idx = ? ", new String[]{ idx });
        db.close();
        return false;
    }

    public boolean saveEbookHeight(HashMap<String, String> ebookInfo) {
        long insertDate = System.currentTimeMillis();

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put( "nvSrl", ebookInfo.get("nvSrl") );
        values.put( "neSrl", ebookInfo.get("neSrl" ) );
        values.put( "splitIdx", ebookInfo.get("splitIdx") );
        values.put( "height", ebookInfo.get("height") );
        values.put( "insert_date" , insertDate );

        // Upserts the height of one split keyed by (nvSrl, neSrl, splitIdx). It returns true if an
        // existing row changed or the new insert succeeded.
        boolean result =
                db.update("bookmark_ebook", values, "nvSrl = ? and neSrl = ? and splitIdx = ?", new String[]{
                        String.valueOf(ebookInfo.get("nvSrl")),
                        String.valueOf( ebookInfo.get("neSrl") ),
                        String.valueOf( ebookInfo.get("splitIdx") )
                })!= 0
                        ||
                        ( db.insert("bookmark_ebook" , null, values) != -1 )
                ;

        db.close();
        return result;
    }

    public int[][] getEbookHeights(String nvSrl, String neSrl ) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        cursor =
                db.rawQuery(
                        "SELECT height FROM bookmark_ebook where nvSrl = ? and neSrl = ? order by splitIdx asc",
                        new String[]{nvSrl, neSrl}
                );

        int[][] result = null;
        // Returns null when there is no row or the first height is null.
        if( cursor.moveToFirst() && cursor.getString(0) != null ) {
            result = new int[cursor.getCount()][2];
            int addHeight = 0;
            // The first pass fills column 0 with each split's height in splitIdx order and sums
            // them. A second pass is needed because the total is known only after every row has
            // been read. With heights 300, 500 and 200, the result is
            // {{300,1000},{500,1000},{200,1000}}.
            for( int i=0; i<cursor.getCount(); i++ ) {
                result[i][0] = cursor.getInt(0);
                addHeight += cursor.getInt(0);
                cursor.moveToNext();
            }

            for( int i=0; i<cursor.getCount(); i++ ) {
                result[i][1] = addHeight;
            }

            cursor.close();
        }

        db.close();
        return result;
    }

    public String getEbookHeightSummary(String nvSrl, String neSrl ) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        cursor =
                db.rawQuery(
                        "SELECT height FROM bookmark_ebook where nvSrl = ? and neSrl = ? order by splitIdx asc",
                        new String[]{nvSrl, neSrl}
                );

        String sendString = null;
        String sendData = "";
        // Reads the same rows as getEbookHeights but returns text: each height paired with the
        // total as "height_total", separated by ';'. For example, heights 300 and 700 give
        // "300_1000;700_1000". The method returns null when there is no row.
        if( cursor.moveToFirst() && cursor.getString(0) != null ) {
            int[][] result = new int[cursor.getCount()][2];
            int addHeight = 0;
            for( int i=0; i<cursor.getCount(); i++ ) {
                result[i][0] = cursor.getInt(0);
                addHeight += cursor.getInt(0);
                cursor.moveToNext();
            }

            for( int i=0; i<cursor.getCount(); i++ ) {
                sendData += result[i][0] + "_" + addHeight + ";";
            }

            // At least one row was read, so sendData ends with ';' and dropping its last character
            // is always possible.
            sendString = sendData.substring(0, sendData.length()-1);

            cursor.close();
        }

        db.close();
        return sendString;
    }

    //DB에 쌓여있는 api_log 데이터 가져오기
    public List<String[]> drainApiLog() {

        // Collects every (url, returnText) pair and then deletes all api_log rows through a second
        // connection, so each logged entry is returned once. The list is empty when the table is
        // empty.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;

        List<String[]> result = new ArrayList<String[]>();

        cursor =
                db.rawQuery(
                        "SELECT url, returnText FROM api_log ",
                        null
                );


        //데이터가 있는 경우
        if( cursor.moveToFirst() && cursor.getCount() > 0 ){

            for(int i=0; i< cursor.getCount(); i++){

                //결과 값 저장
                result.add( new String[]{ cursor.getString(0) , cursor.getString(1) } );
                cursor.moveToNext();

            }

        }
        db.close();

        //DB 비워야 함.
        SQLiteDatabase dbww = this.getWritableDatabase();

        // With an empty where clause, the delete applies to every row in the table.
        dbww.delete( "api_log", "", null );

        dbww.close();
        return result;


    }

    //Network_check INS UPD
    public boolean checkNetworkRequest( String url ) {
        // Rate-limits requests per url over a window of 10,000 ms that starts at the row's
        // startTime. The first call inserts a row with cnt 1 and state 'c'. Later calls within the
        // window raise cnt and return true while cnt was below 15. In practice, calls 2 through 15
        // each return true and leave cnt at 15. Call 16 sees cnt 15, raises it to 16, marks the
        // row 'p' and returns false.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        cursor =
                db.rawQuery(
                        "SELECT cnt FROM network_check WHERE url = ? AND startTime >= ?",
                        new String[]{url, String.valueOf( System.currentTimeMillis() - 10000 ) }
                );

        boolean result = false;
        if( cursor.moveToFirst() ) {
            if( cursor.getInt(0) >= 15 ) {
                SQLiteDatabase dbw = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put( "cnt", cursor.getInt(0) + 1 );
                values.put( "state", "p" );
                // The update matches on url alone, not on the time window, so it reaches every
                // network_check row that holds this url.
                dbw.update( "network_check", values, "url = ? ", new String[]{url} );
                dbw.close();

            } else {
                SQLiteDatabase dbw = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put( "cnt", cursor.getInt(0) + 1 );
                dbw.update( "network_check", values, "url = ? ", new String[]{url} );
                dbw.close();
                result = true;

            }
        } else {
            // No row for this url is inside the window. Before starting a fresh window, every 'c'
            // and 'y' row for any url is removed. Rows in state 'p' survive so that
            // drainPendingNetworkLog can still report them.
            SQLiteDatabase dbw = this.getWritableDatabase();
            dbw.delete( "network_check", "state = 'c' OR state = 'y' ", null );

            ContentValues values = new ContentValues();
            values.put( "url", url );
            values.put( "startTime", System.currentTimeMillis());
            values.put( "state", "c" );
            values.put( "cnt", 1 );

            dbw.insert("network_check" , null, values);
            dbw.close();
            result = true;
        }

        db.close();
        return result;
    }

    /**
     * Returns true when at least one network_check row is in the given state, without reading its
     * values.
     */
    public boolean hasNetworkState( String state ) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        cursor =
                db.rawQuery(
                        "SELECT cnt FROM network_check WHERE state = ?",
                        new String[]{state }
                );

        boolean result = cursor.moveToFirst();
        cursor.close();
        db.close();
        return result;

    }

    /**
     * True when api_log holds at least one row.
     */
    public boolean hasApiLogs() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery( "SELECT url FROM api_log", null );
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public boolean logApiCall( String url, String returnText ) {

        SQLiteDatabase db = this.getReadableDatabase();
        // COUNT always yields exactly one row, so this branch is always entered and the new entry
        // is always inserted.
        Cursor cursor = db.rawQuery( "SELECT COUNT(url) AS cnt FROM api_log ", null );

        //DB에 저장된 항목이 있으면,
        if( cursor.moveToFirst() ){

            //DB에 저장된 항목이 10개 이상일 경우,
            if ( cursor.getInt(0) >= 10) {

                //연결 설정
                SQLiteDatabase dbww = this.getWritableDatabase();

                //가장 오래된 항목 삭제 처리
                dbww.delete( "api_log", "startTime = (SELECT MIN(startTime) FROM api_log) ", null);
                dbww.close();

            }
            //항목 insert 처리
            SQLiteDatabase dbw = this.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put( "url", url );
            values.put( "startTime", System.currentTimeMillis());
            values.put( "returnText", returnText );
            dbw.insert("api_log" , null, values);

            //연결 종료
            dbw.close();

        }
        //연결 종료
        db.close();

        //TEST
        SQLiteDatabase db1 = this.getReadableDatabase();
        Cursor cursor1 = db1.rawQuery( "SELECT * FROM api_log ", null );

        //DB에 저장된 항목이 있으면,
        if( cursor1.moveToFirst() ){

            for ( int i = 0 ; i < cursor1.getCount() ; i++ ) {
                cursor1.moveToNext();
            }
        }
        //연결 종료
        db1.close();

        return true;
    }

    /**
     * Builds "url yyyy-MM-dd HH:mm:ss" entries joined by ';' for every row in the given state. The
     * time uses the device's default locale and time zone. All those rows are then set to 'c', so
     * each is reported once and becomes removable at the next fresh window in checkNetworkRequest.
     * The method returns "" when no row matches.
     */
    public String drainPendingNetworkLog( String state ) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        cursor =
                db.rawQuery(
                        "SELECT url, startTime FROM network_check WHERE state = ?",
                        new String[]{state }
                );

        String returnString = "";

        if( cursor.moveToFirst() ) {
            if( cursor.getCount() > 0 ) {

                //누적되어있는 data 가져오기
                for( int i=0; i<cursor.getCount(); i++ ) {

                    //time stamp -> 날짜로 변환
                    Date time = new Date( Long.valueOf( cursor.getString(1) ) );
                    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String regTimeStr = sdf.format(time);

                    //가져온 data 합치기
                    returnString += cursor.getString(0) + " " + regTimeStr + ";";

                    cursor.moveToNext();
                }

                //해당 데이터 마지막 ';' 제거
                returnString = returnString.substring(0, returnString.length()-1);

            }

            //return하기 전에 업데이트
            SQLiteDatabase dbw = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put( "state", "c" );
            dbw.update( "network_check", values, "state = ?", new String[]{state} );
            dbw.close();


        }

        return( returnString );
    }

    public void updatePendingState( String state ) {
        SQLiteDatabase dbw = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put( "state", state );
        // Moves every 'p' row to the given state. Passing 'c' or 'y' makes those rows removable at
        // the next fresh window in checkNetworkRequest.
        dbw.update( "network_check", values, "state = 'p' ", null );
        dbw.close();
    }

    /***
     * 겹치기 체크 리스트에 등록
     */
    public boolean saveOverlapCheck( HashMap<String, String> saveData ) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put( "uxid", saveData.get("uxid") );
        values.put( "nvSrl", saveData.get("nvSrl") );
        values.put( "neSrl", saveData.get("neSrl") );
        // insert_date here is a yyMMddHHmm number from getDateStamp, not milliseconds. It is
        // compared against the same format in hasOverlapAfter and hasOverlapBefore.
        values.put( "insert_date" , getDateStamp(0) );

        // This is a plain insert, so saving the same uxid, nvSrl and neSrl twice adds two rows.
        // hasOverlapAfter and hasOverlapBefore only ask whether any such row exists.
        boolean result = ( db.insert("check_overlap" , null, values) != -1 ) ;

        db.close();
        return result;
    }

    // 지정한 형태로 시간의 Stamp 값 가져오기 / 1: 10분 전, 2: 72시간 전, 그 외: 현재
    private long getDateStamp( int addInterval ) {
        // Case 2 is the last label, so its missing break changes nothing.
        Calendar date = Calendar.getInstance();

        switch( addInterval ) {
            case 1:
                date.add(Calendar.MINUTE, -10);
                break;

            case 2:
                date.add(Calendar.HOUR, -72);

        }

        Date compareDate = date.getTime();
        // The pattern has no explicit locale and uses the default time zone. The digits run from
        // year down to minute at fixed widths, so within one century a larger number is a later
        // minute.
        SimpleDateFormat fm = new SimpleDateFormat("yyMMddHHmm");
        String compareTimeStamp = fm.format(compareDate);

        // yyMMddHHmm 값은 int 범위를 넘을 수 있음
        return Long.valueOf(compareTimeStamp);
    }

    public boolean deleteOverlapCheck( HashMap<String, String> deleteData ) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row for the triple, however many were saved. The method returns false in
        // every case.
        db.delete(
                "check_overlap",
                "uxid = ? and nvSrl = ? and neSrl = ?",
                new String[]{
                        String.valueOf(deleteData.get("uxid")),
                        String.valueOf(deleteData.get("nvSrl")),
                        String.valueOf(deleteData.get("neSrl"))
                }
        );

        db.close();
        return false;

    }

    public boolean hasOverlapAfter(HashMap<String, String> overlapInfo) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // Returns true when a row for the triple is stamped at or after the minute ten minutes
        // ago. Because stamps have minute resolution, the window is between ten and eleven
        // minutes. For example, a row saved at 12:05:59 is stored with minute 1205. At 12:15:30
        // the boundary is also 1205, so the row still counts.
        cursor =
                db.rawQuery(
                        "SELECT * FROM check_overlap where uxid = ? and nvSrl = ? and neSrl = ? and insert_date >= ?",
                        new String[]{
                                String.valueOf(overlapInfo.get("uxid")),
                                String.valueOf(overlapInfo.get("nvSrl")),
                                String.valueOf(overlapInfo.get("neSrl")),
                                String.valueOf( getDateStamp(1) )
                        }
                );

        return ( cursor.moveToFirst() && cursor.getString(0) != null );

    }

    public boolean hasOverlapBefore( HashMap<String, String> overlapInfo ) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // The mirror of hasOverlapAfter, using <=. A row stamped exactly at the boundary minute
        // makes both checks return true.
        cursor =
                db.rawQuery(
                        "SELECT * FROM check_overlap where uxid = ? and nvSrl = ? and neSrl = ? and insert_date <= ?",
                        new String[]{
                                String.valueOf(overlapInfo.get("uxid")),
                                String.valueOf(overlapInfo.get("nvSrl")),
                                String.valueOf(overlapInfo.get("neSrl")),
                                String.valueOf( getDateStamp(1) )
                        }
                );

        return ( cursor.moveToFirst() && cursor.getString(0) != null );
    }

    /**
     * passivity 북마크 목록 조회
     */
    public String[] getPassivityBookmarks( String deviceId, String uxid ) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // Only rows whose uxid equals the given one exactly are read. Unlike the other bookmark
        // lookups, rows with uxid '' are not included.
        cursor =
                db.rawQuery(
                        "SELECT nvSrl,neSrl,font_size,offset,uxid FROM bookmark_list WHERE bookmarkType = 'passivity' AND uxid = ? ",
                        new String[]{ uxid }
                );
        String[] contentSet = null;
        // Produces six parallel '@'-joined strings: nvSrl, neSrl, font_size, offset, uxid, and
        // deviceId repeated once per row. Position i in each string belongs to the same row. For
        // example, two rows give contentSet[5] = deviceId + "@" + deviceId. The method returns
        // null when there is no row.
        if( cursor.moveToFirst() && cursor.getCount() > 0 ) {
            contentSet = new String[6];
            contentSet[0] = "";
            contentSet[1] = "";
            contentSet[2] = "";
            contentSet[3] = "";
            contentSet[4] = "";
            contentSet[5] = "";

            for( int i=0; i<cursor.getCount(); i++ ){
                contentSet[0] += cursor.getString(0)+"@";
                contentSet[1] += cursor.getString(1)+"@";
                contentSet[2] += cursor.getString(2)+"@";
                contentSet[3] += cursor.getString(3)+"@";
                contentSet[4] += cursor.getString(4)+"@";
                contentSet[5] += deviceId+"@";
                cursor.moveToNext();
            }
            // Each string got one '@' per row, and there is at least one row, so dropping the last
            // character removes only the trailing separator.
            contentSet[0] = contentSet[0].substring(0, contentSet[0].length()-1);
            contentSet[1] = contentSet[1].substring(0, contentSet[1].length()-1);
            contentSet[2] = contentSet[2].substring(0, contentSet[2].length()-1);
            contentSet[3] = contentSet[3].substring(0, contentSet[3].length()-1);
            contentSet[4] = contentSet[4].substring(0, contentSet[4].length()-1);
            contentSet[5] = contentSet[5].substring(0, contentSet[5].length()-1);
        }

        db.close();
        return contentSet;
    }

    /**
     * 해당 uxid의 passivity 북마크 모두 삭제
     */
    public int deletePassivityBookmark( String uxid ) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes only 'passivity' rows whose uxid matches exactly; rows with uxid '' stay. The
        // method returns 0 whatever number of rows was deleted.
        db.delete("bookmark_list",
                "uxid = ? AND bookmarkType = 'passivity' ",
                new String[]{ uxid }
        );
        db.close();
        return 0;
    }
}
