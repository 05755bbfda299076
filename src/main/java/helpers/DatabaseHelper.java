/*
 * Wraps one SQLite database so callers can run raw SQL text and get JSON rows, a success flag, or
 * the key value after an insert. The caller must set createStatements before the helper first
 * opens the database and must set database and context by hand. execute chooses its path from
 * keywords in the query text. getPrimaryKey reuses execute to read the table's columns and then
 * queries the handle directly. onUpgrade points database at the handle being opened, drops the
 * user tables and re-runs onCreate.
 */
package helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DatabaseHelper extends SQLiteOpenHelper{

    /**
     * onCreate runs these in array order on first creation and again after every version change,
     * so they must be assigned before the first open.
     */
    public String[] createStatements;
    /**
     * execute and getPrimaryKey only use this handle, not the one passed to the open callbacks.
     */
    public SQLiteDatabase database;
    public String databaseName;
    public Context context;
    public final static int DEFAULT_FLAGS = SQLiteDatabase.OPEN_READWRITE;

    public final String getDatabaseFilePath(){
        // The lib folder is created under the code cache directory, but the returned database path
        // sits directly in that directory, not inside lib.
        File lib = new File(context.getCodeCacheDir() + "/lib");
        if(!lib.exists()) lib.mkdir();
        return context.getCodeCacheDir() + "/" + databaseName;
    }

    /**
     * Reads the column list through execute, finds the column whose pk field is "1", selects that
     * column for every row and returns its value from the last row, or "" when no column matches.
     */
    public final String getPrimaryKey(String table){
        JSONArray data = (JSONArray) execute("pragma table_info("+table+")");
        if(data.length() > 0){
            int length = data.length();
            for(int i = 0; i < length; i++){
                try{
                    JSONObject column = data.getJSONObject(i);
                    String name = column.getString("name");
                    // execute turns every value into a string, so pk is compared as text, and only
                    // the column numbered 1 in the key counts.
                    if(column.getString("pk").equals("1")){
                        Cursor q = database.rawQuery("select "+name+" from "+table, null);
                        q.moveToLast();
                        // the query selects only the key column
                        String key = q.getString(0);
                        q.close();
                        return key;
                    }
                }catch(JSONException ignored){}

            }
        }
        return "";
    }

    /**
     * Execute raw queries
     * @param query the query to execute
     * @return the rows as a JSONArray for select and pragma queries, the last primary key for inserts,
     * otherwise true if the statement ran and false if it failed*/
    public final Object execute(String query){
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        // The match is on substrings anywhere in the text, and this branch is tested first, so a
        // query such as "insert into t select ..." returns rows here and never reports a key.
        if(lowerQuery.contains("select") | lowerQuery.contains("pragma")){
            JSONArray data = new JSONArray();
            try{
                Cursor cursor = database.rawQuery(query, null);
                if(cursor.moveToFirst()){
                    do{
                        try{
                            JSONObject row = new JSONObject();
                            int cCount = cursor.getColumnCount();
                            for(int i = 0; i < cCount; i++){
                                row.put(cursor.getColumnName(i), cursor.getString(i));
                            }
                            data.put(row);
                        }catch(JSONException ignored){}
                    }while(cursor.moveToNext());
                }
                cursor.close();
            }catch(Exception e){
                log(e.toString());
            }
            return data;
        }else if(lowerQuery.contains("insert")){
            try{
                database.execSQL(query);
            }catch(SQLException e){
                log(e.toString());
                return false;
            }
            while(query.contains("  ")) query = query.replace("  ", " ");
            String table = query.substring(query.toLowerCase(Locale.ROOT).lastIndexOf("into ") + 5).split(" ")[0];
            if(table.contains("(")) table = table.substring(0, table.lastIndexOf("("));
            return getPrimaryKey(table.trim());
        }else{
            try{
                database.execSQL(query);
            }catch(SQLException e){
                log(e.toString());
                return false;
            }
        }
        return true;
    }

    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public final void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // An exception from any statement stops the loop, and the statements after it are not run.
        for(int i = 0; i < createStatements.length; i++){
            db.execSQL(createStatements[i]);
        }
    }

    /**
     * Any version change drops every table but SQLite's own and recreates the schema, so all stored
     * rows are lost.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // You may need to modify the upgrade procedure if modifying your database.
        if (oldVersion != newVersion) {
            // execute reads database, which its caller sets only once this open returns
            database = db;

            // Each row has one "name" key, because only that column is selected.
            JSONArray tables = (JSONArray) execute("SELECT name FROM sqlite_master WHERE type='table'");
            if(tables.length() > 0){
                for(int i = 0; i < tables.length(); i++){
                    try{
                        JSONObject table = tables.getJSONObject(i);
                        String name = table.getString("name");
                        // SQLite's own tables, such as sqlite_sequence, can't be dropped
                        if(name.startsWith("sqlite_")) continue;
                        db.execSQL("drop table if exists " + name);
                    }catch(JSONException ignored){}
                }
            }
            // Rebuilds the schema on the same handle, so the new tables are empty.
            onCreate(db);
        }
    }

    /**
     * The tag is the upper-cased full class name plus " DATALOG", for example
     * "HELPERS.DATABASEHELPER DATALOG".
     */
    public static void log(String msg){
        Log.i(DatabaseHelper.class.getName().toUpperCase() + " DATALOG", msg);
    }
}
