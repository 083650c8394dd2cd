// Replacement of the vendor's base library (kd.occ.ocbase): the ladder types, each the id of its ocdbd_laddertype record.
package kd.occ.ocbase.common.enums;

/**
 * Ladder types of a KPI. A KPI's {@code laddertype} references a record of base data entity
 * {@code ocdbd_laddertype}; each constant carries the fixed id of that record, so the store must
 * hold the ladder type records under these ids.
 */
public enum LadderTypeEnums {

    /** Achievement rate ladder: ocdbd_laddertype id 1001. */
    ACHIEVEMENT(1001L),
    /** Normal (amount / quantity) ladder: ocdbd_laddertype id 1002. */
    NORMAL(1002L),
    /** Management by objectives: ocdbd_laddertype id 1003. */
    MBO(1003L),
    /** Unconditional rebate: ocdbd_laddertype id 1004. */
    UNCONDITION(1004L);

    private final long typeId;

    LadderTypeEnums(long typeId) {
        this.typeId = typeId;
    }

    /** The id of this ladder type's ocdbd_laddertype record. */
    public long getTypeId() {
        return typeId;
    }
}
