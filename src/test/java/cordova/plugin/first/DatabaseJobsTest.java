/*
 * Drives the plugin's database actions end to end through CordovaHost and checks the answers the
 * page sees. createDB builds a database from a schema string, while createDBF and createDBZ copy a
 * prepared database from assets. execSql answers inserts with row ids, updates with true or false
 * and selects with JSON rows. Each test starts its own host.
 */
package cordova.plugin.first;

import static cordova.plugin.first.JobsTest.error;
import static cordova.plugin.first.JobsTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import helpers.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** createDB, createDBF, createDBZ and execSql, sent through the start as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {

    /** What execSql answered, as the text the page gets. */
    static String sql(CordovaHost host, String query) throws Exception {
        // execSql answers every outcome as a string, so ok's JSON text is quoted and nextValue
        // unquotes it; a number or array here would fail the cast.
        return (String) new JSONTokener(ok(host.exec("execSql", new JSONArray().put(query).toString()))).nextValue();
    }

    @Test
    public void createDBRunsTheSchemaAndExecSqlAnswersRowsKeysAndStatus() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // Before any database is opened, execSql answers an error.
        assertEquals("\"No database.\"", error(host.exec("execSql", "[\"select 1\"]")));
        // createDB answers the number 1, whereas createDBF and createDBZ answer the string "1".
        assertEquals("1", ok(host.exec("createDB", "[\"app.db\", \"create table t(id integer primary key autoincrement, name text)\"]")));
        // An insert answers the new rowid as text: 1, then 2.
        assertEquals("1", sql(host, "insert into t (name) values ('a')"));
        assertEquals("2", sql(host, "insert into t(name) values ('b')"));
        assertEquals("true", sql(host, "update t set name = 'c' where id = 2"));
        // An update on a missing table answers false rather than an error.
        assertEquals("false", sql(host, "update nope set name = 'c'"));
        // Every column value comes back as a string, ids included.
        assertEquals("[{\"id\":\"1\",\"name\":\"a\"},{\"id\":\"2\",\"name\":\"c\"}]", sql(host, "select * from t order by id"));
        // Upper-case keywords are recognized as well, which gives row id 3.
        assertEquals("3", sql(host, "INSERT INTO t (name) VALUES ('d')"));
        assertEquals("[{\"name\":\"d\"}]", sql(host, "SELECT name FROM t WHERE id = 3"));
        assertEquals("\"Expected one non-empty string argument.\"", error(host.exec("execSql", "[\"\"]")));
        // a new version drops the tables and runs the schema again
        assertEquals("1", ok(host.exec("createDB", "[\"up.db\", \"create table v(id integer primary key autoincrement)\"]")));
        // Opening up.db again as version 2, with table u as its schema, upgrades it: v is gone,
        // while sqlite_sequence, which SQLite made for v's autoincrement, stays.
        DatabaseHelper upgraded = new DatabaseHelper(host.activity, "up.db", null, 2);
        upgraded.createStatements = new String[]{"create table u(id integer primary key)"};
        upgraded.database = upgraded.getWritableDatabase();
        assertEquals("[{\"name\":\"sqlite_sequence\"},{\"name\":\"u\"}]", upgraded.execute("select name from sqlite_master where type = 'table'").toString());
    }

    @Test
    public void createDBFCopiesTheAssetOnceAndOpensItOnEveryStart() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        assertEquals("\"1\"", ok(host.exec("createDBF", "[\"plants.db\"]")));
        // Row id 3 shows that the asset already holds two rows, fern and moss.
        assertEquals("3", sql(host, "insert into plant(name) values ('ivy')"));
        // a second start finds the file and opens it, rows and all
        assertEquals("\"1\"", ok(host.exec("createDBF", "[\"plants.db\"]")));
        assertEquals("[{\"name\":\"fern\"},{\"name\":\"moss\"},{\"name\":\"ivy\"}]", sql(host, "select name from plant order by id"));
    }

    @Test
    public void createDBZTakesTheEntryOutOfTheZipAsset() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        assertEquals("\"1\"", ok(host.exec("createDBZ", "[\"plants.db\", \"plants.zip\"]")));
        assertEquals("[{\"name\":\"fern\"},{\"name\":\"moss\"}]", sql(host, "select name from plant order by id"));
    }

    @Test
    public void aMissingAssetOrEntryAnswersTheFailure() throws Exception {
        CordovaHost host = CordovaHost.start(null);
        // A missing asset answers 0 as a success, with a toast that names it.
        assertEquals("0", ok(host.exec("createDBF", "[\"none.db\"]")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("none.db"));
        // A missing entry and a missing zip fail the same way.
        assertEquals("0", ok(host.exec("createDBZ", "[\"none.db\", \"plants.zip\"]")));
        assertEquals("0", ok(host.exec("createDBZ", "[\"plants.db\", \"none.zip\"]")));
    }
}
