package com.lanmeno.icclient.report;

/**
 * Common part of IC's report answers: the answer to a report's creation, and each downloaded
 * page, whose afterToken names the next page (null on the last).
 */
public class Report {
    String reportId;

    String state;

    String afterToken;

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAfterToken() {
        return afterToken;
    }

    public void setAfterToken(String afterToken) {
        this.afterToken = afterToken;
    }

    /**
     * Adds the data of a later page to this one. A plain Report has no data.
     */
    public <T extends Report> void mergeWith(T other) {
    }
}
