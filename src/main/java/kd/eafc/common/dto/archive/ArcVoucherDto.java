/*
 * Voucher node of the relation tree; adds nothing to ArcBaseDto beyond a serial version.
 */
package kd.eafc.common.dto.archive;

/**
 * 关联树上的凭证节点
 */
public class ArcVoucherDto extends ArcBaseDto {

    private static final long serialVersionUID = 1L;
}
