/*
 * Stand-in for LitePal (org.litepal), which no registry here serves: the members that the app calls,
 * written from its callers. Models are stored for real in SQLite, one table per class, one column per
 * field (see LitePalSupport).
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.LitePalSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class LitePal {
    /**
     * A fixed database file name here, unlike LitePal, which reads the database name, version and
     * mapped classes from litepal.xml in the app's assets.
     */
    private static final String DB_NAME = "litepal.db";
    private static Context context;
    private static SQLiteDatabase database;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        database = null;
        LitePalSupport.resetTables();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            if (context == null) {
                throw new IllegalStateException("LitePal.initialize(Context) was not called");
            }
            database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            LitePalSupport.resetTables();
        }
        return database;
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        if (ids == null || ids.length == 0) {
            return new FluentQuery().find(modelClass);
        }
        StringBuilder in = new StringBuilder("id in (");
        String[] args = new String[ids.length + 1];
        for (int i = 0; i < ids.length; i++) {
            in.append(i == 0 ? "?" : ",?");
            args[i + 1] = String.valueOf(ids[i]);
        }
        args[0] = in.append(")").toString();
        return new FluentQuery().where(args).find(modelClass);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        return new FluentQuery().findFirst(modelClass);
    }

    public static int count(Class<?> modelClass) {
        return new FluentQuery().count(modelClass);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = LitePalSupport.table(modelClass);
        return db.delete(LitePalSupport.tableName(modelClass), whereClause(conditions), whereArgs(conditions));
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        SQLiteDatabase db = LitePalSupport.table(modelClass);
        return db.update(LitePalSupport.tableName(modelClass), values, whereClause(conditions), whereArgs(conditions));
    }

    public static <T extends LitePalSupport> boolean saveAll(Collection<T> models) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (T model : models) {
                if (!model.save()) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    static String whereClause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static String[] whereArgs(String[] conditions) {
        if (conditions == null || conditions.length < 2) {
            return null;
        }
        return Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** A query built step by step: where, order, limit, offset, then find, findFirst or count. */
    public static class FluentQuery {
        private String[] conditions;
        private String order;
        private String limit;
        private String offset;

        public FluentQuery where(String... conditions) {
            this.conditions = conditions;
            return this;
        }

        public FluentQuery order(String order) {
            this.order = order;
            return this;
        }

        public FluentQuery limit(int limit) {
            this.limit = String.valueOf(limit);
            return this;
        }

        public FluentQuery offset(int offset) {
            this.offset = String.valueOf(offset);
            return this;
        }

        /**
         * LitePal's FluentQuery also has select to pick columns; this one has none, so find always
         * reads every column of each matching row.
         */
        public <T> List<T> find(Class<T> modelClass) {
            String lim = limit;
            if (offset != null) {
                lim = offset + "," + (limit == null ? "-1" : limit);
            }
            SQLiteDatabase db = LitePalSupport.table(modelClass);
            android.database.Cursor cursor = db.query(LitePalSupport.tableName(modelClass), null,
                    whereClause(conditions), whereArgs(conditions), null, null, order, lim);
            List<T> result = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    result.add(LitePalSupport.fromCursor(modelClass, cursor));
                }
            } finally {
                cursor.close();
            }
            return result;
        }

        public <T> T findFirst(Class<T> modelClass) {
            limit = "1";
            if (order == null) {
                order = "id asc";
            }
            List<T> list = find(modelClass);
            return list.isEmpty() ? null : list.get(0);
        }

        public int count(Class<?> modelClass) {
            SQLiteDatabase db = LitePalSupport.table(modelClass);
            android.database.Cursor cursor = db.query(LitePalSupport.tableName(modelClass), new String[]{"count(1)"},
                    whereClause(conditions), whereArgs(conditions), null, null, null);
            try {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }
    }
}
