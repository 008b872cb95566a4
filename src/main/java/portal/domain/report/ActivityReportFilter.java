/*
 * Holds the query parameters of an activity report, filled in by setter from the request.
 * ReportService rejects the filter when either date is null. Otherwise it turns the application id
 * into a term filter and the two dates into an inclusive timestamp range.
 */
package portal.domain.report;

import java.time.OffsetDateTime;

import org.springframework.format.annotation.DateTimeFormat;

import portal.core.config.Constants;

/**
 * The application and the time range (both ends included, in the UI's date-time form) of an
 * activity report.
 */
public class ActivityReportFilter {

    /**
     * Matched exactly against the applicationId field of each event document.
     */
    private Integer applicationId;

    @DateTimeFormat(pattern = Constants.UI_DATE_TIME_PATTERN)
    private OffsetDateTime fromDate;

    @DateTimeFormat(pattern = Constants.UI_DATE_TIME_PATTERN)
    private OffsetDateTime toDate;

    public Integer getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }

    public OffsetDateTime getFromDate() {
        return fromDate;
    }

    public void setFromDate(OffsetDateTime fromDate) {
        this.fromDate = fromDate;
    }

    public OffsetDateTime getToDate() {
        return toDate;
    }

    public void setToDate(OffsetDateTime toDate) {
        this.toDate = toDate;
    }
}
