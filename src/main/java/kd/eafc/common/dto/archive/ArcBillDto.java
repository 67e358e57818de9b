/*
 * Bill node of the relation tree; it adds no fields to ArcBaseDto.
 */
package kd.eafc.common.dto.archive;

/**
 * 关联树上的单据节点
 */
public class ArcBillDto extends ArcBaseDto {

    private static final long serialVersionUID = 1L;
}
