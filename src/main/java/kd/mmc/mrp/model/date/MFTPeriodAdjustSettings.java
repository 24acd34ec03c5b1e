/*
 * Mutable settings holder for MFT period adjustment. It starts out enabled, uses the ByMaterial
 * apply mode and has zero fixed periods, and every field can be changed through its setter.
 */
package kd.mmc.mrp.model.date;

public class MFTPeriodAdjustSettings {
    private boolean isMFTPeriodAdjustEnabled =true;
    // 应用模式
    private MFTPeriodApplyEnum applySettings = MFTPeriodApplyEnum.ByMaterial;
    /**
     * No range check is made, so negative values are stored as given.
     */
    private int fixedPeriods = 0;

    public MFTPeriodAdjustSettings(){

    }
    public boolean isMFTPeriodAdjustEnabled () {
        return this.isMFTPeriodAdjustEnabled;
    }
    public void setMFTPeriodAdjustEnabled(boolean isMFTPeriodAdjustEnabled){
        this.isMFTPeriodAdjustEnabled=isMFTPeriodAdjustEnabled;
    }
    public MFTPeriodApplyEnum getApplySettings() {
        return applySettings;
    }
    public void setApplySettings(MFTPeriodApplyEnum applySettings) {
        this.applySettings = applySettings;
    }
    public int getFixedPeriods() {
        return fixedPeriods;
    }
    public void setFixedPeriods(int fixedPeriods) {
        this.fixedPeriods=fixedPeriods;
     }
}
