/*
 * Holds one calendar's id and name as strings, through plain getters and setters; both start as
 * null.
 */
package talvaLia.Objects;

public class UserCalendar {

	public String getUserCalendarID() {
		return UserCalendarID;
	}

	public void setUserCalendarID(String userCalendarID) {
		UserCalendarID = userCalendarID;
	}

	public String getUserCalendarName() {
		return UserCalendarName;
	}

	public void setUserCalendarName(String userCalendarName) {
		UserCalendarName = userCalendarName;
	}

	private String UserCalendarID, UserCalendarName;
	
}
