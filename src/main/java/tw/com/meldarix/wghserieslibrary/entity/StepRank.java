/*
 * Holds one user's step entry: user name, profile image URL, step count, join state and display
 * name. The four-argument constructor sets every field except displayName. Fields are public, so
 * callers can read or write them directly as well as through the getters and setters, which do no
 * checks.
 */
package tw.com.meldarix.wghserieslibrary.entity;

/**
 * Step rank class.
 */
public class StepRank
{
    public String userName;
    public String profileImgUrl;
    /**
     * Accepts any int, including negative values, because nothing validates it.
     */
    public int steps;
    public String joinState;
    /**
     * Stays null after either constructor until setDisplayName is called.
     */
    public String displayName;

    /**
     * Constructor.
     */
    public StepRank()
    {
    }

    /**
     * Constructor with parameters.
     * @param userName user name.
     * @param profileImgUrl profile image url.
     * @param steps steps.
     * @param joinState join state.
     */
    public StepRank(String userName, String profileImgUrl, int steps, String joinState)
    {
        this.userName = userName;
        this.profileImgUrl = profileImgUrl;
        this.steps = steps;
        this.joinState = joinState;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getProfileImgUrl()
    {
        return profileImgUrl;
    }

    public void setProfileImgUrl(String profileImgUrl)
    {
        this.profileImgUrl = profileImgUrl;
    }

    public int getSteps()
    {
        return steps;
    }

    public void setSteps(int steps)
    {
        this.steps = steps;
    }

    public String getJoinState()
    {
        return joinState;
    }

    public void setJoinState(String joinState)
    {
        this.joinState = joinState;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }
}
