/*
 * Groups the four dimensions that a volume number is generated from (organization, book type,
 * business type and year) and only carries these values.
 */
package kd.eafc.common.dto.category;

import java.io.Serializable;
import java.util.Date;

/**
 * 生成案卷号的维度：档案组织、账簿类型、业务类型、年度
 */
public class VolumeGenDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All four fields are boxed values or references, and each stays null until it is set.
     */
    private Long orgId;

    private Long bookTypeId;

    private Long businessId;

    private Date year;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public Date getYear() {
        return year;
    }

    public void setYear(Date year) {
        this.year = year;
    }
}
