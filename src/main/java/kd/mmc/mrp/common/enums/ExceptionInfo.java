/*
 * Exception codes written on rejected or tagged rows. getCode is the number written into the
 * exception number column (the constant's own number, e.g. "83" for CODE_83). The message texts are
 * not in the module, so getName gives the constant name as a neutral placeholder (open).
 */
package kd.mmc.mrp.common.enums;

public enum ExceptionInfo {
    CODE_83("83"),
    CODE_84("84"),
    CODE_85("85"),
    CODE_86("86"),
    CODE_96("96"),
    CODE_100("100"),
    CODE_122("122"),
    CODE_123("123");

    private final String code;

    ExceptionInfo(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name();
    }
}
