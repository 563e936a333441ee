/*
 * Holds one function's code from a codeset: its function name and id, the code pattern, a UES
 * number, the carrier frequency in a nested UesData, and an input flag. PeelData stores it and
 * rebuilds it column by column.
 */
package com.allefen.ir.model;

/**
 * The IR code of one function (command) in a codeset: what the device's remote sends for it. The
 * code is its on/off pattern in microseconds, comma-separated, sent at the UES data's carrier
 * frequency in Hz.
 */
public class IrCodeset {

    /**
     * The signal data of a code: its carrier frequency.
     */
    public static class UesData {
        private String frequency;

        public UesData(String frequency) {
            this.frequency = frequency;
        }

        public String getFrequency() {
            return frequency;
        }
    }

    private String id;
    private String functionName;
    private String functionId;
    private String irCode;
    private int ues;
    private UesData uesData;
    // "Y" or "1" for an input command
    private String inputFlag;

    public IrCodeset(String id, String functionName, String functionId, String irCode, int ues, String frequency, String inputFlag) {
        this.id = id;
        this.functionName = functionName;
        this.functionId = functionId;
        this.irCode = irCode;
        this.ues = ues;
        // The frequency is always wrapped, so getUesData is never null for a code built by this
        // constructor.
        this.uesData = new UesData(frequency);
        this.inputFlag = inputFlag;
    }

    /**
     * The id of the codeset the code belongs to.
     */
    public String getId() {
        return id;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getFunctionId() {
        return functionId;
    }

    public String getIrCode() {
        return irCode;
    }

    public int getUes() {
        return ues;
    }

    public UesData getUesData() {
        return uesData;
    }

    public boolean isInput() {
        // Both checks handle null, so a null flag gives false. Example: "Y", "y" and "1" give
        // true, while "N" and "yes" give false.
        return "Y".equalsIgnoreCase(inputFlag) || "1".equals(inputFlag);
    }

    public String getInputFlag() {
        return inputFlag;
    }

    public void setInputFlag(String inputFlag) {
        this.inputFlag = inputFlag;
    }
}
