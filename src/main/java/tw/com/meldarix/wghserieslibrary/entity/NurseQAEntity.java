/*
 * Holds one Q&A entry, built either all at once by the thirteen-argument constructor or field by
 * field through setters after the empty constructor. Every field has both a getter and a setter,
 * so instances are mutable. Only the entry id is an int. Dates, the answering user id and the
 * ancestor and header ids are kept as strings, so callers convert them when they need numbers or
 * dates.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One question or answer of a nurse Q&A thread (NurseQA table), with the ids that tie it to
 * its thread.
 */
public class NurseQAEntity {
    /**
     * Stays 0 when the empty constructor is used and setNurseQAId is never called.
     */
    private int _nurseQAId;
    private String _question;
    private String _questionDate;
    private String _answer;
    private String _quickSearchId;
    private String _answerDate;
    private String _answerUserId;
    private String _displayName;
    private String _profileImgUrl;
    /**
     * Two id pairs, ancestor and header, each made of a Q&A id and a comment id. The class stores
     * them as given and validates none of them.
     */
    private String _ancestorNurseQAId;
    private String _ancestorCommentId;
    private String _headerNurseQAId;
    private String _headerCommentId;

    /**
     * Leaves every String field null and _nurseQAId at 0 until the setters fill them in.
     */
    public NurseQAEntity() {
    }

    /**
     * Argument order matches field order. Swapping two adjacent String arguments, such as
     * answerDate and answerUserId, still compiles and silently stores each value in the other's
     * field.
     */
    public NurseQAEntity(int nurseQAId, String question, String questionDate, String answer, String quickSearchId, String answerDate, String answerUserId, String displayName, String profileImgUrl, String ancestorNurseQAId, String ancestorCommentId, String headerNurseQAId, String headerCommentId) {
        this._nurseQAId = nurseQAId;
        this._question = question;
        this._questionDate = questionDate;
        this._answer = answer;
        this._quickSearchId = quickSearchId;
        this._answerDate = answerDate;
        this._answerUserId = answerUserId;
        this._displayName = displayName;
        this._profileImgUrl = profileImgUrl;
        this._ancestorNurseQAId = ancestorNurseQAId;
        this._ancestorCommentId = ancestorCommentId;
        this._headerNurseQAId = headerNurseQAId;
        this._headerCommentId = headerCommentId;
    }

    public int getNurseQAId() {
        return _nurseQAId;
    }

    public String getQuestion() {
        return _question;
    }

    public String getQuestionDate() {
        return _questionDate;
    }

    public String getAnswer() {
        return _answer;
    }

    public String getQuickSearchId() {
        return _quickSearchId;
    }

    public String getAnswerDate() {
        return _answerDate;
    }

    public String getAnswerUserId() {
        return _answerUserId;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getProfileImgUrl() {
        return _profileImgUrl;
    }

    public String getAncestorNurseQAId() {
        return _ancestorNurseQAId;
    }

    public String getAncestorCommentId() {
        return _ancestorCommentId;
    }

    public String getHeaderNurseQAId() {
        return _headerNurseQAId;
    }

    public String getHeaderCommentId() {
        return _headerCommentId;
    }

    /**
     * This setter and the others overwrite with no checks, so null or empty strings are stored as
     * they are.
     */
    public void setNurseQAId(int nurseQAId) {
        this._nurseQAId = nurseQAId;
    }

    public void setQuestion(String question) {
        this._question = question;
    }

    public void setQuestionDate(String questionDate) {
        this._questionDate = questionDate;
    }

    public void setAnswer(String answer) {
        this._answer = answer;
    }

    public void setQuickSearchId(String quickSearchId) {
        this._quickSearchId = quickSearchId;
    }

    public void setAnswerDate(String answerDate) {
        this._answerDate = answerDate;
    }

    public void setAnswerUserId(String answerUserId) {
        this._answerUserId = answerUserId;
    }

    public void setDisplayName(String displayName) {
        this._displayName = displayName;
    }

    public void setProfileImgUrl(String profileImgUrl) {
        this._profileImgUrl = profileImgUrl;
    }

    public void setAncestorNurseQAId(String ancestorNurseQAId) {
        this._ancestorNurseQAId = ancestorNurseQAId;
    }

    public void setAncestorCommentId(String ancestorCommentId) {
        this._ancestorCommentId = ancestorCommentId;
    }

    public void setHeaderNurseQAId(String headerNurseQAId) {
        this._headerNurseQAId = headerNurseQAId;
    }

    public void setHeaderCommentId(String headerCommentId) {
        this._headerCommentId = headerCommentId;
    }
}
