/*
 * Holds one silence interval: its start and end times, a Long row id and a source string. It has
 * only plain getters and setters with no checks, and every field starts as null.
 */
package talvaLia.Objects;

import java.util.Date;

public class SilencePeriod {

	//class variables
	private Date StartTime;
	private Date EndTime;
	private Long _id;
	private String Source;
	
	public void setStartTime(Date startTime) { StartTime = startTime;	}
	public Date getStartTime() {return StartTime;}
	
	public void setEndTime(Date endTime) { EndTime = endTime; }	
	public Date getEndTime() { return EndTime; }
	
	public void set_id(Long _id) { this._id = _id; }
	public Long get_id() { return _id; }
	
	public void setSource(String source) { Source = source; }
	public String getSource() { return Source; }
	
		

	
}
