// Stand-in for the LitePal ORM (org.litepal): a small working ORM over Android SQLite, with the members this app calls.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One table a model class, named after the class in lower case, with an autoincrement id and a
 * column for each field (String as TEXT, numbers as INTEGER). Conditions are SQL where clauses
 * whose '?' are bound to the values after them. Async calls answer on the main looper.
 */
public class LitePal {
    private static Context sContext;
    private static SQLiteDatabase sDatabase;
    private static final Set<String> sTables = new HashSet<>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Uses the database of this context from now on. */
    public static synchronized void initialize(Context context) {
        sContext = context.getApplicationContext();
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
            sTables.clear();
        }
    }

    static synchronized SQLiteDatabase database() {
        if (sDatabase == null) {
            // Always litepal.db; LitePal takes the name and version from litepal.xml, which this
            // stub ignores.
            sDatabase = sContext.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        return sDatabase;
    }

    static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The table of a model class, created on first use. */
    static synchronized String table(Class<?> cls) {
        String table = cls.getSimpleName().toLowerCase(Locale.ROOT);
        // Created once from the fields and never altered; LitePal builds and upgrades tables from
        // litepal.xml's mappings.
        if (sTables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(cls)) {
                sql.append(", ").append(field.getName().toLowerCase(Locale.ROOT))
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER");
            }
            database().execSQL(sql.append(')').toString());
        }
        return table;
    }

    /** Saves the model as a new row (LitePalSupport.save). */
    public static long insert(Object model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : fields(model.getClass())) {
            Object value = field.get(model);
            // Every value goes in as text; LitePal stores a boolean as 1 or 0 and sets the new id
            // on the model, which this stub does not.
            values.put(field.getName().toLowerCase(Locale.ROOT), value == null ? null : value.toString());
        }
        System.out.println("  LitePal.save " + table(model.getClass()) + " " + values);
        return database().insert(table(model.getClass()), null, values);
    }

    static <T> List<T> find(Class<T> cls, String[] conditions) throws ReflectiveOperationException {
        List<T> result = new ArrayList<>();
        try (Cursor cursor = database().query(table(cls), null, whereClause(conditions), args(conditions),
                null, null, "id")) {
            while (cursor.moveToNext()) {
                T model = cls.getDeclaredConstructor().newInstance();
                for (Field field : fields(cls)) {
                    int column = cursor.getColumnIndexOrThrow(field.getName().toLowerCase(Locale.ROOT));
                    if (field.getType() == String.class) {
                        field.set(model, cursor.getString(column));
                    } else if (field.getType() == long.class) {
                        field.setLong(model, cursor.getLong(column));
                    } else {
                        field.setInt(model, cursor.getInt(column));
                    }
                }
                result.add(model);
            }
        }
        return result;
    }

    private static String whereClause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    public static int count(Class<?> modelClass) {
        return (int) DatabaseUtils.queryNumEntries(database(), table(modelClass));
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static UpdateOrDeleteExecutor deleteAllAsync(final Class<?> modelClass, final String... conditions) {
        return new UpdateOrDeleteExecutor(new UpdateOrDeleteExecutor.Action() {
            @Override
            public int run() {
                // Deletes on the main looper; LitePal deletes on a background thread.
                return database().delete(table(modelClass), whereClause(conditions), args(conditions));
            }
        });
    }
}
