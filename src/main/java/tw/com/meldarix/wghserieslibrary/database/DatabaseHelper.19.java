package tw.com.meldarix.wghserieslibrary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.NurseQAEntity;
import tw.com.meldarix.wghserieslibrary.entity.PointInfo;
import tw.com.meldarix.wghserieslibrary.entity.SuggestionListEntity;
import tw.com.meldarix.wghserieslibrary.entity.WeekCommentEntity;

public class DatabaseHelper extends SQLiteOpenHelper {

    public void addPointEXPInfo(ArrayList<String> EXPDate, ArrayList<String> points){
        // The lock is the interned string literal "DB_LOCK", so every block in the process that
        // synchronizes on that same literal shares one monitor. This keeps the locked methods here
        // from running at the same time as each other.
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            // The whole table is replaced on every call, so passing empty lists leaves it empty.
            String deleteTable = "DELETE FROM PointEXPInfo";
            db.execSQL(deleteTable);
            ContentValues values;
            // Entries are paired by index. points must have at least as many items as EXPDate, and
            // any extra points are ignored.
            for (int i=0; i<EXPDate.size(); i++){
                values = new ContentValues();
                values.put("EXPDate", EXPDate.get(i));
                values.put("Points", points.get(i));
                db.insert("PointEXPInfo", null, values);
            }
        }
    }

    public ArrayList<PointInfo> getPointEXPInfo(String today){
        ArrayList<PointInfo> list = new ArrayList<PointInfo>();
        PointInfo pointInfo;
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // EXPDate is compared and sorted as text. The today argument and the stored dates must
            // share one fixed-width format for the comparison to follow the calendar. Rows
            // expiring on today itself are excluded because the test is strict.
            Cursor cursor = db.rawQuery("SELECT * FROM PointEXPInfo WHERE EXPDate > ?  ORDER BY EXPDate DESC", new String[]{today});
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    pointInfo = new PointInfo(cursor.getString(cursor.getColumnIndex("EXPDate")), cursor.getString(cursor.getColumnIndex("Points")));
                    list.add(pointInfo);
                }
            }
            cursor.close();
        }
        return list;
    }

    private void createPrefixInfoTable(SQLiteDatabase db) {
        // Dropping first throws away any existing rows, so this always rebuilds the table empty.
        db.execSQL("DROP TABLE IF EXISTS PrefixInfo");
        db.execSQL("CREATE TABLE PrefixInfo (spid TEXT, spname TEXT, serialnumber TEXT, prefix TEXT);");
    }

    // 將既有資料的敏感欄位加密
    private void encryptPrefixInfoTableV30(SQLiteDatabase db) {
        // Encrypts every serialnumber that is present, so it must run once, on plaintext rows;
        // running it again would encrypt the ciphertext a second time. spid is read only as the
        // update key and stays plaintext.
        String[] columns = new String[]{"spid", "serialnumber"};
        Cursor cursor = db.query("PrefixInfo", columns, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ContentValues cv = new ContentValues();

                String serialnumber = cursor.getString(cursor.getColumnIndex("serialnumber"));
                cv.put("serialnumber", CryptoUtil.getInstance().encrypt(serialnumber));

                db.update("PrefixInfo", cv, "spid = ?", new String[]{cursor.getString(cursor.getColumnIndex("spid"))});
            }
        }
        cursor.close();
    }

    /**
     * Rows are always appended, never replaced. Adding the same serial number twice gives two
     * rows, and getPrefix returns whichever one the cursor yields first.
     */
    public void addPrefixInfoData(String spid, String spname, String serialNumber, String prefix){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("spid", spid);
            cv.put("spname", spname);
            cv.put("serialnumber", CryptoUtil.getInstance().encrypt(serialNumber));
            cv.put("prefix", prefix);
            db.insert("PrefixInfo", null, cv);
        }
    }

    /**
     * Returns the prefix from the first matching row, or "" when no row matches.
     */
    public String getPrefix(String serialNumber){
        String result = "";
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();
            // The lookup compares stored ciphertext with freshly encrypted input. It finds a row
            // only if encrypt gives the same output every time for the same serial number, the
            // same way addPrefixInfoData and the migration wrote it.
            Cursor cursor = db.rawQuery("select * from PrefixInfo where serialnumber =?", new String[]{CryptoUtil.getInstance().encrypt(serialNumber)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex("prefix"));
            }
            cursor.close();
        }
        return result;
    }

    public void cleanPrefixInfoTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM PrefixInfo");
    }

    private void createWeekCommentTableV28(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS WeekComment");
        // CommentId INTEGER PRIMARY KEY makes the server's comment id the row key, so each id can
        // appear only once.
        db.execSQL("CREATE TABLE WeekComment (CommentId INTEGER PRIMARY KEY, Comment TEXT, Abstract TEXT, QuickSearchId TEXT, CommentDate TEXT, TxDate TEXT, SPUserId TEXT, DisplayName TEXT, ProfileImgUrl TEXT, StarRanking TEXT)");
    }

    // 將既有資料的敏感欄位加密
    private void encryptWeekCommentTableV30(SQLiteDatabase db) {
        // The same run-once rule applies here. Comment, DisplayName and ProfileImgUrl are
        // encrypted in place; these are exactly the columns addOrUpdateWeekComment encrypts and
        // getWeekCommentByServerId decrypts.
        String[] columns = new String[] {"CommentId", "Comment", "DisplayName", "ProfileImgUrl"};
        Cursor cursor = db.query("WeekComment", columns, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ContentValues cv = new ContentValues();

                String comment = cursor.getString(cursor.getColumnIndex("Comment"));
                cv.put("Comment", CryptoUtil.getInstance().encrypt(comment));

                String displayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
                cv.put("DisplayName", CryptoUtil.getInstance().encrypt(displayName));

                String profileImgUrl = cursor.getString(cursor.getColumnIndex("ProfileImgUrl"));
                cv.put("ProfileImgUrl", CryptoUtil.getInstance().encrypt(profileImgUrl));

                db.update("WeekComment", cv, "CommentId = ?", new String[]{cursor.getString(cursor.getColumnIndex("CommentId"))});
            }
        }

        cursor.close();
    }

    public void addOrUpdateWeekComment(WeekCommentEntity newEntity) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("CommentId", newEntity.getCommentId());
            // Comment, DisplayName and ProfileImgUrl are the encrypted columns; the rest are
            // stored as given. Readers must decrypt exactly these three.
            cv.put("Comment", CryptoUtil.getInstance().encrypt(newEntity.getComment()));
            cv.put("Abstract", newEntity.getAbstract());
            cv.put("QuickSearchId", newEntity.getQuickSearchId());
            cv.put("CommentDate", newEntity.getCommentDate());
            cv.put("TxDate", newEntity.getTxDate());
            cv.put("SPUserId", newEntity.getSpUserId());
            cv.put("DisplayName", CryptoUtil.getInstance().encrypt(newEntity.getDisplayName()));
            cv.put("ProfileImgUrl", CryptoUtil.getInstance().encrypt(newEntity.getProfileImgUrl()));
            cv.put("StarRanking", newEntity.getStarRanking());

            Cursor cursor = null;

            try {
                String[] tableColumnsName = new String[] {"CommentId"};

                String selection = "CommentId = ?";

                String[] selectionArgs = new String[] {String.valueOf(newEntity.getCommentId())};

                // CommentId is the INTEGER PRIMARY KEY, so a plain insert of an existing id would
                // fail; checking first turns this into an upsert. Holding DB_LOCK keeps the check
                // and the write from interleaving with other locked calls.
                cursor = db.query("WeekComment", tableColumnsName, selection, selectionArgs, null, null, null, "1");

                if (cursor.getCount() > 0) {
                    db.update("WeekComment", cv, "CommentId = ?", new String[] {String.valueOf(newEntity.getCommentId())});
                } else {
                    db.insert("WeekComment", null, cv);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "addOrUpdateWeekComment error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public WeekCommentEntity getWeekCommentByServerId(int serverId) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            // Stays null when no row has this id or the read fails.
            WeekCommentEntity weekCommentEntity = null;
            Cursor cursor = null;

            try {
                String[] tableColumnsName = new String[] {"CommentId", "Comment", "Abstract", "QuickSearchId", "CommentDate", "TxDate", "SPUserId", "DisplayName", "ProfileImgUrl", "StarRanking"};

                String selection = "CommentId = ?";

                String[] selectionArgs = new String[] {String.valueOf(serverId)};

                cursor = db.query("WeekComment", tableColumnsName, selection, selectionArgs, null, null, null, "1");

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int mCommentId = cursor.getInt(cursor.getColumnIndex("CommentId"));
                    // Comment, DisplayName and ProfileImgUrl are decrypted because only these
                    // three are stored encrypted; every other column is read as stored.
                    String mComment = CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("Comment")));
                    String mAbstract = cursor.getString(cursor.getColumnIndex("Abstract"));
                    String mQuickSearchId = cursor.getString(cursor.getColumnIndex("QuickSearchId"));
                    String mCommentDate = cursor.getString(cursor.getColumnIndex("CommentDate"));
                    String mTxDate = cursor.getString(cursor.getColumnIndex("TxDate"));
                    String mSPUserId = cursor.getString(cursor.getColumnIndex("SPUserId"));
                    String mDisplayName = CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("DisplayName")));
                    String mProfileImgUrl = CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("ProfileImgUrl")));
                    String mStarRanking = cursor.getString(cursor.getColumnIndex("StarRanking"));

                    weekCommentEntity = new WeekCommentEntity(mCommentId, mComment, mAbstract, mQuickSearchId, mCommentDate,
                            mTxDate, mSPUserId, mDisplayName, mProfileImgUrl, mStarRanking);
                }
            } catch (Exception e) {
                Log.d("DatabaseHelper", "getWeekCommentByServerId error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return weekCommentEntity;
        }
    }

    public void updateWeekCommentStarRankingByServerId(int serverId, int starRanking) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();
            // The int goes into a TEXT column, and SQLite's text affinity stores it as text, which
            // is how getWeekCommentByServerId reads it back. An id with no matching row updates
            // nothing.
            cv.put("StarRanking", starRanking);

            try {
                db.update("WeekComment", cv, "CommentId = ?", new String[] {String.valueOf(serverId)});
            } catch (Exception e) {
                Log.d("DatabaseHelper", "updateWeekCommentStarRankingByServerId error: " + e.toString());
            }
        }
    }

    /**
     * Returns null, not an empty list, when there are no rows or the query fails.
     */
    public List<SuggestionListEntity> getSuggestionList(String serverDisplayName, String serverUserName) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            List<SuggestionListEntity> suggestionListEntityList = null;
            Cursor cursor = null;

            try {
                String selectWeekCommentTable = "SELECT " +
                        "CommentId AS id, " +
                        "Abstract AS title, " +
                        "TxDate AS date, " +
                        "DisplayName AS displayName, " +
                        "DisplayName AS userName, " +
                        "'1' AS isWeekComment, " +
                        "StarRanking AS ranking " +
                        "FROM WeekComment";

                String selectNurseQATable = "SELECT " +
                        "NurseQAId AS id, " +
                        "Question AS title, " +
                        "QuestionDate AS date, " +
                        "'" + CryptoUtil.getInstance().encrypt(serverDisplayName) + "' AS displayName, " +
                        "'" + CryptoUtil.getInstance().encrypt(serverUserName) + "' AS userName, " +
                        "'0' AS isWeekComment, " +
                        "'-1' AS ranking " +
                        "FROM NurseQA" +
                        " WHERE AncestorCommentId = 0 AND AncestorNurseQAId = 0";

                String orderByDate = " ORDER BY date DESC";

                // UNION, unlike UNION ALL, drops rows that are identical in every column. Rows
                // from both tables are sorted together by the text in date, so both tables must
                // use one date format for the order to be chronological.
                String sql = selectWeekCommentTable + " UNION " + selectNurseQATable + orderByDate;

                cursor = db.rawQuery(sql, null);

                if (cursor.getCount() > 0) {
                    suggestionListEntityList = new ArrayList<>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()){
                        SuggestionListEntity suggestionListEntity = new SuggestionListEntity();
                        suggestionListEntity.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        suggestionListEntity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                        suggestionListEntity.setDate(cursor.getString(cursor.getColumnIndex("date")));
                        suggestionListEntity.setDisplayName(CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("displayName"))));
                        suggestionListEntity.setUserName(CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("userName"))));
                        suggestionListEntity.setIsWeekComment(cursor.getString(cursor.getColumnIndex("isWeekComment")));
                        suggestionListEntity.setRanking(cursor.getString(cursor.getColumnIndex("ranking")));
                        suggestionListEntityList.add(suggestionListEntity);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e){
                Log.d("DatabaseHelper", "getSuggestionList error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return suggestionListEntityList;
        }
    }

    private void createNurseQATableV28(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS NurseQA");
        db.execSQL("CREATE TABLE NurseQA (NurseQAId INTEGER PRIMARY KEY, Question TEXT, QuestionDate TEXT, Answer TEXT, QuickSearchId TEXT, AnswerDate TEXT, AnswerUserId TEXT, DisplayName TEXT, ProfileImgUrl TEXT, AncestorNurseQAId TEXT, AncestorCommentId TEXT, HeaderNurseQAId TEXT, HeaderCommentId TEXT)");
    }

    // 將既有資料的敏感欄位加密
    private void encryptNurseQATableV30(SQLiteDatabase db) {
        // Only DisplayName and ProfileImgUrl are encrypted here; Question and Answer stay
        // plaintext, matching addOrUpdateNurseQA and the readers. Like the other migrations, this
        // must run only once.
        String[] columns = new String[] {"NurseQAId", "DisplayName", "ProfileImgUrl"};
        Cursor cursor = db.query("NurseQA", columns, null, null, null, null, null);

        if (cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ContentValues cv = new ContentValues();

                String displayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
                cv.put("DisplayName", CryptoUtil.getInstance().encrypt(displayName));

                String profileImgUrl = cursor.getString(cursor.getColumnIndex("ProfileImgUrl"));
                cv.put("ProfileImgUrl", CryptoUtil.getInstance().encrypt(profileImgUrl));

                db.update("NurseQA", cv, "NurseQAId = ?", new String[] {cursor.getString(cursor.getColumnIndex("NurseQAId"))});
            }
        }

        cursor.close();
    }

    public void addOrUpdateNurseQA(NurseQAEntity newEntity) {
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("NurseQAId", newEntity.getNurseQAId());
            cv.put("Question", newEntity.getQuestion());
            cv.put("QuestionDate", newEntity.getQuestionDate());
            cv.put("Answer", newEntity.getAnswer());
            cv.put("QuickSearchId", newEntity.getQuickSearchId());
            cv.put("AnswerDate", newEntity.getAnswerDate());
            cv.put("AnswerUserId", newEntity.getAnswerUserId());
            cv.put("DisplayName", CryptoUtil.getInstance().encrypt(newEntity.getDisplayName()));
            cv.put("ProfileImgUrl", CryptoUtil.getInstance().encrypt(newEntity.getProfileImgUrl()));
            cv.put("AncestorNurseQAId", newEntity.getAncestorNurseQAId());
            cv.put("AncestorCommentId", newEntity.getAncestorCommentId());
            cv.put("HeaderNurseQAId", newEntity.getHeaderNurseQAId());
            cv.put("HeaderCommentId", newEntity.getHeaderCommentId());

            Cursor cursor = null;

            try {
                String[] tableColumnsName = new String[] {"NurseQAId"};
                String selection = "NurseQAId = ?";
                String[] selectionArgs = new String[] {String.valueOf(newEntity.getNurseQAId())};
                // NurseQAId is the INTEGER PRIMARY KEY, so this existence check decides between
                // update and insert, as in addOrUpdateWeekComment.
                cursor = db.query("NurseQA", tableColumnsName, selection, selectionArgs, null, null, null, "1");

                if (cursor.getCount() > 0) {
                    db.update("NurseQA", cv, "NurseQAId = ?", new String[] {String.valueOf(newEntity.getNurseQAId())});
                } else {
                    db.insert("NurseQA", null, cv);
                }
            } catch (Exception e){
                Log.d("DatabaseHelper", "addOrUpdateNurseQA error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public List<NurseQAEntity> getNurseQAListByHeaderCommentId(int headerCommentId){
        synchronized ("DB_LOCK") {
            SQLiteDatabase db = this.getReadableDatabase();

            // Stays null, not an empty list, when nothing matches or the read fails.
            List<NurseQAEntity> nurseQAListEntityList = null;
            Cursor cursor = null;

            try {
                String[] tableColumnsName = new String[] {"NurseQAId", "Question", "QuestionDate", "Answer", "QuickSearchId", "AnswerDate", "AnswerUserId", "DisplayName", "ProfileImgUrl", "AncestorNurseQAId", "AncestorCommentId", "HeaderNurseQAId", "HeaderCommentId"};
                String selection = "HeaderCommentId = ?";
                // HeaderCommentId is a TEXT column, so only values stored in plain decimal form
                // match. For example, 42 matches "42" but not "042".
                String[] selectionArgs = new String[] {String.valueOf(headerCommentId)};
                // Replies come back in id order, so a thread is ordered by the ids the server
                // assigned, not by date.
                String orderBy = "NurseQAId ASC";
                cursor = db.query("NurseQA", tableColumnsName, selection, selectionArgs, null, null, orderBy);

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    nurseQAListEntityList = new ArrayList<>();
                    while (!cursor.isAfterLast()){
                        NurseQAEntity entity = new NurseQAEntity(
                                cursor.getInt(cursor.getColumnIndex("NurseQAId")),
                                cursor.getString(cursor.getColumnIndex("Question")),
                                cursor.getString(cursor.getColumnIndex("QuestionDate")),
                                cursor.getString(cursor.getColumnIndex("Answer")),
                                cursor.getString(cursor.getColumnIndex("QuickSearchId")),
                                cursor.getString(cursor.getColumnIndex("AnswerDate")),
                                cursor.getString(cursor.getColumnIndex("AnswerUserId")),
                                CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("DisplayName"))),
                                CryptoUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("ProfileImgUrl"))),
                                cursor.getString(cursor.getColumnIndex("AncestorNurseQAId")),
                                cursor.getString(cursor.getColumnIndex("AncestorCommentId")),
                                cursor.getString(cursor.getColumnIndex("HeaderNurseQAId")),
                                cursor.getString(cursor.getColumnIndex("HeaderCommentId")));
                        nurseQAListEntityList.add(entity);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e){
                Log.d("DatabaseHelper", "getNurseQAList error: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return nurseQAListEntityList;
        }
    }
}
