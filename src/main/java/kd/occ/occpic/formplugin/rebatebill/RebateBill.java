/*
 * Declares a holder class whose only member is a public static string constant.
 */
package kd.occ.occpic.formplugin.rebatebill;

public class RebateBill {

    public static final String OP_ = "";

}
