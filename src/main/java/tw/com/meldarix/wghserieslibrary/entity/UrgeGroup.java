/*
 * Plain data holder whose seven public fields have no getters or setters. The full constructor
 * fills them in parameter order.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * One cheering group (UrgeGroup table). Callers read and write the fields directly.
 */
public class UrgeGroup {
    public String GroupIdF;
    public String GroupName;
    public String Pwd;
    public String CreateDate;
    public String JoinState;
    /**
     * The only int field. It starts at 0 with the empty constructor, while the String fields start
     * null.
     */
    public int MemberCount;
    public String LastUpdated;

    public UrgeGroup() {
    }

    public UrgeGroup(String groupIdF, String groupName, String pwd, String createDate, String joinState, int memberCount, String lastUpdated) {
        this.GroupIdF = groupIdF;
        this.GroupName = groupName;
        this.Pwd = pwd;
        this.CreateDate = createDate;
        this.JoinState = joinState;
        this.MemberCount = memberCount;
        this.LastUpdated = lastUpdated;
    }
}
