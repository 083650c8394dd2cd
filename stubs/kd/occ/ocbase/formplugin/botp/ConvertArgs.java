// Replacement of the vendor's base library (kd.occ.ocbase): what a re-conversion compares a bill within.
package kd.occ.ocbase.formplugin.botp;

public class ConvertArgs {

    private final String targetEntity;

    public ConvertArgs(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }
}
