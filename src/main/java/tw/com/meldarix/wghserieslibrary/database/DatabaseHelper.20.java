package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.MessageInfo;
import tw.com.meldarix.wghserieslibrary.entity.NurseQAEntity;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Returns the rows sharing headerNurseQAId, ordered by NurseQAId. It returns null, not an
     * empty list, when no row matches or any step fails. DisplayName and ProfileImgUrl are stored
     * encrypted and are decrypted here.
     */
    public List<NurseQAEntity> getNurseQAListByHeaderNurseQAId(int headerNurseQAId) {
        List<NurseQAEntity> nurseQAList = null;
        Cursor c = null;
        // The lock is a string literal, and Java interns literals, so every method here and any
        // other code that synchronizes on "DB_LOCK" share one monitor, across all helper
        // instances.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String[] colums = new String[]{"NurseQAId",
                        "Question",
                        "QuestionDate",
                        "Answer",
                        "QuickSearchId",
                        "AnswerDate",
                        "AnswerUserId",
                        "DisplayName",
                        "ProfileImgUrl",
                        "AncestorNurseQAId",
                        "AncestorCommentId",
                        "HeaderNurseQAId",
                        "HeaderCommentId"};
                c = db.query("NurseQA",
                        colums,
                        "HeaderNurseQAId = ?",
                        new String[]{String.valueOf(headerNurseQAId)},
                        null,
                        null,
                        "NurseQAId ASC");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // The list is only handed out once every row was read
                    List<NurseQAEntity> entities = new ArrayList<>();
                    while (!c.isAfterLast()) {
                        // If decrypt throws on either field, the catch drops every row read so far
                        // and the method returns null.
                        NurseQAEntity nurseQAEntity = new NurseQAEntity(c.getInt(c.getColumnIndex("NurseQAId")),
                                c.getString(c.getColumnIndex("Question")),
                                c.getString(c.getColumnIndex("QuestionDate")),
                                c.getString(c.getColumnIndex("Answer")),
                                c.getString(c.getColumnIndex("QuickSearchId")),
                                c.getString(c.getColumnIndex("AnswerDate")),
                                c.getString(c.getColumnIndex("AnswerUserId")),
                                CryptoUtil.getInstance().decrypt(c.getString(c.getColumnIndex("DisplayName"))),
                                CryptoUtil.getInstance().decrypt(c.getString(c.getColumnIndex("ProfileImgUrl"))),
                                c.getString(c.getColumnIndex("AncestorNurseQAId")),
                                c.getString(c.getColumnIndex("AncestorCommentId")),
                                c.getString(c.getColumnIndex("HeaderNurseQAId")),
                                c.getString(c.getColumnIndex("HeaderCommentId")));
                        entities.add(nurseQAEntity);
                        c.moveToNext();
                    }
                    nurseQAList = entities;
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getNurseQAList error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return nurseQAList;
        }
    }

    /**
     * Reads at most one row. Returns null when the id is absent or the read fails.
     */
    public NurseQAEntity getNurseQAById(int nurseQAId) {
        NurseQAEntity nurseQA = null;
        Cursor c = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String[] colums = new String[]{"NurseQAId",
                        "Question",
                        "QuestionDate",
                        "Answer",
                        "QuickSearchId",
                        "AnswerDate",
                        "AnswerUserId",
                        "DisplayName",
                        "ProfileImgUrl",
                        "AncestorNurseQAId",
                        "AncestorCommentId",
                        "HeaderNurseQAId",
                        "HeaderCommentId"};
                c = db.query("NurseQA",
                        colums,
                        "NurseQAId = ?",
                        new String[]{String.valueOf(nurseQAId)},
                        null,
                        null,
                        null,
                        "1");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    nurseQA = new NurseQAEntity(c.getInt(c.getColumnIndex("NurseQAId")),
                            c.getString(c.getColumnIndex("Question")),
                            c.getString(c.getColumnIndex("QuestionDate")),
                            c.getString(c.getColumnIndex("Answer")),
                            c.getString(c.getColumnIndex("QuickSearchId")),
                            c.getString(c.getColumnIndex("AnswerDate")),
                            c.getString(c.getColumnIndex("AnswerUserId")),
                            CryptoUtil.getInstance().decrypt(c.getString(c.getColumnIndex("DisplayName"))),
                            CryptoUtil.getInstance().decrypt(c.getString(c.getColumnIndex("ProfileImgUrl"))),
                            c.getString(c.getColumnIndex("AncestorNurseQAId")),
                            c.getString(c.getColumnIndex("AncestorCommentId")),
                            c.getString(c.getColumnIndex("HeaderNurseQAId")),
                            c.getString(c.getColumnIndex("HeaderCommentId")));
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getNurseQAById error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return nurseQA;
        }
    }

    /**
     * 形成NurseQA_TEMP資料表
     *
     * @param db {@link SQLiteDatabase}
     */
    private void createNurseQATempTableV29(SQLiteDatabase db) {
        // Any existing NurseQATemp is dropped first, so its pending rows are lost on every call.
        // CreateDate is the primary key, so each creation stamp holds one row.
        String sb;
        sb = "DROP TABLE IF EXISTS NurseQATemp";
        db.execSQL(sb);
        sb = "CREATE TABLE NurseQATemp (" +
                "CreateDate TEXT PRIMARY KEY, " +
                "HeaderIsWeekComment TEXT, " +
                "ServerId INTEGER, " +
                "Question TEXT, " +
                "IsUploading TEXT" +
                ")";
        db.execSQL(sb);
    }

    /**
     * 儲存問答資料表單筆資料
     *
     * @param createDate          createDate
     * @param headerIsWeekComment headerIsWeekComment
     * @param serverId            serverId
     * @param question            question
     * @param isUploading         isUploading
     */
    public void addNurseQATemp(String createDate, String headerIsWeekComment, int serverId, String question, String isUploading) {
        synchronized ("DB_LOCK") {
            Cursor c = null;
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("CreateDate", createDate);
            values.put("HeaderIsWeekComment", headerIsWeekComment);
            values.put("ServerId", serverId);
            values.put("Question", question);
            values.put("IsUploading", isUploading);
            try {
                String[] columns = new String[]{"CreateDate"};
                // A row that already has this createDate is left as it is, and the new values are
                // dropped rather than merged. The check and the insert are atomic only among
                // callers that hold DB_LOCK.
                c = db.query("NurseQATemp", columns, "CreateDate = ?", new String[]{createDate}, null, null, null, null);
                if (c.getCount() == 0) {
                    db.insert("NurseQATemp", null, values);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "addNurseQATemp error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * @param createDate  createDate
     * @param isUploading isUploading
     */
    public void updateNurseQAStatusByCreateDate(String createDate, String isUploading) {
        // Only IsUploading changes. An unknown createDate updates nothing and raises nothing.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("IsUploading", isUploading);
            try {
                db.update("NurseQATemp", values, "CreateDate = ?", new String[]{createDate});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateNurseQAStatusByCreateDate error: " + e.toString());
            }
        }
    }

    public void deleteNurseQATempByCreateDate(String createDate) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.delete("NurseQATemp", "CreateDate = ?", new String[]{createDate});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "deleteNurseQATempByCreateDate error: " + e.toString());
            }
        }
    }

    public void deleteNurseQATempByData(String createDate, String question, String headerIsWeekComment, String serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                // CreateDate is TEXT, so "<=" compares strings. Older copies are removed only when
                // createDate values sort as text in time order, for example zero-padded stamps of
                // equal length. Bound arguments carry no affinity, so the INTEGER ServerId column
                // turns a serverId of "12" into 12 before comparing.
                db.delete("NurseQATemp",
                        "HeaderIsWeekComment = ? AND " +
                                "ServerId = ? AND " +
                                "Question = ? AND " +
                                "CreateDate <= ?",
                        new String[]{headerIsWeekComment,
                                serverId,
                                question,
                                createDate});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "deleteNurseQATempByData error: " + e.toString());
            }
        }
    }

    /**
     * Returns every row for the pair whatever its IsUploading value, oldest CreateDate first in
     * text order. Returns null when none match or the read fails.
     */
    public List<HashMap<String, String>> getNotUploadQuestionListByServerId(String headerIsWeekComment, int serverId) {
        List<HashMap<String, String>> dataList = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            String[] colums = new String[]{"CreateDate", "Question", "IsUploading"};
            c = db.query("NurseQATemp", colums, "HeaderIsWeekComment = ? AND ServerId = ?", new String[]{headerIsWeekComment, String.valueOf(serverId)}, null, null, "CreateDate ASC");
            if (c.getCount() > 0) {
                // The list is only handed out once every row was read
                List<HashMap<String, String>> rows = new ArrayList<>();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("CreateDate", c.getString(c.getColumnIndex("CreateDate")));
                    data.put("Question", c.getString(c.getColumnIndex("Question")));
                    data.put("IsUploading", c.getString(c.getColumnIndex("IsUploading")));
                    rows.add(data);
                    c.moveToNext();
                }
                dataList = rows;
            }
        } catch (Exception e) {
            Log.d("DatabaseHelper", "getNotUploadQuestionListByServerId error: " + e.toString());
        }
        if (null != c) {
            c.close();
        }
        return dataList;
    }

    private void createNormalMsgTable(SQLiteDatabase db) {
        // Dropping normal_Msg discards all local read and delete state. nm_serverId is not unique,
        // so the schema allows several rows per server id, and the single-row lookups below take
        // whichever row comes first.
        String sb = "DROP TABLE IF EXISTS normal_Msg";
        db.execSQL(sb);
        sb = "CREATE TABLE normal_Msg (" +
                "nm_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "nm_recordDate TEXT, " +
                "nm_serverId INTEGER, " +
                "nm_title TEXT, " +
                "nm_content TEXT, " +
                "nm_lastUpdate TEXT, " +
                "nm_updateStatus TEXT, " +
                "nm_isRead INTEGER, " +
                "nm_uploadStatus INTEGER " +
                ")";
        db.execSQL(sb);
    }

    /**
     * Returns the server ids as JSON array text; for example, ids 12 and 15 give "[12,15]".
     * Returns "[]" when none match or the read fails.
     */
    public String getMsgReadServerId() {
        JSONArray idArray = new JSONArray();
        Cursor c = null;
        String idData = "[]";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String[] columns = new String[]{"nm_serverId"};
                // In SQL, "!=" is never true when nm_updateStatus is NULL, so such rows are never
                // reported. The INTEGER affinity of nm_isRead makes '> "0"' a numeric comparison.
                String selection = "nm_uploadStatus = ? AND nm_isRead > ? AND nm_updateStatus != ?";
                String[] selectionArgs = new String[]{"1", "0", "D"};
                c = db.query("normal_Msg", columns, selection, selectionArgs, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        idArray.put(c.getInt(c.getColumnIndex("nm_serverId")));
                        c.moveToNext();
                    }
                    idData = idArray.toString();
                }
            } catch (Exception e) {
                idData = "[]";
                Log.d("DatabaseHelper", "getMsgReadServerId error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return idData;
        }
    }

    public void updateUploadStatus(String upStatus) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                // The text "0" is stored as 0 by the INTEGER column. This takes the rows out of
                // both upload queries, which need nm_uploadStatus 1.
                values.put("nm_uploadStatus", "0");
                String whereClause = "nm_updateStatus = ? AND nm_isRead = ?";
                String[] whereArgs = new String[]{upStatus, "1"};
                db.update("normal_Msg", values, whereClause, whereArgs);
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateUploadStatus error: " + e.toString());
            }
        }
    }

    public String getMsgDeleteServerId() {
        Cursor c = null;
        JSONArray idArray = new JSONArray();
        String idData = "[]";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String[] columns = new String[]{"nm_serverId"};
                // Only rows with nm_isRead exactly 1 count. A row marked "D" while still unread is
                // never reported here.
                String selection = "nm_updateStatus = ? AND nm_uploadStatus = ? AND nm_isRead = ?";
                String[] selectionArgs = new String[]{"D", "1", "1"};
                c = db.query("normal_Msg", columns, selection, selectionArgs, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        idArray.put(c.getInt(c.getColumnIndex("nm_serverId")));
                        c.moveToNext();
                    }
                    idData = idArray.toString();
                }
            } catch (Exception e) {
                idData = "[]";
                Log.d("DatabaseHelper", "getMsgDeleteServerId error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return idData;
        }
    }

    public String getLastUpdate() {
        Cursor c = null;
        // Returns "00" for an empty table or on failure. Otherwise it returns the greatest
        // nm_lastUpdate in string order.
        String lastUpdate = "00";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                c = db.query("normal_Msg", new String[]{"nm_lastUpdate"}, null, null, null, null, "nm_lastUpdate DESC", "1");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    lastUpdate = c.getString(c.getColumnIndex("nm_lastUpdate"));
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getLastUpdate error: " + e.toString());
                lastUpdate = "00";
            }
            if (null != c) {
                c.close();
            }
            return lastUpdate;
        }
    }

    /**
     * True when at least one row carries serverId.
     */
    public boolean selectServerId(int serverId) {
        Cursor c = null;
        boolean flag = false;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                c = db.query("normal_Msg", null, "nm_serverId = ?", new String[]{String.valueOf(serverId)}, null, null, null, "1");
                if (c.getCount() > 0) {
                    flag = true;
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "selectServerId error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return flag;
        }
    }

    /**
     * Returns null when no row has serverId.
     */
    public MessageInfo selectIsRead(int serverId) {
        Cursor c = null;
        MessageInfo message = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                String[] columns = new String[]{"nm_serverId", "nm_isRead", "nm_uploadStatus", "nm_recordDate", "nm_title", "nm_content", "nm_lastUpdate", "nm_updateStatus"};
                c = db.query("normal_Msg", columns, "nm_serverId = ?", new String[]{String.valueOf(serverId)}, null, null, null, "1");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    message = new MessageInfo(c.getInt(c.getColumnIndex("nm_serverId")), c.getInt(c.getColumnIndex("nm_isRead")), c.getInt(c.getColumnIndex("nm_uploadStatus")), c.getString(c.getColumnIndex("nm_recordDate")), c.getString(c.getColumnIndex("nm_title")), c.getString(c.getColumnIndex("nm_content")), c.getString(c.getColumnIndex("nm_lastUpdate")), c.getString(c.getColumnIndex("nm_updateStatus")));
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "selectIsRead error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return message;
        }
    }

    /**
     * Rows are matched on the serverId argument, not on msgInfo's server id, and nm_serverId
     * itself is left unchanged.
     */
    public void updateMsg(MessageInfo msgInfo, int serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {

                ContentValues values = new ContentValues();
                values.put("nm_recordDate", msgInfo.getRecordDate());
                values.put("nm_title", msgInfo.getTitle());
                values.put("nm_content", msgInfo.getContent());
                values.put("nm_updateStatus", msgInfo.getUPdateStatus());
                values.put("nm_lastUpdate", msgInfo.getLastUpdate());
                values.put("nm_isRead", msgInfo.getIsRead());
                values.put("nm_uploadStatus", msgInfo.getUploadStatus());
                db.update("normal_Msg", values, "nm_serverId = ?", new String[]{String.valueOf(serverId)});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateMsg error: " + e.toString());
            }
        }
    }

    /**
     * There is no existence check, so two calls for one server id store two rows.
     */
    public void insertMsg(MessageInfo msgInfo) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("nm_serverId", msgInfo.getServerId());
                values.put("nm_isRead", msgInfo.getIsRead());
                values.put("nm_uploadStatus", msgInfo.getUploadStatus());
                values.put("nm_recordDate", msgInfo.getRecordDate());
                values.put("nm_title", msgInfo.getTitle());
                values.put("nm_content", msgInfo.getContent());
                values.put("nm_lastUpdate", msgInfo.getLastUpdate());
                values.put("nm_updateStatus", msgInfo.getUPdateStatus());
                db.insert("normal_Msg", null, values);
            } catch (Exception e) {
                Log.d("DatabaseHelper", "insertMsg error: " + e.toString());
            }
        }
    }

    public ArrayList<MessageInfo> getMessage() {
        ArrayList<MessageInfo> dataList = new ArrayList<>();
        Cursor c = null;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();

            try {
                String[] columns = new String[]{"nm_serverId", "nm_isRead", "nm_uploadStatus", "nm_recordDate", "nm_title", "nm_content", "nm_lastUpdate", "nm_updateStatus"};
                // "!=" is never true for a NULL nm_updateStatus, so such rows are left out along
                // with the "D" rows.
                String selection = "nm_updateStatus != ?";
                c = db.query("normal_Msg", columns, selection, new String[]{"D"}, null, null, "nm_serverId DESC");
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    while (!c.isAfterLast()) {
                        // Rows are added as they are read, so a failure partway through returns
                        // the rows read so far. The list is never null; it is empty when nothing
                        // matches.
                        dataList.add(new MessageInfo(c.getInt(c.getColumnIndex("nm_serverId")), c.getInt(c.getColumnIndex("nm_isRead")), c.getInt(c.getColumnIndex("nm_uploadStatus")), c.getString(c.getColumnIndex("nm_recordDate")), c.getString(c.getColumnIndex("nm_title")), c.getString(c.getColumnIndex("nm_content")), c.getString(c.getColumnIndex("nm_lastUpdate")), c.getString(c.getColumnIndex("nm_updateStatus"))));
                        c.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getMessage error: " + e.toString());
            }
            if (null != c) {
                c.close();
            }
            return dataList;
        }
    }

    /**
     * Returns "" when no row matches or the read fails. A stored NULL content comes back as null.
     */
    public String getMsgContentByMsgId(int serverId) {
        Cursor c = null;
        String msgContent = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String[] columns = new String[]{"nm_content"};
                String selection = "nm_serverId = ? ";
                String[] selectArgs = new String[]{String.valueOf(serverId)};
                c = db.query("normal_Msg", columns, selection, selectArgs, null, null, null, "1");
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    msgContent = c.getString(c.getColumnIndex("nm_content"));
                }
            } catch (Exception ex) {
                msgContent = "";
                Log.d("DatabaseHelper", "getMsgContentByMsgId error: " + ex.toString());
                ex.printStackTrace();
            }
            if (c != null)
                c.close();
            return msgContent;
        }
    }

    /**
     * Setting nm_uploadStatus to 1 queues this id for getMsgReadServerId until updateUploadStatus
     * clears it.
     */
    public void updateRead(int serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("nm_isRead", 1);
            values.put("nm_uploadStatus", 1);
            try {
                db.update("normal_Msg", values, "nm_serverId = ?", new String[]{String.valueOf(serverId)});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateRead error: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * This is a soft delete. The row stays, but getMessage stops returning it, and
     * getMsgDeleteServerId reports it only if it was already read.
     */
    public void updateMsgStatusByServerId(int serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("nm_updateStatus", "D");
            values.put("nm_uploadStatus", 1);
            try {
                db.update("normal_Msg", values, "nm_serverId = ?", new String[]{String.valueOf(serverId)});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateMsgStatusByServerId error: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Only read rows still marked "A" change, so unread rows keep their status.
     */
    public void updateMsgAllStatus() {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("nm_updateStatus", "D");
            values.put("nm_uploadStatus", "1");
            try {
                String whereClause = "nm_updateStatus = ? AND nm_isRead = ?";
                String[] whereArgs = new String[]{"A", "1"};

                db.update("normal_Msg", values, whereClause, whereArgs);
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateMsgAllStatus error: " + e.toString());
                e.printStackTrace();
            }

        }
    }
}
