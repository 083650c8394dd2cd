package kd.occ.occpic.common.pojo;

import java.util.Date;

/**
 * One settle period of a rebate policy: its name, first and last day, and its 1-based position
 * among all periods of the policy.
 */
public class SettlePeriod {

    private final String name;
    /**
     * The getters hand back these same Date objects, so changing a returned date changes the
     * period.
     */
    private final Date beginDate;
    private final Date endDate;
    private final int index;

    public SettlePeriod(String name, Date beginDate, Date endDate, int index) {
        this.name = name;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getIndex() {
        return index;
    }

}
