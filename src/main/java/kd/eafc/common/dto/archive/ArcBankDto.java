/*
 * Bank receipt node of the relation tree; it adds no fields to ArcBaseDto.
 */
package kd.eafc.common.dto.archive;

/**
 * 关联树上的银行回单节点
 */
public class ArcBankDto extends ArcBaseDto {

    private static final long serialVersionUID = 1L;
}
