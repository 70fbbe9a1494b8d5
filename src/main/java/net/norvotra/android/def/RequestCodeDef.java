/*
 * Defines seven int request codes numbered 1 through 7; since no two share a value, a result
 * handler can tell them apart with a switch.
 */
package net.norvotra.android.def;

public class RequestCodeDef {

    public static final int LOGIN_DIALOG = 1;
    public static final int PURCHASE_ITEM_DIALOG = 2;
    public static final int PUSH_NOTIFICATION_MODE_SET_DIALOG = 3;
    public static final int REGISTER_PAID_MEMBER_DIALOG = 4;
    public static final int RESIGN_PAID_MEMBER_DIALOG = 5;
    public static final int CHANGE_MEMBER_INFO_DIALOG = 6;
    public static final int REGISTER_FREE = 7;
}
