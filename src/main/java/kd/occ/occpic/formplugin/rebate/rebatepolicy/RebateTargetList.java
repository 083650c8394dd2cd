/*
 * List plugin for rebate targets with only the inherited list behaviour.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class RebateTargetList extends OcbaseListPlugin {

}
