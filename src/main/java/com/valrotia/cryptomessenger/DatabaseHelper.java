package com.valrotia.cryptomessenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.valrotia.chatview.models.MessageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    // Database config
    private boolean upgrade = false;
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "cryptomessenger.db";

    private List<String> k_columns;
    private List<String> r_columns;
    private List<String> m_columns;

    // Setup table names
    private static final String TABLE_KEY = "KEY";
    private static final String TABLE_RECIPIENT = "RECIPIENT";
    private static final String TABLE_MESSAGE = "MESSAGE";

    // KEY
    private static final String K_ID = "id";
    private static final String K_PUBLIC_KEY = "public_key";
    private static final String K_PRIVATE_KEY = "private_key";

    // RECIPIENT
    private static final String R_ID = "id";
    private static final String R_UUID = "uuid";
    private static final String R_PUBLIC_KEY = "public_key";
    private static final String R_NICKNAME = "nickname";
    private static final String R_COLOR = "color"; // Recipient color

    // MESSAGE
    private static final String M_ID = "id";
    private static final String M_RID = "rid";
    private static final String M_SERVER_MESSAGE_ID = "server_message_id";
    private static final String M_MESSAGE = "message";
    private static final String M_DATE_STRING = "date_string";
    private static final String M_TIME_STRING = "time_string";
    private static final String M_IS_READ = "is_read";
    private static final String M_SENDER_UUID = "sender_uuid";
    private static final String M_MESSAGE_DELIVERED = "message_delivered";

    /**
     * Constructor
     *
     * @param context app context
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Load SQLCipher
        SQLiteDatabase.loadLibs(context);
    }

    /**
     * Creating tables
     *
     * @param db db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Support SQLCipher backup upgrade
        if (upgrade) {

            // Backup key table and create new
            k_columns = GetColumns(db, TABLE_KEY);
            db.execSQL("ALTER TABLE " + TABLE_KEY + " RENAME TO TEMP_" + TABLE_KEY);

            // Backup recipient table and create new
            r_columns = GetColumns(db, TABLE_RECIPIENT);
            db.execSQL("ALTER TABLE " + TABLE_RECIPIENT + " RENAME TO TEMP_" + TABLE_RECIPIENT);

            // Backup message table and create new
            m_columns = GetColumns(db, TABLE_MESSAGE);
            db.execSQL("ALTER TABLE " + TABLE_MESSAGE + " RENAME TO TEMP_" + TABLE_MESSAGE);
        }

        // Create new if not exists
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_KEY + "(" + K_ID + " INTEGER PRIMARY KEY, " + K_PUBLIC_KEY + " TEXT, " + K_PRIVATE_KEY + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RECIPIENT + "(" + R_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + R_UUID + " INTEGER, " + R_PUBLIC_KEY + " TEXT, " + R_NICKNAME + " TEXT, " + R_COLOR + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGE + "(" + M_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + M_RID + " INTEGER, " + M_SERVER_MESSAGE_ID + " TEXT," + M_MESSAGE + " TEXT, " + M_DATE_STRING + " TEXT, " + M_TIME_STRING + " TEXT, " + M_IS_READ + " INTEGER, " + M_SENDER_UUID + " TEXT, " + M_MESSAGE_DELIVERED + " INTEGER)");

        // Support SQLCipher backup upgrade
        if (upgrade) {

            // KEY: Copy backup to new table and remove backup
            k_columns.retainAll(GetColumns(db, TABLE_KEY));
            String COLUMNS_LIST_K = join(k_columns, ",");
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM TEMP_%s", TABLE_KEY, COLUMNS_LIST_K, COLUMNS_LIST_K, TABLE_KEY));
            db.execSQL("DROP TABLE " + "TEMP_" + TABLE_KEY);

            // RECIPIENT Copy backup to new table and remove backup
            r_columns.retainAll(GetColumns(db, TABLE_RECIPIENT));
            String COLUMNS_LIST_R = join(r_columns, ",");
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM TEMP_%s", TABLE_RECIPIENT, COLUMNS_LIST_R, COLUMNS_LIST_R, TABLE_RECIPIENT));
            db.execSQL("DROP TABLE " + "TEMP_" + TABLE_RECIPIENT);

            // MESSAGE Copy backup to new table and remove backup
            m_columns.retainAll(GetColumns(db, TABLE_MESSAGE));
            String COLUMNS_LIST_M = join(m_columns, ",");
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM TEMP_%s", TABLE_MESSAGE, COLUMNS_LIST_M, COLUMNS_LIST_M, TABLE_MESSAGE));
            db.execSQL("DROP TABLE " + "TEMP_" + TABLE_MESSAGE);
        }
    }

    /**
     * On DB upgrade
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

        // Enable upgrade
        upgrade = true;
        onCreate(db);
    }

    /**
     * Insert new conversation to DB
     *
     * @param db          db password
     * @param uuid        recipient uuid
     * @param recipientPK recipient public key
     */
    public void newConversation(String db, String uuid, String recipientPK) {

        // Write
        SQLiteDatabase this_db = this.getWritableDatabase(db);

        // Parameters
        ContentValues cv = new ContentValues();
        cv.put(R_UUID, uuid);
        cv.put(R_PUBLIC_KEY, recipientPK);

        // Insert
        this_db.insert(TABLE_RECIPIENT, null, cv);
        this_db.close();
    }

    /**
     * Is recipient already in your Database?
     *
     * @param db   db password
     * @param uuid uuid to search for
     * @return true if was found
     */
    public boolean recipientAlreadyExists(String db, String uuid) {

        SQLiteDatabase this_db = this.getReadableDatabase(db);
        Cursor cursor = this_db.rawQuery("SELECT COUNT(*) FROM " + TABLE_RECIPIENT + " WHERE " + R_UUID + " = ?", new String[] {String.valueOf(uuid)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        this_db.close();
        return count > 0;
    }

    /**
     * Get recipient database id with uuid
     *
     * @param db   db password
     * @param uuid rid
     * @return user id
     */
    public String getRecipientIdWithUuid(String db, String uuid) {

        SQLiteDatabase this_db = this.getReadableDatabase(db);
        Cursor cursor = this_db.rawQuery("SELECT " + R_ID + " FROM " + TABLE_RECIPIENT + " WHERE " + R_UUID + " = ? LIMIT 1", new String[] {String.valueOf(uuid)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String id = cursor.getString(0);
            cursor.close();
            this_db.close();
            return id;
        } else {
            cursor.close();
            this_db.close();
            return null;
        }
    }

    /**
     * Get recipients
     *
     * @return ArrayList<RecipientItem>
     */
    public ArrayList<RecipientItem> getConversations(String db, String myUuid) {

        ArrayList<RecipientItem> recipientItems = new ArrayList<>();

        // Search
        SQLiteDatabase this_db = this.getReadableDatabase(db);
        Cursor cursor = this_db.rawQuery("SELECT " + R_ID + ", " + R_UUID + ", " + R_PUBLIC_KEY + ", " + R_NICKNAME + ", (SELECT COUNT(*) FROM " + TABLE_MESSAGE + " WHERE " + M_RID + " = r." + R_ID + " AND " + M_IS_READ + " = 0 AND " + M_SENDER_UUID + " != ?) , " + R_COLOR + " FROM " + TABLE_RECIPIENT + " AS r", new String[] {String.valueOf(myUuid)});
        while (cursor.moveToNext()) {
            recipientItems.add(new RecipientItem(cursor.getString(0), cursor.getString(1), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
        }
        cursor.close();
        this_db.close();
        return recipientItems;
    }

    /**
     * Set recipient color
     *
     * @param db    db password
     * @param uuid  given uuid
     * @param color color hex
     * @return true or false
     */
    public boolean setRecipientColor(String db, String uuid, String color) {

        // Write
        SQLiteDatabase this_db = this.getWritableDatabase(db);
        ContentValues cv = new ContentValues();
        cv.put(R_COLOR, color);
        this_db.update(TABLE_RECIPIENT, cv, " " + R_UUID + " = ?", new String[] {uuid});
        this_db.close();
        return true;
    }

    /**
     * Fully delete conversation from database
     *
     * @param db  db password
     * @param rid to delete
     */
    public boolean deleteRecipient(String db, String rid) {

        SQLiteDatabase this_db = this.getWritableDatabase(db);
        this_db.execSQL("DELETE FROM " + TABLE_RECIPIENT + " WHERE " + R_ID + " = ?", new Object[] {rid});
        this_db.execSQL("DELETE FROM " + TABLE_MESSAGE + " WHERE " + M_RID + " = ?", new Object[] {rid});
        return true;
    }

    /**
     * Update my key pair
     *
     * @param db         db password
     * @param publicKey  public key
     * @param privateKey private key
     */
    public void updateMyKeyPair(String db, String publicKey, String privateKey) {

        // Write
        SQLiteDatabase this_db = this.getWritableDatabase(db);

        // Check if key already exists
        Cursor cursor = queryMyKeysExists(db);
        // Add if not found
        if (cursor.getCount() == 0) {
            insertMyKeyPair(db, publicKey, privateKey);
        } else {
            // Update existing key
            cursor.moveToFirst();

            // Parameters
            ContentValues cv = new ContentValues();
            cv.put(K_PUBLIC_KEY, publicKey);
            cv.put(K_PRIVATE_KEY, privateKey);
            this_db.update(TABLE_KEY, cv, " " + K_ID + " = ?", new String[] {cursor.getString(0)});
            this_db.close();
        }
        cursor.close();
    }

    /**
     * Query if key already exists
     *
     * @param db db password
     * @return cursor - must close
     */
    private Cursor queryMyKeysExists(String db) {

        SQLiteDatabase this_db = this.getReadableDatabase(db);
        return this_db.rawQuery("SELECT " + K_ID + " FROM " + TABLE_KEY + " LIMIT 1", null);
    }

    /**
     * Insert my key pair
     *
     * @param db         db password
     * @param publicKey  public key
     * @param privateKey private key
     */
    private void insertMyKeyPair(String db, String publicKey, String privateKey) {

        SQLiteDatabase this_db = this.getWritableDatabase(db);
        ContentValues cv = new ContentValues();
        cv.put(K_PUBLIC_KEY, publicKey);
        cv.put(K_PRIVATE_KEY, privateKey);
        this_db.insert(TABLE_KEY, null, cv);
    }

    /**
     * Get my public and private keys
     *
     * @param db db password
     * @return cursor - must close
     */
    public Cursor getMyKeys(String db) {

        // Search
        SQLiteDatabase this_db = this.getReadableDatabase(db);
        return this_db.rawQuery("SELECT " + K_PUBLIC_KEY + "," + K_PRIVATE_KEY + " FROM " + TABLE_KEY + " LIMIT 1", null);
    }

    /**
     * Update recipient key
     *
     * @param db        db password
     * @param uuid      sender uuid
     * @param publicKey sender public key
     */
    public boolean recipientUpdateKey(String db, String uuid, String publicKey) {

        SQLiteDatabase this_db = this.getWritableDatabase(db);
        ContentValues cv = new ContentValues();
        cv.put(R_PUBLIC_KEY, publicKey);
        this_db.update(TABLE_RECIPIENT, cv, " " + R_UUID + " = ?", new String[] {uuid});
        this_db.close();
        return true;
    }

    /**
     * Insert encrypted message content to database
     *
     * @param rid              recipient id
     * @param messageContent   message content
     * @param dateString       message date string
     * @param timeString       message time string
     * @param isRead           message is read / seen
     * @param senderUuid       sender uuid
     * @param serverMessageId  Message ID from server
     * @param db               sql password
     * @return message id
     */
    public String insertConversationMessage(String db, String rid, String serverMessageId, String messageContent, String dateString, String timeString, Integer isRead, String senderUuid) {

        // Write
        SQLiteDatabase this_db = this.getWritableDatabase(db);
        ContentValues cv = new ContentValues();
        cv.put(M_RID, rid);
        cv.put(M_SERVER_MESSAGE_ID, serverMessageId);
        cv.put(M_MESSAGE, messageContent);
        cv.put(M_DATE_STRING, dateString);
        cv.put(M_TIME_STRING, timeString);
        cv.put(M_IS_READ, isRead);
        cv.put(M_SENDER_UUID, senderUuid);
        cv.put(M_MESSAGE_DELIVERED, 0); // 0 not delivered
        long id = this_db.insert(TABLE_MESSAGE, null, cv);
        this_db.close();
        return String.valueOf(id);
    }

    /**
     * Get conversation messages
     *
     * @param db        db password
     * @param rid       recipient id
     * @param limit     get limiter (20 items for example)
     * @param myUuid    my uuid to know if is sent or received by me
     * @param nickname  friend nickname to show at header
     * @param isNicknamePermSet Has nickname already come form server
     * @return ArrayList containing MessageItems
     */
    public ArrayList<MessageItem> getConversationMessages(String db, String rid, String limit, String myUuid, String nickname, Boolean isNicknamePermSet) {

        SQLiteDatabase this_db = this.getReadableDatabase(db);
        ArrayList<MessageItem> messageItems = new ArrayList<>();
        Cursor cursor = this_db.rawQuery("SELECT * FROM (SELECT " + M_ID + ", " + M_SERVER_MESSAGE_ID +", " + M_MESSAGE + ", " + M_DATE_STRING + ", " + M_TIME_STRING + ", " + M_SENDER_UUID + ", (SELECT " + R_UUID + " FROM " + TABLE_RECIPIENT + " WHERE " + R_ID + " = m." + M_RID + ") AS recipient_uuid, " + M_MESSAGE_DELIVERED +" FROM " + TABLE_MESSAGE + " AS m WHERE " + M_RID + " = ? ORDER BY " + M_ID + " DESC LIMIT ?) ORDER BY " + M_ID + " ASC", new String[] {rid, limit});
        // Loop messages
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                MessageItem messageItem = new MessageItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(5).equals(myUuid), cursor.getString(5).equals(myUuid) ? "Me" : nickname, cursor.getInt(7), isNicknamePermSet);
                messageItems.add(messageItem);
            }
        }
        cursor.close();
        this_db.close();
        return messageItems;
    }

    /**
     * Get not delivered messages id:s for conversation
     *
     * @param db db password
     * @param recipientId recipient database id
     * @param myUuid my uuid
     * @return String List of messages id (server MESSAGE_ID)
     */
    public ArrayList<String> getNotDeliveredMessagesForConversation(String db, String recipientId, String myUuid) {
        ArrayList<String> messagesIds = new ArrayList<>();
        if (recipientId != null) {
            SQLiteDatabase this_db = this.getReadableDatabase(db);
            Cursor cursor = this_db.rawQuery("SELECT * FROM (SELECT " + M_ID + ", " + M_SERVER_MESSAGE_ID + " FROM " + TABLE_MESSAGE + " WHERE " + M_RID + " = ? AND " + M_SENDER_UUID + " = ? AND " + M_MESSAGE_DELIVERED + " = 0 " + " ORDER BY " + M_ID + " DESC LIMIT " + 20 + ") ORDER BY " + M_ID + " ASC", new String[] {recipientId, String.valueOf(myUuid)});
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    messagesIds.add(cursor.getString(1));
                }
            }
            cursor.close();
            this_db.close();
        }
        return messagesIds;
    }

    /**
     * Update conversation messages as delivered
     *
     * @param db database password
     * @param recipientId recipient database id
     * @param serverMessageIds server message ids (ids not belonging to this conversation are left untouched)
     * @return true
     */
    public Boolean updateConversationMessagesAsDelivered(String db, String recipientId, List<String> serverMessageIds) {
        if (serverMessageIds.size() > 0) {
            SQLiteDatabase this_db = this.getWritableDatabase(db);
            List<String> args = new ArrayList<>();
            args.add(recipientId);
            args.addAll(serverMessageIds);
            Cursor cursor = this_db.rawQuery("UPDATE " + TABLE_MESSAGE + " SET " + M_MESSAGE_DELIVERED + " = 1 WHERE " + M_RID + " = ? AND " + M_SERVER_MESSAGE_ID + " IN (" + makeDatabasePlaceholders(serverMessageIds.size()) + ")", args.toArray(new String[0]));
            cursor.moveToFirst();
            cursor.close();
            this_db.close();
        }
        return true;
    }

    /**
     * Make database in statements placeholders like ?, ?, ? ...
     *
     * @param len length of placeholders
     * @return String of placeholders
     */
    private String makeDatabasePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        }
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Set conversation messages as read
     *
     * @param db database pin
     * @param rid recipient database id
     */
    public void updateConversationMessagesAsRead(String db, String rid) {

        // Write
        SQLiteDatabase this_db = this.getWritableDatabase(db);
        Cursor cursor = this_db.rawQuery("UPDATE " + TABLE_MESSAGE + " SET " + M_IS_READ + " = 1 WHERE " + M_RID + " = ?", new String[] {rid});
        cursor.moveToFirst();
        cursor.close();
        this_db.close();
    }

    /**
     * Change recipient nickname
     *
     * @param db  password
     * @param rid recipient id
     * @param nn  nickname
     */
    public void changeRecipientNickname(String db, String rid, String nn) {

        // Write
        SQLiteDatabase this_db = this.getWritableDatabase(db);
        Cursor cursor = this_db.rawQuery("UPDATE " + TABLE_RECIPIENT + " SET " + R_NICKNAME + " = ?" + " WHERE " + R_ID + " = ?", new String[] {String.valueOf(nn), rid});
        cursor.moveToFirst();
        cursor.close();
        this_db.close();
    }

    /**
     * Delete message by ID
     * @param db db password
     * @param messageId  message id
     * @return true or false
     */
    public boolean deleteMessage(String db, String messageId) {
        SQLiteDatabase this_db = this.getWritableDatabase(db);
        this_db.execSQL("DELETE FROM " + TABLE_MESSAGE + " WHERE " + M_ID + " = ?", new Object[] {messageId});
        return true;
    }

    /**
     * Delete recipient messages by recipient id
     * @param db password
     * @param rid recipient id
     * @return true or false
     */
    public boolean deleteConversationMessages(String db, String rid) {
        SQLiteDatabase this_db = this.getWritableDatabase(db);
        this_db.execSQL("DELETE FROM " + TABLE_MESSAGE + " WHERE " + M_RID + " = ?", new Object[] {rid});
        return true;
    }

    /**
     * Kill database
     */
    public void killSwitch(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Get columns from table
     *
     * @param db        db
     * @param tableName name
     * @return List
     */
    private static List<String> GetColumns(SQLiteDatabase db, String tableName) {
        List<String> listColumns = null;
        net.sqlcipher.Cursor dataCursor = null;
        try {
            dataCursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
            if (dataCursor != null) {
                listColumns = new ArrayList<>(Arrays.asList(dataCursor.getColumnNames()));
            }
        } catch (Exception e) {
            Log.v(tableName, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (dataCursor != null)
                dataCursor.close();
        }
        return listColumns;
    }

    private static String join(List<String> r, String delimiter) {
        StringBuilder sb = new StringBuilder();
        int size = r.size();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                sb.append(delimiter);
            }
            sb.append(r.get(i));
        }
        return sb.toString();
    }

}
