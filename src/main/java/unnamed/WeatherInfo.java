package unnamed;

/** A user's info as the meta reply parts give it. */
public final class WeatherInfo {
    public String uin, nick, firstName, lastName, email, homeCity, homeState, homePhone, homeFax, homeAddress,
            cellPhone, workCity, workState, workPhone, workFax, workAddress, company, department, position,
            workPage, homePage, birthday, notes, interests, onlineSince;
    /**
     * Fields a reply part never sets stay null, or 0 for these ints.
     */
    public int age, gender, timeZone;
}
