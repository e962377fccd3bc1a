// Stand-in for the shared tax library's tax period: its start and end dates.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.Date;

public class TaxPeriodEntity implements Serializable {

    private Long id;
    private Date startDate;
    private Date endDate;

    public TaxPeriodEntity() {
    }

    public TaxPeriodEntity(Long id, Date startDate, Date endDate) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getId() {
        return id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
