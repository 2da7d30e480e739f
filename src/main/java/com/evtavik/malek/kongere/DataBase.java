/*
 * Keeps two local SQLite tables through SQLiteOpenHelper: shopbag holds items waiting to be bought
 * and owened holds items with a stored file address. Every public method opens its own database
 * handle, runs one insert, delete or query, and closes the handle before returning, so callers
 * share no open connection or cursor. Errors are swallowed: inserts report "-1", existence checks
 * report false, and readers return whatever they built before the error. Rows are exchanged as
 * shopitem objects, while getshopcodes and the owened lookups return plain strings keyed by pid or
 * fileadd.
 */
package com.evtavik.malek.kongere;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DataBase extends SQLiteOpenHelper
{

    Context ctx;
    /**
     * The file name and Version feed the SQLiteOpenHelper constructor; raising Version makes the
     * framework call onUpgrade on an existing database.
     */
    private static final String DataBaseName = "pdb.db";
    private static final int Version = 19;
    public DataBase(Context context) {
        super(context, DataBaseName, null, Version);
        ctx = context;
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        String query;

        // desc is bracketed because DESC is an SQL keyword; AUTOINCREMENT keeps ids from being
        // reused after rows are deleted, so an id passed to clearshopitemm never names a later
        // item.
        query =
                "CREATE TABLE shopbag (\n" +
                        "    id    INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                        "                  UNIQUE,\n" +
                        "    ptype INTEGER NOT NULL,\n" +
                        "    price INTEGER NOT NULL,\n" +
                        "    name  STRING NOT NULL,\n" +
                        "    code  STRING NOT NULL, \n" +
                        "    pid  int NOT NULL, \n" +
                        "    [desc]  STRING \n" +
                        ");\n";
        sqLiteDatabase.execSQL(query);


        // pid is declared STRING here while shopbag declares it int; getowned still reads it with
        // getInt.
        query =
                "CREATE TABLE owened (\n" +
                        "    id       INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                        "    fileadd  STRING  ,\n" +
                        "    name     STRING  NOT NULL,\n" +
                        "    code     STRING  NOT NULL,\n" +
                        "    pid      STRING  NOT NULL,\n" +
                        "    ProductFileID      STRING  NOT NULL,\n" +
                        "    ptype INTEGER NOT NULL\n" +
                        ");\n";
        sqLiteDatabase.execSQL(query);

    }

    /**
     * Ignores both version numbers and rebuilds from scratch, so every upgrade discards all bag
     * and owned rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS shopbag");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS owened");
        onCreate(sqLiteDatabase);
    }


    /**
     * Returns the new row id as text. SQLiteDatabase.insert returns -1 when the insert fails, and
     * the catch also yields "-1", so callers see "-1" in both cases.
     */
    public String insertbag(shopitem shi)
    {
        String mm = "-1";
        try
        {
            SQLiteDatabase mydb = this.getWritableDatabase();

            ContentValues cv = new ContentValues();

            cv.put("ptype", shi.ptype);
            cv.put("price", shi.price);
            cv.put("name", shi.name);
            cv.put("code", shi.code);
            cv.put("desc", shi.desc);
            cv.put("pid", shi.pid);

            mm = String.valueOf(mydb.insert("shopbag", null, cv));
            mydb.close();

        }
        catch(Exception exs)
        {
            mm = "-1";
        }

        return mm;
    }


    /**
     * Same pattern as insertbag for the owened table; a null fileadd is accepted because that
     * column has no NOT NULL.
     */
    public String insertfile(shopitem shi)
    {
        String mm = "-1";
        try
        {
            SQLiteDatabase mydb = this.getWritableDatabase();

            ContentValues cv = new ContentValues();

            cv.put("ptype", shi.ptype);
            cv.put("ProductFileID", shi.ProductFileID);
            cv.put("name", shi.name);
            cv.put("code", shi.code);
            cv.put("fileadd", shi.fileadd);
            cv.put("pid", shi.pid);

            mm = String.valueOf(mydb.insert("owened", null, cv));
            mydb.close();

        }
        catch(Exception exs)
        {
            mm = "-1";
        }

        return mm;
    }


    /**
     * count(*) always returns exactly one row, so the loop runs once; true means at least one bag
     * row, and any exception reports false.
     */
    public boolean hasshop()
    {

        Boolean data = false;
        try {
            String selectQuery = "SELECT count(*) as cc FROM " + "shopbag" + " ";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);


            if (cursor.moveToFirst()) {
                do {


                    if (cursor.getInt(cursor.getColumnIndex("cc")) == 0) {
                        data = false;
                    } else {
                        data = true;
                    }


                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

        } catch (Exception ex) {
            data = false;
        }


        return data;

    }

    public boolean hasshoped(String Pid)
    {

        Boolean data = false;
        try {
            // The pid is bound as a parameter rather than concatenated; the result is true when
            // one or more bag rows carry that pid.
            String selectQuery = "SELECT count(*) as cc FROM " + "shopbag" + " where pid = ?";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{Pid});


            if (cursor.moveToFirst()) {
                do {


                    if (cursor.getInt(cursor.getColumnIndex("cc")) == 0) {
                        data = false;
                    } else {
                        data = true;
                    }


                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

        } catch (Exception ex) {
            data = false;
        }


        return data;

    }



    /**
     * Builds one shopitem per bag row. On an exception the partly filled list is returned, so an
     * empty list can mean either no rows or a failure.
     */
    public ArrayList<shopitem> getshop()
    {
        ArrayList<shopitem> data = new ArrayList<shopitem>();
        try {
            String selectQuery = " select * from " + "shopbag" + " ";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);


            if (cursor.moveToFirst()) {
                do {
                    shopitem item = new shopitem();
                    item.id = cursor.getInt(cursor.getColumnIndex("id"));
                    item.ptype = cursor.getInt(cursor.getColumnIndex("ptype"));
                    item.price = cursor.getInt(cursor.getColumnIndex("price"));
                    item.name = cursor.getString(cursor.getColumnIndex("name"));
                    item.code = cursor.getString(cursor.getColumnIndex("code"));
                    item.desc = cursor.getString(cursor.getColumnIndex("desc"));

                    data.add(item);


                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

        } catch (Exception ex) {
        }


        return data;

    }

    /**
     * Removes all bag rows; errors are ignored, so callers cannot tell whether anything was
     * deleted.
     */
    public void clearshop()
    {
        try
        {
            SQLiteDatabase mydb = this.getWritableDatabase();

            mydb.execSQL("delete from shopbag");

            mydb.close();

        }
        catch (Exception exs)
        {

        }

    }

    /**
     * Deletes every bag row with this pid, which may be several if the same product was added more
     * than once.
     */
    public void clearshopitem(String pid)
    {
        try
        {
            SQLiteDatabase mydb = this.getWritableDatabase();

            mydb.execSQL("delete from shopbag where pid = ?", new Object[]{pid});

            mydb.close();

        }
        catch (Exception exs)
        {

        }

    }

    /**
     * Deletes at most one row, addressed by its primary key id.
     */
    public void clearshopitemm(String id)
    {
        try
        {
            SQLiteDatabase mydb = this.getWritableDatabase();

            mydb.execSQL("delete from shopbag where id = ?", new Object[]{id});

            mydb.close();

        }
        catch (Exception exs)
        {

        }

    }


    /**
     * Joins the pid of every bag row with commas. Example: pids 4 and 9 build "4,9," and the
     * trailing comma is cut to return "4,9"; an empty bag or a failure returns "".
     */
    public String getshopcodes() {
        StringBuilder data = new StringBuilder();
        try {
            String selectQuery = " select * from " + "shopbag" + " ";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);


            if (cursor.moveToFirst()) {
                do {

                    data.append(cursor.getInt(cursor.getColumnIndex("pid")) + ",");


                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

        } catch (Exception ex) {
        }


        // The length check keeps substring from being called with an end index of -1 on an empty
        // builder.
        if (data.length() != 0)
        {
            return data.substring(0,data.length() - 1);
        }
        else
        {
            return data.toString();
        }



    }






    /**
     * Only the first matching row is used and no match returns "". fileadd may be NULL, and
     * StringBuilder.append of a null String appends "null", so a row without an address yields
     * "null".
     */
    public String getfileadd(String pid)
    {
        StringBuilder data = new StringBuilder();
        try {
            String selectQuery = " select fileadd from owened where pid = ?";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{pid});




            if (cursor.moveToFirst()) {

                data.append(cursor.getString(cursor.getColumnIndex("fileadd")));

            }
            cursor.close();
            db.close();

        } catch (Exception ex) {
        }


        return data.toString();
    }


    /**
     * Reverse lookup from file address to name, again first match only, and "" when none is found.
     */
    public String getfilename(String fileadd)
    {
        StringBuilder data = new StringBuilder();
        try {
            String selectQuery = " select name from owened where fileadd = ?";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{fileadd});




            if (cursor.moveToFirst()) {

                data.append(cursor.getString(cursor.getColumnIndex("name")));

            }
            cursor.close();
            db.close();

        } catch (Exception ex) {
        }


        return data.toString();
    }



    /**
     * Removes every owened row with that pid.
     */
    public void deletefile(String pid)
    {
        try
        {
            SQLiteDatabase mydb = this.getWritableDatabase();

            mydb.execSQL("delete from owened where pid = ?", new Object[]{pid});

            mydb.close();

        }
        catch (Exception exs)
        {

        }

    }


    /**
     * Reads all owened rows and filters in Java rather than in SQL. An empty search keeps every
     * row; otherwise a row is kept when name or code contains the search text case-sensitively,
     * e.g. "ab" keeps code "xab1" but not "XAB1".
     */
    public ArrayList<shopitem> getowned(String serach)
    {
        ArrayList<shopitem> data = new ArrayList<shopitem>();
        try {
            String selectQuery = " select * from " + "owened" + " ";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    shopitem item = new shopitem();
                    item.pid = cursor.getInt(cursor.getColumnIndex("pid"));
                    item.ptype = cursor.getInt(cursor.getColumnIndex("ptype"));
                    item.name = cursor.getString(cursor.getColumnIndex("name"));
                    item.code = cursor.getString(cursor.getColumnIndex("code"));
                    item.ProductFileID = cursor.getString(cursor.getColumnIndex("ProductFileID"));

                    if (serach.equals("")) {
                        data.add(item);
                    } else {
                        if (item.name.contains(serach) || item.code.contains(serach))
                            data.add(item);
                    }


                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

        } catch (Exception ex) {
        }


        return data;

    }




}
