/*
 * Stand-in for the LitePal ORM's entry point, which no registry serves: keeps the application
 * context and opens the app's one SQLite database for DataSupport. Own code, written from the callers.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LitePal {
    /**
     * The database name is fixed here, while real LitePal reads the database name and version from
     * assets/litepal.xml.
     */
    private static final String DB_NAME = "smartfurniture.db";

    private static Context context;
    private static SQLiteDatabase database;

    // Application.onCreate 里调用一次
    public static synchronized void initialize(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        // 换了 context（例如测试里新的 Application）就重新打开数据库
        if (database != null) {
            database.close();
            database = null;
        }
    }

    // DataSupport 用的数据库，第一次用时打开
    public static synchronized SQLiteDatabase getDatabase() {
        if (context == null) {
            throw new IllegalStateException("LitePal.initialize(context) has not been called");
        }
        if (database == null || !database.isOpen()) {
            database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        }
        return database;
    }
}
