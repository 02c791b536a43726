/*
 * Builds and migrates the app's local SQLite store through SQLiteOpenHelper. getInstance hands out
 * one shared helper built on the application context. SQLiteOpenHelper then calls onCreate for a
 * new database file, which makes every table in its current shape. For an existing file whose
 * stored schema version is below 66 it calls onUpgrade instead, which walks the version-guarded
 * steps in order. The Context kept in the helper serves the upgrade steps that raise the AppUtils
 * new-sync flag and the one that removes stored accounts and logs out of LoginManager.
 */
package app.cards;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.facebook.login.LoginManager;
import com.synera.cards.yaowarat.R;

/**
 * Holds schema only; no queries run here, so callers get SQLiteDatabase handles from the inherited
 * getReadableDatabase and getWritableDatabase.
 */
public class CardDatabase extends SQLiteOpenHelper {

    public static final int UNSET = 0;
    /**
     * File name handed to SQLiteOpenHelper, which keeps the database under the app's database
     * directory with this name.
     */
    public static final String DATABASE_NAME = "card.db";
    /**
     * Kept for onUpgrade, which needs it for AppUtils.setNewSync, AccountManager and resource
     * lookups.
     */
    private Context context;
    /**
     * Shared helper returned by getInstance; null until the first call.
     */
    private static CardDatabase instance;

    /**
     * Creates the helper on the first call and returns the same one afterwards, so callers share
     * one helper. It stores the application context rather than the one passed in, so an Activity
     * given here is not held for the life of the process.
     */
    public static CardDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CardDatabase(context.getApplicationContext());
        }

        return instance;
    }

    public CardDatabase(Context context) {
        // 66 is the schema version stored in the file. When it is higher than the stored value,
        // SQLiteOpenHelper calls onUpgrade with the stored value as oldVersion. A fresh file goes
        // to onCreate instead and is stamped 66.
        super(context, DATABASE_NAME, null, 66);
        this.context = context;
    }

    /**
     * Runs only when the database file does not exist yet, and never together with onUpgrade for
     * the same open. It must produce the same shape that onUpgrade builds step by step from an old
     * file, so a column added in a new upgrade step also has to appear in the matching table here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The trailing numbers count zero-based column positions, e.g. created is 5 and ooi_id is
        // 30. card_id is the primary key, so a plain insert of a second row with the same id fails
        // with a constraint error unless a conflict strategy replaces it.
        String CREATE_CONVERSATION_TABLE = "CREATE TABLE card(" +
                "card_id TEXT NOT NULL PRIMARY KEY," +//0
                "card_type INTEGER," +//1
                "cat_id INTEGER," +//2
                "category TEXT," +//3
                "changed INTEGER," +
                "created INTEGER," +//5
                "expire_date INTEGER," +
                "flag INTEGER," +
                "images_id TEXT," +
                "name TEXT," +
                "status TEXT," +//10
                "tel TEXT," +
                "thumb_id TEXT," +
                "unique_id INTEGER," +
                "unread_feeds INTEGER DEFAULT 0," +
                "url TEXT," +//15
                "card_description TEXT," +
                "pin INTEGER DEFAULT 0," +
                "has_helpdesk BOOLEAN DEFAULT 0," +
                "has_shop BOOLEAN DEFAULT 0," +
                "has_shop_buy BOOLEAN DEFAULT 0," +// 20
                "has_coupon BOOLEAN DEFAULT 0," +
                "has_self_redeem BOOLEAN DEFAULT 0," +
                "has_comment BOOLEAN DEFAULT 1," +
                "has_point BOOLEAN DEFAULT 0," +
                "has_offlinepoint BOOLEAN DEFAULT 0," + //25
                "has_commentpost BOOLEAN DEFAULT 0," +
                "has_referer BOOLEAN DEFAULT 0," +
                "has_plastic BOOLEAN DEFAULT 0," +
                "has_credits BOOLEAN DEFAULT 0," +
                "ooi_id TEXT," + //30
                "tags TEXT," +//31
                "nears INTEGER DEFAULT 0," +//32
                "noti INTEGER DEFAULT 0," +//33
                "mnoti INTEGER DEFAULT 0," +//34
                "hide INTEGER DEFAULT 0," +//35
                "mhide INTEGER DEFAULT 0," +//36
                "img_update TEXT," +//37
                "level_id TEXT," +//38
                "type_coupon INTEGER DEFAULT 0," + //39
                "sscreated INTEGER," +//40
                "branch TEXT," +//41
                "menu_config TEXT," +//42
                "unread_app_feeds INTEGER DEFAULT 0," +
                "unread_app_helpdesk INTEGER DEFAULT 0," +
                "type_point INTEGER DEFAULT 0" +
                ");";
        // execSQL runs a single statement, which is why each CREATE TABLE is built and sent on its
        // own.
        db.execSQL(CREATE_CONVERSATION_TABLE);

        // Images are keyed by image_id, and fid must also be unique and non-null, so two rows
        // sharing an fid are rejected even with different image_ids. card_id ties an image to a
        // card row by value only; no foreign key is declared, so deleting a card leaves its image
        // rows in place.
        String CREATE_IMG_TABLE = "CREATE TABLE image(" +
                "image_id TEXT NOT NULL PRIMARY KEY," +
                "fid TEXT not null unique, " +
                "img_url TEXT NOT NULL, " +
                "img BLOB, " +
                "card_id TEXT," +
                "local_id INTEGER," +
                "defaultOrder INTEGER, " +
                "img_order INTEGER," +
                "status TEXT" +
                ");";
        db.execSQL(CREATE_IMG_TABLE);

        // Feed rows per card. liked, commented, like_count, comment_count and mliked are the
        // columns that the version 27 and 28 upgrade steps add to older files.
        String FEED_TABLE = "CREATE TABLE feeds(" +
                "feed_id TEXT NOT NULL PRIMARY KEY," +//0
                "card_id TEXT," +//1
                "detail TEXT," +
                "expired INTEGER," +
                "created INTEGER," +
                "image TEXT," +//5
                "source_id TEXT ," +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT," +
                "status TEXT," + //10
                "type TEXT," +
                "readed INTEGER," +
                "liked BOOLEAN DEFAULT 0," +
                "commented BOOLEAN DEFAULT 0," +
                "like_count INTEGER DEFAULT 0," +//15
                "comment_count INTEGER DEFAULT 0," +
                "mliked INTEGER DEFAULT 0" +
                ");";
        db.execSQL(FEED_TABLE);


        // Same leading columns as feeds but without the like and comment counters; no upgrade step
        // alters this table.
        String FEED_COMMENT_TABLE = "CREATE TABLE feedscomment(" +
                "feed_id TEXT NOT NULL PRIMARY KEY," +//0
                "card_id TEXT," +//1
                "detail TEXT," +
                "expired INTEGER," +
                "created INTEGER," +
                "image TEXT," +//5
                "source_id TEXT," +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT," +
                "status TEXT," + //10
                "type TEXT," +
                "readed INTEGER" +
                ");";
        db.execSQL(FEED_COMMENT_TABLE);

        // feedscoupon and the two tables after it declare the same 27 columns in the same order.
        // Defaults apply to columns an insert leaves out: use_date, live_begin and received start
        // at -1; total and avaiable start at 1; used, limit_no and duration start at 0.
        String FEED_COUPON_TABLE = "CREATE TABLE feedscoupon(" +
                "feed_id TEXT NOT NULL PRIMARY KEY," +//0
                "card_id TEXT," +//1
                "detail TEXT," +
                "expired INTEGER," +
                "created INTEGER," +
                "updated INTEGER," +//5
                "image TEXT," +
                "source_id TEXT," +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT," +//10
                "status TEXT," +
                "type TEXT," +
                "readed INTEGER," +
                "used INTEGER DEFAULT 0," +
                "limit_no  INTEGER default 0," +//15
                "limited BOOLEAN DEFAULT 0," +
                "useflag INTEGER default 127," +
                "begin_date INTEGER," +
                "total INTEGER default 1," + //19
                "avaiable default 1," +
                "pass_code Text," +
                "use_date INTEGER default -1,"+
                "duration INTEGER default 0,"+
                "duration_type TEXT,"+ //24
                "live_begin INTEGER default -1,"+
                "received INTEGER default -1"+
                ");";
        db.execSQL(FEED_COUPON_TABLE);

        String FEED_COUPON_VALID_TABLE = "CREATE TABLE feedscoupon_valid(" +
                "feed_id TEXT NOT NULL PRIMARY KEY," +//0
                "card_id TEXT," +//1
                "detail TEXT," +
                "expired INTEGER," +
                "created INTEGER," +
                "updated INTEGER," +//5
                "image TEXT," +
                "source_id TEXT," +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT," +//10
                "status TEXT," +
                "type TEXT," +
                "readed INTEGER," +
                "used INTEGER DEFAULT 0," +
                "limit_no  INTEGER default 0," +//15
                "limited BOOLEAN DEFAULT 0," +
                "useflag INTEGER default 127," +
                "begin_date INTEGER," +
                "total INTEGER default 1," + //19
                "avaiable default 1," +
                "pass_code Text," +
                "use_date INTEGER default -1,"+
                "duration INTEGER default 0,"+
                "duration_type TEXT," + //24
                "live_begin INTEGER default -1,"+
                "received INTEGER default -1"+
                ");";
        db.execSQL(FEED_COUPON_VALID_TABLE);

        String FEED_COUPON_INVALID_TABLE = "CREATE TABLE feedscoupon_invalid(" +
                "feed_id TEXT NOT NULL PRIMARY KEY," +//0
                "card_id TEXT," +//1
                "detail TEXT," +
                "expired INTEGER," +
                "created INTEGER," +
                "updated INTEGER," +//5
                "image TEXT," +
                "source_id TEXT," +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT," +//10
                "status TEXT," +
                "type TEXT," +
                "readed INTEGER," +
                "used INTEGER DEFAULT 0," +
                "limit_no  INTEGER default 0," +//15
                "limited BOOLEAN DEFAULT 0," +
                "useflag INTEGER default 127," +
                "begin_date INTEGER," +
                "total INTEGER default 1," + //19
                "avaiable default 1," +
                "pass_code Text," +
                "use_date INTEGER default -1,"+
                "duration INTEGER default 0,"+
                "duration_type TEXT," + //24
                "live_begin INTEGER default -1,"+
                "received INTEGER default -1"+
                ");";
        db.execSQL(FEED_COUPON_INVALID_TABLE);


        String CREATE_CATEGORY_TABLE = "CREATE TABLE categories(" +
                "cat_id TEXT NOT NULL PRIMARY KEY," +
                "name TEXT," +
                "name_th TEXT, " +
                "numcard INTEGER, " +
                "numonline INTEGER)";
        db.execSQL(CREATE_CATEGORY_TABLE);


        // Catalogue of cards available online, keyed by the text _id. The trailing 42 is the
        // zero-based position of statusonline, so the table has 43 columns. publish starts as 'N'
        // when an insert leaves it out.
        String CREATE_CARD_ONLINE_TABLE = "CREATE TABLE cards_online(" +
                "_id TEXT NOT NULL PRIMARY KEY," +
                "name TEXT," +
                "price TEXT," +
                "merchant TEXT," +
                "image TEXT," +
                "category TEXT," +
                "benefits TEXT," +
                "cat_id TEXT," +
                "code TEXT," +
                "created INTEGER," +
                "description TEXT," +
                "expired INTEGER," +
                "greeting_msg TEXT," +
                "merchant_name TEXT," +
                "merchant_tel TEXT," +
                "merchant_url TEXT," +
                "mid TEXT," +
                "need_verify BOOLEAN," +
                "period INTEGER," +
                "status TEXT," +
                "subscribed INTEGER," +
                "has_shop BOOLEAN DEFAULT 0," +
                "has_shop_buy BOOLEAN DEFAULT 0," +
                "updated INTEGER," +
                "has_helpdesk BOOLEAN DEFAULT 0," +
                "verify_code TEXT,"+
                "ordering INTEGER DEFAULT 0,"+
                "referer_code TEXT,"+
                "treferer_code TEXT,"+
                "plastic_code TEXT,"+
                "tplastic_code TEXT,"+
                "plastic_card_img TEXT,"+
                "plastic_card_back_img TEXT,"+
                "level TEXT,"+
                "level_id TEXT,"+
                "branch TEXT,"+
                "ffull BOOLEAN DEFAULT 0,"+
                "self_subscribe BOOLEAN DEFAULT 0,"+
                "ooi_id TEXT,"+
                "tags TEXT,"+
                "img_updated TEXT,"+
                "publish TEXT DEFAULT 'N'," +
                "statusonline TEXT);"; //42
        db.execSQL(CREATE_CARD_ONLINE_TABLE);

        // Scratch blob store. AUTOINCREMENT means the ids of deleted rows are never handed out
        // again.
        String CREATE_LOGO_TABLE = "CREATE TABLE tmp_image(" +
                "_id INTEGER  PRIMARY KEY AUTOINCREMENT," +
                "img BLOB" +
                ");";
        db.execSQL(CREATE_LOGO_TABLE);

        // Comments on a feed, linked through feed_id, with mdelete starting at 0. It is built here
        // in the final shape that the version 29, 30, 48 and 49 upgrade steps reach.
        String CREATE_COMMENT_FEEDS_TABLE = "CREATE TABLE comment_feed(" +
                "_id INTEGER NOT NULL PRIMARY KEY," +
                "created INTEGER," +
                "comment TEXT," +
                "name TEXT," +
                "image TEXT, "+
                "feed_id TEXT, "+
                "uid TEXT,"+
                "mdelete BOOLEAN default 0"+
                ");";
        db.execSQL(CREATE_COMMENT_FEEDS_TABLE);

        db.execSQL(NewsTableSchema.CREATE_NEWS_TABLE);

        // No primary key or unique column, so the same msg_id can be stored more than once;
        // avoiding duplicates is up to the code that writes here.
        db.execSQL("CREATE TABLE cards_msg("+
                "card_id TEXT ," +
                "msg_id TEXT, " +
                "msg TEXT, " +
                "timestamp INTEGER, " +
                "image TEXT, " +
                "usertype TEXT, " +
                "username TEXT, " +
                "status TEXT" +
                ");");
    }

    /**
     * Each step is guarded by oldVersion <= N rather than an exact match, so an old file runs
     * every step from its own version up to 65, top to bottom. For example, a version 47 file runs
     * the 47 step (card level_id and img_update), then 48, 49, 50, 51, 53 and so on to 65. The
     * steps must stay in ascending order, since later steps alter tables that earlier steps
     * create.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 23) {
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN ordering INTEGER Default 0;");
        }
        if (oldVersion <= 24) {
            db.execSQL("ALTER TABLE  card ADD COLUMN ooi_id TEXT;");
            db.execSQL("ALTER TABLE  card ADD COLUMN tags TEXT;");
        }
        if (oldVersion <= 25) {
            db.execSQL("ALTER TABLE  card ADD COLUMN has_point BOOLEAN DEFAULT 0;");
        }
        if (oldVersion <= 26) {
            db.execSQL("ALTER TABLE  card ADD COLUMN has_offlinepoint BOOLEAN DEFAULT 0;");
        }
        if (oldVersion <= 27) {
            db.execSQL("ALTER TABLE feeds  ADD COLUMN liked BOOLEAN DEFAULT 0;");
            db.execSQL("ALTER TABLE feeds  ADD COLUMN commented BOOLEAN DEFAULT 0;");
            db.execSQL("ALTER TABLE feeds  ADD COLUMN like_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE feeds  ADD COLUMN comment_count INTEGER DEFAULT 0;");
        }
        if (oldVersion <= 28) {
            db.execSQL("ALTER TABLE feeds  ADD COLUMN mliked INTEGER DEFAULT 0;");
        }
        // Creates comment_feed with five columns. feed_id, uid and mdelete come from the 30, 48
        // and 49 steps, which is why those must run after this one.
        if( oldVersion <= 29) {
            String CREATE_COMMENT_FEEDS_TABLE = "CREATE TABLE comment_feed(" +
                    "_id INTEGER NOT NULL PRIMARY KEY," +
                    "created INTEGER," +
                    "comment TEXT," +
                    "name TEXT," +
                    "image TEXT" +
                    ");";
            db.execSQL(CREATE_COMMENT_FEEDS_TABLE);
        }
        if( oldVersion <= 30 ) {
            db.execSQL("ALTER TABLE comment_feed ADD COLUMN feed_id TEXT;");
        }
        if(oldVersion <= 31){
            db.execSQL("ALTER TABLE  card ADD COLUMN has_commentpost BOOLEAN DEFAULT 0;");
            // Raises the AppUtils new-sync flag after card gains a column. Not every card step
            // does this: the 32 and 62 steps add card columns without it.
            AppUtils.setNewSync(context, true);
        }
        if(oldVersion <= 32){
            db.execSQL("ALTER TABLE  card ADD COLUMN nears INTEGER DEFAULT 0;");
        }

        if(oldVersion <= 33){
            db.execSQL("ALTER TABLE  card ADD COLUMN type_coupon INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE  card ADD COLUMN type_point INTEGER DEFAULT 0;");
            AppUtils.setNewSync(context, true);
        }

        if(oldVersion <= 34){
            db.execSQL("ALTER TABLE  card ADD COLUMN noti INTEGER DEFAULT 0;");
            AppUtils.setNewSync(context, true);
        }
        if(oldVersion <= 35){
            db.execSQL("ALTER TABLE  card ADD COLUMN mnoti INTEGER DEFAULT 0;");
            AppUtils.setNewSync(context, true);
        }
        if(oldVersion <= 36){
            db.execSQL("ALTER TABLE  card ADD COLUMN hide INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE  card ADD COLUMN mhide INTEGER DEFAULT 0;");
            AppUtils.setNewSync(context, true);
        }
        if (oldVersion <= 37){
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN limit_no INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN limited BOOLEAN DEFAULT 0;");
        }
        if(oldVersion <= 38){
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN useflag INTEGER DEFAULT 127;");
        }
        // Changes no tables: it removes every account of the app's account type and logs out of
        // LoginManager, so a user upgrading from version 39 or older is signed out. removeAccount
        // is started with no callback, so the upgrade does not wait for it to finish.
        if(oldVersion <= 39){
            AccountManager am = AccountManager.get(context);
            Account accounts[] = am.getAccountsByType(context.getResources().getString(R.string.account_type));
            for (int i = 0; i < accounts.length; i++) {
                am.removeAccount(accounts[i], null, null);
            }
            LoginManager.getInstance().logOut();
        }
        if(oldVersion <= 40){
            db.execSQL("ALTER TABLE  card ADD COLUMN sscreated INTEGER DEFAULT 0;");
            AppUtils.setNewSync(context, true);
        }
        if(oldVersion <= 41){
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN begin_date INTEGER DEFAULT 0;");
            AppUtils.setNewSync(context, true);
        }

        if(oldVersion <= 42){
            db.execSQL("ALTER TABLE  card ADD COLUMN has_self_redeem BOOLEAN DEFAULT 0;");
            AppUtils.setNewSync(context, true);
        }
        if(oldVersion <= 43){
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN referer_code TEXT;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN treferer_code TEXT;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN plastic_code TEXT;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN tplastic_code TEXT;");
        }

        if(oldVersion <= 44){
            db.execSQL("ALTER TABLE  card ADD COLUMN has_referer BOOLEAN DEFAULT 0;");
            db.execSQL("ALTER TABLE  card ADD COLUMN has_plastic BOOLEAN DEFAULT 0;");
            AppUtils.setNewSync(context, true);
        }

        if(oldVersion <= 45){
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN plastic_card_img TEXT;");
        }

        if(oldVersion <= 46){
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN level TEXT;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN level_id TEXT;");
        }

        if(oldVersion <= 47){
            db.execSQL("ALTER TABLE  card  ADD COLUMN level_id TEXT;");
            db.execSQL("ALTER TABLE  card  ADD COLUMN img_update TEXT;");
            AppUtils.setNewSync(context, true);
        }

        if(oldVersion <= 48){
            db.execSQL("ALTER TABLE comment_feed  ADD COLUMN uid TEXT;");
        }
        if(oldVersion <= 49){
            db.execSQL("ALTER TABLE comment_feed  ADD COLUMN mdelete BOOLEAN DEFAULT 0;");
        }

        if(oldVersion <= 50){
            db.execSQL("ALTER TABLE cards_online  ADD COLUMN self_subscribe BOOLEAN DEFAULT 0;");
        }

        if(oldVersion <= 51){
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN plastic_card_back_img TEXT;");
        }

        // No separate step exists for 52, so a version 52 file gets branch through this <= 53
        // guard. The same holds for 54 with the <= 55 guard and for 61 with <= 62.
        if(oldVersion <= 53){
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN branch TEXT;");
            db.execSQL("ALTER TABLE  card ADD COLUMN branch TEXT;");
        }

        if(oldVersion <= 55){
            db.execSQL("ALTER TABLE  card ADD COLUMN has_credits BOOLEAN DEFAULT 0;");
            AppUtils.setNewSync(context, true);
        }

        if(oldVersion <= 56){
            db.execSQL("ALTER TABLE feedscoupon  ADD COLUMN total INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE feedscoupon  ADD COLUMN avaiable INTEGER DEFAULT 1;");
        }

        if(oldVersion <= 57){
            db.execSQL("ALTER TABLE feedscoupon  ADD COLUMN updated INTEGER DEFAULT 1;");
        }

        if(oldVersion <= 58){
            db.execSQL("ALTER TABLE  card ADD COLUMN has_shop BOOLEAN DEFAULT 0;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN has_shop BOOLEAN DEFAULT 0;");
            AppUtils.setNewSync(context, true);
        }

        if(oldVersion <= 59){
            db.execSQL("ALTER TABLE  card ADD COLUMN has_shop_buy BOOLEAN DEFAULT 0;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN has_shop_buy BOOLEAN DEFAULT 0;");

            AppUtils.setNewSync(context, true);
        }

        if(oldVersion <= 60){
            db.execSQL("ALTER TABLE  card ADD COLUMN menu_config STRING ;");
            AppUtils.setNewSync(context, true);
        }

        if(oldVersion <= 62){
            db.execSQL("ALTER TABLE  card ADD COLUMN unread_app_feeds INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE  card ADD COLUMN unread_app_helpdesk INTEGER DEFAULT 0;");
        }

        // Brings feedscoupon up to the columns that the valid and invalid tables are created with
        // just below. The exception is received, which the next step adds to all three tables.
        if(oldVersion <= 63){
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN pass_code TEXT;");
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN use_date INTEGER default -1;");
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN duration INTEGER default 0;");
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN duration_type TEXT ;");
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN live_begin INTEGER default -1;");

            String FEED_COUPON_VALID_TABLE = "CREATE TABLE feedscoupon_valid(" +
                    "feed_id TEXT NOT NULL PRIMARY KEY," +//0
                    "card_id TEXT," +//1
                    "detail TEXT," +
                    "expired INTEGER," +
                    "created INTEGER," +
                    "updated INTEGER," +//5
                    "image TEXT," +
                    "source_id TEXT," +
                    "link TEXT," +
                    "pin INTEGER," +
                    "image_url TEXT," +//10
                    "status TEXT," +
                    "type TEXT," +
                    "readed INTEGER," +
                    "used INTEGER DEFAULT 0," +
                    "limit_no  INTEGER default 0," +//15
                    "limited BOOLEAN DEFAULT 0," +
                    "useflag INTEGER default 127," +
                    "begin_date INTEGER," +
                    "total INTEGER default 1," + //19
                    "avaiable default 1," +
                    "pass_code Text," +
                    "use_date INTEGER default -1,"+
                    "duration INTEGER default 0,"+
                    "duration_type TEXT," + //24
                    "live_begin INTEGER default -1"+
                    ");";
            db.execSQL(FEED_COUPON_VALID_TABLE);

            String FEED_COUPON_INVALID_TABLE = "CREATE TABLE feedscoupon_invalid(" +
                    "feed_id TEXT NOT NULL PRIMARY KEY," +//0
                    "card_id TEXT," +//1
                    "detail TEXT," +
                    "expired INTEGER," +
                    "created INTEGER," +
                    "updated INTEGER," +//5
                    "image TEXT," +
                    "source_id TEXT," +
                    "link TEXT," +
                    "pin INTEGER," +
                    "image_url TEXT," +//10
                    "status TEXT," +
                    "type TEXT," +
                    "readed INTEGER," +
                    "used INTEGER DEFAULT 0," +
                    "limit_no  INTEGER default 0," +//15
                    "limited BOOLEAN DEFAULT 0," +
                    "useflag INTEGER default 127," +
                    "begin_date INTEGER," +
                    "total INTEGER default 1," + //19
                    "avaiable default 1," +
                    "pass_code Text," +
                    "use_date INTEGER default -1,"+
                    "duration INTEGER default 0,"+
                    "duration_type TEXT," + //24
                    "live_begin INTEGER default -1"+
                    ");";
            db.execSQL(FEED_COUPON_INVALID_TABLE);
        }
        if(oldVersion <= 64){
            // If any of the three statements throws, for example because the column already
            // exists, the rest of the block is skipped and the exception is dropped. The upgrade
            // then continues to the 65 step.
            try{
                db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN received INTEGER default -1;");
                db.execSQL("ALTER TABLE  feedscoupon_valid ADD COLUMN received INTEGER default -1;");
                db.execSQL("ALTER TABLE  feedscoupon_invalid ADD COLUMN received INTEGER default -1;");
            }catch (Exception e){

            }
        }
        // Last step. A later schema change needs its own guard after this one, a higher version in
        // the constructor and the new column in onCreate.
        if(oldVersion <= 65){
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN ffull Boolean default 0;");
        }
    }
}
