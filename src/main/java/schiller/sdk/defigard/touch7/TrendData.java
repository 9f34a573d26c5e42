package schiller.sdk.defigard.touch7;

import java.util.Calendar;
import java.util.List;

/**
 * Holds the trend records of one trend table row, i.e. of a single time point.
 * 
 */
public class TrendData {
    public List<TrendRecord> trendRecords;
    public Calendar recordTime;
    public String interventionId;
	
	/**
     * Creates a new object to hold pre-calculated raw trend data
     * 
     * @param interventionId The interventionId that is used by the device
     * @param startTime The timestamp of this data row
     * @param records The list of pre-calculated trend records that are registered in a single data row
     */
    public TrendData(String interventionId, Calendar startTime, List<TrendRecord> records) {
		// The records list is stored without a copy; formatData fills it after construction.
		// startTime may be null.
		this.interventionId = interventionId;
		this.recordTime = startTime;
		this.trendRecords = records;
	}
}
